/*
 * Collects a router's name, DDNS address or UID, user name and password, checks them, and stores a
 * new router record through RouterDataHelper. The save button runs validateInput first and then
 * saveRouter. saveRouter blanks whichever of address or UID the selected radio button does not
 * use, checks the UID format, rejects duplicates and inserts the record. A result of 0 finishes
 * with result code 3, and any other code is shown through showErrorDialog. If the intent carries a
 * DeviceGUID, the stored router fills the form and saving then yields -4; a QR scan returning
 * result code 2 closes this screen too.
 */
package com.Melberel.ipcameraviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.google.zxing.client.android.CaptureActivity;

public class AddRouterActivity extends BaseActivity {
	/**
	 * Holds this activity so the anonymous listeners can reach it; onDestroy clears it.
	 */
	private AddRouterActivity instance;

	private Button backButton = null;
	private Button saveButton = null;
	private EditText nameEditText = null;
	private AutoCompleteTextView ipEditText = null;
	private EditText uidEditText = null;
	private EditText userEditText = null;
	private EditText pwEditText = null;
	private RadioButton uidRadio;
	private RadioButton ddnsRadio;
	/**
	 * Non-null only when an existing router was loaded from the DeviceGUID extra; its presence
	 * makes the save path return -4 instead of inserting.
	 */
	private RouterDevice routerInfo = null;
	private TextWatcher nameWatcher = null;
	private TextWatcher ipWatcher = null;
	
	private ImageButton qrButton = null;
	/**
	 * Passed to startActivityForResult, but onActivityResult checks only the result code, not this
	 * value.
	 */
	private int qrRequestCode = 300;
	   
	// Later checks take precedence over earlier ones.
	private int validateInput(){
		// Returns 0 when every required field is filled, otherwise 1 to 5 for name, UID, address,
		// user name or password. Because each later check overwrites err, an empty name with an
		// empty password returns 5.
		int err = 0;
		
		String deviceName = nameEditText.getText().toString();
		String ipAddress = ipEditText.getText().toString();
		String uidStr = uidEditText.getText().toString();
		
		if( deviceName.isEmpty()){
			err = 1;
		}
		
		// The UID field counts only in UID mode and the address field only in DDNS mode, so just
		// one of the two is ever required.
		if (uidRadio.isChecked() && uidStr.equalsIgnoreCase("")){
			err = 2;
		}
			
		if (ddnsRadio.isChecked() && ipAddress.equalsIgnoreCase("")){
			err = 3;
		}
			
		String usernameStr = userEditText.getText().toString();
		if( usernameStr.equalsIgnoreCase("")){
			err = 4;
		}
		
		String pwStr = pwEditText.getText().toString();
		if( pwStr.equalsIgnoreCase(""))
			err = 5;
			
		return err;
	} 
	
	// QR Scanner
	private void startQrCodeScan(){
		// Opens the scanner with flags that mark a router in DDNS mode; the bundle adds no extras
		// of its own.
		ViewerConfig.trackEvent(this, null, "Add Router by QRCode", null);
		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		mIntent.putExtras(bundle);
		mIntent.putExtra("isRouter", true);
		mIntent.putExtra("isDDNS", true);
		mIntent.setClass(this, CaptureActivity.class);
		startActivityForResult(mIntent, qrRequestCode);
	}

	private String getErrorMessage(int errCode){
		// Covers only the positive validation codes. Code 0 and any unlisted code, including the
		// negative save codes, fall to the default and return an empty string, which
		// showErrorDialog takes as the cue to look up save-error text.
		switch(errCode)
		{
		default:
		case 0:
			return "";
		case 1:
			return (getResources().getString(R.string.ModifyRouterError_DeviceName) + "");
		case 2:
			return (getResources().getString(R.string.ModifyRouterError_UID) + "");
		case 3:
			return (getResources().getString(R.string.ModifyRouterError_Address) + "");
		case 4:
			return (getResources().getString(R.string.ModifyError_UserName) + "");
		case 5:
			return (getResources().getString(R.string.ModifyError_Password) + "");
		}
	}
	  
	private void hideKeyboard(){
		// Hides the soft keyboard for the focused view, if there is one, and then drops focus from
		// the text fields.
		InputMethodManager imm = (InputMethodManager) instance.getSystemService(Activity.INPUT_METHOD_SERVICE);

		View v = instance.getCurrentFocus();

		if (v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

		nameEditText.clearFocus();
		ipEditText.clearFocus();
		userEditText.clearFocus();
		pwEditText.clearFocus();
	}

	private void onFieldChanged(){
	}
	
	private int saveRouter(){
		// Reads every field and keeps only the identifier the selected radio button uses.
		String label = nameEditText.getText().toString();
		String detail = ipEditText.getText().toString();
		String name = userEditText.getText().toString();
		String uid = uidEditText.getText().toString();
		String pw = pwEditText.getText().toString();

		if( uidRadio.isChecked() ) {
			// Use UID only.
			detail = "";
		}
		
		if( ddnsRadio.isChecked() ) {
			// Use DDNS only.
			uid = "";
		}
		
		// An empty UID always passes; a non-empty one must satisfy HttpConnectorBase.isValidUid or
		// the save stops with -2. In DDNS mode the UID was just blanked, so this check always
		// passes there.
		if( !( (uid == null || uid.isEmpty()) || HttpConnectorBase.isValidUid(uid)) ){
			return -2; 
		}
		else
			return saveRouter(label, detail, name, pw, uid);
	} 

	private int saveRouter(String label, String detail, String name, String pw, String uid){
		// Returns 0 when inserted, -1 when the insert fails, -3 for a duplicate, and -4 when an
		// existing router was loaded, since that case never inserts.
		int ret = -1;
		// Chooses the duplicate key: address plus port when there is no UID, the UID otherwise.
		boolean isEmpty = ((uid == null)||(uid.isEmpty()));
		RouterDataHelper dbHelper = RouterDataHelper.getInstance(instance);

		boolean newDevice = (routerInfo==null);
		// Duplicate checks by address use this fixed port, and it is also what gets stored in
		// httpPort.
		int controlPort=9090;

		RouterDevice device = new RouterDevice();
		device.name = label;
		device.hostAddress = detail;
		device.httpPort = controlPort+"";
		device.userName = name;
		device.password = pw;
		// The UID is stored in detail, while the address goes in hostAddress.
		device.detail = uid;
		
		if( newDevice ){
			// Add a new device.
			if(	(isEmpty && dbHelper.hasAddressAndPort(detail, controlPort))
				 || ( !isEmpty && (uid!=null) && dbHelper.hasUid(uid) )){
				ret = -3;
			}
			else {
				long l = dbHelper.insertRouter(device);
				// An insert result of -1 is treated as failure; any other row value counts as
				// success.
				if(l==-1){
					FileLogger.error("AddRouterActivity", "sqlite: insert router failed!");
					ret = -1;
				}
				else
					ret = 0;
			}
		}
		else {		
			FileLogger.error("AddRouterActivity", "sqlite: insert router dirty!");
			ret = -4;
		}

		// Runs on every path once the helper was obtained, matching the getInstance and clear
		// pairing used in onCreate.
		dbHelper.clear();

		return ret;
	}

	private void showErrorDialog(int errCode){
		// First tries the validation-code text. When that is empty, it falls back to the save
		// codes: -1 and -4 ask to retry later, -2 reports a bad UID and -3 reports existing data.
		final String errAlertTitle = getResources().getString(R.string.router_add_error);
		String errAlertMessage = getErrorMessage(errCode);

		if( errAlertMessage.isEmpty() ){
			switch(errCode) {
			case -1:
			case -4:
				errAlertMessage = getResources().getString(R.string.please_retry_later);
				break;	
			case -2:
				errAlertMessage = getResources().getString(R.string.ModifyRouterError_UID);
				break;
			case -3:
				errAlertMessage = getResources().getString(R.string.ModifyRouterError_DataExisted);
				break;
			}
		}

		String ok = getResources().getString(R.string.Ok);
		Dialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(errAlertTitle)
		.setMessage(errAlertMessage)
		.setPositiveButton(ok, new DialogInterface.OnClickListener() {

			// Does nothing itself; the dialog button closes the dialog on its own.
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		})
		.create();
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 2 from any launched activity is passed on to this screen's caller and closes this
		// screen; other results leave the form unchanged.
		if (resultCode == 2) {
			setResult(2);
			finish();
		}
	}

	private void updateRowVisibility(boolean updateUid){
		// Exactly one of the two rows is visible: true shows tableRow6 and hides tableRow5, and
		// false does the reverse.
		TableRow row1 = (TableRow)findViewById(R.id.tableRow5);
		TableRow row2 = (TableRow)findViewById(R.id.tableRow6);
		
		if(updateUid){
			row1.setVisibility(View.GONE);
			row2.setVisibility(View.VISIBLE);
		}
		else{
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any listener is attached, because those listeners rely on it.
		instance = this;
		setContentView(R.layout.activity_add_router); 

		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		saveButton = (Button) findViewById(R.id.buttonSettingSave);
		saveButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v){
                RouterDataHelper dbHelper = RouterDataHelper.getInstance(instance);
                RouterDevice dr = routerInfo;
                // Validation codes are positive and save codes are zero or negative, so the same
                // dialog method can handle both.
                int ret = validateInput();
                
                if(ret==0)
                {
                    ret = saveRouter();
                    // Only 0 closes the screen with result 3. Every other save result keeps
                    // the screen open and shows a dialog.
                    if (ret == 0) {
                        Intent mIntent = new Intent();
                        setResult(3, mIntent);
                        finish();
                    }
                    else {
                    	showErrorDialog(ret);
                    }
                }
                else {
                    showErrorDialog(ret);
                }
			}
		});
 
		nameEditText = (EditText)findViewById(R.id.EditTextName);
		nameWatcher = new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onFieldChanged();
			}
		};
		nameEditText.addTextChangedListener(nameWatcher);
 
		ipEditText = (AutoCompleteTextView)findViewById(R.id.EditTextIP);
		ipWatcher = new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onFieldChanged();
				// Offers the fixed DDNS domain only when the text has no dot, or its only dot is
				// the last character. For example, "home" suggests "home." plus the domain, and
				// "home." suggests the domain without an extra dot. "home.x" returns early, which
				// leaves the previous adapter in place.
				if (s.length() == 0) return;
				int index = s.toString().indexOf(".");
				if (index >= 0 && index != s.length() - 1) return;
				String[] completions = new String[1];
				completions[0] = s.toString()+".engeniusddns.com";
				if (index >= 0) {
					completions[0] = s.toString()+"engeniusddns.com";
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(instance, android.R.layout.simple_dropdown_item_1line, completions);
				ipEditText.setAdapter(adapter);
			}
		};
		ipEditText.addTextChangedListener(ipWatcher);
 
		uidEditText = (EditText)findViewById(R.id.EditTextUID);

		userEditText = (EditText)findViewById(R.id.EditTextUser);
		// The user and password fields share nameWatcher, so each of their edits also calls
		// onFieldChanged.
		userEditText.addTextChangedListener(nameWatcher);
 
		pwEditText = (EditText)findViewById(R.id.EditTextPW);
		pwEditText.addTextChangedListener(nameWatcher);

		uidRadio = (RadioButton)findViewById(R.id.radioButtonUID);
		// Both radio listeners pass uidRadio's state, so the rows follow UID mode whichever button
		// fires.
		uidRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				updateRowVisibility(uidRadio.isChecked());
			}
		});

		ddnsRadio = (RadioButton)findViewById(R.id.RadioButtonDDNS);
		// DDNS is the default mode. It is set before the listeners are attached, so no callback
		// runs, and the updateRowVisibility call below applies the first row state.
		ddnsRadio.setChecked(true);
		ddnsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				updateRowVisibility(uidRadio.isChecked());
			}
		});
		
		qrButton = (ImageButton) findViewById(R.id.btnAddRouterByQRCode);
		qrButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				startQrCodeScan();
			}
		});

		updateRowVisibility(uidRadio.isChecked());
		
		// When the lookup finds a router, its values fill the form and a later save returns -4.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String deviceId = bundle.getString("DeviceGUID");
			RouterDataHelper dbHelper = RouterDataHelper.getInstance(this);
			routerInfo = dbHelper.getRouter(deviceId);
			dbHelper.clear();
		}
		if (routerInfo != null) {
			nameEditText.setText(routerInfo.name);
			ipEditText.setText(routerInfo.hostAddress);//ip
			uidEditText.setText(routerInfo.detail);
			userEditText.setText(routerInfo.userName);
			pwEditText.setText(routerInfo.password);
		}

		RelativeLayout lay = (RelativeLayout) findViewById(R.id.RelativeLayoutSetting);
		// Touching the outer layout hides the keyboard; returning false lets the touch continue to
		// other handlers.
		lay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});

		LinearLayout lay2 = (LinearLayout) findViewById(R.id.linearLayoutSetting);
		lay2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		hideKeyboard();

		InputFilter filter = new InputFilter() {
		    @Override
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int destStart, int destEnd) {
		        FileLogger.error("AddRouterActivity", source.toString() + " start=" + start + " end=" + end);
		        
		        // Length after the edit equals the current length, minus the replaced span, plus
		        // the inserted span. For example, a 10-character field where 2 characters are
		        // replaced by 3 becomes 11. Past the UID maximum, returning "" drops the whole
		        // insertion, while returning null accepts it unchanged.
		        if( dest.length() - (destEnd - destStart) + (end - start) > EnViewerUtil.getUidMaxLength(instance))
		        	return "";
		        
		        for (int i = start; i < end; i++) {
		            // A single character that is not a letter or digit rejects the whole inserted
		            // text, not just that character.
		            if (!Character.isLetterOrDigit(source.charAt(i))) {
		                return "";
		            }
		        }
		        return null;
		    }
		};
		uidEditText.setFilters(new InputFilter[] { filter });
	}
	
	@Override
	protected void onDestroy() {
		// Clears the reference only if it still points to this activity.
		if( instance == this ){
			instance = null;
		}
		super.onDestroy();
	}
}
