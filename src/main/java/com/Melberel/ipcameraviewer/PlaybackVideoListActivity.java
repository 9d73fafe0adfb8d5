/*
 * Shows a camera's recorded alarm clips for one day as a list, filtered to an hour-and-minute
 * window, and lets the user play a clip or save it to external storage. When opened from a push
 * notification it fetches the list itself: startPlaybackQuery logs in, the login reply asks the
 * connector for file-list info, and that info leads either to a port-mapping tunnel or straight to
 * an HttpDownloader fetch, whose text lands in fileListData. Otherwise fileListData arrives ready
 * in the intent. All network replies come back through one static Handler as message codes 101 to
 * 104, and handleUpdateMessage routes them to the newest activity instance. loadClipsToList then
 * parses fileListData, keeps the clips inside the window and refreshes the adapter on the UI
 * thread.
 */
package com.Melberel.ipcameraviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.logging.FileLogger;
import app.connector.Endpoint;
import app.connector.HttpConnectorBase.Pair;
import app.connector.HttpConnectorBase.PortMapping;

import com.Melberel.ipcameraviewer.adapter.PlaybackVideoAdapter;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpConnector.DeviceType;
import com.Melberel.ipcameraviewer.connect.HttpConnector.EventType;
import com.Melberel.ipcameraviewer.connect.HttpConnector.FileListInfo;
import com.Melberel.ipcameraviewer.connect.HttpConnector.MediaType;
import com.Melberel.ipcameraviewer.connect.HttpDownloader;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.PlaybackClip;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.view.HourMinuteDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Serves as the detail listener of its own adapter. When not opened from a push, it runs inside a
 * parent activity that supplies dialog contexts, permission checks and back navigation.
 */
public class PlaybackVideoListActivity extends BaseActivity2 implements PlaybackVideoAdapter.DetailClickListener
{
	private static final String TAG = "PlaybackVideoListActivity";
	/**
	 * The most recently created instance. The static handler and static helpers reach the activity
	 * only through this reference, and onDestroy clears it only when it still points at the
	 * instance being destroyed.
	 */
	private static PlaybackVideoListActivity activeInstance;
	private static final boolean debug = ViewerConfig.debug;

	private String selectedPath = null; // The file selected by user for play back

	/**
	 * Every request this screen starts shares this handler, so a reply must be matched against the
	 * current connector or pending URL before it is used. Messages that arrive while no instance
	 * exists are dropped.
	 */
	private static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (activeInstance == null)
			{
				return;
			}

			activeInstance.handleUpdateMessage(msg.what, msg.obj);

			super.handleMessage(msg);
		}
	};

	private String playbackType;
	private String mType;
	/**
	 * Backing list for the adapter. loadClipsToList clears and refills it in place, so an adapter
	 * built on it sees the new contents without being recreated.
	 */
	private ArrayList<ListItem> clips = null;
	private DeviceDataHelper deviceManager = null;
	private int requestCode = 0;
	/**
	 * Day queried when a file list is fetched after login; startPlaybackQuery overwrites it from a
	 * 14-character event time.
	 */
	private int searchYear = 2014;
	private int searchMonth = 4;
	private int searchDay = 4;
	private boolean fromPush = false;
	/**
	 * Raw clip list text, one clip per line. The list is re-filtered from this text whenever the
	 * time window changes, without a new request.
	 */
	private String fileListData = "";
	/**
	 * Search window in hours and minutes. onCreate sets the whole day, 00:00 to 23:59, and the
	 * time listeners keep the start no later than the end.
	 */
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	private PlaybackVideoAdapter adapter;
	private String eventTime;
	private int year;
	private int month;
	private int day;
	private String folderName;
	private String folderInfo;
	private String storageType;
	private Button startTimeButton;
	private Button endTimeButton;
	/**
	 * Server-side folder prefix that parseClipList joins onto clip names; onCreate normalises it.
	 */
	private String downloadPath = "";
	private String deviceGuid = "";
	/**
	 * Device connection used for login, file-list queries, tunnels and download-URL lookups.
	 * Replies that come from any other connector are treated as out of date.
	 */
	private HttpConnector connector = null;
	private Button backButton;
	/**
	 * Set in onStop and cleared in onStart; while it is true, handleUpdateMessage drops every
	 * handler message.
	 */
	private boolean destroying = false;
	/**
	 * Event time used to centre the search window; it stays at 0:00 unless a 14-character event
	 * time is parsed.
	 */
	private int eventHour = 0;
	private int eventMinute = 0;
	/**
	 * Read by onFileListDownloaded before it resets the value; only VIDEO sets the removeJunkData
	 * flag it passes on.
	 */
	private MediaType mediaType = MediaType.UNKNOWN;
	/**
	 * Non-null while a file-list download runs; startFileListDownload refuses to start a second
	 * one during that time.
	 */
	private HttpDownloader downloader = null;
	/**
	 * Full URL of the file-list download in progress; onFileListDownloaded ignores replies for any
	 * other URL.
	 */
	private String pendingUrl = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Path and file name of a click that is waiting for storage permission, replayed once the
	 * permission is granted.
	 */
	private String[] pendingPermissionArgs = null;
	/**
	 * Cached once permission is granted; clearCache and onClipClicked do nothing storage-related
	 * until it is true.
	 */
	private boolean storagePermitted = false;
	/**
	 * Set by markSkipResume so that the next onResume returns before it redraws the list.
	 */
	private boolean skipNextResume = false;

	/**
	 * Rejects a start later than the end. For example, with an end of 12:36, picking 13:00
	 * restores the previous start and resets the picker to it. An accepted time updates the button
	 * and re-filters the list.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			int tmpHour, tmpMin;
			tmpHour = startHour;
			tmpMin = startMinute;

			startHour = hourOfDay;
			startMinute = minute;

			if (startHour > endHour || ((startHour == endHour) && startMinute > endMinute))
			{
				showErrorOnUi(getResources().getString(R.string.SearchTimeError));

				// set start time with previous time
				startHour = tmpHour;
				startMinute = tmpMin;
				// Putting the old value back into the picker keeps its display in step with the
				// restored field.
				startTimePicker.setTime(startHour, startMinute);
			}
			else
			{
				startTimePicker.setTime(startHour, startMinute);
				setTimeButtonText(startTimeButton, hourOfDay, minute);

				// Re-filters the stored fileListData against the new window; no network request is
				// made.
				loadClipsToList();
			}
		}
	};
	/**
	 * Mirrors the start listener: an end earlier than the start, such as 08:00 with a start of
	 * 09:15, is rejected and the old end is restored.
	 */
	private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			int tmpHour, tmpMin;
			tmpHour = endHour;
			tmpMin = endMinute;

			endHour = hourOfDay;
			endMinute = minute;

			if (startHour > endHour || ((startHour == endHour) && startMinute > endMinute))
			{

				showErrorOnUi(getResources().getString(R.string.SearchTimeError));

				// set end time with previous time
				endHour = tmpHour;
				endMinute = tmpMin;
				endTimePicker.setTime(endHour, endMinute);
			}
			else
			{
				endTimePicker.setTime(endHour, endMinute);
				setTimeButtonText(endTimeButton, hourOfDay, minute);

				loadClipsToList();
			}
		}
	};
	/**
	 * Created in onCreateDialog and kept so the listeners can reset the time shown.
	 */
	private HourMinuteDialog startTimePicker;
	private HourMinuteDialog endTimePicker;

	private AlertDialog alertDialog = null;
	/**
	 * Task that saves a clip; onStop cancels it if it is still running.
	 */
	private FileDownloadTask downloadTask = null;

	/**
	 * Copies the listed fields into a new clip before inserting it. Push-opened lists insert at
	 * index 0, so the last clip parsed ends up on top.
	 */
	private void addClip(
		PlaybackClip source,
		boolean addToFront)
	{
		PlaybackClip m_tmpItem = new PlaybackClip();
		m_tmpItem.path = source.path;
		m_tmpItem.title = source.title;
		m_tmpItem.fileName = source.fileName;

		m_tmpItem.sizeText = source.sizeText;
		m_tmpItem.timestamp = source.timestamp;
		m_tmpItem.note = source.note;
		m_tmpItem.hour = source.hour;
		m_tmpItem.minute = source.minute;
		m_tmpItem.second = source.second;

		if (addToFront)
			clips.add(0, m_tmpItem);
		else
			clips.add(m_tmpItem);
	}

	/**
	 * Does nothing when no instance is active.
	 */
	public static void clearSelectedPath()
	{
		if(activeInstance == null)
		{
			return;
		}

		activeInstance.selectedPath = null;
	}

	/**
	 * Stops the connector requests tied to the shared handler and drops any replies already
	 * queued, so a cancelled query cannot update the list later.
	 */
	private void stopPendingRequests()
	{
		HttpConnector.stopRequests(handler);
		handler.removeMessages(101);
		handler.removeMessages(102);
		handler.removeMessages(103);
		handler.removeMessages(104);
	}

	/**
	 * Deletes the app's Cache folder under external storage, creating the app folder on the way if
	 * needed. Nothing happens until storage permission is known.
	 */
	private void clearCache()
	{
		if(!storagePermitted)
		{
			return;
		}

		String saveFolder = Environment.getExternalStorageDirectory() + "/" + ViewerConfig.getAppName();
		File folder = new File(saveFolder);
		if (!folder.exists())
		{
			folder.mkdir();
		}

		saveFolder += "/Cache/";
		folder = new File(saveFolder);
		if (folder.exists())
		{
			deleteRecursively(folder);
		}
	}

	/**
	 * Children are deleted first because File.delete removes a directory only when it is empty.
	 */
	private void deleteRecursively(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory() == true)
		{
			for (File child : fileOrDirectory.listFiles())
				deleteRecursively(child);
		}

		fileOrDirectory.delete();
	}

	/**
	 * Returns false without starting while another file-list download is pending. A host that is
	 * not a plain IP address is replaced by its redirect, given a trailing slash and recorded as
	 * the connector's download URL so later lookups reuse it.
	 */
	private boolean startFileListDownload(FileListInfo info)
	{
		if (downloader != null)
		{
			FileLogger.error(TAG, "cannot download " + info.url + " since op in progress.");
			return false;
		}

		String url = info.url;

		if(!EnViewerUtil.isValidIpAddress(url))
		{
			// not a plain IP address, connect to re-directed URL
			url = HttpConnector.redirectUrl(url, connector.getHostUrls().restoredDownloadUrl);

			if(url.endsWith("/") == false)
			{
				url += "/";
			}

			if(debug)
			{
				FileLogger.debug(TAG, "get redirect for " + info.url + " => " + url);
			}

			connector.getHostUrls().setDownloadUrl(url);
		}

		// Joins the base and the path with a single slash: a base ending in "/" plus
		// "/usb_admin/list" gives base + "usb_admin/list". downloadPath keeps the server path for
		// building clip URLs later.
		pendingUrl = url + (info.path.startsWith("/") ? info.path.substring(1) : info.path);
		downloadPath = info.path;

		// The reply comes back on the shared handler as message 102, carrying the requested URL
		// and the downloaded text.
		downloader = new HttpDownloader(pendingUrl, null, null, null, handler, 102);

		return true;
	}

	private void onFileListDownloaded(
		String originalUrl,
		String downloadedFileListData)
	{
		if (debug)
		{
			FileLogger.debug(TAG, "download file list callback URL=" + originalUrl);
		}

		// A reply whose URL differs from pendingUrl belongs to an older request, so it is ignored
		// and the pending state is left as it is.
		if(originalUrl == null || pendingUrl == null || !pendingUrl.equals(originalUrl))
		{
			FileLogger.warn(TAG, "ERROR download file list callback missing reference!");
			return;
		}

		// Read before the reset below, which sets the field back to UNKNOWN for the next download.
		MediaType type = mediaType;

		// Clearing these first frees startFileListDownload for a new request even when the data
		// below is rejected.
		downloader = null;
		pendingUrl = null;
		mediaType = MediaType.UNKNOWN;

		dismissProgress();

		if(downloadedFileListData == null || downloadedFileListData.isEmpty())
		{
			FileLogger.error(TAG, "ERROR download file list callback no data!");
			return;
		}

		// Text that starts with "<?" is rejected because it is not a clip list.
		if (downloadedFileListData.startsWith("<?"))
		{
			FileLogger.error(TAG, "ERROR download file list callback junk data: \n" + downloadedFileListData);
			return;
		}

		if(this.connector == null)
		{
			FileLogger.error(TAG, "ERROR download file list callback no connector!");
			return;
		}

		onFileListLoaded(type == MediaType.VIDEO, downloadedFileListData, startHour, startMinute, endHour, endMinute);
	}

	private String extractFileName(String fileName)
	{
		String filePath = null;

		try
		{
			File file = new File(fileName);
			filePath = file.getName();
		}
		catch (Exception e)
		{
			FileLogger.logException(TAG, e);
			filePath = null;
		}
		return filePath;
	}

	/**
	 * Handles two name forms. If the part before the first dot is a number, as in
	 * "20140404123456.mp4", characters 8 to 14 are returned ("123456"). Otherwise the part after
	 * the first dash is returned, so "ch1-x123456.mp4" gives "x123456".
	 */
	private String extractTimeString(String filePath)
	{
		// if the name before the extension is not a plain number, the part after the dash is the time.
		long date_time = 0;
		try
		{
			String[] altNames = filePath.split("\\.");
			date_time = Long.valueOf(altNames[0]);
		}
		catch (Exception e)
		{
		}

		// A failed parse leaves date_time at 0, which selects the dash form.
		if (date_time == 0)
		{
			String[] altNames = filePath.split("\\.");
			String[] linkawayNames = altNames[0].split("-");
			filePath = linkawayNames[1];
		}
		else
		{
			filePath = filePath.substring(8, 14);
		}

		return filePath;
	}

	private String buildLocalPath(String fileName)
	{
		String saveFolder = Environment.getExternalStorageDirectory() + "/" + ViewerConfig.getAppName();

		File m_folder = new File(saveFolder);

		if (!m_folder.exists())
		{
			m_folder.mkdir();
		}

		// When the intent gave no folder name, the sanitised device name is used and kept for
		// later saves.
		if (folderName == null || folderName.isEmpty())
		{
			folderName = EnViewerUtil.sanitizeFileName(connector.getDeviceName());
		}
		// if child devices of router
		if (connector.getDeviceType() == DeviceType.ROUTER)
		{
			saveFolder += "/" + folderInfo;
			m_folder = new File(saveFolder);
			if (!m_folder.exists())
			{
				m_folder.mkdir();
			}

			saveFolder += "/" + folderName;
			m_folder = new File(saveFolder);
			if (!m_folder.exists())
			{
				m_folder.mkdir();
			}
		}
		else // not child devices of router
		{
			saveFolder += "/" + folderName + (folderInfo.isEmpty() ? "" : ("_" + folderInfo));
			m_folder = new File(saveFolder);
			if (!m_folder.exists())
			{
				m_folder.mkdir();
			}
		}

		saveFolder += "/" + fileName;

		return saveFolder;
	}

	/**
	 * Handles message 101, the reply to getFileListByDate.
	 */
	private void handleFileListCallback(
		HttpConnector connector,
		FileListInfo info)
	{
		if (connector == null)
		{
			FileLogger.error(TAG, "unknown callback for ipcam file list!");
			return;
		}

		// Only replies from the connector this screen currently uses are acted on.
		if(connector != this.connector)
		{
			// old callback
			FileLogger.error(TAG, "out of date callback for ipcam file list!");
			return;
		}

		if(info == null || info.url == null)
		{
			// get null file list information
			FileLogger.error(TAG, "get null file list in callback for " + connector.getDeviceName());
			// Dropping the connector makes later callbacks and queries for this screen stop early.
			this.connector = null;
			dismissProgress();
			return;
		}

		// The stored download URL decides the route. An empty URL means no reachable host is known
		// yet, so a tunnel is opened and its reply (message 103) continues the download. A
		// non-empty URL replaces info.url, and null leaves info.url as given.
		String mediaUrl = connector.getHostUrls().getDownloadUrl();
		if(mediaUrl != null)
		{
			if(mediaUrl.length() == 0)
			{
				// create tunnel for device, the file list is downloaded from the tunnel callback
				FileLogger.debug(TAG, "start tunneling for " + info.url + " (" + info.port + ")");

				if (!this.connector.mapPort(info, 0, info.port, handler, 103))
				{
					FileLogger.error(TAG, "start tunnel for get file list failed: " + connector.getDeviceName());
				}

				return;
			}
			else
			{
				// download URL has been recorded for connector
				// start downloading file list now
				info.url = mediaUrl;
			}
		}

		if (debug)
		{
			FileLogger.debug(TAG, "start downloadFileList (" + info.url + ")...");
		}

		if (!startFileListDownload(info))
		{
			FileLogger.error(TAG, "download file list (" + info.url + ") failed: " + connector.getDeviceName());
		}
	}

	/**
	 * Sets the day and a window around the event, then logs in; the chain continues from the login
	 * reply, message 104. A 14-character time such as "20140404123456" gives 2014-4-4 at 12:34, so
	 * minutesAll is 754 and the window runs from minute 744 to 756, i.e. 12:24 to 12:36.
	 */
	private void startPlaybackQuery(String eventTime)
	{
		if (connector == null)
		{
			FileLogger.error(TAG, "playback event gets null connector for GUID=" + deviceGuid + "!");
			return;
		}

		if (eventTime.length() == 14)
		{
			searchYear = Integer.parseInt(eventTime.substring(0, 4));
			searchMonth = Integer.parseInt(eventTime.substring(4, 6));
			searchDay = Integer.parseInt(eventTime.substring(6, 8));
			eventHour = Integer.parseInt(eventTime.substring(8, 10));
			eventMinute = Integer.parseInt(eventTime.substring(10, 12));
			String eventSecond = eventTime.substring(12, 14);
			// Only the local parameter is reformatted; the eventTime field keeps its raw value.
			eventTime = searchYear + "/" + searchMonth + "/" + searchDay + " " + eventHour + ":" + eventMinute + ":" + eventSecond;
		}
		int minutesAll = eventHour * 60 + eventMinute;

		// search from 10 minutes before the event to 2 minutes after it
		startHour = (minutesAll >= 10 ? minutesAll - 10 : 0) / 60;
		// Events in the first ten minutes of the day clamp the start to 00:00, so an event at
		// 00:05 gives a window of 00:00 to 00:07.
		startMinute = (minutesAll >= 10 ? minutesAll - 10 : 0) - startHour * 60;

		// An event at 23:59 gives endHour 24 and endMinute 1, which isInEventRange compares as
		// plain seconds.
		endHour = (minutesAll + 2) / 60;
		endMinute = (minutesAll + 2) - endHour * 60;
		showLoadingDialog();

		if(debug)
		{
			FileLogger.debug(TAG, "start getFileListByDate: " + searchYear + "/" + searchMonth + "/" + searchDay + " (" + storageType + ")...");
		}

		// login then get file list
		if (!this.connector.login(deviceManager.getDevice(deviceGuid), null, handler, 104))
		{
			// If the login cannot be started, the query ends and the connector is dropped.
			FileLogger.error(TAG, "ERROR item login failed!");
			dismissProgress();
			connector = null;
			return;
		}
	}

	/**
	 * Handles message 103. The mapping's message becomes both the file-list host and the
	 * connector's stored download URL, so later handleFileListCallback calls skip the tunnel.
	 */
	private void onMediaTunnelResult(PortMapping mapResult)
	{
		if (connector == null)
		{
			FileLogger.error(TAG, "getMediaTunnelCallback: null connector!");
			return;
		}

		if (mapResult == null)
		{
			FileLogger.error(TAG, "getMediaTunnelCallback: null mapping result!");
			dismissProgress();
			return;
		}

		FileListInfo info = (FileListInfo)mapResult.payload;
		info.url = mapResult.message;

		connector.getHostUrls().setDownloadUrl(mapResult.message);

		if (!startFileListDownload(info))
		{
			FileLogger.error(TAG, "download file list failed: " + connector.getDeviceName());
		}
	}

	private int getSelectedPosition()
	{
		int pos = getListView().getSelectedItemPosition();
		return pos;
	}

	/**
	 * Zero-pads both parts to two digits, so 9 and 5 give "09:05".
	 */
	private String formatTime(int hours, int minutes)
	{
		return (hours >= 10 ? String.valueOf(hours) : "0" + String.valueOf(hours)) + ":" + (minutes >= 10 ? String.valueOf(minutes) : "0" + String.valueOf(minutes));
	}

	/**
	 * Playing a clip needs storage permission. A push-opened list asks Android itself; otherwise
	 * the parent's checkDevice answers true, false or null. A false answer stores the click for
	 * replay when the grant arrives, and a null answer stores nothing.
	 */
	private void onClipClicked(
		String path,
		String fileName)
	{
		Boolean handledPermission = null;

		if(!storagePermitted)
		{
			// A list opened from a push has no parent; it asks itself and takes the answer in
			// onRequestPermissionsResult.
			if(fromPush)
			{
				handledPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				if(!handledPermission)
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
			}
			else
				handledPermission = ((Group3) getParent()).checkDevice(
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					101,
					getString(R.string.permission_rationale_save_video));

			storagePermitted = handledPermission == null ? false : handledPermission;
		}

		if(!storagePermitted)
		{
			if(handledPermission != null)
			{
				pendingPermissionArgs = new String[] {path, fileName};
			}

			return;
		}

		if(debug)
		{
			FileLogger.debug(TAG, "handle clip click: path=" + path);
		}

		// The connector is looked up again from the device table before the player is opened,
		// because the player reads the connector's model.
		DeviceDataHelper dh = DeviceDataHelper.getInstance(this);
		deviceManager = dh;
		Endpoint lv_device_info = dh.getDevice(deviceGuid);
		if (lv_device_info != null)
		{
			connector = HttpConnector.getInstance(lv_device_info.label);
		}

		if (connector == null)
		{
			FileLogger.error(TAG, "ERROR fail to get connector for GUID=" + deviceGuid);
		}

		if(debug)
		{
			FileLogger.debug(TAG, "Player ModelName:" + connector.getModelName().toLowerCase());
		}

		openPlayer(path);
	}

	/**
	 * Saves a clip from its URL to the path from buildLocalPath after finding a free name. If
	 * "clip.mp4" exists, the next tries are "clip.(1).mp4", "clip.(2).mp4" and so on, with the
	 * index rising until a name is unused.
	 */
	private void downloadClip(String url, String fileName)
	{
		String fileSavePath = buildLocalPath(fileName);

		// Check if the duplicated file exists
		String address = fileSavePath;
		boolean fileExist = true;
		for (int index = 1; fileExist; index++)
		{
			try
			{
				// An empty address throws here, and the catch treats that as a failed name search.
				fileExist = (address.isEmpty() ? null : new File(address)).exists();

				if (fileExist)
				{
					String names[] = fileSavePath.split("\\.");
					address = "";
					for (int i = 0; i < names.length - 1; i++)
					{
						address += names[i] + ".";
					}

					address += "(" + index + ")." + names[names.length - 1];
				}
			}
			catch (Exception e)
			{
				// any failure cancels the download
				fileExist = true;
				break;
			}
		}

		fileSavePath = address;

		// This is still true only when the loop ended through the catch, so the save is cancelled
		// with an alert.
		if(fileExist)
		{
			// something wrong
			showAlert(getString(R.string.download_cancelled));
		}
		else
		{
			downloadTask = new FileDownloadTask();
			downloadTask.execute(new String[] { url, fileSavePath });
		}
	}

	/**
	 * Entry point for every handler message. Each case checks the shape of the Pair and passes
	 * nulls on a mismatch, so the target method's own null handling logs the problem and stops.
	 */
	private void handleUpdateMessage(int msgID, Object param)
	{
		// After onStop, no reply may touch the UI or start follow-up requests.
		if (destroying)
		{
			FileLogger.warn(TAG, "activity is destroying, op aborted...");
			return;
		}

		if (debug)
		{
			FileLogger.debug(TAG, "handle update message: " + msgID);
		}

		switch (msgID)
		{
			// Message 101 carries the connector and the file-list info from getFileListByDate.
			case 101:
				{
					if (param != null && param instanceof Pair)
					{
						Pair pair = (Pair) param;
						if (pair.first instanceof HttpConnector)
						{
							if (pair.second instanceof FileListInfo)
							{
								handleFileListCallback((HttpConnector) pair.first, (FileListInfo) pair.second);
							}
							else
							{
								handleFileListCallback((HttpConnector) pair.first, null);
							}
						}
						else
						{
							handleFileListCallback(null, null);
						}
					}
					else
					{
						handleFileListCallback(null, null);
					}
				}
				break;

			// Message 102 carries the requested URL and the downloaded text.
			case 102:
				{
					if (param != null && param instanceof Pair)
					{
						Pair pair = (Pair) param;
						if (pair.first instanceof String)
						{
							if (pair.second instanceof String)
							{
								onFileListDownloaded((String)pair.first, (String)pair.second);
							}
							else
							{
								onFileListDownloaded((String)pair.first, null);
							}
						}
						else
						{
							onFileListDownloaded(null, null);
						}
					}
					else
					{
						onFileListDownloaded(null, null);
					}
				}
				break;

			// Message 103 carries the original file-list info and the port mapping result.
			case 103:
				{
					if (param != null && param instanceof Pair)
					{
						Pair pair = (Pair) param;
						if (pair.first instanceof FileListInfo)
						{
							if (pair.second instanceof PortMapping)
							{
								onMediaTunnelResult((PortMapping) pair.second);
							}
							else
							{
								onMediaTunnelResult(null);
							}
						}
						else
						{
							onMediaTunnelResult(null);
						}
					}
					else
					{
						onMediaTunnelResult(null);
					}
				}
				break;

			// Message 104 carries the device and the login success flag.
			case 104:
				if (param != null && param instanceof Pair)
				{
					Pair pair = (Pair) param;
					if(pair.first != null && pair.first instanceof IpCamDevice)
					{
						onLoginResult((IpCamDevice) pair.first, (Boolean) pair.second);
					}
					else
					{
						onLoginResult(null, false);
					}
				}
				else
				{
					onLoginResult(null, false);
				}
				break;

			default:
				FileLogger.error(TAG, "unknown update message: " + msgID + "!");
				break;
		}
	}

	/**
	 * Leaves the field set; showProgressDialog replaces it with a new dialog on each call.
	 */
	private void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * Allows one alert at a time, so a call made while an alert is showing is dropped. The dialog
	 * is built on this activity when push-opened, otherwise on the parent.
	 */
	private void showAlert(String message)
	{
		if(alertDialog != null && alertDialog.isShowing())
		{
			return;
		}

		String actionOK = getResources().getString(R.string.Ok);

		if(fromPush)
		{
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.app_name))
			.setMessage(message)
			.setPositiveButton(actionOK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).show();
		}
		else
		{
			alertDialog = new AlertDialog.Builder(getParent())
			.setTitle(getResources().getString(R.string.app_name))
			.setMessage(message)
			.setPositiveButton(actionOK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).show();
		}
	}

	/**
	 * Returns true when the clip span [start, start + totalSeconds] overlaps the window, where the
	 * window ends at the first second of endMinute. A window of 12:24 to 12:36 is seconds 44640 to
	 * 45360. A clip at 12:30:00 (45000) lasting 120 s passes the first test, and a clip from 12:20
	 * lasting 30 minutes passes the third test because it covers the whole window.
	 */
	private boolean isInEventRange(
		int eventHour,
		int eventMinute,
		int eventSecond,
		int totalSeconds)
	{
		long startSeconds = (eventHour * 60 + eventMinute) * 60 + eventSecond;
		long endSeconds = startSeconds + totalSeconds;

		long rangeStart = (startHour * 60 + startMinute) * 60;
		long rangeEnd = (endHour * 60 + endMinute) * 60;

		if(startSeconds >= rangeStart && startSeconds <= rangeEnd)
		{
			return true;
		}

		if(endSeconds >= rangeStart && endSeconds <= rangeEnd)
		{
			return true;
		}

		if(startSeconds <= rangeStart && endSeconds >= rangeEnd)
		{
			return true;
		}

		return false;
	}

	/**
	 * Downloads param[0] to the file param[1] on a background thread and reports the bytes read to
	 * the horizontal progress dialog. Returns true only when the whole stream was copied; a cancel
	 * during the copy deletes the partial file. Once the task is cancelled, AsyncTask calls
	 * onCancelled instead of onPostExecute.
	 */
	private class FileDownloadTask extends AsyncTask<String, Long, Boolean>
	{
		String localPath = null;
		long contentLength = 0;

		@Override
		protected Boolean doInBackground(String... param)
		{
			boolean done = false;
			boolean cancelled = false;
			InputStream input = null;
			OutputStream output = null;

			try
			{
				URL url = new URL(param[0]);

				localPath = param[1];

				if(debug)
				{
					FileLogger.debug(TAG, "start downloading " + param[0] + " >> " + param[1]);
				}

				// This connection only supplies the content length; the data is read through a
				// second stream opened by url.openStream.
				URLConnection connection = url.openConnection();
				connection.connect();

				if (isCancelled())
				{
					return false;
				}

				// getContentLength gives -1 when the server sends no length.
				contentLength = connection.getContentLength();

				input = new BufferedInputStream(url.openStream(), 8192);
				output = new FileOutputStream(param[1]);

				byte data[] = new byte[1024];

				long total = 0;

				int count;

				if(isCancelled())
				{
					cancelled = true;
					input.close();
					output.close();
					File file = new File(param[1]);
					file.delete();
					return false;
				}

				// Progress is published after each read of up to 1024 bytes, and cancellation is
				// checked after each chunk is written.
				while ((count = input.read(data)) != -1)
				{
					total += count;

					publishProgress(total, contentLength);

					output.write(data, 0, count);

					if(isCancelled())
					{
						cancelled = true;
						break;
					}
				}

				output.flush();
				output.close();
				input.close();

				if(cancelled)
				{
					File file = new File(param[1]);
					file.delete();
					return false;
				}

				done = true;
			}
			catch (Exception e)
			{
				FileLogger.logException(TAG, e);
			}
			finally
			{
				// These closes cover the paths that threw before the streams were closed; a
				// repeated close after a normal one is caught and ignored.
				try
				{
					if (input != null)
						input.close();
				}
				catch (IOException e)
				{
				}

				try
				{
					if (output != null)
						output.close();
				}
				catch (IOException e)
				{
				}
			}

			return done;
		}

		/**
		 * Runs on the UI thread in place of onPostExecute once cancel has been called.
		 */
		@Override
		protected void onCancelled(Boolean result)
		{
			super.onCancelled(result);

			if(debug)
			{
				FileLogger.debug(TAG, "download " + localPath + " cancelled.");
			}
		}

		/**
		 * Turns the progress dialog into a result message and relabels its cancel button as OK; a
		 * failed download removes whatever was written. The message resource is used as a format
		 * string with the app name as its argument.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			if (progressDialog != null)
			{
				String message = String.format(
					result
						? getResources().getString(R.string.download_complete)
						: getResources().getString(R.string.download_cancelled),
					getResources().getString(R.string.app_name));

				String actionOK = getResources().getString(R.string.Ok);

				progressDialog.setMessage(message);
				progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(actionOK);

				if(result)
				{
					progressDialog.setProgress((int) contentLength);
				}
				else
				{
					if(localPath != null)
					{
						if(debug)
						{
							FileLogger.debug(TAG, "download " + localPath + " failed, remove it now.");
						}

						try
						{
							File file = new File(localPath);
							if(file.exists())
							{
								file.delete();
							}
						}
						catch(Exception e)
						{
							FileLogger.logException(TAG, e);
						}
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(Long... values)
		{
			super.onProgressUpdate(values);

			if(debug)
			{
				FileLogger.debug(TAG, "downloading progress " + values[0] + " (" + values[1] + ")");
			}

			if (progressDialog != null)
			{
				// The maximum follows the content length sent with each update.
				progressDialog.setMax((int) (long) values[1]);
				progressDialog.setProgress((int) (long) values[0]);
			}
		}

		/**
		 * Shows a horizontal dialog whose cancel button stops the task without interrupting it and
		 * deletes the partial file. Because this listener replaces the default one, the file-list
		 * downloader is left running.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			showProgressDialog(ProgressDialog.STYLE_HORIZONTAL, getResources().getString(R.string.downloading), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if(debug)
					{
						FileLogger.debug(TAG, "download canceled.");
					}

					progressDialog.dismiss();

					// These checks prevent a second cancel and keep the file of a finished
					// download.
					if(FileDownloadTask.this.getStatus() != AsyncTask.Status.FINISHED && !FileDownloadTask.this.isCancelled())
					{
						FileDownloadTask.this.cancel(false);

						if(localPath != null)
						{
							try
							{
								File file = new File(localPath);
								file.delete();
							}
							catch(Exception e)
							{
								FileLogger.logException(TAG, e);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Splits a list line on single spaces into path, size text and id, in that order. Missing
	 * fields keep their defaults, and timestamp is never filled from the line, so it stays "0".
	 */
	private class ClipLineParser
	{
		public String path = "";
		public String sizeText = "0";
		public String timestamp = "0";
		public String id = "0";

		public ClipLineParser(String line)
		{
			String[] params = line.split(" ");
			int count = params.length;

			if(count >= 1)
			{
				path = params[0];
			}

			if(count >= 2)
			{
				sizeText = params[1];
			}

			if(count >= 3)
			{
				id = params[2];
			}
		}
	}

	/**
	 * Posts through a view so the alert is built on the UI thread, whichever thread reports the
	 * error.
	 */
	private void showErrorOnUi(final String message)
	{
		startTimeButton.post(new Runnable()
		{
			@Override
			public void run()
			{
				showAlert(message);
			}
		});
	}

	/**
	 * Returns false when no instance exists or the path is null or empty.
	 */
	public static boolean hasSelectedPath()
	{
		if(activeInstance == null)
		{
			return false;
		}

		return (activeInstance.selectedPath != null) && (!activeInstance.selectedPath.isEmpty());
	}

	/**
	 * Opens the settings screen for a device GUID. A push-opened list starts it directly;
	 * otherwise the parent starts it, so the result goes to the parent.
	 */
	private void openSettingsPage(String guid)
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("DeviceGUID", guid);
		intent.putExtras(bundle);
		intent.setClass(PlaybackVideoListActivity.this, SettingDeviceActivity.class);
		if(fromPush)
			startActivityForResult(intent, requestCode);
		else
			getParent().startActivityForResult(intent, requestCode);
	}

	/**
	 * Keeps the downloaded text and rebuilds the list from it using the current window.
	 */
	private void onFileListLoaded(
		boolean removeJunkData,
		String fileListDataParam,
		int startHourParam,
		int startMinuteParam,
		int endHourParam,
		int endMinuteParam)
	{
		fileListData = fileListDataParam;
		loadClipsToList();
	}

	/**
	 * Starts the player with the clip path; a model check on the connector adds the "vrmode" flag.
	 */
	private void openPlayer(String path)
	{
		Bundle bundle = new Bundle();

		if(ViewerConfig.isEws1255Model(connector))
		{
			bundle.putBoolean("vrmode", true);
		}

		Intent intent = new Intent();
		intent.setClass(PlaybackVideoListActivity.this, SenaoVideoPlayer.class);
		bundle.putString("path", path);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Handles message 104. On success it asks for the day's alarm video list, whose reply returns
	 * as message 101; on any failure it only closes the loading dialog.
	 */
	private void onLoginResult(
		IpCamDevice info,
		boolean isLoggedIn)
	{
		if (connector == null)
		{
			FileLogger.error(TAG, "ERROR login callback with null connector/device info!");
			connector = null;
			return;
		}

		if (isLoggedIn)
		{
			if (!connector.getFileListByDate(
				connector,
				PlaybackVideoListActivity.handler,
				101,
				EventType.ALARM,
				MediaType.VIDEO,
				searchYear,
				searchMonth,
				searchDay,
				storageType))
			{
				FileLogger.error(TAG, "ERROR get file list failed!");
				dismissProgress();
			}
		}
		else
		{
			FileLogger.error(TAG, "ERROR login failed!");
			dismissProgress();
		}
	}

	/**
	 * Parses one list line; a line without a space returns null and is skipped. The size becomes
	 * text in the largest non-zero unit, each unit counted after the larger ones are removed:
	 * 1572864 bytes gives 1 MB and "1.0M", and anything under 1 KB gives "". A non-numeric size
	 * returns the clip with only its path and timestamp set.
	 */
	private PlaybackClip parseClipLine(String clipLine)
	{
		PlaybackClip result = new PlaybackClip();
		long fileSizeBytes = 0;

		if (clipLine.indexOf(" ") < 0)
		{
			return null;
		}

		ClipLineParser parser = new ClipLineParser(clipLine);
		result.timestamp = Long.parseLong(parser.timestamp);
		result.path = parser.path;

		try
		{
			fileSizeBytes = Long.parseLong(parser.sizeText);
		}
		catch (Exception e)
		{
			FileLogger.logException(TAG, e);
			return result;
		}

		long fileSizeGb = fileSizeBytes / 1024 / 1024 / 1024;
		fileSizeBytes = fileSizeBytes
			- (fileSizeGb * 1024 * 1024 * 1024);
		long fileSizeMb = fileSizeBytes / 1024 / 1024;
		fileSizeBytes = fileSizeBytes
			- (fileSizeMb * 1024 * 1024);
		long fileSizeKb = fileSizeBytes / 1024;

		boolean bFoundSize = false;
		String formatedSize = "";

		if (fileSizeGb > 0)
		{
			formatedSize = String.valueOf(fileSizeGb * 10 / 10F) + "G";
			bFoundSize = true;
		}

		if (fileSizeMb > 0 && !bFoundSize)
		{
			formatedSize = String.valueOf(fileSizeMb * 10 / 10F) + "M";
			bFoundSize = true;
		}

		if (fileSizeKb > 0 && !bFoundSize)
		{
			formatedSize = String.valueOf(fileSizeKb * 10 / 10F) + "K";
		}

		result.sizeText = formatedSize;
		result.id = Integer.parseInt(parser.id);

		return result;
	}

	/**
	 * Turns the text into clips with absolute URLs built from the connector's download host and
	 * downloadPath. Returns an empty list when no host is known.
	 */
	private ArrayList<PlaybackClip> parseClipList(String clipListString)
	{
		int itemCount = 0;
		ArrayList<PlaybackClip> clipList = new ArrayList<PlaybackClip>();

		LineNumberReader fileListReader = new LineNumberReader(new StringReader(clipListString));

		String downloadHostUrl = null;

		if (connector != null)
		{
			downloadHostUrl = connector.getHostUrls().getDownloadUrl();
		}

		if(debug)
		{
			FileLogger.debug(TAG, "get download host URL " + downloadHostUrl + " for " + downloadPath + "!");
		}

		if (downloadHostUrl == null)
		{
			FileLogger.warn(TAG, "failed to get download host URL for " + downloadPath + "!");
			return clipList;
		}

		// Drops one trailing slash so the host joins downloadPath without a doubled slash.
		if (downloadHostUrl.endsWith("/"))
		{
			downloadHostUrl = downloadHostUrl.substring(0, downloadHostUrl.length() - 1);
		}

		try
		{
			do
			{
				String clipLine = fileListReader.readLine();
				if (clipLine == null)
				{
					break;
				}

				PlaybackClip clip = parseClipLine(clipLine);
				if (clip == null)
				{
					continue;
				}

				String[] folders = clip.path.split("/");
				// Cuts everything from the first ".alarm" onward from the folder prefix. This runs
				// for every line but changes the prefix only the first time.
				if (downloadPath.contains(".alarm"))
				{
					downloadPath = downloadPath.split(".alarm")[0];
				}

				// One or two segments keep the whole clip path. Six segments keep the last folder
				// and the file: "/a/b/c/d/e.mp4" splits into "", a, b, c, d and e.mp4, giving
				// "d/e.mp4". Any other count keeps the file name alone.
				if (folders.length == 1 || folders.length == 2)
				{
					clip.path = downloadHostUrl + downloadPath + clip.path;
				}
				else if (folders.length == 6)
				{
					clip.path = downloadHostUrl + downloadPath + folders[folders.length - 2] + "/" + folders[folders.length - 1];
				}
				else
				{
					clip.path = downloadHostUrl + downloadPath + folders[folders.length - 1];
				}

				if(debug)
				{
					FileLogger.debug(TAG, "get clip info[" + itemCount + "] URL=" + clip.path);
				}

				itemCount++;
				clipList.add(clip);
			}
			while(true);
		}
		catch (IOException e)
		{
			FileLogger.logException(TAG, e);
		}

		return clipList;
	}

	/**
	 * Rebuilds clips from fileListData. Each parsed entry gets a file name and a start time; it is
	 * dropped if it falls outside the window or its final path is not a web URL, and added
	 * otherwise. Empty data returns with the list cleared and no UI refresh.
	 */
	private void loadClipsToList()
	{
		if (clips == null)
		{
			clips = new ArrayList<ListItem>();
		}
		else
		{
			clips.clear();
		}

		if (fileListData == null || fileListData.isEmpty())
		{
			FileLogger.debug(TAG, "no data of downloaded file list.");
			return;
		}

		ArrayList<PlaybackClip> lv_albumArray = parseClipList(fileListData);

		String filePath = null;
		String fileName = null;
		// One time value is stamped on every clip added in this pass.
		long currentTime = System.currentTimeMillis();

		for (int i = 0; i < lv_albumArray.size(); i++)
		{
			PlaybackClip item = lv_albumArray.get(i);

			filePath = item.path;

			fileName = extractFileName(filePath);

			if (fileName == null)
			{
				FileLogger.error(TAG, "get illegal file: " + item.path);
				continue;
			}

			// A 14-character time text is read from positions 8 to 14, a 7-character one skips its
			// first character, and a 6-character one is plain hhmmss, so "123456" gives 12:34:56.
			String clipTimeText = extractTimeString(fileName);

			// parts that are missing or fail to parse stay 0
			int second = 0;
			int hour = 0;
			int minute = 0;

			try
			{
				if (clipTimeText.length() == 14)
				{
					hour = Integer.parseInt(clipTimeText.substring(8, 10));
					minute = Integer.parseInt(clipTimeText.substring(10, 12));
					second = Integer.parseInt(clipTimeText.substring(12, 14));
				}
				else if (clipTimeText.length() == 7)
				{
					hour = Integer.parseInt(clipTimeText.substring(1, 3));
					minute = Integer.parseInt(clipTimeText.substring(3, 5));
					second = Integer.parseInt(clipTimeText.substring(5, 7));
				}
				else if (clipTimeText.length() == 6)
				{
					hour = Integer.parseInt(clipTimeText.substring(0, 2));
					minute = Integer.parseInt(clipTimeText.substring(2, 4));
					second = Integer.parseInt(clipTimeText.substring(4, 6));
				}
			}
			catch (Exception e)
			{
				FileLogger.logException(TAG, e);
			}

			if(debug)
			{
				FileLogger.debug(TAG, "clip[" + i + "] time: " + hour + ":" + minute + " (" + item.id + ")");
			}

			// The clip's id is passed as its length in seconds for the overlap test.
			if (!isInEventRange(hour, minute, second, item.id))
			{
				continue;
			}

			PlaybackClip addItem = new PlaybackClip();
			addItem.fileName = fileName;
			addItem.sizeText = item.sizeText;
			addItem.timestamp = (long) (currentTime);

			addItem.hour = hour;
			addItem.minute = minute;
			addItem.second = second;

			addItem.path = item.path;

			// A relative path gets the connector's download URL in front, or nothing when there is
			// no connector.
			if (!item.path.contains("://"))
			{
				addItem.path = (connector == null ? "" : connector.getHostUrls().getDownloadUrl()) + item.path;
			}
			else
			{
				addItem.path = item.path;
			}

			// Patterns.WEB_URL drops paths that are not URLs, such as a relative path left without
			// a host.
			if (Patterns.WEB_URL.matcher(addItem.path).matches())
			{
				// Push-opened lists insert at the front, which reverses the parse order.
				if(fromPush)
				{
					addClip(addItem, true);
				}
				else
				{
					addClip(addItem, false);
				}
			}
			else
			{
				FileLogger.error(TAG, "get illegal URL: " + addItem.path);
			}
		}

		// Runs showEmptyListDialog on the UI thread, which binds the adapter and reports an empty
		// result.
		refreshListOnUi();
	}

	/**
	 * Uses the same zero-padding as formatTime and writes the result to a button.
	 */
	private void setTimeButtonText(Button button, int hours, int minutes)
	{
		button.setText((hours >= 10 ? String.valueOf(hours)
				: "0" + String.valueOf(hours))
				+ ":"
				+ (minutes >= 10 ? String.valueOf(minutes)
						: "0" + String.valueOf(minutes)));
	}

	private void showLoadingDialog()
	{
		showProgressDialog(ProgressDialog.STYLE_SPINNER, null, null);
	}

	/**
	 * Replaces progressDialog with a new dialog the user cannot cancel. The negative button uses
	 * the given listener; when that is null, the button instead dismisses the dialog, stops
	 * pending connector requests and cancels the file-list downloader.
	 */
	private void showProgressDialog(int style, String caption, DialogInterface.OnClickListener listener)
	{
		String appName = getResources().getString(R.string.app_name);
		String msgLoading = caption == null ? getResources().getString(R.string.loading) : caption;
		String cancelName = getResources().getString(R.string.Cancel);

		// We have to check from where the activity was called
		progressDialog = fromPush ? new ProgressDialog(this) : new ProgressDialog(getParent());

		progressDialog.setMessage(msgLoading);
		progressDialog.setTitle(appName);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(style);

		// A horizontal bar starts at 0 of 0; download progress updates set the real maximum.
		if(style == ProgressDialog.STYLE_HORIZONTAL)
		{
			progressDialog.setProgress(0);
			progressDialog.setMax(0);
		}

		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelName, listener == null
			? new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					progressDialog.dismiss();

					stopPendingRequests();

					if (downloader != null)
					{
						downloader.cancel();
					}
				}
			}
			: listener);

		progressDialog.show();
	}

	/**
	 * Every row is a file of the list's camera, whose settings Detail opens.
	 */
	@Override
	public void onItemDetail(String guid)
	{
		openSettingsPage(deviceGuid);
	}

	/** The answer to a push-opened list's own request. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		handlePermissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * A grant for request 101 sets storagePermitted and replays the stored click. For request 101,
	 * either answer clears the stored click.
	 */
	public void handlePermissionResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		if(requestCode == 101)
		{
			if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				storagePermitted = true;

				if(pendingPermissionArgs != null)
				{
					onClipClicked(
						pendingPermissionArgs[0],
						pendingPermissionArgs[1]);
				}
			}

			pendingPermissionArgs = null;
		}
	}

	/**
	 * Only code 101, the storage request code, sets the flag.
	 */
	public void markSkipResume(int code)
	{
		if(code == 101)
		{
			skipNextResume = true;
		}
	}

	/**
	 * Registers this screen as the active instance and cleans up an older one that is still alive.
	 * It then reads the query from the intent, picks a connector, normalises downloadPath and
	 * wires up the list and time buttons. Finally it either starts the push query or schedules a
	 * local list load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity_playback_video);

		boolean dupe = false;

		// A previous instance that is still alive has its file-list download cancelled; its
		// pending requests share the static handler and are stopped below.
		if(activeInstance != null && !activeInstance.isDestroyed())
		{
			FileLogger.warn(TAG, "previous activity not destroyed!");

			if(activeInstance.downloader != null)
			{
				activeInstance.downloader.cancel();
			}

			dupe = true;
		}

		activeInstance = this;

		if(dupe)
		{
			// duplicated instance is coming, clean up previous instance
			FileLogger.warn(TAG, "clean up duplicated data...");

			clearCache();
			stopPendingRequests();

			FileLogger.warn(TAG, "clean up duplicated data done.");
		}

		// cancel online checks to avoid outdated data
		HttpConnector.cancelAliveChecks();
		HttpConnector.cancelAliveChecksBackground();

		Intent intent = getIntent();

		fileListData = intent.getStringExtra("FileListData");
		eventTime = intent.getStringExtra("EventTime");
		storageType = intent.getStringExtra("StorageType");

		startHour = 0;
		startMinute = 0;

		endHour = 23;
		endMinute = 59;

		playbackType = intent.getStringExtra("Type");
		mType = intent.getStringExtra("mType");
		downloadPath = intent.getStringExtra("DownloadPath");
		deviceGuid = intent.getStringExtra("DeviceGuid");
		year = intent.getIntExtra("Year", 0);
		month = intent.getIntExtra("Month", 0);
		day = intent.getIntExtra("Date", 0);

		if(debug)
		{
			FileLogger.debug(TAG, "onCreate: GUID=" + deviceGuid + " type=" + playbackType + " (" + startHour + ":" + startMinute + " -> " + endHour + ":" + endMinute + ")");
		}

		if(debug)
		{
			FileLogger.debug(TAG, "dpath=" + downloadPath + " stype=" + storageType + " event time: " + eventTime + " file list:\n" + fileListData);
		}

		// NetworkStorage entries are looked up in the router table; all others come from the
		// device table, which is kept as deviceManager for login.
		if (mType != null && mType.equals("NetworkStorage"))
		{
			RouterDataHelper dh = RouterDataHelper.getInstance(this);
			Endpoint lv_device_info = dh.getRouter(deviceGuid);
			if (lv_device_info != null)
			{
				connector = HttpConnector.getInstance(lv_device_info.label);
			}

			if (connector == null)
			{
				FileLogger.error(TAG, "ERROR fail to get connector for "
						+ "GUID=" + deviceGuid);
			}
		}
		else
		{
			DeviceDataHelper dh = DeviceDataHelper.getInstance(this);
			deviceManager = dh;
			Endpoint lv_device_info = dh.getDevice(deviceGuid);
			if (lv_device_info != null)
			{
				connector = HttpConnector.getInstance(lv_device_info.label);
			}

			if (connector == null)
			{
				FileLogger.error(TAG, "ERROR fail to get connector for GUID=" + deviceGuid);
			}
		}

		if (downloadPath != null)
		{
			if (downloadPath.contains("http"))
			{
				String[] tmpStrings = downloadPath.split("usb_admin");
				downloadPath = "/usb_admin" + tmpStrings[tmpStrings.length - 1];
			}

			if (downloadPath.contains(".alarm"))
			{
				downloadPath = downloadPath.split(".alarm")[0];
			}
			else if (downloadPath.contains(".sched"))
			{
				downloadPath = downloadPath.split(".sched")[0];
			}
		}

		fromPush = intent.getBooleanExtra("IsFromPush", false);

		folderName = intent.getStringExtra("FolderName");
		folderInfo = intent.getStringExtra("extraFolderInfo");

		// Missing extras become empty strings, so the later isEmpty calls and concatenations have
		// a value to work on.
		if (eventTime == null)
			eventTime = "";

		if (storageType == null)
			storageType = "";

		if (downloadPath == null)
			downloadPath = "";

		if (folderInfo == null)
			folderInfo = "";

		if (fileListData == null)
			fileListData = "";

		if (playbackType != null && !playbackType.isEmpty())
		{
			TextView title = (TextView) findViewById(R.id.textViewTitle);
			title.setText(playbackType);
		}

		TextView date = (TextView) findViewById(R.id.date);
		// The header shows the month and day unpadded, e.g. 4/4.
		date.setText(month + "/" + day);

		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The position indexes clips directly because the adapter is built on that same
				// list.
				PlaybackClip item = (PlaybackClip) clips.get(position);
				String path = item.path;
				String fileName = item.fileName;

				onClipClicked(path, fileName);
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id)
			{
				if (debug)
				{
					FileLogger.verbose("long clicked", "pos: " + position);
				}

				String yesName = getResources().getString(R.string.Ok);
				String noName = getResources().getString(R.string.Cancel);
				String appName = getResources().getString(R.string.app_name);
				String actionShare = getResources().getString(R.string.ActionShareAlbum);
				// A long press asks for confirmation before the clip is saved through
				// downloadClip.
				final PlaybackClip clip = (PlaybackClip) clips.get(position);

				Activity activity = fromPush ? PlaybackVideoListActivity.this : getParent();

				new AlertDialog.Builder(activity)
				.setTitle(appName)
				.setMessage(actionShare)
				.setPositiveButton(yesName, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String path = clip.path;
						String fileName = clip.fileName;
						downloadClip(path, fileName);
					}
				}).setNegativeButton(noName, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();

				return true;
			}
		});

		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(fromPush)
				{
					finish();
				}
				else
				{
					// Going back clears the selection and lets the parent pop this screen.
					selectedPath = null;
					int pos = getSelectedPosition();
					((Group3) getParent()).goBack();
				}
			}
		});

		// A push-opened list starts the login chain now. Other lists post the load so that it runs
		// after onCreate finishes.
		if (fromPush)
		{
			startPlaybackQuery(eventTime);
		}
		else
		{
			backButton.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadClipsToList();
				}
			});
		}

		IntentFilter filter = new IntentFilter(android.content.Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(android.content.Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");

		startTimeButton = (Button) findViewById(R.id.buttonTimeFrom);
		setTimeButtonText(startTimeButton, startHour, startMinute);
		// The time pickers open only once list data exists; ids 1 and 2 match the cases in
		// onCreateDialog.
		startTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!fileListData.equals(""))
					showDialog(1);
			}
		});

		endTimeButton = (Button) findViewById(R.id.buttonTimeTo);
		setTimeButtonText(endTimeButton, endHour, endMinute);
		endTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!fileListData.equals(""))
					showDialog(2);
			}
		});
	}

	/**
	 * Builds picker 1 for the start and picker 2 for the end, seeded with the current window, on
	 * this activity or on the parent.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		// We have to check from where the activity was called for the context
		Activity act = fromPush ? this : getParent();

		switch (id)
		{
		case 1:

			startTimePicker = new HourMinuteDialog(act, startTimeListener);
			startTimePicker.setTime(startHour, startMinute);
			return startTimePicker;

		case 2:

			endTimePicker = new HourMinuteDialog(act, endTimeListener);
			endTimePicker.setTime(endHour, endMinute);
			return endTimePicker;
		}

		return null;
	}

	/**
	 * Only the active instance releases the shared state: the static reference, the device table,
	 * the cache and the pending requests. An older instance destroyed after a newer one took over
	 * leaves them alone, because clearing them would cut off the new screen's replies.
	 */
	@Override
	public void onDestroy()
	{
		if(activeInstance == this)
		{
			activeInstance = null;

			FileLogger.debug(TAG, "destroying now...");

			if(deviceManager != null)
			{
				deviceManager.clear();
			}

			clearCache();
			stopPendingRequests();

			FileLogger.debug(TAG, "destroying done.");
		}
		else
		{
			FileLogger.warn(TAG, "duplication found, destroy process aborted.");
		}

		// Each instance cancels its own downloader in either case.
		if(downloader != null)
		{
			downloader.cancel();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes a push-opened list; otherwise it clears the selection and hands navigation
		// to the parent.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(fromPush)
			{
				finish();
			}
			else
			{
				selectedPath = null;

				((Group3) getParent()).goBack();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestoreInstanceState(Bundle icicle)
	{
		super.onRestoreInstanceState(icicle);
	}

	/**
	 * Skips one refresh after markSkipResume; otherwise it posts a redraw of the visible rows.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if(skipNextResume)
		{
			skipNextResume = false;
			return;
		}

		ListView listview = getListView();

		if (listview != null)
		{
			listview.post(new Runnable()
			{
				@Override
				public void run()
				{
					ListView listview = getListView();

					if (listview != null)
					{
						listview.invalidateViews();
					}
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		destroying = false;
	}

	@Override
	protected void onStop()
	{
		// Set before anything is cancelled, so no reply can get through while the screen is
		// hidden.
		destroying = true;

		if (downloader != null)
		{
			downloader.cancel();
			downloader = null;
		}

		if(downloadTask != null)
		{
			if(downloadTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				// cancel(true) may interrupt the copying thread, unlike the dialog's
				// cancel(false).
				downloadTask.cancel(true);
			}

			downloadTask = null;
		}

		super.onStop();
	}

	/**
	 * On the first call it creates the adapter over clips, with this screen as the detail
	 * listener. It binds the adapter, and when the filtered list is empty it shows a no-clip
	 * dialog listing the date, window and type.
	 */
	public void showEmptyListDialog()
	{
		String titleNoClip = getResources().getString(R.string.Play_dialog_title);
		String labelHint = getResources().getString(R.string.Play_dialog_message);
		String buttonOk = getResources().getString(R.string.Ok);
		String labelDate = getResources().getString(R.string.Play_dialog_date);
		String labelTime = getResources().getString(R.string.Play_dialog_time);
		String labelType = getResources().getString(R.string.Play_dialog_type);

		if (adapter == null)
		{
			adapter = new PlaybackVideoAdapter(this, R.layout.listitem_playback_video, clips);
			adapter.addListener(this);
		}

		setListAdapter(adapter);

		// Shows no clip dialog if there is no clip:
		String newMonth = String.valueOf(month);
		// The month is padded to two digits in the message, so 4 gives "04"; the day is not
		// padded.
		if (clips.size() == 0)
		{
			Activity activity = fromPush ? PlaybackVideoListActivity.this : getParent();

			AlertDialog.Builder lv_dlg = new AlertDialog.Builder(activity);

			lv_dlg.setTitle(titleNoClip);

			if (newMonth.length() == 1)
			{
				newMonth = "0" + String.valueOf(month);
			}

			lv_dlg.setMessage(labelDate
					+ ": " + year + "/" + newMonth + "/" + day + "\n" + labelTime + ": " + formatTime(startHour, startMinute) + "~"
					+ formatTime(endHour, endMinute) + "\n" + labelType + ": " + playbackType + "\n" + labelHint);
			lv_dlg.setPositiveButton(buttonOk, null);
			lv_dlg.show();
		}
	}

	/**
	 * Can be called from any thread, because runOnUiThread hands the work to the UI thread.
	 */
	public void refreshListOnUi()
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showEmptyListDialog();
			}
		});
	}
}
