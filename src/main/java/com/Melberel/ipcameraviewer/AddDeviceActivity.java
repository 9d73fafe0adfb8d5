/*
 * Lets the user enter a camera's name, address, port, credentials and UID, checks the entries, and
 * stores a new device record. A blank UID starts a login request whose reply comes back through
 * the static handler to onLoginResult, which fills in the UID the camera reports before saving. A
 * filled UID skips the login and saves at once. A successful save ends the screen with result code
 * 2, and a QR scan launched from here is forwarded the same way. All UI and database calls need
 * onCreate to have run first, since it sets the shared static instance and binds every field.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.google.zxing.client.android.CaptureActivity;

public class AddDeviceActivity extends BaseActivity {

	/**
	 * Points the static handler at the live screen; set in onCreate and cleared in onDestroy so
	 * replies arriving after destruction are dropped.
	 */
	private static AddDeviceActivity instance = null;
	/**
	 * Copied once when the class loads, so later changes to ViewerConfig.debug do not affect this
	 * screen.
	 */
	private final static boolean debugEnabled = ViewerConfig.debug;
	/**
	 * Static so it outlives any one activity; it reaches the screen only through instance, never
	 * through an outer reference.
	 */
	private final static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(instance == null)
				return;
			instance.handleUpdateMessage(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};


	private Button backButton = null;
	private Button doneButton = null;

	private EditText nameEditText = null;
	private AutoCompleteTextView ipEditText = null;
	private EditText portEditText = null;
	private EditText userEditText = null;
	private EditText passwordEditText = null;
	private EditText uidEditText = null;

	/**
	 * Loaded from the DeviceGUID extra; when set, the fields are prefilled but validateDevice
	 * refuses to save (flag -3).
	 */
	private IpCamDevice deviceInfo = null;
	private TextWatcher fieldWatcher = null;
	private TextWatcher ipWatcher = null;

	/**
	 * Chooses the wizard layout and its resized title banner instead of the normal layout.
	 */
	private boolean isFromWizard = false;
	private AlertDialog alertDialog = null;
	private ProgressDialog progressDialog = null;

	/**
	 * Passed to the QR capture activity; onActivityResult does not compare it, so any started
	 * activity's result is handled alike.
	 */
	private int  scanRequestCode = 100;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed straight back to this screen's caller, and code 2 (a device added
		// elsewhere) also closes this screen.
		setResult(resultCode,data);
		if(resultCode==2)
			finish();
	}

	/**
	 * Only code 101, the login reply, is known; a reply that is not a String array is treated as a
	 * failed login.
	 */
	private void handleUpdateMessage(int type, Object info) {
		switch(type) {
		// Login info: String[] loginInfo;
		case 101:
			if(info != null && info instanceof String[])
				onLoginResult((String[]) info);
			else
				onLoginResult(null);
			break;

		default:
			FileLogger.error("AddDeviceActivity", "unknown update message: " + type + "!");
			break;
		}
	}


	private void loginWithDevice(IpCamDevice deviceInfo) {
		if(deviceInfo == null) {
			FileLogger.error("AddDeviceActivity", "login with null info, aborted.");
			return;
		}

		if(debugEnabled)
			FileLogger.debug("AddDeviceActivity", "get instance " + deviceInfo.detail + "/" + deviceInfo.hostAddress + "/" + deviceInfo.deviceType + "/" + deviceInfo.label + "/" + deviceInfo.name);

		if(!ConnectivityReceiver.isConnected()) {
			FileLogger.error("AddDeviceActivity", "ERROR system not online!");
			return;
		}

		// The progress dialog is shown before the request so its cancel button can stop it; if the
		// request cannot even start, the dialog is closed again.
		showProgress(true);
		// The port text is already numeric and positive here, because checkInputs rejects a
		// blank-UID entry with a port of 0 or less.
		if(!HttpConnector.Login_NoID(
				deviceInfo.hostAddress, Integer.parseInt(deviceInfo.httpPort),
				deviceInfo.userName, deviceInfo.password,
				handler, 101)) {
			FileLogger.error("AddDeviceActivity", "ERROR login request failed!");
			showProgress(false);
		}
	}

	private void onLoginResult(String[] loginInfo) {

		// Closed first so the dialog goes away on every outcome, including a null reply.
		showProgress(false);

		if(loginInfo == null) {
			FileLogger.error("AddDeviceActivity", "ERROR login callback null connector!");
			return;
		}
		// Index 1 holds the UID the camera reported; it is written into the UID field so
		// validateDevice saves it as the device's detail.
		if(loginInfo[1] != null) {
			uidEditText.setText(loginInfo[1]);
			int flag = validateDevice();
			if( flag == 0){
				Intent intent = new Intent();
				setResult(2, intent);
				finish();
			}else{
				showAddError(flag);
			}
		} else {
			showMessage(getResources().getString(R.string.app_name), getResources().getString(R.string.login_fail_password_not_match_uid));
		}
	}

	/**
	 * Returns 0 when a new row was inserted, -1 when the insert failed, -2 when a matching device
	 * already exists, and -3 when an existing device is being edited. With a UID, duplicates are
	 * matched by UID only; without one, by address and port, so "cam1" on 9090 and "cam1" on 8080
	 * count as different devices.
	 */
	private int validateDevice() {
		//inputs values
		String deviceName 	= nameEditText.getText().toString();
		String deviceAddress = ipEditText.getText().toString();
		String deviceHttpPort = portEditText.getText().toString();
		String deviceUserName = userEditText.getText().toString();
		String devicePassword = passwordEditText.getText().toString();
		String deviceUid = uidEditText.getText().toString();
		DeviceDataHelper dbHelper = DeviceDataHelper.getInstance(instance);
		// An empty port field becomes 0 for the duplicate lookup rather than failing to parse.
		int http_port = deviceHttpPort.isEmpty() ? 0 : Integer.parseInt(deviceHttpPort);
		boolean isAdd = deviceInfo==null;
		int flag = 0;
		if(isAdd){
			IpCamDevice newDevice = new IpCamDevice();
			newDevice.name = deviceName;
			newDevice.hostAddress = deviceAddress;
			newDevice.detail = deviceUid;
			newDevice.httpPort = deviceHttpPort;
			newDevice.userName = deviceUserName;
			newDevice.password = devicePassword;
			boolean flagExisted = (!deviceUid.isEmpty() && dbHelper.hasUid(deviceUid)) || (deviceUid.isEmpty() && dbHelper.hasAddressAndPort(deviceAddress, http_port));
			if(flagExisted){
				flag = -2;
			}else {
				long newId = dbHelper.insertDevice(newDevice);
				if(newId != -1){
					flag = 0;
				}else {
					flag = -1;
				}
			}
		}else{
			flag = -3;
		}
		return flag;
	}

	private void showMessage(String title, String message) {

		// Only one message dialog at a time; a second call while one is up is ignored rather than
		// stacking dialogs.
		if(alertDialog != null && alertDialog.isShowing())
			return;

		final String ok = getResources().getString(R.string.Ok);

		alertDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}

	private void showProgress(boolean show) {
		if(show) {
			final String msgApp = getResources().getString(R.string.app_name);
			final String msgCancel = getResources().getString(R.string.Cancel);
			final String msgLoading = getResources().getString(R.string.loading);
			// A new dialog is built on each show, and the field keeps only the latest one, which
			// showProgress(false) dismisses.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(msgLoading);
			progressDialog.setTitle(msgApp);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelLogin();
				}
			});
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, msgCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelLogin();
				}
			});
			progressDialog.show();
		} else if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void cancelLogin() {
		// Stops the network request and drops any reply already queued, so a late answer cannot
		// open onLoginResult after the user cancelled.
		HttpConnector.stopRequests(handler, 101);
		handler.removeMessages(101);
		showProgress(false);
	}
	private void resizeTitleLayout(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width  = size.x;

		// Keeps the banner at a fixed 270:640 height-to-width ratio; a 1080-pixel-wide screen
		// gives 1080*270/640 = 455 after integer division.
		int newHeight = width*270/640;
		RelativeLayout head = (RelativeLayout)findViewById(R.id.llScanWizardTitle);
		ViewGroup.LayoutParams parms = head.getLayoutParams();
		// Views without layout parameters get new ones sized to the full width so the height can
		// still be set.
		if(parms==null){
			parms = new ViewGroup.LayoutParams(width,newHeight);
		}
		parms.height = newHeight;
		head.setLayoutParams(parms);
	}
	private void startQrScan() {
		ViewerConfig.trackEvent(this,null,"Add Camera by QRCode",null);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		// Both flags are sent as false so the scanner runs in its plain camera-adding mode.
		intent.putExtra("isRouter", false);
		intent.putExtra("isDDNS", false);
		intent.setClass(this, CaptureActivity.class);
		this.startActivityForResult(intent, scanRequestCode);
	}

	/**
	 * Adds one translated line per set bit, in bit order; for example 0x19 gives the name, address
	 * and port errors on three lines.
	 */
	private String buildErrorMessage(int ret) {
		String errorMessage = "";
		if((ret & 0x01) > 0)
			errorMessage += getResources().getString(R.string.ModifyDeviceError_DeviceName) + "\n";
		if((ret & 0x02) > 0)
			errorMessage += getResources().getString(R.string.ModifyError_UserName) + "\n";
		if((ret & 0x04) > 0)
			errorMessage += getResources().getString(R.string.ModifyError_Password) + "\n";
		if((ret & 0x08) > 0)
			errorMessage += getResources().getString(R.string.ModifyDeviceError_Address) + "\n";
		if((ret & 0x10) > 0)
			errorMessage += getResources().getString(R.string.ModifyDeviceError_HttpPort) + "\n";
		if((ret & 0x20) > 0) {
			errorMessage += getResources().getString(R.string.ModifyDeviceError_DeviceUID) + "\n";
		}
		return errorMessage;
	}

	// return 0: correct
	// return !0: error (description of bit)
	// bit0: display name is empty string
	// bit1: user name cannot be empty string
	// bit2: password cannot be empty string
	// bit3: address cannot be empty string
	// bit4: http port must be greater than 0
	// bit5: UID is invalid
	private int checkInputs() {
		int ret = 0;

		// Bits are added, not ORed, but each is added at most once, so the sum equals the bit set.
		if(nameEditText.getText().toString().isEmpty())
			ret += 0x01;
		if(userEditText.getText().toString().isEmpty())
			ret += 0x02;
		if(passwordEditText.getText().toString().isEmpty())
			ret += 0x04;

		// Stays -1 when the text is not a number, so a non-numeric port counts as invalid wherever
		// the port is checked.
		int http_port = -1;
		try {
			final String http_port_str = portEditText.getText().toString();
			if(!http_port_str.isEmpty())
				http_port = Integer.parseInt(http_port_str);
			else
				http_port = 0;
		} catch(Exception ex) {
		}

		final String host_uid = uidEditText.getText().toString();
		// Without a UID the camera is reached by address, so address and a positive port are both
		// required.
		if (host_uid.isEmpty()) {
			if (ipEditText.getText().toString().isEmpty())
				ret += 0x08;
			if (http_port <= 0)
				ret += 0x10;
		} else {
			// With a UID the address is optional, and the port is checked only when an address was
			// typed; the UID itself must pass isValidUid.
			if (!ipEditText.getText().toString().isEmpty())
				if (http_port <= 0)
					ret += 0x10;
			if (!HttpConnectorBase.isValidUid(host_uid))
				ret += 0x20;
		}
		return ret;
	}
	private void hideKeyboard(){
		// Hides the keyboard for whichever view has focus, then clears focus from the editable
		// fields so none regain the cursor.
		InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = instance.getCurrentFocus();
		if (view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		nameEditText.clearFocus();
		ipEditText.clearFocus();
		portEditText.clearFocus();
		userEditText.clearFocus();
		passwordEditText.clearFocus();
	}
	private void showErrorDialog(int ret) {
		String appName = getResources().getString(R.string.app_name);
		String errorMessage = buildErrorMessage(ret);
		String okString = getResources().getString(R.string.Ok);

		new AlertDialog.Builder(this)
	     .setTitle(appName)
	     .setMessage(errorMessage)
	     .setPositiveButton(okString,
	         new DialogInterface.OnClickListener() {
	             public void onClick(
	            		 DialogInterface dialog,
						 int which) {
	             }
	         })
	     .create()
	     .show();
	}

	private void showAddError(int flag){
		String appName = getResources().getString(R.string.app_name);
		String errorMessage = "";
		// Flags other than -1, -2 and -3 leave the message empty, but the dialog is still shown.
		switch (flag){
			case -1:
			case -3:
				errorMessage = getResources().getString(R.string.please_retry_later);
				break;
			case -2:
				errorMessage = getResources().getString(R.string.ModifyDeviceError_DataExisted);
				break;
		}
		String okString = getResources().getString(R.string.Ok);

		new AlertDialog.Builder(this)
				.setTitle(appName)
				.setMessage(errorMessage)
				.setPositiveButton(okString,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						})
				.create()
				.show();
	}

	private void onInputChanged() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before any other work so the handler, the database helper in validateDevice and
		// hideKeyboard can reach this screen.
		instance = this;
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			isFromWizard = extras.getBoolean("IsFromWizard");
			String deviceGUID = extras.getString("DeviceGUID");
			if(deviceGUID != null && !deviceGUID.isEmpty()) {
				deviceInfo = DeviceDataHelper
						.getInstance(this)
						.getDevice(deviceGUID);
			}
		}

		// The wizard layout carries the title banner that resizeTitleLayout looks up, so the
		// resize runs only for it.
		setContentView(isFromWizard ? R.layout.activity_add_device : R.layout.activity_add_device_normal);
		if(isFromWizard) {
			resizeTitleLayout();
		}

		final ImageButton addDeviceScanButton = (ImageButton)findViewById(R.id.imageButtonAddQRCode);
		// Only one of the two layouts may have the QR button, so a missing button is tolerated.
		if(addDeviceScanButton != null) {
			addDeviceScanButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					startQrScan();
				}
			});
		}

		backButton = (Button)findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddDeviceActivity.this.finish();
			}
		});
		doneButton = (Button)findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Nothing is saved or sent until every input check passes; otherwise all failed
				// checks are shown together.
				int ret = checkInputs();
				if(ret == 0) {
					String uid = uidEditText.getText().toString();
					// A blank UID means the camera's UID must first be learned by logging in; a
					// filled UID is saved directly without contacting the camera.
					boolean loginWilltry = uid.trim().equals("") ? true : false;
					if(loginWilltry){
						IpCamDevice newDevice = new IpCamDevice();
						newDevice.name = nameEditText.getText().toString();
						newDevice.hostAddress = ipEditText.getText().toString();
						newDevice.userName = userEditText.getText().toString();
						newDevice.password = passwordEditText.getText().toString();
						newDevice.httpPort = portEditText.getText().toString();
						loginWithDevice(newDevice);
					}else{
						int flag = validateDevice();
						if( flag == 0){
							Intent intent = new Intent();
							setResult(2, intent);
							finish();
						}else{
							showAddError(flag);
						}
					}
				} else {
					showErrorDialog(ret);
				}
			}
		});

		nameEditText = (EditText)findViewById(R.id.EditTextName);
		// The watcher is stored while it is registered here, so the port, user and password fields
		// below can share it; those registrations must stay after this line.
		nameEditText.addTextChangedListener(fieldWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				onInputChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		ipEditText = (AutoCompleteTextView)findViewById(R.id.EditTextIP);
		ipEditText.addTextChangedListener(ipWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onInputChanged();

				if(s.length() == 0)
					return;

				// A suggestion is offered only for a bare name or one ending in a dot; text with a
				// dot in the middle keeps whatever suggestion was last set.
				int pos = s.toString().indexOf(".");
				if(pos >= 0 && pos != s.length()-1)
					return;

				// Suggest the DDNS domain as completion of a bare host name
				String[] urls = new String[1];
				// A trailing dot is reused, so "cam." and "cam" both get exactly one dot before
				// the fixed domain suffix.
				if (pos >= 0) {
					urls[0] = s.toString() + "cameraddns.example";
				} else {
					urls[0] = s.toString() + ".cameraddns.example";
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<>(
						instance,android.R.layout.simple_dropdown_item_1line,
						urls);
				ipEditText.setAdapter(adapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});


		uidEditText = (EditText)findViewById(R.id.EditTextUID);

		portEditText = (EditText)findViewById(R.id.EditTextPort);
		// The default port is set before the stored device is loaded, so an edited device's own
		// port replaces it.
		portEditText.setText("9090");
		portEditText.addTextChangedListener(fieldWatcher);

		userEditText = (EditText)findViewById(R.id.EditTextUser);
		userEditText.addTextChangedListener(fieldWatcher);

		passwordEditText = (EditText)findViewById(R.id.EditTextPW);
		passwordEditText.addTextChangedListener(fieldWatcher);

		// The UID field is not prefilled, so an edited device starts with an empty UID.
		if(deviceInfo != null) {
			nameEditText.setText(deviceInfo.name);
			ipEditText.setText(deviceInfo.hostAddress);
			portEditText.setText(deviceInfo.httpPort);
			userEditText.setText(deviceInfo.userName);
			passwordEditText.setText(deviceInfo.password);
		}

		RelativeLayout rl_settings = (RelativeLayout)findViewById(R.id.RelativeLayoutSetting);
		// Touching the background hides the keyboard; returning false lets the touch reach other
		// handlers too.
		rl_settings.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});
		LinearLayout rl_content = (LinearLayout)findViewById(R.id.linearLayoutSetting);
		rl_content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		hideKeyboard();

		// UID accepts only letters and digits, up to the configured maximum length
		InputFilter inputFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence text, int start, int end, Spanned dest, int dstart, int dend) {
				FileLogger.error("AddDeviceActivity",text.toString() + " start=" + start + " end=" + end);
				// This checks the length the field would have after the insertion.
				if(dest.length() - (dend - dstart) + (end - start)>EnViewerUtil.getUidMaxLength(instance)){
					// Returning an empty string rejects the whole insertion, so pasting text that
					// would overflow adds nothing at all.
					return "";
				}
				for (int i = start; i < end; i++) {
					// One non-alphanumeric character anywhere in the inserted text rejects all of
					// it.
					if (!Character.isLetterOrDigit(text.charAt(i))) {
						return "";
					}
				}

				// Null accepts the text unchanged.
				return null;
			}
		};
		uidEditText.setFilters(new InputFilter[]{inputFilter});
	}


	@Override
	protected void onDestroy() {
		// Clears the shared pointer only if it still refers to this screen, so destroying an older
		// screen does not cut off a newer one's login replies.
		if(instance == this)
			instance = null;
		super.onDestroy();
	}
}
