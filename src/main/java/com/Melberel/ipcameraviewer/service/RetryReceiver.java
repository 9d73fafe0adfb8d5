/*
 * Turns an event broadcast into an alarm dialog drawn over other apps, and on a button press opens
 * MainPage with the event's details as extras. onReceive reads the extras and checks whether push
 * alerts may be shown. It then builds the time-lapse dialog when the action type is
 * TIME_LAPSE_FINISH, or the alarm dialog otherwise. Each start method first sends a back key to
 * the app's top activity; if that was handled, it starts the new activity 300 ms later instead of
 * at once. notifyAllowed keeps a positive permission result, so once it is true the check is not
 * repeated by this receiver instance.
 */
package com.Melberel.ipcameraviewer.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.MainPage;
import com.Melberel.ipcameraviewer.MyApplication;
import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

public class RetryReceiver extends BroadcastReceiver
{
	/**
	 * Set only in onReceive: a true result sticks, while a false one leaves it false so the check
	 * runs again on the next event.
	 */
	private boolean notifyAllowed = false;
	
	/*
	 * Sends a back key to the current top activity; returns whether it was handled
	 */
	private boolean dismissTopActivity()
	{
		// Only a top-level activity (no parent) that is not already finishing is sent the key; in
		// every other case the method returns false and the caller starts its intent immediately.
		Activity activity = MyApplication.getCurrentActivity();
		if (activity != null && activity.getParent() == null && !activity.isFinishing())
		{
			if (ViewerConfig.debug)
				FileLogger.debug("RetryReceiver", "kill current top " + activity.getClass().getSimpleName());
			// A back press is a down and an up: where the down only starts tracking, as the
			// framework's own handling does, the activity goes back on the tracked up.
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, down);
			if (handled && (down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0)
				activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeFlags(
						new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_TRACKING));
			// Reports the down's result even when no up was sent because the activity did not ask
			// to track the key.
			return handled;
		}
		else
			return false;
	}
	
	/**
	 * A 14-character string is cut at offsets 4, 6, 8, 10 and 12 and joined as year/month/day,
	 * then a space, then hour:minute:second; any other length yields "", so the dialog shows an
	 * empty time.
	 */
	private String formatEventTime(String eventTime)
	{
		if (eventTime.length() != 14) // yyyyMMddHHmmss
			return "";
		return eventTime.substring(0, 4) + "/" + eventTime.substring(4, 6) + "/" + eventTime.substring(6, 8) + " " 
						+ eventTime.substring(8, 10) + ":" + eventTime.substring(10, 12) + ":" + eventTime.substring(12, 14); 
	}
	
	/**
	 * Parameters are final because the delayed Runnable captures them; FLAG_ACTIVITY_NEW_TASK is
	 * needed because the intent is started from a non-activity context.
	 */
	private void startLiveActivity(final Context context, final String strMac, final String strName, final String strType, final String strTime)
	{
		boolean top = dismissTopActivity();
		final Intent intent = new Intent();
		intent.putExtra("EventLive", true);
		intent.putExtra("HaveEvent", true);
		intent.putExtra("DeviceMac", strMac);
		intent.putExtra("DeviceName", strName);
		intent.putExtra("EventType", strType);
		intent.putExtra("EventTime", strTime);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, MainPage.class);
		// The Handler is bound to the calling thread's looper, here the dialog's click thread; the
		// delay is used only when an activity took the back key.
		if (top)
			new Handler().postDelayed(new Runnable(){public void run(){context.startActivity(intent);}}, 300);
		else
			context.startActivity(intent);
	}
	
	/**
	 * Unlike the live path this replaces all flags with NEW_TASK plus CLEAR_TOP, so activities
	 * above an existing MainPage in its task are closed. Year, month and day arrive as digit
	 * strings and are parsed here.
	 */
	private void startPlaybackActivity(Context context, String strMac, String strName, String strType, String strTime, String strTimeTag, String strForder, String strYear, String strMonth, String strDay, String _type)
	{
		boolean top = dismissTopActivity();
		final Intent intent = new Intent();
		intent.putExtra("EventPlayback", true);
		intent.putExtra("HaveEvent", true);
		intent.putExtra("DeviceMac", strMac);
		intent.putExtra("DeviceName", strName);
		intent.putExtra("EventType", strType);
		intent.putExtra("EventTime", strTime);
		intent.putExtra("EventTimeData", strTimeTag);
		intent.putExtra("StorageType", strForder);
		// Integer.valueOf throws NumberFormatException if a part is not numeric, e.g. from a
		// malformed EventTime.
		intent.putExtra("Year", Integer.valueOf(strYear));
		intent.putExtra("Month", Integer.valueOf(strMonth));
		intent.putExtra("Date", Integer.valueOf(strDay));
		intent.putExtra("Type", _type);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, MainPage.class);
		if (top)
			new Handler().postDelayed(new Runnable(){public void run(){context.startActivity(intent);}}, 300);
		else
			context.startActivity(intent);
	}
	
	/**
	 * ActionType receives the caller's strType, which from showTimeLapseDialog is the broadcast's
	 * action type, not its event type.
	 */
	private void startPlayerActivity(Context context, String strMac, String strName, String strTime, String strType, String strPath)
	{
		boolean top = dismissTopActivity();
		final Intent intent = new Intent();
		intent.putExtra("EventPlayer", true);
		intent.putExtra("HaveEvent", true);
		intent.putExtra("DeviceMac", strMac);
		intent.putExtra("DeviceName", strName);
		intent.putExtra("EventTime", strTime);
		intent.putExtra("ActionType", strType);
		intent.putExtra("Path", strPath);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, MainPage.class);
		if (top)
			new Handler().postDelayed(new Runnable(){public void run(){context.startActivity(intent);}}, 300);
		else
			context.startActivity(intent);		
	}

	/**
	 * Every dialog offers Live and Cancel; only an action type equal to PLAYBACK, ignoring case,
	 * adds a neutral Playback button. Cancel's empty listener still closes the dialog, since the
	 * framework dismisses it on any button.
	 */
	private void showAlarmDialog(final Context context, final String strMac, final String strName, final String strType, final String strTime,
			final String strTimeTag, final String strForder, final String strActionType)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		String strTitleAlarm = context.getResources().getString(R.string.title_alarm);
		String strMsg1 = context.getResources().getString(R.string.device_name) + ":" + strName + "\n" 
					+ context.getResources().getString(R.string.event_type) + ":" + strType + "\n"
					+ context.getResources().getString(R.string.event_time) + ":" + formatEventTime(strTime);
		
		String strLive = context.getResources().getString(R.string.notify_live);
		String strPlayback = context.getResources().getString(R.string.notify_playback);
		String strCancel = context.getResources().getString(R.string.notify_cancel);
		
		
		ab.setInverseBackgroundForced(true);
		ab.setTitle(strTitleAlarm); 
		
		FileLogger.error("RetryReceiver", "strActionType: " + strActionType);
		
		if (!strActionType.equalsIgnoreCase("PLAYBACK"))
		{
			ab.setMessage(strMsg1)
			.setPositiveButton(strLive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startLiveActivity(context, strMac, strName, strType, strTime);
				}
			})
			.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		}	
		else
		{
			ab.setMessage(strMsg1)
			.setPositiveButton(strLive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startLiveActivity(context, strMac, strName, strType, strTime);
				}
			})
			.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ab.setNeutralButton(strPlayback, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					
					// Takes the yyyyMMdd prefix of the raw event time; a time shorter than 8
					// characters throws StringIndexOutOfBoundsException here on click.
					String strYear = strTime.substring(0, 4);
					String strMonth = strTime.substring(4, 6);
					String strDate = strTime.substring(6, 8);
					
					startPlaybackActivity(context, strMac, strName, strType, strTime, strTimeTag, strForder, strYear, strMonth, strDate, "Event");
					
				}
			});
		}
		
		AlertDialog ad = ab.create();
	    ad.setInverseBackgroundForced(true);
	    // shown from a receiver, so it needs a system-level window type
	    ad.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
	    		? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
	    ad.show();
	}
	
	/**
	 * strType here is the action type passed by onReceive, so the dialog's event type line shows
	 * that value. The single action button opens the player with the file path from the broadcast.
	 */
	private void showTimeLapseDialog(final Context context, final String strMac, final String strName, final String strTime, final String strType, final String strPath)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		String strTitleAlarm = context.getResources().getString(R.string.title_alarm);
		String strMsg1 = context.getResources().getString(R.string.device_name) + ":" + strName + "\n" 
					+ context.getResources().getString(R.string.event_type) + ":" + strType + "\n"
					+ context.getResources().getString(R.string.event_time) + ":" + formatEventTime(strTime);
		
		String strViewTimeLapse = context.getResources().getString(R.string.setting_Time_Lapse);
		String strCancel = context.getResources().getString(R.string.notify_cancel);
		
		
		ab.setInverseBackgroundForced(true);
		ab.setTitle(strTitleAlarm); 
		
		FileLogger.error("RetryReceiver", "strActionType: " + strType);
		ab.setMessage(strMsg1)
			.setPositiveButton(strViewTimeLapse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startPlayerActivity(context, strMac, strName, strTime, strType, strPath);
				}
			})
			.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
				
		AlertDialog ad = ab.create();
	    ad.setInverseBackgroundForced(true);
	    // shown from a receiver, so it needs a system-level window type
	    ad.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
	    		? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
	    ad.show();
	}
	
	/**
	 * Nothing happens unless HaveEvent is true; all other extras may be null, and only the MAC is
	 * normalized.
	 */
	public void onReceive(Context context, Intent intent)
	{	
		boolean haveEvent = intent.getBooleanExtra("HaveEvent", false);
		String strMac = intent.getStringExtra("DeviceMac");
		// A null MAC becomes "", and any other MAC loses its colons and is lowercased, the form
		// the database stores, so later code always gets a non-null value it can look up.
		strMac = strMac == null ? "" : strMac.replaceAll(":", "").toLowerCase();
		String strName = intent.getStringExtra("DeviceName");
		String strType = intent.getStringExtra("EventType");
		String strTime = intent.getStringExtra("EventTime");
		String strTimeTag = intent.getStringExtra("EventTimeData");
		String strForder = intent.getStringExtra("StorageType");
		String strActionType = intent.getStringExtra("ActionType");
		String strPath = intent.getStringExtra("Path");

		if (haveEvent)
		{
			if (!notifyAllowed)
			{
				// Before Android M the app has no runtime check to make, so alerts are treated as
				// allowed.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				{
					notifyAllowed = ViewerConfig.isPushAlertEnabled(context);
				}
				else
					notifyAllowed = true;
			}
			if (notifyAllowed)
			{
				// This comparison is case-sensitive, unlike the PLAYBACK check in showAlarmDialog.
				if(strActionType.equals("TIME_LAPSE_FINISH"))
					showTimeLapseDialog(context,strMac,strName,strTime,strActionType, strPath);
				else
					showAlarmDialog(context, strMac, strName, strType, strTime, strTimeTag, strForder, strActionType);
			}
			else
			{
				// A refused event is only logged; nothing is queued for later.
				FileLogger.error("RetryReceiver", "cannot notify push for " + strName + "!");
			}
			
		}
	}
	
}
