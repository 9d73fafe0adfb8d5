/*
 * Runs the settings tab as a stack of child pages rooted at SettingDeviceListActivity. It uses the
 * same parallel views and viewNames stacks and the same manual onPause and onResume calls as the
 * playback group. openSettingItem maps a list position to a page: the first four positions by
 * fixed index, the rest by matching the item's localized name. The mobile controller and the
 * overlay-permission screen are separate activities started for a result. The flags pendingReturn
 * and resumeSkip let onResume tell a return from them, which keeps the stack, from any other
 * resume, which pops back to the root.
 */
package com.Melberel.ipcameraviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.Melberel.ipcameraviewer.connect.HttpConnector;

import java.util.ArrayList;

public class Group4 extends LocaleActivityGroup {
	/**
	 * Set when the mobile controller returns with request 2001, and consumed by the next onResume.
	 */
	private boolean pendingReturn = false;

	public static Group4 instance;
	private ArrayList<View> views = new ArrayList<View>();
	private ArrayList<String> viewNames = new ArrayList<String>();
	/**
	 * Set by requestOverlayPermission; onResume consumes it only when pendingReturn is not also
	 * set.
	 */
	private boolean resumeSkip = false;

	void openDeviceInformation(String DeviceGuid){
		final String className = DeviceInformationPageActivity.class.getSimpleName();
		// Whatever is registered under this id before startActivity; switchView resumes it by hand
		// if it is still alive.
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, DeviceInformationPageActivity.class).putExtra("DeviceGuid", DeviceGuid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	void openGpsSettings(String DeviceGuid){
		final String className = " GPSSettingsPageActivity";
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, GPSSettingsPageActivity.class).putExtra("DeviceGuid", DeviceGuid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	void openGeneralSettings(String DeviceGuid){
		final String className = GeneralSettingPageActivity.class.getSimpleName();
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, GeneralSettingPageActivity.class).putExtra("DeviceGuid", DeviceGuid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	void openMobileController(String DeviceGuid){
		// Opens as a separate activity rather than a child page, so nothing is pushed; its return
		// is flagged through request code 2001.
		Intent i = new Intent(this, MobileControllerPageActivity.class);
		i.putExtra("DeviceGuid", DeviceGuid);
		i.setFlags(65536);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 2001);
	}

	void openMotionDetection(String DeviceGuid){
		final String className = "PrivacyMaskPageActivity";
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, MotionDetectionPageActivity.class).putExtra("DeviceGuid", DeviceGuid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	void openNotificationSettings(String DeviceGuid){
		final String className = NotificationSettingPageActivity.class.getSimpleName();
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, NotificationSettingPageActivity.class).putExtra("DeviceGuid", DeviceGuid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}


	void openPrivacyMask(String DeviceGuid){
		final String className = "PrivacyMaskPageActivity";
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, PrivacyMaskPageActivity.class).putExtra("DeviceGuid", DeviceGuid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}


	void openRecordingSettings(String DeviceGuid){
		final String className = "RecordingSettingPageActivity";
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, RecordingSettingPageActivity.class).putExtra("DeviceGuid", DeviceGuid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);;
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	public void openSettingItem(int position, String DeviceGuid){
		HttpConnector.getInstance(DeviceGuid);
		// Positions 0 to 3 map to fixed pages; any other position, for example 5, is resolved by
		// the name at that index of SettingFunctionListActivity.itemNames.
		switch(position){
			case 0:
				openGeneralSettings(DeviceGuid);
				break;
			case 1:
				openRecordingSettings(DeviceGuid);
				break;
			case 2:
				openNotificationSettings(DeviceGuid);
				break;
			case 3:
				openDeviceInformation(DeviceGuid);
				break;
			default:
				openSettingByIndex(DeviceGuid, position);
				break;
		}
	}

	public void openSettingFunctionList(String DeviceGuid){
		final String className = SettingFunctionListActivity.class.getSimpleName();
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, SettingFunctionListActivity.class).putExtra("DeviceGuid", DeviceGuid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	void openSettingByIndex(String DeviceGuid, int index){
		String timeLapse = getResources().getString(R.string.setting_Time_Lapse);
		String motionDetection = getResources().getString(R.string.setting_Motion_Detection);
		String privacyMask = getResources().getString(R.string.setting_Privacy_Mask);
		String mobileController = getResources().getString(R.string.setting_Mobile_Controller);
		String gpsSettings = getResources().getString(R.string.setting_Gps_Settings);
		// The item name at the index is compared with each localized label in turn, and a name
		// that matches none of them opens nothing.
		if ( SettingFunctionListActivity.itemNames.get(index).equals(timeLapse) ){
			openTimeLapse(DeviceGuid);
		}
		else if ( SettingFunctionListActivity.itemNames.get(index).equals(motionDetection) ){
			openMotionDetection(DeviceGuid);
		}
		else if ( SettingFunctionListActivity.itemNames.get(index).equals(privacyMask) ){
			openPrivacyMask(DeviceGuid);
		}
		else if ( SettingFunctionListActivity.itemNames.get(index).equals(gpsSettings) ){
			openGpsSettings(DeviceGuid);
		}
		else if ( SettingFunctionListActivity.itemNames.get(index).equals(mobileController) ){
			// The mobile controller is launched outside the page stack, unlike the other matches.
			openMobileController(DeviceGuid);
		}
	}

	void openTimeLapse(String DeviceGuid){
		final String className = "TimeLapseActivity";
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, TimeLapsePageActivity.class).putExtra("DeviceGuid", DeviceGuid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}
	
	public void goBack(){
		
		// The popped name is read before removal; otherwise the steps match the playback group's
		// goBack.
		if (views.size() > 1) {
			String lastViewName = viewNames.get(viewNames.size()-1);
			views.remove(views.size() - 1);
			viewNames.remove(viewNames.size() - 1);

			String currViewName = viewNames.get(viewNames.size() - 1);
			// On returning to the device list, its static paused flag is cleared before its view
			// is shown again.
			if (currViewName.equalsIgnoreCase("SettingDeviceListActivity")) {
				SettingDeviceListActivity.clearPausedFlag();
			}

			setContentView(views.get(views.size() - 1));

			LocalActivityManager lam = getLocalActivityManager();
			Activity lastAct = lam.getActivity(lastViewName);
			// The popped page is paused and the uncovered page resumed by hand, skipping children
			// that are neither base type.
			if (lastAct instanceof BaseActivity)
				((BaseActivity)lastAct).onPause();
			else if (lastAct instanceof BaseActivity2)
				((BaseActivity2)lastAct).onPause();

			Activity currAct = lam.getActivity(currViewName);
			if (currAct instanceof BaseActivity)
				((BaseActivity)currAct).onResume();
			else if (currAct instanceof  BaseActivity2)
				((BaseActivity2)currAct).onResume();
		}else{
			String alertOk = getResources().getString(R.string.Ok);
			String alertCancel = getResources().getString(R.string.Cancel);
			String alertTitle = getResources().getString(R.string.app_name);
			String alertComfirmQuit = getResources().getString(R.string.comfirm_quit);
			
			// At the root, OK finishes the whole group and Cancel only dismisses the dialog.
			new AlertDialog.Builder(Group4.this).setTitle(alertTitle).setMessage(alertComfirmQuit)
			.setPositiveButton(alertOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					Group4.this.finish();
				}
			}).setNegativeButton(alertCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
				}
			}).show();
		}
		
	}

	/**
	 * Called from onResume. Each goBack call pauses the page it drops and resumes the one it
	 * uncovers, until only the device list remains.
	 */
	public void popToRoot(){

		if (views.size() < 1)
			return;

		while (views.size() > 1) {
			goBack();
		}

		View v = views.get(0);
		setContentView(v);

	}

	/**
	 * Overlay drawing needs no runtime grant before API 23, so older versions always report true.
	 */
	public boolean hasOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.canDrawOverlays(this);
		return true;
	}

	public void requestOverlayPermission(final boolean nextAccessUrl) {
		// The package URI opens the settings screen on this app's own entry.
		final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		intent.setData(Uri.parse("package:" + getPackageName()));

		// keep the current page when returning from the system settings screen
		resumeSkip = true;
		MyApplication.skipNextBackgroundLaunch();
		// Request code 101 stands for nextAccessUrl true and 102 for false; onActivityResult turns
		// the code back into that boolean.
		startActivityForResult(intent, nextAccessUrl ? 101 : 102);
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		// Results are delivered before onResume, so a pendingReturn set here is seen by the resume
		// that follows.
		switch (requestCode) {
			case 101:
			case 102:
				// Below API 23 a 101 or 102 result is ignored. Otherwise the current overlay state
				// is read back and passed to the notification settings page if it is on top, and
				// any other page gets a toast.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					final boolean canDraw = Settings.canDrawOverlays(this);
					final Activity currentActivity = getLocalActivityManager().getCurrentActivity();
					if (currentActivity instanceof NotificationSettingPageActivity) {
						((NotificationSettingPageActivity) currentActivity).onPermissionResult(requestCode == 101, resultCode, canDraw);
					} else {
						final Toast t = Toast.makeText(this, "Group4: Fail to handle request alert permissions result!", Toast.LENGTH_SHORT);
						t.show();
					}
				}
				break;
			// Any other request code does nothing.
			case 2001:
				pendingReturn = true;
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Goes through the static instance, which the most recent onCreate set.
		instance.goBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		final String className = SettingDeviceListActivity.class.getSimpleName();

		Intent i = new Intent(this, SettingDeviceListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		// Root page: there is no previous activity to resume and nothing to pause.
		switchView(className, v, null);
	}

	// Returning from the mobile controller or the overlay settings keeps the stack; otherwise go back to the root page.
	@Override
	protected void onResume() {
		// The flags are checked in order and pendingReturn wins: if both are set, only it is
		// cleared and resumeSkip stays set for a later resume. With neither set, the stack is
		// popped to the root.
		super.onResume();
		if (pendingReturn)
			pendingReturn = false;
		else if (resumeSkip)
			resumeSkip = false;
		else
			popToRoot();
	}

	/**
	 * Pushes and shows the view, pauses the old top and resumes activity if it is alive. Example:
	 * with [SettingDeviceListActivity] on the stack, openSettingFunctionList pushes the function
	 * list, the size becomes 2, and the device list activity is paused.
	 */
	public void switchView(String className, View newView, Activity activity) {
		String lastViewName = "(null)";

		if (viewNames.size() > 0)
			lastViewName = viewNames.get(viewNames.size()-1);

		views.add(newView);
		viewNames.add(className);
		setContentView(newView);

		if (views.size() > 1) {
			LocalActivityManager lam = getLocalActivityManager();
			Activity lastAct = lam.getActivity(lastViewName);

			if (lastAct instanceof BaseActivity)
				((BaseActivity)lastAct).onPause();
			else if (lastAct instanceof BaseActivity2)
				((BaseActivity2)lastAct).onPause();
		}

		// activity is null for the root and for an id not yet registered, so no manual resume
		// happens in those cases.
		if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
			if (activity instanceof BaseActivity)
				((BaseActivity)activity).onResume();
			else if (activity instanceof BaseActivity2)
				((BaseActivity2)activity).onResume();
		}
	}

}
