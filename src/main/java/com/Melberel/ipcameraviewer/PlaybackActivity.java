/*
 * Shows a six-week calendar for one device, loaded from the router table when the intent's "type"
 * is "NetworkStorage" and from the camera table otherwise, and marks the days that have records in
 * the event or snapshot lists passed in the intent. Picking a day and pressing the event, schedule
 * or snapshot button asks the device's HttpConnector for that day's file list. Replies come back
 * through one static Handler as message 101 (file list info), then 103 (port mapping) when a
 * tunnel is needed, then 102 (downloaded list). The downloaded list, together with the chosen
 * from/to time range, is opened either in a new activity or through the parent activity. The
 * fields downloadTarget, httpDownloader and mediaType carry one request across these callbacks, so
 * only one download can run at a time.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import b.b.a.a_2;
import app.logging.FileLogger;
import app.connector.HttpConnectorBase.Pair;
import app.connector.HttpConnectorBase.PortMapping;

import com.Melberel.ipcameraviewer.connect.HostUrls;
import com.Melberel.ipcameraviewer.connect.HostUrls.PortType;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpConnector.DeviceType;
import com.Melberel.ipcameraviewer.connect.HttpConnector.EventType;
import com.Melberel.ipcameraviewer.connect.HttpConnector.FileListInfo;
import com.Melberel.ipcameraviewer.connect.HttpConnector.MediaType;
import com.Melberel.ipcameraviewer.connect.HttpDownloader;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.PlaybackRecord;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.WeekdayUtil;
import com.Melberel.ipcameraviewer.view.DayCellView;
import com.Melberel.ipcameraviewer.view.HourMinuteDialog;
import com.Melberel.ipcameraviewer.view.IndexLabelView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class PlaybackActivity extends BaseActivity {
	private final static boolean debugEnabled = ViewerConfig.debug;
	/**
	 * Points the static handler and refreshActiveBadges at the current instance. onCreate sets it,
	 * and onDestroy clears it only while it still points at this instance, so an older instance
	 * being destroyed cannot detach a newer one.
	 */
	private static PlaybackActivity activeInstance = null;
		/**
		 * Static, so replies that arrive after a recreation reach whichever instance is active;
		 * they are dropped while none is. The message what field is one of 101, 102 or 103, and
		 * obj is expected to be a Pair.
		 */
		private static Handler callbackHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (activeInstance == null) return;
				activeInstance.dispatchUpdate(message.what, message.obj); 			
				super.handleMessage(message);
			}
		};
		private EventType eventType = EventType.UNKNOWN;
	private boolean fromPush = false;

	private int screenWidth = 0;
	/**
	 * One seventh of the screen width plus one pixel, set in onCreate and used as the width of
	 * every header label and day cell.
	 */
	private int cellWidth = 0;
	/**
	 * Zero-based like Calendar.MONTH, so 0 is January and 11 is December.
	 */
	private int currentMonth = 0;
	private int currentYear = 0;
	private int firstDayOfWeek = Calendar.MONDAY;
	private String folderName = "";

	private String extraFolderInfo = "";
	private String storageType = "";
	
	private String deviceGuid = "";
	/**
	 * Full URL of the download in progress. onDownloadCallback accepts a reply only if its URL
	 * equals this value, and null means no download is pending.
	 */
	private String downloadTarget = null;
	/**
	 * Path part of the file list info, which is passed on to the list screen after the download
	 * finishes.
	 */
	private String downloadPath = null;
	/**
	 * Set by the button that started the request and read once in onDownloadCallback to choose
	 * between the video list and the image list.
	 */
	private MediaType mediaType = MediaType.UNKNOWN;
	/**
	 * Stays true unless the intent carries at least one record list. While it is true, no day is
	 * marked and the selected day's badges are not computed.
	 */
	private boolean listsMissing = true;
	private Boolean[] dayFlags = null;
	/**
	 * Date of the first grid cell, used by the cell click listener to turn a tapped date into a
	 * cell index.
	 */
	private Calendar gridStart = null;
	private Calendar nowCalendar = Calendar.getInstance();
	private Calendar calendarCell = Calendar.getInstance();
	/**
	 * Selected day; a time of 0 milliseconds means no day is selected, and refreshCalendar and
	 * initCalendar test for exactly that value.
	 */
	private Calendar calendarSelect = Calendar.getInstance();
	/**
	 * The 42 day cells in row order. Index i shows the date displayCalendar plus i days.
	 */
	private ArrayList<DayCellView> cellViews = new ArrayList<DayCellView>();
	private Hashtable<Integer, Integer> dayFlagOffsets = new Hashtable<Integer, Integer>();
	/**
	 * Keyed by each record's getDate(). Lookups use formatDateKey, so a record is found only when
	 * its date string has the same year, two-digit month and two-digit day form.
	 */
	private HashMap<String, PlaybackRecord> mapEventRecords = new HashMap<String, PlaybackRecord>();
	private HashMap<String, PlaybackRecord> mapSnapshotRecords = new HashMap<String, PlaybackRecord>();
	private HttpConnector httpConnector = null;
	private HttpDownloader httpDownloader = null;
	
	private TextView dateLabel = null;
	private Button prevMonth = null;
	private Button nextMonth = null;
	private LinearLayout linearLayout_Week = null;
	private LinearLayout linearLayout_Calendar = null;
	private ProgressDialog progressDialog = null;
	private String deviceName = null;
	private AlertDialog alertDialog = null;
	private boolean destroying = false;

	public ImageButton eventButton;
	public ImageButton scheduleButton;
	public ImageButton snapshotButton;
	/**
	 * One badge per button, each built on the button it belongs to in onCreate.
	 */
	public a_2 eventBadge;
	public a_2 scheduleBadge;
	public a_2 snapshotBadge;

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
		}
	};

	private int initYear;

	private int initMonth;

	private int initDay;

	/**
	 * Zero-pads both parts for the button text, so 9 and 5 show as "09:05", and stores the raw
	 * values that isTimeRangeValid and the list launch read.
	 */
	private TimePickerDialog.OnTimeSetListener fromTimeListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String hour = hourOfDay >= 10 ? String.valueOf(hourOfDay) : "0" + String.valueOf(hourOfDay);
			String minuteString = minute >= 10 ? String.valueOf(minute) : "0" + String.valueOf(minute);
			timeFromButton.setText(hour + ":" + minuteString);
			fromHour = hourOfDay;
			fromMinute = minute;
		}
	};

	/**
	 * Same as the from listener, but for the end of the search range.
	 */
	private TimePickerDialog.OnTimeSetListener toTimeListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String hour = hourOfDay >= 10 ? String.valueOf(hourOfDay) : "0" + String.valueOf(hourOfDay);
			String minuteString = minute >= 10 ? String.valueOf(minute) : "0" + String.valueOf(minute);
			timeToButton.setText(hour + ":" + minuteString);
			toHour = hourOfDay;
			toMinute = minute;
		}
	};

	private Button timeFromButton;
	private Button timeToButton;	
	/**
	 * Copies the tapped cell's date into calendarSelect, then redraws the grid so the selection
	 * highlight and the badge counts follow the new day.
	 */
	private DayCellView.OnItemClickListener cellClickListener = new DayCellView.OnItemClickListener() {

		@Override
		public void onItemClick(DayCellView v) {
			calendarSelect.setTimeInMillis(v.getDate().getTimeInMillis());
			// Offset in days from the first grid cell to the tapped day.
			int index = daysBetween(calendarSelect, gridStart);
			if (dayFlagOffsets != null && dayFlagOffsets.containsKey(index)) {

			}
			v.setSelected(true);
			refreshCalendar();
		}

	};	
/**
 * Start and end of the search range as separate hour and minute values, initialised in onCreate
 * and changed by the time dialogs.
 */
private int fromHour;
private int fromMinute;
private int toHour;
private int toMinute;
/**
 * After moveToWeekStart, this holds the date shown in the first cell, which can fall in the
 * previous month. refreshCalendar walks forward from it.
 */
private Calendar displayCalendar;
/**
 * The last counts shown on each badge. They start at -1 so that the first updateBadges call always
 * sees a change.
 */
private int eventCount = -1;
private int scheduleCount = -1;
private int snapshotCount = -1;
	
	/**
	 * Clears the selection and steps one month back, wrapping January to December of the previous
	 * year (month 0 becomes 11 and the year drops by one).
	 */
	class PreviousMonthListener
	implements View.OnClickListener {
		public void onClick(View v) {
			calendarSelect.setTimeInMillis(0);
			currentMonth--;
			if(currentMonth == -1) {
				currentMonth = 11;
				currentYear--;
			}
			// The day is set to 1 so that a day such as 31 cannot roll the new month forward.
			displayCalendar.set(Calendar.DATE, 1);
			displayCalendar.set(Calendar.MONTH, currentMonth);
			displayCalendar.set(Calendar.YEAR, currentYear);
			// reset hour, minutes, and seconds
			displayCalendar.set(Calendar.HOUR_OF_DAY, 0);
			displayCalendar.set(Calendar.MINUTE, 0);
			displayCalendar.set(Calendar.SECOND, 0);
			displayCalendar.set(Calendar.MILLISECOND, 0);
			// move to beginning of week
			moveToWeekStart();
			// Kept in step with the new grid so the click listener's day offsets refer to the
			// month now shown.
			gridStart = (Calendar)displayCalendar.clone();
			refreshCalendar();
		}
	}
	
	/**
	 * Mirror of the previous-month listener; month 11 wraps to 0 and the year increases by one.
	 */
	class NextMonthListener
	implements View.OnClickListener {
		public void onClick(View v) {
			calendarSelect.setTimeInMillis(0);
			currentMonth++;
			if(currentMonth == 12) {
				currentMonth = 0;
				currentYear++;
			}
			displayCalendar.set(Calendar.DATE, 1);
			displayCalendar.set(Calendar.MONTH, currentMonth);
			displayCalendar.set(Calendar.YEAR, currentYear);
			// move to beginning of week
			moveToWeekStart();
			gridStart = (Calendar)displayCalendar.clone();
			refreshCalendar();
		}
	}

	/**
	 * Requests the day's file list with reply id 101. The folder name is sent only for router
	 * devices. Returns false without a connector so the caller can close the progress dialog.
	 */
	private boolean requestFileListByDate(
		MediaType mediaType,
		EventType eventType,
		int year,
		int month,
		int day,
		String cameraFolderPath,
		String fileStorageType)
	{
		if(httpConnector == null) {
			FileLogger.error("PlaybackActivity", "ERROR get file list null connector!");
			return false;
		}
		DeviceType deviceType = httpConnector.getDeviceType();
		return httpConnector.getFileListByDate(
			httpConnector, callbackHandler,
			101,
			(deviceType == DeviceType.ROUTER) ? folderName : null,
			eventType, mediaType,
			year, month, day, fileStorageType);
	}

	/**
	 * Handles message 101. A reply from a connector other than the current one is ignored. Without
	 * a URL, the user sees the no-file message if info exists and a generic failure otherwise. The
	 * host's download URL decides the route: null downloads from info.url as is, empty starts a
	 * port mapping that resumes in onTunnelCallback, and any other value replaces info.url before
	 * the download.
	 */
	private void onFileListCallback(HttpConnector connector, FileListInfo info) {
		if(connector == null) {
			FileLogger.error("PlaybackActivity", "unknown callback for ipcam file list!");
			return;
		}
		if(connector != httpConnector) {
			FileLogger.error("PlaybackActivity", "out of date callback for ipcam file list!");
			return;
		}
		if(info == null || info.url == null) {
			FileLogger.error("PlaybackActivity", "get null file list in callback for " + connector.getDeviceName());
			String text = (info != null)
				? getResources().getString(R.string.nofile_storage_dialog)
				: "Get file list fail";
			showAlertAsync(text);
			return;
		}
		HostUrls hostUrls = connector.getHostUrls();
		String mirrorUrl = hostUrls.getDownloadUrl();
		if(mirrorUrl != null) {
			if(mirrorUrl.length() == 0) {
				FileLogger.debug(
					"PlaybackActivity",
					"start tunneling for " + info.url);
				boolean result = httpConnector.mapPort(
					info, 0, info.port, callbackHandler, 103);
				if(!result) {
					FileLogger.error(
						"PlaybackActivity",
						"start tunnel for get file list failed: " + connector.getDeviceName());
					showAlertAsync("Tunnel for file list fail");
				}
				return;
			}
			info.url = mirrorUrl;
		}
		if(!startDownload(info)) {
			FileLogger.error(
				"PlaybackActivity",
				"download file list (" + info.url + ") failed: " + connector.getDeviceName());
			showAlertAsync("Download file list fail");
			return;
		}
	}
	
	/**
	 * Unpacks the Pair carried by each reply. Every field is type-checked, so a malformed message
	 * reaches its handler as null arguments, and each handler logs or alerts on null.
	 */
	private void dispatchUpdate(int msgId, Object params) {
		HttpConnector connector;
		String url;
		boolean result;
		switch(msgId) {
		case 101:
			result = (params != null)
				&& (params instanceof Pair)
				&& (((Pair)params).first instanceof HttpConnector);
			connector = result
				? ((HttpConnector)(((Pair)params).first))
				: null;
			result = result
				&& (((Pair)params).second != null)
				&& (((Pair)params).second instanceof FileListInfo);
			// The connector can be valid while the info is not, which lets onFileListCallback name
			// the device in its log.
			onFileListCallback(
				connector,
				result
					? ((FileListInfo)(((Pair)params).second))
					: null);
			break;
		case 102:
			result = (params != null)
				&& (params instanceof Pair)
				&& (((Pair)params).first instanceof String);
			url = result
				?((String)((Pair)params).first)
				: null;
			result = result
				&& (((Pair)params).second != null)
				&& (((Pair)params).second instanceof String);
			onDownloadCallback(
				url,
				result ? ((String)((Pair)params).second) : null);
			break;
		case 103:
			result = (params != null)
				&& (params instanceof Pair)
				&& (((Pair)params).second instanceof PortMapping);
			onTunnelCallback(
				result
					? ((PortMapping)(((Pair)params).second))
					: null);
			break;
		default:
			FileLogger.error("PlaybackActivity", "unknown update message: " + msgId + "!" );
			break;
		}
	}
	
	/**
	 * Routes the downloaded list to the video list for video requests and to the snapshot list
	 * otherwise.
	 */
	private void launchByMode(
		boolean isFromVideo,
		String fileList,
		int beginHour, int beginMinute, int endHour, int endMinute)
	{
		if(isFromVideo) {
			launchVideoList(fileList, beginHour, beginMinute, endHour, endMinute);
		} else {
			launchSnapshotList(fileList, beginHour, beginMinute, endHour, endMinute);
		}
	}
	
	/**
	 * Integer division by 86,400,000 milliseconds per day; for example, 172,800,000 ms gives 2.
	 */
	private int millisToDays(long milis) {
		return Math.round(milis / (24 * 60 * 60 * 1000)); // milis => secs => mins => hours => 1 day
	}
	
	private void clearTimeOfDay(Calendar cal) {
		// clear time portion since we only care about the day
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Walks the 42 cells from displayCalendar, one day per cell. It highlights the selected day,
	 * updates the badges from that day's records, and flags every day that has records. Returns
	 * the selected cell, or null when the selected day is not on the grid.
	 */
	private DayCellView refreshCalendar() {
		DayCellView select = null;
		int tempYear;
		int tempMonth;
		int tempDate;
		String key;
		int alarmId;
		int schedId;
		boolean seleted = (calendarSelect.getTimeInMillis() != 0);
		int selectYear = calendarSelect.get(Calendar.YEAR);
		int selectMonth = calendarSelect.get(Calendar.MONTH);
		int selectDate = calendarSelect.get(Calendar.DATE);
		
		calendarCell.setTimeInMillis(displayCalendar.getTimeInMillis());
		for(int index = 0; index < cellViews.size(); index++) {
			tempYear = calendarCell.get(Calendar.YEAR);
			tempMonth = calendarCell.get(Calendar.MONTH);
			tempDate = calendarCell.get(Calendar.DATE);

			DayCellView day = cellViews.get(index);

			// The event badge shows the event record's alarm id for the event button and its sched
			// id for the schedule button. The snapshot badge shows the sum of the snapshot
			// record's two ids, so alarm 2 and sched 1 show 3.
			if(seleted && selectDate == tempDate && selectMonth == tempMonth && selectYear == tempYear){
				if(!listsMissing) {
					alarmId = 0;
					schedId = 0;
					PlaybackRecord eventRecord = mapEventRecords.get(formatDateKey(tempYear, (tempMonth + 1), tempDate));
					if(eventRecord != null) {
						alarmId = eventRecord.getAlarmId();
						schedId = eventRecord.getSchedId();
					}					
					int statusFlags = 0;
					PlaybackRecord snapshotRecord = mapSnapshotRecords.get(formatDateKey(tempYear, (tempMonth + 1), tempDate));
					if(snapshotRecord != null) {
						statusFlags = snapshotRecord.getAlarmId() + snapshotRecord.getSchedId();
					}
					updateBadges(alarmId, schedId, statusFlags);
				} else {

					// With no record lists there are no counts to decide from, so all three
					// buttons are shown fully opaque and enabled.
					AlphaAnimation animation=new AlphaAnimation(1, 1);
					eventButton.startAnimation(animation);
					eventButton.setClickable(true);
					scheduleButton.startAnimation(animation);
					scheduleButton.setClickable(true);
					snapshotButton.startAnimation(animation);
					snapshotButton.setClickable(true);
				
				}


				day.setSelected(true);
				select = day;
			}else{
				day.setSelected(false);
			}

			// A day is marked when either map holds a record whose two ids do not sum to zero.
			boolean hasRecord = false;
			if(!listsMissing) {
				key = formatDateKey(tempYear, (tempMonth + 1), tempDate);
				hasRecord = hasRecords(key, mapEventRecords);
				if(!hasRecord){
					hasRecord = hasRecords(key, mapSnapshotRecords);
				}		
			}
			if(dayFlags != null && dayFlags[index]) {
				if(dayFlagOffsets != null && dayFlagOffsets.containsKey(index)) {
				}
			}
			

			// Passes the month being shown alongside the cell's own date.
			day.setDay(tempYear, tempMonth, tempDate, false, false,
					currentMonth, hasRecord);
			// Calendar.add carries across month and year ends, so the grid flows from one month
			// into the next.
			calendarCell.add(Calendar.DATE, 1);
		}
		linearLayout_Week.invalidate();
		return select;
	}
	/**
	 * Re-applies the stored counts, treating -1 as 0. Because updateBadges rewrites the text only
	 * when a count changes, re-applying the same values only resets each button's opacity and
	 * clickability.
	 */
	public static void refreshActiveBadges() {
		if (activeInstance == null) return;
		int events = activeInstance.eventCount;
		if (events < 0) events = 0;
		int schedules = activeInstance.scheduleCount;
		if (schedules < 0) schedules = 0;
		int snapshots = activeInstance.snapshotCount;
		if (snapshots < 0) snapshots = 0;
		activeInstance.updateBadges(events, schedules, snapshots);
	}
	/**
	 * For each button, a non-zero count sets the badge text when it differs from the stored count,
	 * then makes the button opaque and clickable. A zero count calls d() on the badge unless the
	 * stored count was already 0, then dims the button to 0.4 alpha and disables it. The new count
	 * is then stored. For example, a stored -1 with a new 0 still calls d().
	 */
	private void updateBadges(int events, int schedules, int snapshot) {
		if (destroying) return;
		FileLogger.debug("PlaybackActivity", "add badge (" + events + "," + schedules + "," + snapshot + ")"); 
		// Both animations are zero-length, and setFillAfter keeps their alpha on the button
		// afterwards.
		AlphaAnimation emptyAnimation=new AlphaAnimation(0.4f, 0.4f);
		emptyAnimation.setFillAfter(true);
		AlphaAnimation normalAnimation=new AlphaAnimation(1, 1);
		normalAnimation.setFillAfter(true);
		int event = eventCount; 
		if (events != 0) {
		    if (event != events) {
			    eventBadge.setText(String.valueOf(events));
			    eventBadge.setBadgePosition(2);
			    eventBadge.h(true);
		    }                               
		    eventButton.startAnimation(normalAnimation);
		    eventButton.setClickable(true);
		}
		else {
			if (event != 0) {
				eventBadge.d();
			}
			eventButton.startAnimation(emptyAnimation);
			eventButton.setClickable(false);                    
		}  
    eventCount = events;
    int schedule = scheduleCount;
    if (schedules != 0) {
        if (schedule != schedules) {
            scheduleBadge.setText(String.valueOf(schedules));
            scheduleBadge.setBadgePosition(2);
            scheduleBadge.h(true);
        }                
        scheduleButton.startAnimation(normalAnimation);
        scheduleButton.setClickable(true);
    } else {
			if (schedule != 0) {
				scheduleBadge.d();
			}
			scheduleButton.startAnimation(emptyAnimation);
			scheduleButton.setClickable(false);                      
		}
    scheduleCount = schedules;
    int snap = snapshotCount;  
    if (snapshot != 0) {
        if (snap != snapshot) {
            snapshotBadge.setText(String.valueOf(snapshot));
            snapshotBadge.setBadgePosition(2);
            snapshotBadge.h(true);
        }                
        snapshotButton.startAnimation(normalAnimation);
        snapshotButton.setClickable(true);
    } else {
			if (snap != 0) {
				snapshotBadge.d();
			}
			snapshotButton.startAnimation(emptyAnimation);
			snapshotButton.setClickable(false);                      
		}     
	  snapshotCount = snapshot;
	}
	
	/**
	 * Clears the in-flight download so startDownload accepts a new one. A late reply then fails
	 * the downloadTarget check in onDownloadCallback.
	 */
	private void resetDownload() {
		httpDownloader = null;
		downloadPath = null;
		downloadTarget = null;
		mediaType = MediaType.UNKNOWN;
	}
	
	/**
	 * True only when the day's record has a non-zero sum of alarm and sched ids; a record with 0
	 * and 0 counts as empty.
	 */
	private boolean hasRecords(String key, HashMap<String, PlaybackRecord> records) {
		boolean hasRecord = false;
		PlaybackRecord record = records.get(key);
		if(record != null) {
			hasRecord = (record.getAlarmId() + record.getSchedId()) != 0;
		}
		return hasRecord;
	}
	
	/**
	 * Shows at most one alert at a time and closes the progress dialog first. The dialog is built
	 * on this activity when it was opened from a push, and on getParent() otherwise.
	 */
	private void showAlert(String text) {
		if(alertDialog != null
			&& alertDialog.isShowing())
		{
			return;
		}
		showProgress(false);
		String okButton = getResources().getString(R.string.Ok);
		AlertDialog.Builder builder = (fromPush)
			? (new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(text))
			: (new AlertDialog.Builder(getParent())
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(text));
		builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog = builder.show();
	}

	/**
	 * The dialog cannot be dismissed with back. Its cancel button drops the pending download,
	 * removes queued replies and stops the connector's requests for the shared handler.
	 */
	private void showProgress(boolean show) {
		if(show) {
			String title = getResources().getString(R.string.app_name);
			String message = getResources().getString(R.string.loading);
			String cancelButton = getResources().getString(R.string.Cancel);
			progressDialog = fromPush
				? (new ProgressDialog(this))
				: (new ProgressDialog(getParent()));
			progressDialog.setMessage(message);
			progressDialog.setTitle(title);
			progressDialog.setCancelable(false);
			progressDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				cancelButton,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetDownload();
						removePendingMessages();
						HttpConnector.stopRequests(callbackHandler);
					}					
				});
			progressDialog.show();
		} else {
			if(progressDialog != null)
				progressDialog.dismiss();
		}
	}
	
	/**
	 * The handler is static, so this removes queued replies of all three ids, whichever instance
	 * they were meant for.
	 */
	private void removePendingMessages() {
		callbackHandler.removeMessages(101);
		callbackHandler.removeMessages(102);
		callbackHandler.removeMessages(103);
	}

	/**
	 * Posts to the UI thread through a view so the alert opens after the current callback returns.
	 * It needs timeFromButton to have been found in onCreate.
	 */
	private void showAlertAsync(final String message) {
		timeFromButton.post(new Runnable() {
			@Override public void run() {
				showAlert(message);
			}
		});
	}
	
	/**
	 * Builds a full-width, wrap-height row in the given orientation, used for the week header, the
	 * week rows and the grid container.
	 */
	private LinearLayout createRow(int orientation) {
		LinearLayout linear = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linear.setLayoutParams(params);
		linear.setOrientation(orientation);
		return linear;
	}
	
	/**
	 * Calendar.MONTH is zero-based while getMonthName expects 1 to 12, hence the +1.
	 */
	private void updateTitle() {
		String text = getMonthName(displayCalendar.get(Calendar.MONTH) + 1) 
			+ " " + displayCalendar.get(Calendar.YEAR);
		dateLabel.setText(text);
	}
	
	/**
	 * Expects a one-based month. For example, month 3 and day 7 append "0307" after the year
	 * digits, giving the same key form the record maps use.
	 */
	private String formatDateKey(int theYear, int theMonth, int theDate) {
		String retVal = "";
		retVal += theYear;
		retVal += (theMonth < 10) ? ("0" + theMonth) : ("" + theMonth);
		retVal += (theDate < 10) ? ("0" + theDate) : ("" + theDate);
		return retVal;
	}
	
	/**
	 * Records the month and year, and sets the title, before shifting back, so they describe the
	 * month being shown even when the first cell lies in the previous month.
	 */
	private void moveToWeekStart() {
		// set calendar date to the 1st day of the month
		currentMonth = displayCalendar.get(Calendar.MONTH);
		currentYear = displayCalendar.get(Calendar.YEAR);
		displayCalendar.set(Calendar.DATE, 1);
		// reset hour, minutes, and seconds
		displayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		displayCalendar.set(Calendar.MINUTE, 0);
		displayCalendar.set(Calendar.SECOND, 0);
		// update title and month name
		updateTitle();
		// move forward/backward to begin on 1st day of week
		int dayOffset = 0;
		// if Monday is the first day of the week
		if (firstDayOfWeek == Calendar.MONDAY) {
			// determine offset needed to move back to Monday
			dayOffset = displayCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (dayOffset < 0)
				dayOffset = 6;
		}
		// if Sunday is the first day of the week
		if (firstDayOfWeek == Calendar.SUNDAY) {
			// determine offset needed to move back to Sunday
			dayOffset = displayCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			if (dayOffset < 0)
				dayOffset = 6;
		}
		displayCalendar.add(Calendar.DAY_OF_WEEK, -dayOffset);
	}

	/**
	 * Allows one download at a time. When isValidIpAddress rejects the URL, it is rewritten with
	 * redirectUrl against the restored download URL, given a trailing slash, and saved as the
	 * host's download URL so that later file-list replies use it directly. The path is then
	 * appended without its leading slash, so a base ending in "/" plus "/a/b" yields one slash
	 * between them. The reply is expected as message 102.
	 */
	private boolean startDownload(FileListInfo payload) {
		if(httpDownloader != null) {
			FileLogger.error(
				"PlaybackActivity",
				"cannot download " + payload.url + " since op in progress.");
			return false;
		}
		String target = payload.url;
		if(!EnViewerUtil.isValidIpAddress(target)) {
			target = HttpConnector.redirectUrl(target, httpConnector.getHostUrls().restoredDownloadUrl);
			if(!target.endsWith("/")) {
				target += "/";
			}
			if(debugEnabled) {
				FileLogger.debug(
					"PlaybackActivity",
					"get redirect for " + payload.url + " => " + target);
			}
			httpConnector.getHostUrls().setDownloadUrl(target);
		}

		downloadTarget = target
			+ (payload.path.startsWith("/")
				? payload.path.substring(1)
				: payload.path);
		downloadPath = payload.path;
		httpDownloader = new HttpDownloader(
			downloadTarget, null, null, null,
			callbackHandler, 102);
		return true;
	}

	/**
	 * Handles message 102. Replies whose URL does not match downloadTarget come from a cancelled
	 * or superseded request and are ignored. The media type is read before the download state is
	 * cleared, and downloadPath is left in place for the list launch.
	 */
	private void onDownloadCallback(String url, String rawData) {
		if(url == null || downloadTarget == null
			|| !downloadTarget.equals(url))
		{
			FileLogger.warn("PlaybackActivity", "ERROR download file list callback missing reference!");
			return;
		}
		MediaType type = mediaType;
		httpDownloader = null;
		downloadTarget = null;
		mediaType = MediaType.UNKNOWN;
		showProgress(false);
		if(rawData == null || rawData.isEmpty()) {
			FileLogger.error("PlaybackActivity", "ERROR download file list callback no data!");
			showAlertAsync("Get file list fail");
			return;
		}
		// A body beginning with "<?" is treated as the device reporting that the file does not
		// exist, not as a file list.
		if(rawData.startsWith("<?")) {
			FileLogger.error("PlaybackActivity", "ERROR download file list callback no data!");
			showAlertAsync(getResources().getString(R.string.File_is_not_existed));
			return;
		}
		if(httpConnector == null) {
			FileLogger.error("PlaybackActivity", "ERROR download file list callback no connector!");
			showAlertAsync("Launch file list fail");
			return;
		}
		boolean isFromVideo = (type == MediaType.VIDEO);
		launchByMode(isFromVideo, rawData, fromHour, fromMinute, toHour, toMinute);
		return;
	}
	/**
	 * When opened from a push, it starts the video list activity and passes everything in extras.
	 * Otherwise it hands the list, the time range and the selected date, with a one-based month,
	 * to the parent activity.
	 */
	void launchVideoList(String fileList, int beginHour, int beginMinute, int endHour, int endMinute) {				
		if(fromPush){		
			Intent videoListIntent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("FileListData", fileList);
			extras.putString("DeviceGuid", deviceGuid);
			extras.putBoolean("IsFromPush",fromPush);
			extras.putString("DownloadPath", downloadPath);
			extras.putInt("BeginH", beginHour);
			extras.putInt("BeginM", beginMinute);
			extras.putInt("EndH", endHour);
			extras.putInt("EndM", endMinute);
			extras.putString("extraFolderInfo", extraFolderInfo);
			videoListIntent.putExtras(extras);
			videoListIntent.setClass(PlaybackActivity.this, PlaybackVideoListActivity.class);
			startActivity(videoListIntent);
		}else{  	
			int year = calendarSelect.get(Calendar.YEAR);  
			int month = calendarSelect.get(Calendar.MONTH) + 1;  
			int day= calendarSelect.get(Calendar.DAY_OF_MONTH);  
			((Group3)getParent()).openVideoList(fileList,beginHour,beginMinute,endHour,endMinute,deviceGuid,downloadPath,folderName,extraFolderInfo, year, month, day,eventType, storageType);
		}
	}
	/**
	 * There is no push route for snapshots, so that case only logs. Otherwise the parent's
	 * openImageList receives the same arguments as the video list.
	 */
	void launchSnapshotList(String fileList, int beginHour, int beginMinute, int endHour, int endMinute) {
		if(fromPush){
			FileLogger.error("PlaybackActivity", "ERROR no way for launch snapshot list by push!");
		}else{
			((Group3)getParent()).openImageList(fileList,beginHour,beginMinute,endHour,endMinute,deviceGuid,downloadPath,folderName,extraFolderInfo, calendarSelect.get(Calendar.YEAR), calendarSelect.get(Calendar.MONTH) + 1, calendarSelect.get(Calendar.DAY_OF_MONTH),eventType, storageType);
		}
	}

	/**
	 * Builds seven labels, each cellWidth wide and 35 high, with the text chosen by column index
	 * and firstDayOfWeek.
	 */
	private View createWeekHeader() {
		LinearLayout weekLayout = createRow(LinearLayout.HORIZONTAL);

		for(int i=0;i<7;i++) {
			IndexLabelView textView = new IndexLabelView(this, cellWidth, 35);
			textView
				.setData(WeekdayUtil.getWeekdayLabel(i, firstDayOfWeek));
			weekLayout.addView(textView);
		}

		return weekLayout;
	}
	
	/**
	 * Builds a header and six rows of seven, giving 42 cells. cellViews is cleared first so that
	 * its indices start at 0 and line up with the day offsets used in refreshCalendar.
	 */
	private View createCalendarGrid() {
		linearLayout_Week = createRow(LinearLayout.VERTICAL);	
		linearLayout_Week.setBackgroundColor(Color.argb(255, 105, 105, 103));
		LinearLayout weekLayoutHeader = (LinearLayout)createWeekHeader();		
		linearLayout_Week.addView( weekLayoutHeader );		
		// create cell views
		// add the week views to calendar
		cellViews.clear();
		for(int i=0;i<6;i++) {
			linearLayout_Week.addView( createWeekRow() );
		}		
		return linearLayout_Week;
	}
	
	private View createWeekRow() {
		LinearLayout weekLayout = createRow(LinearLayout.HORIZONTAL);		
		for(int i=0;i<7;i++) {
			// Cells are two-thirds as tall as they are wide; a width of 155 gives a height of 103.
			DayCellView dayView = new DayCellView(
			    this, 
			    cellWidth, cellWidth * 2 / 3
			);
			dayView.setItemClick(cellClickListener);
			cellViews.add(dayView);
			weekLayout.addView(dayView);
		}
		return weekLayout;
	}
	
	/**
	 * Starts from the selected day, or from now when nothing is selected, then moves to the first
	 * cell of that month's grid.
	 */
	private Calendar initCalendar() {	
	  displayCalendar = Calendar.getInstance();		
		nowCalendar.setTimeInMillis(System.currentTimeMillis());
		nowCalendar.setFirstDayOfWeek(firstDayOfWeek);		
		Calendar calendar = displayCalendar;
		calendar.setTimeInMillis(calendarSelect.getTimeInMillis() == 0 ? System.currentTimeMillis() : calendarSelect.getTimeInMillis());
		calendar.setFirstDayOfWeek(firstDayOfWeek);
		// move to beginning of week
		moveToWeekStart();
	  return displayCalendar;	
	}
	
  /**
   * Works on clones so neither argument changes. Returns cal1 minus cal2 in whole days, so a
   * Wednesday measured against the Monday before it gives 2.
   */
  private int daysBetween(Calendar cal1, Calendar cal2) {
    cal1 = (Calendar)cal1.clone();
    cal2 = (Calendar)cal2.clone();      
    clearTimeOfDay(cal1);
    clearTimeOfDay(cal2);     
    return millisToDays(cal1.getTimeInMillis() - cal2.getTimeInMillis());    
  }	

	
	
  
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		
		// Set before any request can be made, so that replies to this instance's requests are
		// delivered to it.
		activeInstance = this;
		
		Intent intent = getIntent();
    folderName = intent.getStringExtra("FolderName");
    
    storageType = intent.getStringExtra("type");
    
		fromPush = intent.getBooleanExtra("IsFromPush", false);
		extraFolderInfo =intent.getStringExtra("extraFolderInfo");          	
		deviceGuid = intent.getStringExtra("DeviceGuid");
		// Looks up the connector by the stored device's label. When the device or connector is
		// missing, this only logs, and later button presses fail their connector check.
		if(storageType.equals("NetworkStorage")){	
			RouterDevice device = RouterDataHelper
				.getInstance(this)
				.getRouter(deviceGuid);
			if(device != null) {
				httpConnector = HttpConnector.getInstance(device.label);
				deviceName = device.name;
			}
			if(httpConnector == null) {
				FileLogger.error("PlaybackActivity", "ERROR fail to get connector for GUID=" + deviceGuid);
			}		
		}else{
			IpCamDevice device = DeviceDataHelper
				.getInstance(this)
				.getDevice(deviceGuid);
			if(device != null) {
				httpConnector = HttpConnector.getInstance(device.label);
				deviceName =  device.name; 
			}
			if(httpConnector == null) {
				FileLogger.error("PlaybackActivity", "ERROR fail to get connector for GUID=" + deviceGuid);
			}		 
		}
		
		 // A list is used only if it is an ArrayList. Items that are not PlaybackRecord are
		 // skipped, and a later record with the same date replaces an earlier one. Either list
		 // being present, even an empty one, clears listsMissing.
		 Serializable playbackInfos = intent.getSerializableExtra("videoPlaybackInfos");
		 Serializable snapshotInfos = intent.getSerializableExtra("snapshotPlayBackInfos");    
		if(playbackInfos != null && playbackInfos instanceof ArrayList<?>){
			Iterator<?> iterator  = ((ArrayList<?>)playbackInfos).iterator();
			while (iterator.hasNext()) {
				Object object =  iterator.next();
					if (object instanceof PlaybackRecord) {
					  PlaybackRecord eventRecord = (PlaybackRecord)object;
					  mapEventRecords.put(eventRecord.getDate(), eventRecord);
					} 
			}
			
			
			listsMissing = false;
		}
		if(snapshotInfos != null && snapshotInfos instanceof ArrayList<?>){
			Iterator<?> iterator  = ((ArrayList<?>)snapshotInfos).iterator();
			while (iterator.hasNext()) {
			  Object object =  iterator.next();
				if (object instanceof PlaybackRecord) {
					PlaybackRecord eventRecord = (PlaybackRecord)object;
					mapSnapshotRecords.put(eventRecord.getDate(), eventRecord);
				} 
			}
			listsMissing = false;
		}	
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size); 			 
		screenWidth = size.x;
		
		// Dividing by 7 truncates, so the extra pixel makes the row cover the width; 1080 gives
		// 155, and seven cells span 1085.
		cellWidth = screenWidth / 7 + 1;
		
		// Copies colour resources into ViewerConfig's static fields before the grid cells are
		// created.
		ViewerConfig.frameRate =getResources().getColor(R.color.Calendar_WeekBgColor);
		ViewerConfig.bitRate =getResources().getColor(R.color.Calendar_DayBgColor);		
		ViewerConfig.pollCount =getResources().getColor(R.color.isHoliday_BgColor);
		ViewerConfig.retryCount =getResources().getColor(R.color.unPresentMonth_FontColor);
		ViewerConfig.timeoutSeconds =getResources().getColor(R.color.isPresentMonth_FontColor);
		ViewerConfig.maxStreams =getResources().getColor(R.color.isToday_BgColor);
		ViewerConfig.bufferSize=getResources().getColor(R.color.isSelected_BgColor);
		ViewerConfig.maxRetries =getResources().getColor(R.color.Calendar_WeekFontColor);
		if(deviceName!=null && !deviceName.isEmpty()){
			((TextView)findViewById(R.id.TextView_Title)).setText(deviceName);
		}
		
		linearLayout_Calendar = (LinearLayout) findViewById(R.id.calendar_main);
		
		eventButton = (ImageButton) findViewById(R.id.imageButtonEvent);
		scheduleButton = (ImageButton) findViewById(R.id.ImageButtonSchedule);
		snapshotButton = (ImageButton) findViewById(R.id.ImageButtonSnapshot);
		
		eventBadge = new a_2(this, eventButton);
		scheduleBadge = new a_2(this, scheduleButton);
		snapshotBadge = new a_2(this, snapshotButton);

		dateLabel = (TextView) findViewById(R.id.Top_Date);
		prevMonth = (Button) findViewById(R.id.btn_pre_month);
		nextMonth = (Button) findViewById(R.id.btn_next_month);
		prevMonth.setOnClickListener(new PreviousMonthListener());
		nextMonth.setOnClickListener(new NextMonthListener());
		// The calendar must be set before the grid is built and refreshed; refreshCalendar walks
		// the cells that createCalendarGrid adds.
		displayCalendar = initCalendar();		
		
		linearLayout_Calendar.addView(createCalendarGrid());
		
		View view = refreshCalendar();
		if(view != null) {
			view.requestFocus();
		}
		ScrollView scrollView = new ScrollView(this);
		linearLayout_Calendar.setBackgroundColor(Color.WHITE);
		
		// Computed from the current month on its own, with Monday as the first day, not from
		// displayCalendar.
		gridStart = getGridStart();
		
		nowCalendar = getTodayStart();
		linearLayout_Calendar.addView(scrollView);
		
		ViewerConfig.frameRate =getResources().getColor(R.color.Calendar_WeekBgColor);
		ViewerConfig.bitRate = getResources().getColor(R.color.Calendar_DayBgColor);	
		ViewerConfig.pollCount =getResources().getColor(R.color.isHoliday_BgColor);
		ViewerConfig.retryCount =getResources().getColor(R.color.unPresentMonth_FontColor);
		ViewerConfig.timeoutSeconds =getResources().getColor(R.color.isPresentMonth_FontColor);
		ViewerConfig.maxStreams =getResources().getColor(R.color.isToday_BgColor);
		ViewerConfig.maxRetries =getResources().getColor(R.color.Calendar_WeekFontColor);
		
		Button backbutton = (Button) findViewById( R.id.buttonBack );
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fromPush){
					finish();
				}else{
					((Group3)PlaybackActivity.this.getParent()).goBack();
				}
			}
		});
		
		// Unlike the other two buttons, this one calls the connector directly and always sends the
		// folder name. eventType and mediaType are set first because the download callback and the
		// list launch read them later.
		ImageButton event = (ImageButton) findViewById( R.id.imageButtonEvent );		  
		event.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewerConfig.trackEvent(activeInstance, null, "Playback Event click", null);			  
				if(!isTimeRangeValid()) {
					showAlertAsync(getResources().getString(R.string.SearchTimeError));
					return;
				}					
				// The progress dialog closes on a failed request here, or later through
				// onDownloadCallback or showAlert.
				showProgress(true);
				eventType = EventType.ALARM;
				mediaType = MediaType.VIDEO;					
				int year = calendarSelect.get(Calendar.YEAR);
				int month = calendarSelect.get(Calendar.MONTH) + 1;
				int day= calendarSelect.get(Calendar.DAY_OF_MONTH);					
				boolean result = httpConnector != null && httpConnector.getFileListByDate(
					httpConnector, callbackHandler,
					101,
					folderName, eventType, mediaType,
					year, month, day, storageType); 
				if(!result) {
					FileLogger.error("PlaybackActivity", "get file list for GUID=" + deviceGuid + " failed!");
					showProgress(false);
					return;
				}											
			}				
		});	
		
		ImageButton schedule = (ImageButton) findViewById( R.id.ImageButtonSchedule );		  
		schedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewerConfig.trackEvent(activeInstance, null, "Playback Schedule click", null);				
				if(!isTimeRangeValid()) {
					showAlertAsync(getResources().getString(R.string.SearchTimeError));
					return;
				}
				showProgress(true);
				mediaType = MediaType.VIDEO;
				eventType = EventType.SCHEDULE;				
				int year = calendarSelect.get(Calendar.YEAR);
				int month = calendarSelect.get(Calendar.MONTH) + 1;
				int day= calendarSelect.get(Calendar.DAY_OF_MONTH);							
				boolean result = requestFileListByDate(mediaType, eventType, year, month, day, folderName, storageType);
				if(!result) {
					FileLogger.error("PlaybackActivity", "get file list info failed!");
					showProgress(false);
				}
			}				
		});	
		
		ImageButton snapshot = (ImageButton) findViewById( R.id.ImageButtonSnapshot );		  
		snapshot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewerConfig.trackEvent(activeInstance, null, "Playback Snapshot click", null);			  
				if(!isTimeRangeValid()) {
					showAlertAsync(getResources().getString(R.string.SearchTimeError));
					return;
				}					
				showProgress(true);
				mediaType = MediaType.IMAGE;
				eventType = EventType.ALARM;					
				int year = calendarSelect.get(Calendar.YEAR);
				int month = calendarSelect.get(Calendar.MONTH) + 1;
				int day= calendarSelect.get(Calendar.DAY_OF_MONTH);					
				boolean result = requestFileListByDate(mediaType, eventType, year, month, day, folderName, storageType); 
				if(!result) {
					FileLogger.error("PlaybackActivity", "get file list failed!");
					showProgress(false);
				}
			}				
		});			
		//初始化开始时间
		timeFromButton = (Button)findViewById(R.id.buttonTimeFrom);   
		if(timeFromButton != null) {		
			Calendar fromCalendar = Calendar.getInstance();
			// The start defaults to 30 minutes before now, clamped at midnight. For example, 14:05
			// gives 845 - 30 = 815, which is 13:35, and 00:10 gives -20, clamped to 00:00.
			int minuteOfDay = fromCalendar.get(Calendar.HOUR_OF_DAY) * 60 +
				fromCalendar.get(Calendar.MINUTE) - 30;
			if(minuteOfDay < 0) minuteOfDay = 0;
			fromHour = (int) minuteOfDay / 60;
			fromMinute = minuteOfDay - fromHour * 60;
			String hour = String.valueOf(fromHour);
			if (fromHour < 10) {
				hour = "0" + String.valueOf(fromHour);
			}
			String min = String.valueOf(fromMinute);
			if (fromMinute < 10) {
				min = "0" + String.valueOf(fromMinute);
			}
			timeFromButton.setText(hour + ":" + min); 
		
			timeFromButton.setOnClickListener(new Button.OnClickListener() {        					 
				public void onClick(View v) { 
					if(fromHour !=0 ||fromMinute != 0){
					}
					// showDialog builds dialog 1 once through onCreateDialog and calls
					// onPrepareDialog before each display.
					showDialog(1); 
				}            	 
			}); 		
		}
		//初始化结束时间
		timeToButton = (Button)findViewById(R.id.buttonTimeTo);
		if(timeToButton != null) {			
			Calendar toCalendar = Calendar.getInstance();
			// The end of the range defaults to the current hour and minute.
			toHour = toCalendar.get(Calendar.HOUR_OF_DAY);
			toMinute = toCalendar.get(Calendar.MINUTE);		
			String hour = String.valueOf(toHour);
			if (toHour < 10) {
				hour = "0" + String.valueOf(toHour);
			}
			String min = String.valueOf(toMinute);
			if (toMinute < 10) {
				min = "0" + String.valueOf(toMinute);
			}
			timeToButton.setText(hour + ":" + min); 	
			timeToButton.setOnClickListener(new Button.OnClickListener() {        					 
				public void onClick(View v) { 
					if(toHour !=0 ||toMinute != 0){
					}
					showDialog(2); 
				}            	 
			}); 
		}
	}
	/**
	 * Id 0 is the date picker, while 1 and 2 are the from and to time dialogs. Each is built on
	 * this activity when opened from a push and on the parent otherwise.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 0:			
			return new DatePickerDialog(fromPush ? this : getParent(), dateSetListener, initYear, initMonth, initDay);
		case 1:
			HourMinuteDialog mTimeDialog1 = new HourMinuteDialog(fromPush ? this : getParent(), fromTimeListener);		
			mTimeDialog1.setTime(fromHour, fromMinute);
			return mTimeDialog1;
		case 2:
			HourMinuteDialog mTimeDialog2 = new HourMinuteDialog(fromPush ? this : getParent(), toTimeListener);
			mTimeDialog2.setTime(toHour, toMinute);
			return mTimeDialog2;
		}
		return null;
	}
	@Override
	public void onDestroy() {	
		// Set first so that badge updates arriving during teardown are ignored.
		destroying = true;
		FileLogger.debug("PlaybackActivity", "destroying now...");
		resetDownload();
		// Queued replies are removed and requests stopped only while this instance is still the
		// active one.
		if(activeInstance == this) {
			activeInstance = null;
			removePendingMessages();
			HttpConnector.stopRequests(callbackHandler);
		}
		super.onDestroy();
		FileLogger.debug("PlaybackActivity", "destroying done.");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		// Back either finishes this activity (push launch) or asks the parent to go back, and the
		// key is always consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK

				){ 
			if(fromPush){
				finish();
			}else{
				((Group3)PlaybackActivity.this.getParent()).goBack();
			}
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
		
	/**
	 * Dialogs are created once per id and reused, so the current from or to time is written in
	 * again before each display.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		HourMinuteDialog timeDialog = null;
		switch (id) {
		case 1:
			timeDialog = (HourMinuteDialog)dialog;
			timeDialog.setTime(fromHour, fromMinute);
			break;
		case 2:
			timeDialog = (HourMinuteDialog)dialog;
			timeDialog.setTime(toHour, toMinute);
			break;
		}
	}
	
	/**
	 * Compares the times as HHMM integers; 09:30 becomes 930 and 13:05 becomes 1305, so that range
	 * is valid. Equal times also pass.
	 */
	public boolean isTimeRangeValid() {
		String fromTime = String.format("%02d%02d", fromHour, fromMinute);
		String toTime = String.format("%02d%02d", toHour, toMinute);
		int from = Integer.parseInt(fromTime);
		int to = Integer.parseInt(toTime);
		return from <= to;
	}

	/**
	 * Always uses Monday as the first day. If the 1st is a Sunday (1), the offset is 1 + 7 - 2 =
	 * 6, gridStartDate is -5, and the date moves back 6 days. If the 1st is a Wednesday (4), the
	 * offset is 2 and the date moves back 2 days.
	 */
	public Calendar getGridStart() {
		Calendar calendar = Calendar.getInstance();
		int dayOfMonth = 1;
		int firstDayOfWeek = Calendar.MONDAY;
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.setFirstDayOfWeek(firstDayOfWeek);        
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Calendar.DAY_OF_WEEK: SUNDAY=1,MONDAY=2,TUESDAY=3,WEDNESDAY=4,THURSDAY=5,FRIDAY=6,SATURDAY=7    
		// In American system, Sunday = 1, Monday = 2, Tuesday = 3, etc.
		int gridStartDate = dayOfMonth - ((dayOfWeek < firstDayOfWeek)
			? (dayOfWeek + 7 - firstDayOfWeek)
			: (dayOfWeek - firstDayOfWeek));
		calendar.add(Calendar.DAY_OF_WEEK, -(1 - gridStartDate));
		return calendar;
	}

	/**
	 * Returns today with hour, minute and second set to zero and Monday as the first day of the
	 * week.
	 */
	public Calendar getTodayStart() {        
		Calendar calendarObj = Calendar.getInstance();        
		// 일의 시작 시간으로 설정하기 위해 시간, 분, 초 재설정
		calendarObj.set(Calendar.HOUR_OF_DAY, 0);
		calendarObj.set(Calendar.MINUTE, 0);
		calendarObj.set(Calendar.SECOND, 0);

		int firstDayOfWeek = Calendar.MONDAY;
		calendarObj.setFirstDayOfWeek(firstDayOfWeek);
		return calendarObj;
	}

	/**
	 * Maps 1 to 12 to the localised month name; any other value returns an empty string.
	 */
	private String getMonthName(int monthIndex) {
		int resId;
		String result = "";
		switch(monthIndex) {
		default: return result;
		case 1: resId = R.string.January; break;
		case 2: resId = R.string.February; break;
		case 3: resId = R.string.March; break;
		case 4: resId = R.string.April; break;
		case 5: resId = R.string.May; break;
		case 6: resId = R.string.June; break;
		case 7: resId = R.string.July; break;
		case 8: resId = R.string.August; break;
		case 9: resId = R.string.September; break;
		case 10: resId = R.string.October; break;
		case 11: resId = R.string.November; break;
		case 12: resId = R.string.December; break;
		}
		result = getResources().getString(resId);
		return result;
	}

	/**
	 * Handles message 103. The payload must be the FileListInfo given to mapPort. The mapped
	 * address becomes both its URL and the host's download URL, so later file-list replies skip
	 * tunneling. Any port type other than download ends with an alert.
	 */
	private void onTunnelCallback(PortMapping mappingInfo) {
		if(mappingInfo == null) {
			FileLogger.error("PlaybackActivity", "get tunnel callback null info!");
			return;
		}
		if(mappingInfo.payload == null) {
			FileLogger.error("PlaybackActivity", "get tunnel callback index out pf bound?!");
			showAlertAsync("Tunneling for file list fail");
			return;
		}
		if(httpConnector == null) {
			FileLogger.error("PlaybackActivity", "ERROR download file list tunnel callback no connector!");
			showAlertAsync("Launch file list fail");
			return;
		}
		String text;
		PortType portType = HostUrls.getPortType(mappingInfo.kind);
		if(portType == PortType.PORT_DOWNLOAD) {
			FileListInfo payload = (FileListInfo)mappingInfo.payload;
			payload.url = mappingInfo.message;
			httpConnector.getHostUrls().setDownloadUrl(mappingInfo.message);
			boolean result = startDownload(payload);
			if(!result) {
				FileLogger.error(
					"PlaybackActivity",
					"download file list failed: " + httpConnector.getDeviceName());
				text = "Download file list fail";
				showAlertAsync(text);
				return;
			}
		} else {
			text = "ERROR unsupported media tunneling for " + HostUrls.getPortTypeString(mappingInfo.kind);
			FileLogger.error("PlaybackActivity", text);
			showAlertAsync("Internal callback fail");
		}
	}

}
