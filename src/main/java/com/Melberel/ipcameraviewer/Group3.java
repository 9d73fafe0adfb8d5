/*
 * Runs the playback tab as a stack of child pages. onCreate starts PlaybackStep1Activity as the
 * root. Each open method builds an intent with its extras, starts the page in the local activity
 * manager under its simple class name and pushes the decor view through switchView. views and
 * viewNames are parallel stacks that switchView, goBack and popToRoot keep at the same length.
 * Because all children share one window, the group calls onPause and onResume by hand on
 * BaseActivity or BaseActivity2 children whenever the top page changes, and pausing while another
 * tab is current pops back to the root.
 */
package com.Melberel.ipcameraviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.model.PlaybackRecord;

import java.util.ArrayList;

public class Group3 extends LocaleActivityGroup {

	public static Group3 instance;
	private ArrayList<View> views = new ArrayList<View>();
	// Activity ids of the pushed views, kept in step with views.
	private ArrayList<String> viewNames = new ArrayList<String>();

	// Shows the new view, pauses the previously shown activity and resumes a reused one.
	private void switchView(String className, View newView, Activity prevAct) {
		// "(null)" is only looked up when views.size() > 1 after the push, and in that case a real
		// previous name always exists, so the placeholder never reaches the manager.
		String lastViewName = "(null)";

		if (!views.isEmpty())
			lastViewName = viewNames.get(viewNames.size()-1);

		views.add(newView);
		viewNames.add(className);
		setContentView(newView);

		// Example: with [PlaybackStep1Activity] on the stack, opening the router list pushes it,
		// the size becomes 2, and the Step1 activity is paused but stays alive behind the new
		// view.
		if (views.size() > 1) {
			LocalActivityManager lam = getLocalActivityManager();
			Activity lastAct = lam.getActivity(lastViewName);
	
			if (lastAct instanceof BaseActivity)
				((BaseActivity)lastAct).onPause();
			else if (lastAct instanceof BaseActivity2)
				((BaseActivity2)lastAct).onPause();
		}

		// prevAct is whatever the manager held under the same id before startActivity, and it is
		// null for the root and for an id never started; only a live instance gets the manual
		// onResume.
		if (prevAct != null && !prevAct.isFinishing() && !prevAct.isDestroyed()) {
			if (prevAct instanceof BaseActivity)
				((BaseActivity)prevAct).onResume();
			else if (prevAct instanceof BaseActivity2)
				((BaseActivity2)prevAct).onResume();
		}
	}

	public void openPlayback(String folderName, String extraFolderInfo, String type, String DeviceGuid, ArrayList<PlaybackRecord> videoPlaybackInfos,  ArrayList<PlaybackRecord> snapshotPlayBackInfos){
		String className = PlaybackActivity.class.getSimpleName();
		// Read before startActivity so it reflects the instance already registered under this id,
		// if there is one.
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, PlaybackActivity.class).putExtra("FolderName", folderName).putExtra("extraFolderInfo", extraFolderInfo).putExtra("type", type)
				.putExtra("DeviceGuid", DeviceGuid).putExtra("videoPlaybackInfos", videoPlaybackInfos).putExtra("snapshotPlayBackInfos",snapshotPlayBackInfos)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	public void openPlaybackRouterList() {
		String className = PlaybackRouterListActivity.class.getSimpleName();
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, PlaybackRouterListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	public void openPlaybackDeviceList() {
		String className = PlaybackDeviceListActivity.class.getSimpleName();
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, PlaybackDeviceListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	/**
	 * Pops the top page and hands control back to the page below it; at the root it asks to quit
	 * instead.
	 */
	public void goBack() {
		if (views.size() > 1) {
			views.remove(views.size()-1);
			// Removing and then reading in this order makes lastViewName the popped page and
			// currViewName the new top.
			String lastViewName = viewNames.remove(viewNames.size()-1);
			String currViewName = viewNames.get(viewNames.size()-1);

			// The uncovered page refreshes before it is shown: the two list pages reload, and the
			// playback page only refreshes badges through a static call.
			if (currViewName.equalsIgnoreCase("PlaybackRouterListActivity")) {
				// Looked up by its id in the local activity manager.
				PlaybackRouterListActivity act = (PlaybackRouterListActivity)getLocalActivityManager().getActivity(currViewName);
				act.reload();
			}
			else if (currViewName.equalsIgnoreCase("PlaybackDeviceListActivity")) {
				PlaybackDeviceListActivity act = (PlaybackDeviceListActivity)getLocalActivityManager().getActivity(currViewName);
				act.reload();
			}
			else if (currViewName.equalsIgnoreCase("PlaybackActivity")) {
				PlaybackActivity.refreshActiveBadges();
			}

			setContentView(views.get(views.size()-1));

			LocalActivityManager lam = getLocalActivityManager();
			Activity lastAct = lam.getActivity(lastViewName);
			// Mirrors switchView: the popped page is paused and the new top resumed by hand, and
			// children that are neither base type are left alone.
			if (lastAct instanceof BaseActivity)
				((BaseActivity)lastAct).onPause();
			else if (lastAct instanceof BaseActivity2)
				((BaseActivity2)lastAct).onPause();

			Activity currAct = lam.getActivity(currViewName);
			if (currAct instanceof BaseActivity)
				((BaseActivity)currAct).onResume();
			else if (currAct instanceof BaseActivity2)
				((BaseActivity2)currAct).onResume();
		} else {
			String alertOk = getResources().getString(R.string.Ok);
			String alertCancel = getResources().getString(R.string.Cancel);
			String alertTitle = getResources().getString(R.string.app_name);
			String alertComfirmQuit = getResources().getString(R.string.comfirm_quit);

			// At the root, OK finishes the whole group and Cancel only dismisses the dialog.
			new AlertDialog.Builder(Group3.this).setTitle(alertTitle).setMessage(alertComfirmQuit)
					.setPositiveButton(alertOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							Group3.this.finish();
						}
					}).setNegativeButton(alertCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}
			}).show();
		}
	}
	
	public void openImageList(String fileListData, int beginH ,int beginM ,int endH ,int endM ,String DeviceGuid,
							  String downloadString,String FolderName,String extraFolderInfo, int Year, int Month, int Date, HttpConnector.EventType type, String mType){
		String EventType = "";
		// Any type other than SCHEDULE, including null, gets the alarm label; the label is passed
		// on as the "Type" extra.
		if (type == HttpConnector.EventType.SCHEDULE)
			EventType = getResources().getString(R.string.event_schedule);
		else
			EventType = getResources().getString(R.string.event_alarm);
		final String className = PlaybackImageListActivity.class.getSimpleName();
		Activity prevAct = getLocalActivityManager().getActivity(className);

		Intent i = new Intent(this, PlaybackImageListActivity.class).putExtra("FileListData",fileListData).putExtra("DeviceGuid", DeviceGuid).putExtra("BeginH",beginH).putExtra("BeginM",beginM)
				.putExtra("EndH",endH).putExtra("EndM",endM).putExtra("DownloadPath",downloadString)
				.putExtra("FolderName",FolderName).putExtra("extraFolderInfo",extraFolderInfo).putExtra("Year", Year)
				.putExtra("Month", Month).putExtra("Date", Date).putExtra("Type", EventType).putExtra("mType", mType)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}

	public void openVideoList(String fileListData, int beginH, int beginM, int endH, int endM, String DeviceGuid, String downloadString,
							  String folderName, String extraFolderInfo, int Year, int Month, int Date, HttpConnector.EventType type, String mType){
		String EventType = "";
		if (type == HttpConnector.EventType.SCHEDULE)
			EventType = getResources().getString(R.string.event_schedule);
		else
			EventType = getResources().getString(R.string.event_alarm);
		String className = PlaybackVideoListActivity.class.getSimpleName();
		Activity prevAct = getLocalActivityManager().getActivity(className);

		// setFlags replaces the intent's flags rather than adding to them, so this intent carries
		// exactly NEW_TASK and CLEAR_TOP.
		Intent i = new Intent(this, PlaybackVideoListActivity.class).putExtra("FileListData",fileListData).putExtra("DeviceGuid", DeviceGuid).putExtra("BeginH",beginH)
				.putExtra("BeginM",beginM).putExtra("EndH",endH).putExtra("EndM",endM).putExtra("Year", Year)
				.putExtra("Month", Month).putExtra("Date", Date).putExtra("FolderName",folderName).putExtra("DownloadPath",downloadString)
				.putExtra("extraFolderInfo",extraFolderInfo).putExtra("Type", EventType).putExtra("mType", mType)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		switchView(className, v, prevAct);
	}
	
	/**
	 * An empty stack returns at once. Otherwise goBack runs until one view remains, and each step
	 * refreshes and resumes the page it uncovers, so a stack of 4 takes 3 calls. The quit dialog
	 * is never reached inside the loop because the size is above 1 there.
	 */
	public void popToRoot(){

		if (views.size() < 1)
			return;

		while (views.size() > 1) {
			goBack();
		}
		
		// Shows the root explicitly after the loop, which also covers a stack that already held
		// only the root.
		View v = views.get(0);
		setContentView(v);
		
	}

	/**
	 * Dispatches on the runtime type of the current page, since the two list pages use differently
	 * named handlers; any other page gets a toast instead.
	 */
	public void forwardPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		Activity act = getLocalActivityManager().getCurrentActivity();

		if (act instanceof PlaybackImageListActivity)
			((PlaybackImageListActivity)act).handlePermissionsResult(requestCode, permissions, grantResults);
		else if (act instanceof PlaybackVideoListActivity)
			((PlaybackVideoListActivity)act).handlePermissionResult(requestCode, permissions, grantResults);
		else {
			final Toast t = Toast.makeText(this, "Group 3: Fail to handle request permissions result!", Toast.LENGTH_SHORT);
			t.show();
		}
	}

	/**
	 * Returns the boxed result of MainPage's permission request for the device.
	 */
	public Boolean checkDevice(final String deviceGuid, int attempt, String title) {
		return MainPage.getInstance().requestPermission(deviceGuid, attempt, title);
	}

	/**
	 * Only the image and video list pages react; with any other current page this does nothing.
	 */
	public void forwardPlaybackAction(int action) {
		Activity act = getLocalActivityManager().getCurrentActivity();

		if (act instanceof PlaybackImageListActivity)
			((PlaybackImageListActivity)act).onSelectionReset(action);
		else if (act instanceof PlaybackVideoListActivity)
			((PlaybackVideoListActivity)act).markSkipResume(action);
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){

	}
	
	@Override
	public void onBackPressed() {
		// Calls its own goBack directly rather than going through the static instance.
		goBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		final String className = PlaybackStep1Activity.class.getSimpleName();

		Intent i = new Intent(this, PlaybackStep1Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LocalActivityManager lam = getLocalActivityManager();
		Window w = lam.startActivity(className, i);
		View v = w.getDecorView();

		// A null previous activity skips the manual resume, and with an empty stack nothing is
		// paused.
		switchView(className, v, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A negative index or index 2 keeps the stack; any other tab index resets this group to
		// its root page whenever it pauses.
		final int currentTabIndex = MainPage.getCurrentTabIndex();
		if (currentTabIndex >= 0 && currentTabIndex != 2)
			popToRoot();
	}
}
