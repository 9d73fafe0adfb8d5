/*
 * Edits one stored camera's name, address, port, user, password and UID, loaded by the GUID passed
 * in the intent extras, and writes the changes back through DeviceDataHelper. Done runs
 * validateInput first. With an empty UID it logs in through HttpConnector.Login_NoID; the reply
 * comes back on the static handler as message 101, goes through handleUpdate to onLoginResult,
 * which fills in the UID and then saves. With a UID present it saves directly. saveDevice checks
 * for duplicates, updates the database and then the live HttpConnector. The static activity field,
 * set in onCreate and cleared in onDestroy, is how the handler, hideKeyboard and the UID filter
 * reach the current instance.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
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
import android.widget.TableRow;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;

import java.io.File;
import java.util.ArrayList;

/**
 * Results to the caller: code 2 with a DeviceGUID extra after a successful save, code 1 after
 * sharing by mail, and no explicit result when Back finishes.
 */
public class SettingDeviceActivity extends BaseActivity {

	/**
	 * Gates the extra device dump that login writes to the log.
	 */
	private static final boolean debug = ViewerConfig.debug;
	
	/**
	 * The static handler, hideKeyboard, the IP adapter and the UID filter all go through this
	 * reference. It is set at the start of onCreate, before any of them can run.
	 */
	private static SettingDeviceActivity activity = null;
	/**
	 * Drops every message once activity is null, so a login reply that arrives after onDestroy is
	 * ignored instead of touching a destroyed screen.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (activity == null) {
				return;
			}
			activity.handleUpdate(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};
	
	private Button backButton = null;
	private Button doneButton = null;
	private RelativeLayout shareLayout;
	private ImageButton shareButton;
	private EditText nameEdit = null;
	private AutoCompleteTextView ipEdit = null;
	private EditText portEdit = null;
	private EditText userEdit = null;
	private EditText pwEdit = null;
	private EditText uidEdit =  null;
	
	private IpCamDevice deviceInfo = null;
	private TextWatcher textWatcher = null;
	private TextWatcher ipWatcher = null;
	
	/**
	 * GUID from the "DeviceGUID" extra. It is the database key for loading and exporting, is
	 * returned in the result intent, and is passed to ShareDeviceActivity.
	 */
	private String deviceGuid = null;
	private boolean fromWizard = false;
	
	/**
	 * Holds only the last dialog from showMessage, so a second message is skipped while that one
	 * is still showing.
	 */
	private AlertDialog dialog = null;
	/**
	 * Replaced on every showLoading(true); showLoading(false) dismisses only the most recent one.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Title height is 270/640 of the screen width, multiplied before dividing so the integer ratio
	 * is not truncated to zero; for example a width of 1080 gives 270*1080/640 = 455 (455.625
	 * truncated).
	 */
	private void adjustTitleHeight(){

		// Get screen width
	    Display disp = getWindowManager().getDefaultDisplay();
	    Point outSize = new Point();
	    disp.getSize(outSize); 
        int iWidth = outSize.x;
        int iHeight = 270*iWidth/640 ; // hard code ratio of width/height

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.llScanWizardTitle);
		ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
		// When the layout has no params yet, new ones are built at full screen width, and the
		// height is then set on either kind.
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(iWidth, iHeight);
		}
		layoutParams.height = iHeight;
		layout.setLayoutParams(layoutParams);
	}

	/**
	 * Decodes the bitmask from validateInput into one line per set bit, in bit order, each ending
	 * with a newline; for example 0x05 gives the device-name line followed by the password line,
	 * and 0 gives an empty string.
	 */
	private String buildErrorMessage(int code) {
		String msg = "";
		
		if ((code & 0x01) > 0) {
			msg += getResources().getString(R.string.ModifyDeviceError_DeviceName) + "\n";
		}
		if ((code & 0x02) > 0) {
			msg += getResources().getString(R.string.ModifyError_UserName) + "\n";
		}
		if ((code & 0x04) > 0) {
			msg += getResources().getString(R.string.ModifyError_Password) + "\n";
		}
		if ((code & 0x08) > 0) {
			msg += getResources().getString(R.string.ModifyDeviceError_Address) + "\n";
		}
		if ((code & 0x10) > 0) {
			msg += getResources().getString(R.string.ModifyDeviceError_HttpPort) + "\n";
		}
		if ((code & 0x20) > 0) {
			msg += getResources().getString(R.string.ModifyDeviceError_DeviceUID) + "\n";
		}
		
		return msg;
	}
	
	/**
	 * Each failed check adds a distinct power of two at most once, so the sum is a bitmask; for
	 * example an empty name plus a bad port, with no UID and an address given, returns 1 + 16 =
	 * 17.
	 */
	private int validateInput() {
		int code = 0;
		if (nameEdit.getText().toString().isEmpty()) {
			code += 1;
		}
		if (userEdit.getText().toString().isEmpty()) {
			code += 2;
		}
		if (pwEdit.getText().toString().isEmpty()) {
			code += 4;
		}
		
		// Port stays -1 when the text is not an integer and becomes 0 when the field is empty, so
		// both fail the port <= 0 checks below, as do negative numbers.
		int port = -1;
		String temp = portEdit.getText().toString();
		try {
			if (!temp.isEmpty()) {
				port = Integer.parseInt(temp);
			} else {
				port = 0;
			}
		} catch (Exception e) {}
		String uid = uidEdit.getText().toString();
		// Without a UID, both an address and a positive port are required. With a UID, the port is
		// checked only when an address is also given, and the UID itself must pass
		// HttpConnectorBase.isValidUid.
		if (uid.isEmpty()) {
			if (ipEdit.getText().toString().isEmpty()) {
				code += 8;
			}
			if (port <= 0) {
				code += 16;
			}
		} else { // uid is not empty
			if (!ipEdit.getText().toString().isEmpty()) {
				if (port <= 0) {
					code += 16;
				}
			}
			if (!HttpConnectorBase.isValidUid(uid)) {
				code += 32;
			}
		}
		
		return code;
	}

	/**
	 * 101 is the request code given to Login_NoID and cancelled in cancelLogin. A payload that is
	 * not a String[] is passed on as null, which onLoginResult treats as a failed login.
	 */
	private void handleUpdate(int what, Object obj) {
		
		switch (what) {
		case 101:
			if (obj != null && obj instanceof String[]) {
				onLoginResult((String[]) obj);
			} else {
				onLoginResult(null);
			}
			break;
		default:
			FileLogger.error("SettingDeviceActivity", "unknown update message: " + what + "!");
		}
	}
	
	/**
	 * Only Done calls this, and only after validateInput passed with an empty UID, which
	 * guarantees httpPort parses to a positive number. When offline it returns after logging and
	 * shows no dialog.
	 */
	private void login(IpCamDevice device) {
		
		if (device == null) {
			FileLogger.error("SettingDeviceActivity",  "login with null info, aborted.");
			return;
		}
		
		if (debug) {
			FileLogger.debug("SettingDeviceActivity", 
				 "get instance " + device.detail + "/" + device.hostAddress 
				+ "/" + device.location + "/" + device.label + "/" 
					+ device.name);
		}
		
		// 1) check connection
		if (!ConnectivityReceiver.isConnected()) {
			FileLogger.error("SettingDeviceActivity", "ERROR system not online!");
			return;
		} 
		
		// 2) start login session without uid
		showLoading(true);
		// A false return means no request was started, so the loading dialog is closed here.
		// Otherwise onLoginResult or cancelLogin closes it.
		if (!HttpConnector.Login_NoID(device.hostAddress, Integer.parseInt(device.httpPort), device.userName, device.password, handler, 101)) {
			FileLogger.error("SettingDeviceActivity", "ERROR login request failed!");
			showLoading(false);
		}
	}
	
	/**
	 * data[1] is taken as the device's UID. It is written into uidEdit before saveDevice because
	 * saveDevice reads every value from the edit fields, not from deviceInfo.
	 */
	private void onLoginResult(String[] data) {
		
		showLoading(false);
		if (data == null) {
			FileLogger.error("SettingDeviceActivity", "ERROR login callback null connector!");
			return;
		} else {
			// update uid
			if (data[1] != null) {
				uidEdit.setText(data[1]);
				int code = saveDevice();
				if (code == 0) { // normal case
					Intent intent = new Intent();
					intent.putExtra("DeviceGUID", deviceGuid);
					setResult(2, intent);
					finish();
				} else {
					showSaveError(code);
				}
			} else {
				// The login reply carried no UID, so nothing is saved and the screen stays open.
				showMessage(getResources().getString(R.string.app_name), 
						getResources().getString(R.string.login_fail_password_not_match_uid));
			}
		}
	}
	
	/**
	 * Item 0 opens ShareDeviceActivity for this GUID. Item 1 exports a QR code file, opens a mail
	 * chooser with it attached, and finishes with result 1. If the export returns null, only the
	 * dialog closes.
	 */
	private void showShareDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String[] options = null;
		
		options = new String[] { 
			getResources().getString(R.string.share_generate_qrcode), 
			getResources().getString(R.string.share_qrcode_by_mail)
		};
		
		String cameraName = getResources().getString(R.string.app_name) 
				+ " " + getResources().getString(R.string.button_share_cam);
		builder.setTitle(cameraName);
        
        // This local listener shadows the static handler field inside this method.
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	switch(which) {
            	case 0:
            		Intent intent = new Intent();
					Bundle mBundle = new Bundle();
					mBundle.putString("DeviceGUID", deviceGuid);
					intent.putExtras(mBundle);
					intent.setClass(SettingDeviceActivity.this, ShareDeviceActivity.class);
					startActivity(intent);
            		break;
            	case 1:
            		String filepath = exportQrCode();
            		if (filepath != null)
            		{
            			File filelocation = new File(filepath);
            			
            			String payLoad = getResources().getString(R.string.share_mail_content);
            			EnViewerUtil.startShareChooser(SettingDeviceActivity.this, Intent.ACTION_SEND, null, 
            					Uri.fromFile(filelocation), null, "message/rfc822",
            					getResources().getString(R.string.share_mail_title), 
            					Html.fromHtml(payLoad), Intent.FLAG_ACTIVITY_NEW_TASK);
            			
            			setResult(1);
                    	finish();
            		}
            		
            		break;
            	}
            }
        };
		
        DialogInterface.OnClickListener cancelHandler = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

		builder.setItems(options, handler);
		builder.setNeutralButton(getResources().getString(R.string.Cancel), cancelHandler);
		builder.show();
	}
	
	private void hideKeyboard() {
		
		// Hides the keyboard for whichever view has focus, then clears focus from all six fields
		// so none of them reopens it.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		View currentFocus = activity.getCurrentFocus();
		if(currentFocus != null) {
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
		nameEdit.clearFocus();
		ipEdit.clearFocus();
		uidEdit.clearFocus();
		portEdit.clearFocus();
		userEdit.clearFocus();
		pwEdit.clearFocus();
	}
	
	/**
	 * Reloads the device from the database by GUID, so the code carries the saved values rather
	 * than unsaved edits, and overwrites deviceInfo with them. The device is turned into a
	 * one-element JSON list, encrypted with EnViewerUtil.aesEncrypt, and saved as a QR code file
	 * under its UID. Returns null when the GUID is not found.
	 */
	private String exportQrCode() {
		
		String encrypted = null;
		DeviceDataHelper dbHelper;
		dbHelper = DeviceDataHelper.getInstance(this);
		deviceInfo = dbHelper.getDevice(deviceGuid);
        ArrayList<IpCamDevice> list = new ArrayList<>();
        if (deviceInfo != null){
        	list.add(deviceInfo);
    		String deviceJson = EnViewerUtil.devicesToJson(list);
    		deviceJson = EnViewerUtil.aesEncrypt(deviceJson);
    		encrypted = deviceJson;
    	}
		
		String path = null;
        if (encrypted != null) {
	    	path = EnViewerUtil.saveQrCodeFile(this, deviceInfo.detail, encrypted, 300);
        }
        
		return path;
	}
	
	/**
	 * Returns 0 when saved, -1 when updateDevice did not return 1, -2 when the new address and
	 * port or the new UID already exist in the database, and -3 when no device was loaded. code
	 * starts at 1 to mean "no decision yet".
	 */
	private int saveDevice() {
		
		String name = nameEdit.getText().toString();
		String ip = ipEdit.getText().toString();
		String port = portEdit.getText().toString();
		String user = userEdit.getText().toString();
		String pw = pwEdit.getText().toString();
		String uid = uidEdit.getText().toString();
		
		int code = 1;
		int portNum = 0;

		DeviceDataHelper dbHelper;
		dbHelper = DeviceDataHelper.getInstance(activity);
		
		// An unparseable port becomes 0 only for the duplicate lookup; the port string itself is
		// stored exactly as typed.
		try {
			portNum = Integer.parseInt(port);
		} catch (Exception e) {
			portNum = 0;
		}
		
		if (deviceInfo == null) {
			return -3;
		}
		
		String oldName 	= deviceInfo.name;
		String oldIp 	= deviceInfo.hostAddress;
		String oldUid 	= deviceInfo.detail;
		String oldUser 	= deviceInfo.userName;
		String oldPw 	= deviceInfo.password;
		String oldPort 	= deviceInfo.httpPort;
		
		// deviceInfo is changed in memory before the duplicate check; a -2 puts the old values
		// back, so the next Done checks the same edit again.
		deviceInfo.name 		= name;
		deviceInfo.hostAddress 		= ip;
		deviceInfo.detail				= uid;
		deviceInfo.httpPort 		= port;
		deviceInfo.userName 	= user;
		deviceInfo.password 	= pw;
		
		// The database is searched only when the identifying value changed. With no UID, that is
		// an address change (ignoring case) or any change to the port string. Otherwise it is a
		// UID change, also ignoring case.
		if (uid.isEmpty()) {
			if (!ip.equalsIgnoreCase(oldIp) || !port.equals(oldPort)) {
				if (dbHelper.hasAddressAndPort(ip, portNum)) {
					code = -2;
				}
			}
		} else if (!uid.isEmpty() && !uid.equalsIgnoreCase(oldUid)) {
			if (dbHelper.hasUid(uid)) {
				code = -2;
			}
		}

		if (code == -2) {
			deviceInfo.name = oldName;
			deviceInfo.hostAddress = oldIp;
			deviceInfo.detail = oldUid;
			deviceInfo.httpPort = oldPort;
			deviceInfo.userName = oldUser;
			deviceInfo.password = oldPw;
		}

		// Only a return of exactly 1 from updateDevice counts as success.
		if (code == 1) {
			if (dbHelper.updateDevice(deviceInfo) == 1) {
				code = 0;
			} else {
				code = -1;
			}
		}
		
		// The running connector is changed only after the database write succeeded. Its key is
		// deviceInfo.label, and deviceInfo.model is passed as the alias.
		if (code == 0) {
			updateConnector(deviceInfo.label, deviceInfo.location, 
				oldName, name, oldIp, ip, oldUid, uid, oldUser, user, oldPw, pw, oldPort, port, deviceInfo.model);
		}

		// Runs on every path past the deviceInfo null check; the -3 return happens before the
		// helper is used.
		dbHelper.clear();
		
		return code;
	}

	/**
	 * A new message is dropped while the previous one is still showing, and the OK button only
	 * closes the dialog.
	 */
	private void showMessage(String title, String message) {
		
		String ok = "";
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		ok = getResources().getString(R.string.Ok);
		dialog = new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        			}
        		}
        	).show();
	}
	/**
	 * Unlike showMessage, builds a new dialog on every call without checking for one already
	 * showing.
	 */
	private void showValidationError(int code) {
		
		String title = getResources().getString(R.string.app_name);
		String message = buildErrorMessage(code);
		String ok = getResources().getString(R.string.Ok);
		
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setButton(AlertDialog.BUTTON_POSITIVE, ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}
		);
		
		ad.show();
	}
	
	/**
	 * Closing with the back key and pressing Cancel both go to cancelLogin, so either way the
	 * pending login is stopped along with the dialog.
	 */
	private void showLoading(boolean onoff) {
		String title = "";
		String message = "";
		String cancel = "";
		
		if (onoff) {
			title = getResources().getString(R.string.app_name);
			cancel = getResources().getString(R.string.Cancel);
			message = getResources().getString(R.string.loading);
			
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setTitle(title);
			progressDialog.setCancelable(true);		
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelLogin();
				}
			});
			progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
				cancel , new DialogInterface.OnClickListener() {
				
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
	
	/**
	 * Stops outstanding requests for this handler and code, then removes any 101 reply already
	 * queued, so a late result cannot save the device after the user cancelled.
	 */
	private void cancelLogin() {
		HttpConnector.stopRequests(handler, 101);
		handler.removeMessages(101);
		showLoading(false);
	}
	
	/**
	 * Looks up the running connector by key and renames it if the name changed (a null old name
	 * counts as changed). It then tries to apply the new UID, address and port in place. If that
	 * is refused, the connector is removed and a new one is built from all the new values. The
	 * login profile is updated last on whichever connector survives. If no connector exists, only
	 * the database holds the changes.
	 */
	private void updateConnector(String connectorKey, String location,
		String oldName, String name, String oldIp, String ip,
		String oldUid, String uid, String oldUser, String user, String oldPw,
		String pw, String oldPort, String port, String alias) {
		
		HttpConnector connector = HttpConnector.getInstance(connectorKey);
		if (connector == null) {
			FileLogger.warn("SettingDeviceActivity", "fail to find out connector for "
					+ oldUid + " (" + oldIp + ":" + oldPort + "), something wrong?");
			return;
		}
		
		if (oldName == null || !oldName.equals(name)) {
			connector.updateDeviceName(name);
		}
		
		// update device profile
		if (connector.updateDeviceProfile(uid, ip, port) == false) { // need to create an HttpConnector instance
			FileLogger.warn("SettingDeviceActivity", "cannot update current profile, rebuild new one...");
			HttpConnector.removeDevice(connector);
			connector = HttpConnector.getInstance(uid, ip, user, pw, connectorKey, location, name, port, alias, false);
			if (connector == null) {
				FileLogger.error("SettingDeviceActivity", "update connector creation failed!");
				return;
			}
		}
		
		// update login profile
		connector.updateLoginProfile(user, pw, true);
	}
	
	private void loadStreamLabels(int type) {
		
		String vga = getResources().getString(R.string.Stream1);
		String hd = getResources().getString(R.string.Stream2);
		String qvga= getResources().getString(R.string.QVGAStream);

	}
	
	/**
	 * Maps saveDevice codes to text: -2 gives the data-exists message, -1 and -3 the retry-later
	 * message, and any other code an empty message.
	 */
	private void showSaveError(int code) {
		String title = getResources().getString(R.string.app_name);
		String message = "";
		String ok = getResources().getString(R.string.Ok);
		if (code == -2) {
			message = getResources().getString(R.string.ModifyDeviceError_DataExisted);
		} else if (code == -1 || code == -3) {
			message = getResources().getString(R.string.please_retry_later);
		}
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setButton(AlertDialog.BUTTON_POSITIVE, ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}
		);
		
		ad.show();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must come first: listeners, hideKeyboard and the adapters built below all read the
		// static reference.
		activity = this;
		
		Bundle bundle = this.getIntent().getExtras();
		
		ViewerConfig.trackPage(SettingDeviceActivity.this, "Camera Info page");
		
		if (bundle != null) {
			fromWizard = bundle.getBoolean("IsFromWizard");
		}
		
		// The wizard layout also gets the resized title. Both layouts must supply every view id
		// looked up below.
		if (fromWizard) {
			setContentView(R.layout.activity_setting_device);
			adjustTitleHeight();
		} else {
			setContentView(R.layout.activity_setting_device_normal);
		}
		
		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		shareButton = (ImageButton) findViewById(R.id.router_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});

		shareLayout = (RelativeLayout) findViewById(R.id.share);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});
		
		doneButton = (Button) findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				
				// With an empty UID, a temporary device carrying only the connection values is
				// used to log in and learn the UID, and saving waits for the reply. With a UID,
				// the device is saved right away.
				int code = validateInput();
				if (code != 0) {
					showValidationError(code);
				} else { // pass validation
					if (uidEdit.getText().toString().trim().equals("")) {
							IpCamDevice mDevice = new IpCamDevice();
							mDevice.name           = nameEdit.getText().toString();
							mDevice.hostAddress          = ipEdit.getText().toString();
							mDevice.userName     = userEdit.getText().toString();
							mDevice.password        = pwEdit.getText().toString();
							mDevice.httpPort          = portEdit.getText().toString();
						login(mDevice);
					} else { // with UID
						code = saveDevice();
						if (code == 0) { // normal case
							Intent intent = new Intent();
							intent.putExtra("DeviceGUID", deviceGuid);
							setResult(2, intent);
							finish();
						} else {
							showSaveError(code);
						}
					}
				}
			}
		});
		
		nameEdit = (EditText) findViewById(R.id.EditTextName);
		// All three callbacks are empty, so this shared watcher on name, port, user and password
		// leaves the text unchanged.
		textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		};
		nameEdit.addTextChangedListener(textWatcher);
		
		ipEdit = (AutoCompleteTextView) findViewById(R.id.EditTextIP);
		// Offers one completion while the text has no dot or ends at its first dot; for example
		// "cam" and "cam." both suggest "cam.vendor-dynhost.example". Text like "a.b." gets no new
		// suggestion, because its first dot is not its last character.
		ipWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				if (s.length() != 0) {
					int pos = s.toString().indexOf(".");
					if (pos < 0 || pos == s.length() - 1) {
						
						String[] strs = new String[] {
							pos < 0 ? 
								(s.toString() + ".vendor-dynhost.example") : (s.toString() + "vendor-dynhost.example")
						};
						
						
						ArrayAdapter<String> adapter = 
							new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, strs);
						ipEdit.setAdapter(adapter);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		ipEdit.addTextChangedListener(ipWatcher);
		
		uidEdit = (EditText) findViewById(R.id.EditTextUID);

		portEdit = (EditText) findViewById(R.id.EditTextPort);
		portEdit.addTextChangedListener(textWatcher);
		
		userEdit = (EditText) findViewById(R.id.EditTextUser);
		userEdit.addTextChangedListener(textWatcher);
		
		pwEdit = (EditText) findViewById(R.id.EditTextPW);
		pwEdit.addTextChangedListener(textWatcher);
		
		ImageButton sPortButton = (ImageButton) findViewById(R.id.ImageButtonPort);

		// Without extras, or with a GUID that is not found, deviceInfo stays null, the fields stay
		// empty, and a save returns -3.
		if (bundle != null) {
			deviceGuid = bundle.getString("DeviceGUID");
			DeviceDataHelper dbHelper = DeviceDataHelper.getInstance(this);
			deviceInfo = dbHelper.getDevice(deviceGuid);
			dbHelper.clear();
		}
    
		if (deviceInfo != null) {
			nameEdit.setText(deviceInfo.name);
			ipEdit.setText(deviceInfo.hostAddress);
			portEdit.setText(deviceInfo.httpPort);
			userEdit.setText(deviceInfo.userName);
			pwEdit.setText(deviceInfo.password);
			uidEdit.setText(deviceInfo.detail);
				
            loadStreamLabels(deviceInfo.cameraType);
            // For a shared camera, the share block and rows 2 to 5 are hidden, name and UID are
            // disabled, and Done is hidden, so saveDevice cannot run from this screen; Back still
            // works.
            if (deviceInfo.location.equals("sharing")) {
            	// shared cameras are read-only here
            	LinearLayout lButton = (LinearLayout) findViewById(R.id.sharecam);
				lButton.setVisibility(View.GONE);
				TableRow row = (TableRow) findViewById(R.id.tableRow2);
				row.setVisibility(View.GONE);
				row = (TableRow) findViewById(R.id.tableRow3);
				row.setVisibility(View.GONE);
				row = (TableRow) findViewById(R.id.tableRow4);
				row.setVisibility(View.GONE);
				row = (TableRow) findViewById(R.id.tableRow5);
				row.setVisibility(View.GONE);
				nameEdit.setEnabled(false);
				uidEdit.setEnabled(false);
				doneButton.setVisibility(View.GONE);
            }
		}
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayoutSetting);
		// Touching the background closes the keyboard. Returning false lets the touch carry on to
		// normal handling.
		layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});
		
		LinearLayout detailLayout = (LinearLayout) findViewById(R.id.linearLayoutSetting);
		detailLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		// Runs after the fields were filled with setText, so the screen opens with no field
		// focused and no keyboard.
		hideKeyboard();
		
		// UID input: letters and digits only, limited length
		InputFilter filter = new InputFilter() {

			// Length check example with a limit of 20: an 18-character field where 1 character is
			// replaced by 3 pasted ones gives 18 - 1 + 3 = 20, so the paste is allowed.
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				
				// An insertion is refused when the field would then be longer than getUidMaxLength.
				if (dest.length() - (dend - dstart) + (end - start) >
					EnViewerUtil.getUidMaxLength(activity)) {
					return "";
				}
				
				// One character that is not a letter or digit rejects the whole insertion, so
				// pasting "AB-12" adds nothing rather than "AB12". Returning null keeps the source
				// as typed.
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}
			
		};
		uidEdit.setFilters(new InputFilter[] {
			filter
		});
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
	}

	/**
	 * Clears the static reference only if it still points to this instance, so an older instance
	 * destroyed after a newer one started cannot cut off the newer one's handler.
	 */
	@Override
	protected void onDestroy() {
		
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}
}
