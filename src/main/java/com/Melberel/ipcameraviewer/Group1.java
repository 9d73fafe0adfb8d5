/*
 * Hosts one tab's pages as a stack of decor views inside a single activity group, with a
 * DevicePageActivity started in onCreate as the root. replaceView pushes and shows a view, and
 * goBack pops back to the previous view or, at the root, asks whether to quit. Permission results,
 * activity results and a refresh request are forwarded to the current local activity, which each
 * forwarder casts to DevicePageActivity.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class Group1 extends LocaleActivityGroup {

	public static Group1 instance;
	/**
	 * Pushed decor views with the root first; the last entry is the one on screen.
	 */
	private ArrayList<View> views;
	
	
	/**
	 * Drops only the entry from the view list; the local activity behind the dropped view is not
	 * finished here.
	 */
	public void goBack(){

		int l = views.size();
		if (l > 1) {
			views.remove(l - 1);

			setContentView(views.get(views.size() - 1));

		} else {
			// With only the root left, OK finishes the whole group and Cancel just dismisses the
			// dialog.
			String alertOk = getResources().getString(R.string.Ok);
			String alertCancel = getResources().getString(R.string.Cancel);
			String alertTitle = getResources().getString(R.string.app_name);
			String alertComfirmQuit = getResources().getString(R.string.comfirm_quit);

			new AlertDialog.Builder(Group1.this).setTitle(alertTitle).setMessage(alertComfirmQuit)
					.setPositiveButton(alertOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							Group1.this.finish();
						}
					}).setNegativeButton(alertCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					}).show();
		}
	}
	
	public void forwardPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The cast throws ClassCastException when the current local activity is not a
		// DevicePageActivity; the same holds for the forwarders below.
		DevicePageActivity act = (DevicePageActivity) getLocalActivityManager().getCurrentActivity();
		act.handlePermissionsResult(requestCode, permissions, grantResults);
	}

	public void forwardToDevicePage(int permissionsRequestCode) {
		DevicePageActivity act = (DevicePageActivity) getLocalActivityManager().getCurrentActivity();
		act.onPermissionDenied(permissionsRequestCode);
	}

	public void refreshDevicePage() {
		DevicePageActivity act = (DevicePageActivity) getLocalActivityManager().getCurrentActivity();
		act.restartChecks();
	}

	public boolean checkDevice(final String deviceGuid, int attempt, String title) {
		return MainPage.getInstance().requestPermission(deviceGuid, attempt, title);
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DevicePageActivity act = (DevicePageActivity) getLocalActivityManager().getCurrentActivity();
		act.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Goes through the static instance, which the most recent onCreate set.
		instance.goBack();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		views = new ArrayList<View>();
		instance = this;
		Intent i = new Intent(this, DevicePageActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The id "DevicePageActivity" names this child in the local activity manager, and its
		// decor view becomes the root of the stack.
		Window w = getLocalActivityManager().startActivity("DevicePageActivity", i);
		View v = null;

		v = w.getDecorView();
		
		replaceView(v);
	}
	
	public void replaceView(View v){
		views.add(v);
		setContentView(v);
	}
}
