/*
 * Screen for one device, named by the "DeviceGuid" intent extra, where the user switches push
 * notifications for this phone on or off and sets a display name. onResume calls loadSetting,
 * which requests the device's list of registered mobile devices. The reply comes back through the
 * static handler as message 100, and the switch is set from whether this phone's push token is in
 * that list. Failed loads retry every second through message 102 while the page is not paused. The
 * Done button checks the name, the permission held by the parent Group4 and duplicate names, then
 * sends a set request. That request answers as message 101, which persists the new state or
 * reverts the switch.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpConnector.MobileDeviceInfo;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.ArrayList;

public class NotificationSettingPageActivity extends BaseActivity {
	// class variables
	// instance
	private static NotificationSettingPageActivity instance = null;

	// handler of request results
	private static Handler handler = new Handler() {  
		// Replies are routed to the live page through the static instance field; after onDestroy
		// clears it, late messages are dropped. Codes: 100 device list, 101 set result, 102 retry
		// load.
		@Override            
		public void handleMessage(Message msg) {
			if (instance == null) {
				return;
			}

			instance.handleUpdate(msg.what, msg.obj);

			super.handleMessage(msg);
		}
	};

	// member variables
	// current device to control
	private String deviceGuid = "";

	// views
	private ToggleButton pushSwitch = null;
	private EditText nameInput = null;
	private Button saveButton;
	private ProgressBar loadingBar = null;
	/**
	 * True only while the switch is changed from code, so the listener can ignore those changes.
	 */
	private boolean updatingSwitch = false;

	// status
	private boolean paused = false;

	// toggle listener
	private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() { 
		// The listener only hides the keyboard; the checked state is read later, in onDoneClicked.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
			hideKeyboard();
			
			if (updatingSwitch) {
				return;
			}
		}
	};

    // status
    private boolean notificationsAllowed = false;
    
	// device information
	public ArrayList<HttpConnector.MobileDeviceInfo> deviceInfos = new ArrayList<HttpConnector.MobileDeviceInfo>();
	/**
	 * Non-null from the moment a list request is issued. enablePush refuses to start another
	 * request while it is set, and failures reset it to null so a retry can proceed.
	 */
	private IpCamDevice pushInfo = null;
	/**
	 * The state asked for by the pending set request; onPushResult uses it to record "on" or
	 * "off".
	 */
	private boolean pushTargetOn = false;
	/**
	 * Allows only one set request in flight; every exit path of setPushInformation and
	 * onPushResult resets it.
	 */
	private boolean pushing = false;
	/**
	 * Stops the one-second retry loop and decides whether the save button may be shown.
	 */
	private boolean infoLoaded = false;
	/**
	 * Switch state as confirmed from the device list; onDoneClicked compares it with the switch to
	 * decide whether a request is needed at all.
	 */
	private boolean switchChecked = false;
	
	// ui
	private AlertDialog dialog = null;

	// push
	private String getPushToken() {
		return ViewerConfig.getToken();
	}

	/**
	 * Returns false with no token, no connector, a rejected request, or a request already
	 * outstanding. In each of these cases loadSetting schedules another try one second later.
	 */
	private boolean enablePush() {
		if (pushInfo != null) {
			FileLogger.warn("NotificationSettingPageActivity", "enable push already done!");
			return false;
		}

		infoLoaded = false;
		String token = getPushToken();
		
		if (token.isEmpty()) {
			FileLogger.warn("NotificationSettingPageActivity", "enable push no token!");
			return false;
		}

		pushInfo = DeviceDataHelper.getInstance(this).getDevice(deviceGuid);
			
		HttpConnector conn = HttpConnector.getInstance(deviceGuid);

		if (conn == null) {
			FileLogger.error("NotificationSettingPageActivity", "set push conn failed!");
			pushInfo = null;
			return false;
		}
		else if (!conn.getMobileDeviceInformation(null, handler, 100)) {
			FileLogger.error("NotificationSettingPageActivity", "enable push request failed!");
			pushInfo = null;
			return false;
		}

		return true;
	}

	/**
	 * With null infos, infoLoaded stays false and pushInfo is dropped, so the retry that
	 * handleUpdate schedules asks the device again.
	 */
	private void onDeviceInfoReceived(MobileDeviceInfo[] infos) {
		if (pushInfo == null) {
			FileLogger.error("NotificationSettingPageActivity", "enable push back no info!");
			return;
		}
		
		if (infos != null) {
			String token = getPushToken();
			boolean found = false;
			
			deviceInfos.clear();
			
			// Every entry is kept for the duplicate-name check in onDoneClicked; only the token
			// match is case-insensitive.
			for (int i=0; i < infos.length; ++i) {
				MobileDeviceInfo info = infos[i];
				
				if (!found) {
					if (info.token.equalsIgnoreCase(token)) {
						found = true;
					}
				}

				deviceInfos.add(info);
			}

			infoLoaded = true;
			
			// Token found means this phone is already registered. The switch shows on only if
			// notification permission is also held, and otherwise a dialog asks for it via
			// requestOverlayPermission(false).
			if (found) {
                if (!notificationsAllowed) {
                    // Request notification permission
                    notificationsAllowed = ((Group4) getParent()).hasOverlayPermission();
                    ViewerConfig.setPushAlert(this, notificationsAllowed);
                    if (!notificationsAllowed)
                        new AlertDialog.Builder(getParent()).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.permission_rationale_alert))
                                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Group4) getParent()).requestOverlayPermission(false);
                                    }
                                }).show();
                }
				switchChecked = notificationsAllowed;
                setSwitchCheckedUi(switchChecked);
			}
			else {
				switchChecked = false;
				setSwitchCheckedUi(false);
			}

			// The switch stays disabled from onCreate until a list has been received here.
			setSwitchEnabled(true);
		}
		else {
			pushInfo = null;
		}
	}

	private void goBack() {
		((Group4) getParent()).goBack();
	}

	private void handleUpdate(int msgId, Object obj) {
		switch (msgId) {
			case 100:
				// Any payload that is not a MobileDeviceInfo array is treated as a failed load.
				if (obj != null && obj instanceof HttpConnector.MobileDeviceInfo[]) {
					onDeviceInfoReceived((MobileDeviceInfo[]) obj);
				}
				else {
					onDeviceInfoReceived(null);
				}

				// Example: the first reply fails, so infoLoaded stays false and message 102 fires
				// 1000 ms later to call loadSetting again. Pausing stops the loop, and onResume
				// restarts it.
				if (infoLoaded) {
					showLoading(false);
				}
				else if (!paused) {
					handler.sendEmptyMessageDelayed(102, 1000);
				}
				break;

			case 101:
				if (obj != null && obj instanceof Boolean) {
					boolean ok = (Boolean) obj;
					onPushResult(ok);

					// On success the page closes; on failure onPushResult has already reverted the
					// switch and shown an alert.
					if (ok) {
						goBack();
					}
				}
				else {
					onPushResult(false);
				}

				showLoading(false);
				break;

			case 102:
				// A late retry after a successful load is ignored.
				if (!infoLoaded) {
					loadSetting();
				}
				break;
				
			default:
				FileLogger.error("NotificationSettingPageActivity", "unknown update message: " + msgId + "!");
				break;
		}
	}

    /**
     * The field's input type is set to 0 and focus is dropped while the text is read, then both
     * are restored so the field stays editable.
     */
    private void onDoneClicked() {
        int inputType = nameInput.getInputType();
        nameInput.setInputType(0);
        nameInput.setFocusable(false);
        String name = nameInput.getText().toString();
        nameInput.setInputType(inputType);
        nameInput.setFocusableInTouchMode(true);
        boolean pushEnabled = pushSwitch.isChecked();
        // An empty name is rejected only when push is on; the switch is reset off before the
        // alert.
        if (name.isEmpty() && pushEnabled) { // Push is enabled, but display name is empty
            setSwitchCheckedUi(false);
            String title = getResources().getString(R.string.app_name);
            String message = getResources().getString(R.string.NotifyDisplayEmpty);
            showAlert(title, message);
            return;
        }

        // Only ASCII letters and digits pass, so "cam_1" fails because of '_'. An empty string
        // passes because it has no characters to check.
        if (containsInvalidChars(name)) {
            String title = getResources().getString(R.string.app_name);
            String message = getResources().getString(R.string.NotifyDisplayInvalid);
            showAlert(title, message);
            return;
        }

        boolean pushChecked = pushSwitch.isChecked();
        if (pushChecked) {
            // Without permission, the dialog's button calls requestOverlayPermission(true) and
            // this click ends. A later grant replays the click from onPermissionResult.
            if (!notificationsAllowed) {
                // Request notification permission
                notificationsAllowed = ((Group4) getParent()).hasOverlayPermission();
                ViewerConfig.setPushAlert(this, notificationsAllowed);
                if (!notificationsAllowed)
                    new AlertDialog.Builder(getParent()).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.permission_rationale_alert))
                            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((Group4) getParent()).requestOverlayPermission(true);
                                }
                            }).show();
            }
            if (!notificationsAllowed)
                return;
            String token = getPushToken();
            FileLogger.error("NotificationSettingPageActivity", "Push Token:" + (token != null && !token.isEmpty() ? "<hidden>" : "<none>"));
            String displayName = nameInput.getText().toString();
            boolean bDuplicate = false;
            // Duplicate means another entry's description ends with this name while its token does
            // not end with ours. Example: name "cam" against an entry "frontcam" with a different
            // token counts as taken.
            for (int i = 0; i < deviceInfos.size(); i++) {
                MobileDeviceInfo temp = deviceInfos.get(i);
                if (temp.description.endsWith(displayName)) {
                    if (!temp.token.endsWith(token)) {
                        bDuplicate = true;
                        break;
                    }
                }
            }
            if (bDuplicate) {
                String title = getResources().getString(R.string.NotifyDisplayExistsTitle);
                String message = getResources().getString(R.string.NotifyDisplayExists);
                showAlert(title, message);
                return;
            }
        }

        // No change against the loaded state just leaves the page. Otherwise the spinner stays on
        // until message 101 arrives, unless the request could not even be sent.
        if (switchChecked == pushChecked) { // The push state is as same as before, so leave this page.
            goBack();
        } else {
            showLoading(true);
            boolean ok = setPushInformation(nameInput.getText().toString(), pushChecked);
            if (!ok) {
                showLoading(false);
            }
        }
    }

    private boolean containsInvalidChars(String displayName) {
        char[] values = displayName.toCharArray();
        for (char c : values) {
            if (((c >= 'a') && (c <= 'z'))
                    || ((c >= 'A') && (c <= 'Z'))
                    || ((c >= '0') && (c <= '9'))) {

            } else {
                return true;
            }
        }
        return false;
    }

	/**
	 * Reads the name that saveDisplayName stored under "push_display" in the "Preference" file,
	 * with an empty string when none is stored.
	 */
	private void loadDisplayName(EditText input) {
		SharedPreferences config = getSharedPreferences("Preference", MODE_PRIVATE);

		input.setText(config.getString("push_display", ""));
	}

	/**
	 * While a list request is outstanding, enablePush returns false, so this keeps rescheduling
	 * every second until a reply marks the page as loaded.
	 */
	private void loadSetting() {
		FileLogger.debug("NotificationSettingPageActivity", "load setting now...");
		boolean ok = enablePush();

		if (!ok) {
			handler.sendEmptyMessageDelayed(102, 1000);
		}
	}

	// UI helpers
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();

		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		nameInput.clearFocus();
	}

	private void saveDisplayName(EditText input) {
		String name = input.getEditableText().toString();
		SharedPreferences config = getSharedPreferences("Preference", MODE_PRIVATE);
		Editor editor = config.edit();

		editor.putString("push_display", name);
		editor.commit();
	}

	/**
	 * Posted to the UI thread because handler replies and permission results may call it. The flag
	 * stops the listener from treating the change as user input.
	 */
	private void setSwitchCheckedUi(final boolean value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatingSwitch = true;
				pushSwitch.setChecked(value);
				updatingSwitch = false;
			}
		});
	}

	/**
	 * The display name and target state are saved before the request is sent, so both persist even
	 * if the request later fails. The result arrives as message 101.
	 */
	private boolean setPushInformation(String name, boolean enable) {
		if (pushInfo == null) {
			FileLogger.warn("NotificationSettingPageActivity", "not even get push!");
			return false;
		}
		else if (pushing) {
			FileLogger.warn("NotificationSettingPageActivity", "already pushing on!");
			return false;
		}

		pushing = true;
		String token = getPushToken();

		if (token.isEmpty()) {
			FileLogger.warn("NotificationSettingPageActivity", "set push no token!");
			pushing = false;
			return false;
		}

		// remember current setting
		saveDisplayName(nameInput);
		pushTargetOn = enable;


		HttpConnector conn = HttpConnector.getInstance(deviceGuid);
		if (conn == null) {
			FileLogger.error("NotificationSettingPageActivity", "set push conn failed!");
			pushing = false;
			return false;
		}
		else if (!conn.setMobileDeviceInformation(null, handler, 101, token, name, enable)) {
			FileLogger.error("NotificationSettingPageActivity", "set push request failed!");
			pushing = false;
			return false;
		}

		return true;
	}

	/**
	 * Success writes "on" or "off" into the device record and persists it. Failure reverts the
	 * switch to the stored description. Example: stored "off", user chose on, request fails, so
	 * the switch returns to off and an alert is shown.
	 */
	private void onPushResult(boolean success) {
		if (pushInfo == null) {
			FileLogger.error("NotificationSettingPageActivity", "set push back no info!");
			return;
		}
		else if (!pushing) {
			FileLogger.warn("NotificationSettingPageActivity", "already pushing done!");
			return;
		}

		if (success) {
			if (pushTargetOn) {
				pushInfo.description = "on";
			}
			else {
				pushInfo.description = "off";
			}

			DeviceDataHelper.getInstance(this).updatePushStatus(pushInfo);
		}
		else {
			pushTargetOn = pushInfo.description.equals("on");
			setSwitchCheckedUi(pushTargetOn);
			setSwitchEnabled(true);

			showAlert(getString(R.string.save_failed), getString(R.string.setting_failed));
		}

		pushing = false;
	}

	private void showAlertDialog(String title, String message) {
		String ok = getResources().getString(R.string.Ok);

		// Only one dialog at a time; an alert requested while another is showing is dropped.
		if (dialog != null && dialog.isShowing()) {
			return;
		}

		dialog = new Builder(getParent())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
	}

	private void showLoading(final boolean loading) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loading) {
					loadingBar.setVisibility(View.VISIBLE);
					saveButton.setVisibility(View.GONE);
				}
				else {
					loadingBar.setVisibility(View.GONE);

					if (infoLoaded) {
						saveButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	private void showAlert(final String title, final String message) {
		// Posting through the name field runs the dialog on the UI thread even when called from a
		// handler reply.
		nameInput.post(new Runnable() {
			public void run() {
				showAlertDialog(title, message);
			}
		});
	}

	/**
	 * Removes every queued reply and retry, so none reaches the page after it is destroyed.
	 */
	private void cancelMessages() {
		handler.removeMessages(101);
		handler.removeMessages(100);
		handler.removeMessages(102);
	}

	private void setSwitchEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pushSwitch.setEnabled(enabled);
			}
		});
	}

    /**
     * Only a grant acts; a denial leaves the page unchanged. fromDoneButton true replays the Done
     * click, and false turns the switch on.
     */
    public void onPermissionResult(boolean fromDoneButton, int requestCode, boolean granted) {
        if (granted) {   // Permission is granted by user
            notificationsAllowed = true;
            ViewerConfig.setPushAlert(this, notificationsAllowed);
            if (fromDoneButton) {    // Original response is from Done button
                saveButton.performClick();
            } else {    // Original response is from Switch button
                switchChecked = true;
                setSwitchCheckedUi(switchChecked);
            }
        }
    }

    // implementations of super class
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_notification);
		// Makes this page the target of the static handler's replies.
		instance = this;

		// for google tracker
		ViewerConfig.trackPage(this, "Push Message page");

		loadingBar = (ProgressBar) findViewById(R.id.progressBarLoading);
		
		// find views
		pushSwitch = (ToggleButton)findViewById(R.id.switchPush);
		pushSwitch.setOnCheckedChangeListener(switchListener);

		nameInput = (EditText)findViewById(R.id.EditTextName);
		loadDisplayName(nameInput);

		View backView = findViewById(R.id.buttonBack);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				((Group4) getParent()).goBack();
			}
		});

		saveButton = (Button)findViewById(R.id.buttonDone);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDoneClicked();
			}
		});

		// initialization
		setSwitchEnabled(false);
		Intent extra = getIntent();
		deviceGuid = extra.getStringExtra("DeviceGuid");

		View v = findViewById(R.id.RelativeLayoutSetting);
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();

				return false;
			}
		});

		// Spinner shows until the first list load finishes; the load itself starts in onResume.
		showLoading(true);
		hideKeyboard();
	}

	@Override
	public void onDestroy() {
		// Only the page currently registered clears the shared handler state, so an older instance
		// being destroyed cannot cancel a newer page's requests.
		if (instance == this) {
			instance = null;
			HttpConnector.stopRequests(handler);
			cancelMessages();
		}

		super.onDestroy();
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyboard();
			((Group4) getParent()).goBack();
		}
		else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		paused = true;

		// Only the retry is cancelled; replies 100 and 101 still arrive while paused.
		handler.removeMessages(102);
	}

	@Override
	public void onResume() {
		super.onResume();

		paused = false;

		// Starts or restarts loading whenever the list has not been received yet.
		if (!infoLoaded) {
			loadSetting();
		}
	}
}
