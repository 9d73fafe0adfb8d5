/*
 * Lists one day's recorded snapshot images from a camera or network-storage device, filtered to a
 * from/to time range, and downloads, opens, emails or adds them to the gallery on request.
 * onCreate reads the clip listing and device details from the intent, looks up an HttpConnector
 * and calls reloadClips. reloadClips parses each "<path> <description>" line into a PlaybackClip
 * with a full download URL, keeps clips whose HHmmss time code is in range, and hands the list to
 * PlaybackImageAdapter. Row taps go through handleFileAction, which gets the storage permission,
 * then acts on the local copy or downloads it on a worker thread behind a progress dialog.
 * Download state lives in fields shared by that thread and UI callbacks.
 */
package com.Melberel.ipcameraviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.logging.FileLogger;
import app.connector.Endpoint;
import com.Melberel.ipcameraviewer.adapter.PlaybackImageAdapter;
import com.Melberel.ipcameraviewer.adapter.PlaybackImageAdapter.DetailClickListener;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.PlaybackClip;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.view.HourMinuteDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PlaybackImageListActivity extends BaseActivity2 implements
		DetailClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy; posted UI work checks it and returns early once
	 * the activity is gone, and it is the context passed to the adapter and its listener.
	 */
	private static PlaybackImageListActivity runinginstance = null;

	/**
	 * Dialog ids handed to showDialog and matched in onCreateDialog.
	 */
	private final static int DIALOG_FROM_TIME_PICK		=1;
	private final static int DIALOG_TO_TIME_PICK			=2;


	/**
	 * Filtered clips shown in the list; the adapter is built on this same list object, so
	 * reloadClips empties it in place instead of replacing it.
	 */
	private ArrayList<ListItem> clipList = null;
	private PlaybackImageAdapter adapter;

	private DeviceDataHelper deviceManager=null;

	// receive data from bundle
	private String fileListData = "";
	private String downloadPath = "";
	private String deviceGuid = "";
	private String extraFolder = "";
	private String folderName="";
	private String recordType="";
	private int year;
	private int month;
	private int day;

	private String mediaType;

	/**
	 * Inclusive search window in hours and minutes, defaulting to 00:00–23:59; the two time
	 * listeners reject any change that would put From after To.
	 */
	private int fromHour;
	private int fromMinute;
	private int toHour;
	private int toMinute;
	private int requestCode;

	private Button timeFromButton;
	private Button timeToButton;
	private TextView dateView;
	private Button backButton;

	private HttpConnector connector=null;
	/**
	 * Becomes true once the external-storage permission is reported granted, and gates every file
	 * action and the cache cleanup.
	 */
	private boolean bnsStoragePerm=false;
	/**
	 * URL and description of the current download, read by the worker thread, the progress dialog
	 * text and its Cancel button.
	 */
	private String proDlUrl="";
	private String proDlDesc="";
	/**
	 * Progress percentage and sizes in kilobytes, written by downloadFile on the worker thread and
	 * read by updateProgress on the UI thread.
	 */
	private int downProg=0;
	private Long totalsz=0L;
	private Long downsz=0L;
	// url and description of the request waiting for the storage permission
	private String[] argsAfterPerm=null;
	private AlertDialog alertDialog=null;
	private ProgressDialog progressDialog = null;

	/**
	 * Kept so the time listeners can push accepted or restored values back into the dialogs.
	 */
	HourMinuteDialog fromTimeDialog=null;
    HourMinuteDialog toTimeDialog=null;

	/**
	 * Set by the progress dialog's Cancel button; downloadFile polls it after each chunk, stops
	 * the transfer and deletes the partial file.
	 */
	private boolean bnsCanceFile=false;

	/**
	 * Request code for the storage permission request; handlePermissionsResult only reacts to this
	 * code.
	 */
	private static final int MY_BACKUP_STORAG_CD=101;

	/**
	 * Accepts a new start time only if it is not after the end time, comparing hours first and
	 * minutes only on equal hours; e.g. with To at 10:15, picking 10:20 restores the old start and
	 * shows an error, while 10:10 updates the button and reloads.
	 */
	private TimePickerDialog.OnTimeSetListener fromTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			int oldFromHour = fromHour;
			int oldFromMinute = fromMinute;

			fromHour		= hourOfDay;
			fromMinute		= minute;

			// Show error message if From > To
			if (fromHour > toHour) {
				postAlert(getResources().getString(R.string.SearchTimeError));
				fromHour = oldFromHour;
				fromMinute = oldFromMinute;
				fromTimeDialog.setTime(fromHour, fromMinute);
			} else if(fromHour == toHour) {
				if (fromMinute > toMinute) {
					postAlert(getResources().getString(R.string.SearchTimeError));
					fromHour = oldFromHour;
					fromMinute = oldFromMinute;
					fromTimeDialog.setTime(fromHour, fromMinute);
				} else {
					fromTimeDialog.setTime(fromHour, fromMinute);
					setTimeButtonText(timeFromButton, hourOfDay, minute);
					reloadClips();
				}
			} else {
				fromTimeDialog.setTime(fromHour, fromMinute);
				setTimeButtonText(timeFromButton, hourOfDay, minute);
				reloadClips();
			}
		}
	};

	/**
	 * Mirror of the start-time listener for the end time: a new end earlier than the current start
	 * is rolled back with an error; otherwise the button text updates and the list is filtered
	 * again.
	 */
	private TimePickerDialog.OnTimeSetListener toTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			int oldToHour = toHour;
			int oldToMinute = toMinute;

			toHour			= hourOfDay;
			toMinute		= minute;

			// Show error message if From > To
			if (fromHour > toHour) {
				postAlert(getResources().getString(R.string.SearchTimeError));
				toHour = oldToHour;
				toMinute = oldToMinute;
				toTimeDialog.setTime(toHour, toMinute);
			} else if(fromHour == toHour) {
				if (fromMinute > toMinute) {
					postAlert(getResources().getString(R.string.SearchTimeError));
					toHour = oldToHour;
					toMinute = oldToMinute;
					toTimeDialog.setTime(toHour, toMinute);
				} else {
					toTimeDialog.setTime(toHour, toMinute);
					setTimeButtonText(timeToButton, hourOfDay, minute);
					reloadClips();
				}
			} else {
				toTimeDialog.setTime(toHour, toMinute);
				setTimeButtonText(timeToButton, hourOfDay, minute);
				reloadClips();
			}
		}
	};

	/**
	 * Shows or dismisses the download progress dialog on the UI thread, so the worker thread can
	 * call it; the dialog is attached to the parent activity and its Cancel button only raises the
	 * cancel flag for downloadFile to see.
	 */
	private void setProgressVisible(final boolean visible) {

		runOnUiThread(new Runnable() {
			public void run() {
		        if (PlaybackImageListActivity.runinginstance == null) {
		            return;
		        }

		        // The message is the description stored by downloadAndAct before this is called.
		        String desc=proDlDesc;

				if(visible) {
					progressDialog = new ProgressDialog(PlaybackImageListActivity.runinginstance.getParent());
					progressDialog.setMessage(desc);
					progressDialog.setIndeterminate(false);
					progressDialog.setMax(100);
					progressDialog.setTitle("Download File");
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setCancelable(false);
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
					    public void onClick(DialogInterface dialog, int which) {
					    	progressDialog.dismiss();
					    	cancelDownload(proDlUrl);
					    }
					});
					progressDialog.show();
				} else {
					// Resetting progress and message before dismissing leaves the dialog blank if
					// it is shown again.
					if(progressDialog != null) {
						progressDialog.setProgress(0);
						progressDialog.setMessage("");
						progressDialog.dismiss();
					}
				}
			} });
	}



	/**
	 * Refreshes the dialog from the shared download fields; e.g. a 2048-byte file after the first
	 * 1024-byte chunk shows "1k/2k" at 50 percent.
	 */
	private void updateProgress() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Sizes are whole kilobytes, so a file under 1024 bytes, or an unknown content
				// length, leaves totalsz at zero or below and the text is never updated.
				if (progressDialog == null || totalsz <= 0)
					return;

				String dlProgDesc=downsz+"k/"+totalsz+"k";
				progressDialog.setMessage(proDlDesc+"\n"+dlProgDesc);
				progressDialog.setProgress(downProg);
			}
		});
	}

	/**
	 * Builds a share chooser limited to apps that handle a mailto address: each such app gets a
	 * copy of the original intent pinned to its package; the first copy is the chooser's target
	 * and the rest become initial choices. With no mail app found, a plain chooser of the original
	 * intent is returned.
	 */
	private Intent createMailChooser(Intent original,CharSequence chooserTitle) {
	    Stack<Intent> intents = new Stack<Intent>();
	    Intent gmail = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto","info@domain.com", null));
	    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(gmail, 0);
	    for(ResolveInfo info : activities){
	        Intent intent = new Intent(original);
	        intent.setPackage(info.activityInfo.packageName);
	        intents.add(intent);
	    }

	    if(intents.isEmpty())
	    	return Intent.createChooser(original, chooserTitle);
	    else{
	        Intent chooser = Intent.createChooser(intents.remove(0), chooserTitle);
	        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
	        return chooser;
	    }
	}

	/**
	 * Posting through a view runs the alert on the main thread even when called from elsewhere.
	 */
	private void postAlert(final String content) {

        /* post to main thread */
        timeFromButton.post(new Runnable() {
            public void run() {
                showAlert(content);
            }
        });

    }

    /**
     * Only one alert at a time: a second message is dropped while the first is still visible.
     */
    private void showAlert(String content) {

        if (alertDialog != null && alertDialog.isShowing())
            return;

        String btnOk = getResources().getString(R.string.Ok);
        alertDialog = new AlertDialog.Builder(getParent())
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(content)
                .setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })
                .show();
    }

	/**
	 * Rebuilds clipList from fileListData: each parsed clip must yield a file name, a time code
	 * inside the current window and a URL matching Patterns.WEB_URL, then the list view is
	 * refreshed. Every clip in one reload gets the same createdTime.
	 */
	private void reloadClips() {

		if (clipList == null) {
			clipList 		= new ArrayList<ListItem>();
		}

		// remove previous data
		while (clipList.size() > 0)
			clipList.remove(0);

		ArrayList<PlaybackClip> clips = parseClipList(fileListData);

		// get system Time
		long created = System.currentTimeMillis();

		FileLogger.debug("PlaybackImageListActivity", "Photo Size Count: "+ clips.size());

		for (int i=0; i<clips.size(); ++i) {

			PlaybackClip clip = clips.get(i);
			String url = clip.url;
			String name = getFileName(url);
			if (name == null) {
				FileLogger.error("PlaybackImageListActivity","get illegal file: " + clip.url);
				continue;
			}

			String timeStr = extractTimeCode(name);
			// The time code is six digits HHmmss; e.g. "093015" gives hour 9, minute 30, second
			// 15. Seconds are kept on the clip but ignored by the range check.
			int fileHour   = Integer.parseInt(timeStr.substring(0, 2));		// [0~23]
			int fileMinite = Integer.parseInt(timeStr.substring(2, 4));		// [0~59]
			int fileSecond = Integer.parseInt(timeStr.substring(4, 6));		// [0~59]

			if (!isTimeInRange(fileHour, fileMinite)) {
				continue;
			}



			PlaybackClip imgcf = new PlaybackClip();
			imgcf.fileName		= name;
			imgcf.description		= clip.description;
			imgcf.createdTime		= created;
			imgcf.hour		= fileHour;
			imgcf.minute		= fileMinite;
			imgcf.second		= fileSecond;
			imgcf.url		= url;

			if (!Patterns.WEB_URL.matcher(imgcf.url).matches()) {
				FileLogger.error("PlaybackImageListActivity","get illegal URL: " + imgcf.url);
			} else {
				addClip(imgcf);
			}


		}

		updateListView();
	}

	/**
	 * Copies only id, fileName, createdTime, hour, minute, url and tag into a fresh PlaybackClip
	 * before adding it to clipList.
	 */
	private void addClip(PlaybackClip org) {
		PlaybackClip cf = new PlaybackClip();
		cf.id		= org.id;
		cf.fileName		= org.fileName;
		cf.createdTime		= org.createdTime;
		cf.hour		= org.hour;
		cf.minute		= org.minute;
		cf.url		= org.url;
		cf.tag		= org.tag;

		clipList.add(cf);
	}

	// get file name from a url
	private String getFileName(String url) {
		try {
			File file = new File(url);
			return file.getName();
		} catch (Exception e) {
			FileLogger.logException("PlaybackImageListActivity", e);
			return null;
		}
	}

	// extract the time code (HHmmss) from a file name
	private String extractTimeCode(String name) {

		long ss=0L;
		try { ss=Long.valueOf(name.split("\\.")[0]); } catch (Exception e) {}
		if(ss!=0L)
			return name.substring(8, 14);

		return name.split("\\.")[0].split("-")[1];
	}

	/**
	 * Zero-pads hour and minute to HH:mm for the empty-result dialog; 9 and 5 give "09:05".
	 */
	private String formatTime(int hour, int minite){
		String strHour, strMin;

		if (hour >= 10)	strHour = String.valueOf(hour);
		else 			strHour = "0" + String.valueOf(hour);

		if (minite >= 10) strMin = String.valueOf(minite);
		else 			 strMin = "0" + String.valueOf(minite);

		return strHour + ":" + strMin;

	}

	// return true if time is in range specified
	private boolean isTimeInRange(int hour, int minite) {
		int min = hour * 60 + minite;
		int fromInMin = fromHour * 60 + fromMinute;
		int toInMin = toHour * 60 + toMinute;

		return (min >= fromInMin) && (min <= toInMin);
	}

	// String to PlaybackClip, a line is "<path> <description>"
	private PlaybackClip parseClipLine(String s) {
		PlaybackClip clip = new PlaybackClip();

		int blank = s.indexOf(" ");
		if (blank < 0)
			return null;

		String name = s.substring(0, blank);
		String desc = s.substring(blank + 1, s.length());

		clip.url = name;
		clip.description = desc;

		return clip;
	}

	// parse strClips as a list of PlaybackClip
	private ArrayList<PlaybackClip> parseClipList(String strClips) {

	    ArrayList<PlaybackClip> clips = new ArrayList<PlaybackClip>();
		LineNumberReader reader = new LineNumberReader(new StringReader(strClips));

		try {
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				PlaybackClip clip = parseClipLine(s);
				if (clip == null) {
					continue;
				}

				// The listed path is reduced by how many '/'-separated parts it has, then prefixed
				// with the connector's download host and downloadPath: one or two parts are kept
				// whole, six parts keep the last two (e.g. "a/b/c/d/e/f.jpg" keeps "e/f.jpg"), any
				// other count keeps just the file name. A leading '/' adds an empty first part to
				// the count.
				String [] strList=clip.url.split("/");

				String host=connector.getHostUrls().getDownloadUrl();

				if(strList.length==1||strList.length==2)
					clip.url = host+ downloadPath +clip.url;
				else if(strList.length==6)
					clip.url = host+ downloadPath +strList[strList.length-2]+"/"+strList[strList.length-1];
				else  // otherwise keep the last part only
					clip.url = host+ downloadPath +strList[strList.length-1];

				FileLogger.debug("PlaybackImageListActivity","get playback clip URL: " + clip.url);
				if (clip.url != null) {
					clips.add(clip);
				}
			}
		} catch (IOException e) {
			FileLogger.logException("PlaybackImageListActivity", e);
		}

		return clips;
	}

	/**
	 * Called with the permission outcome. On a grant for the first requested permission, the
	 * request saved by handleFileAction is replayed as a view (action 1), whatever action was
	 * first asked for. The saved request is cleared in every case for this code.
	 */
	public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_BACKUP_STORAG_CD: {
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission granted
						bnsStoragePerm = true;
						if (argsAfterPerm != null) {
                            handleFileAction(argsAfterPerm[0], argsAfterPerm[1], 1);
                        }
					}
				}
				argsAfterPerm = null;
				break;
			}
		}
	}

	/**
	 * Maps a file name to its download location under the app folder on external storage and
	 * creates each missing folder on the way, one level at a time because mkdir makes only the
	 * last level. Routers use <app>/<extraFolder>/<folderName>/<name>; other devices use
	 * <app>/<folderName>_<extraFolder>/<name>.
	 */
	private String getLocalPath(String proDest) {
		String sdpath = Environment.getExternalStorageDirectory() + "/" + ViewerConfig.getAppName();
		File photoPath = new File(sdpath);
		if(! photoPath.exists()){
			photoPath.mkdir();
		}

		if(connector.getDeviceType() == HttpConnector.DeviceType.ROUTER) {
			String SdPath = sdpath + "/" + extraFolder;
			photoPath = new File(SdPath);
			if(! photoPath.exists()){
				photoPath.mkdir();
			}
			SdPath+="/" + folderName;
			photoPath = new File(SdPath);
			if(! photoPath.exists()){
				photoPath.mkdir();
			}

			proDest =SdPath+"/" + proDest;

		} else {
			String sdpath2= sdpath +"/" + folderName +"_"+ extraFolder;
			photoPath = new File(sdpath2);
			if(! photoPath.exists()){
				photoPath.mkdir();
			}

			proDest=sdpath2+"/" + proDest;
		}

		return proDest;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listactivity_playback_image);

		runinginstance = this;


		// Extras supply the raw clip listing, the device GUID, the date shown in the header and
		// empty-result dialog, and the record type.
		Intent intent = this.getIntent();

		fileListData = intent.getStringExtra("FileListData");
		deviceGuid   = intent.getStringExtra("DeviceGuid");
		year         = intent.getIntExtra("Year", 0);
		month        = intent.getIntExtra("Month", 0);
		day          = intent.getIntExtra("Date", 0);
		recordType	 = intent.getStringExtra("Type");

		fromHour		= 0;
		fromMinute		= 0;
		toHour			= 23;
		toMinute		= 59;

		mediaType=intent.getStringExtra("mType");
		downloadPath=intent.getStringExtra("DownloadPath");

		// check download path
		if(downloadPath!=null&&downloadPath.contains("http")){
			String []strList= downloadPath.split("usb_admin");
			downloadPath="/usb_admin"+strList[strList.length-1];
		}

		if(downloadPath.contains(".alarm")){
			downloadPath=downloadPath.split(".alarm")[0];
		} else if(downloadPath.contains(".sched")){
			downloadPath=downloadPath.split(".sched")[0];
		}

		folderName=intent.getStringExtra("FolderName");
		extraFolder=intent.getStringExtra("extraFolderInfo");

		dateView		= (TextView) findViewById(R.id.date);
		dateView.setText(month+"/"+day);

		// Network storage is looked up in the router table, other media in the device table;
		// either way the connector is fetched by the stored label, and a failed lookup is only
		// logged.
		if(mediaType.equals("NetworkStorage")) {
			RouterDataHelper dbRouter = RouterDataHelper.getInstance(this);
			Endpoint device = dbRouter.getRouter(deviceGuid);
			if (device != null)
				this.connector=HttpConnector.getInstance(device.label);

			if (this.connector == null) {
				String op = "ERROR fail to get connector for GUID=" + deviceGuid;
				FileLogger.error("PlaybackImageListActivity", op);
			}
		} else {
			// check connector
			DeviceDataHelper deviceManager = DeviceDataHelper.getInstance(this);
			Endpoint device = deviceManager.getDevice(deviceGuid);
			this.connector=HttpConnector.getInstance(device.label);
			if (this.connector == null) {
				// invalid connector
				String op ="cannot get connector (" + device.label + ") from intent bundle!";
				FileLogger.error("PlaybackImageListActivity", op);
			}
		}

		this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Any scroll clears the checked row so no selection highlight stays on a recycled view.
		this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				((ListView)view).setItemChecked(ListView.INVALID_POSITION, true);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap opens the image, using the clip's file name as the local file name;
				// handleFileAction downloads it first if no local copy exists.
				PlaybackClip item = (PlaybackClip) clipList.get(position);

				String url = item.url;
				String desc = item.fileName;
				handleFileAction(url, desc, 1);
			}
		});

		// A long press shows the share menu and then clears the selection; returning true stops
		// the press from also counting as a tap.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				PlaybackClip item = (PlaybackClip) clipList.get(position);

				String name = item.clipId;
				String desc = item.fileName;
				String url = item.url;
				showFileMenu(name, desc, url);
				parent.setSelection(ListView.INVALID_POSITION);
				((ListView)parent).setItemChecked(ListView.INVALID_POSITION, true);
				return true;
			}
		});


		this.backButton = (Button) findViewById(R.id.buttonBack);

		// Navigation is handed to the parent Group3 activity instead of finishing this one.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Group3) (getParent())).goBack();
			}
		});

		deviceManager = DeviceDataHelper.getInstance(this);

		// Initial "FROM" Time button
		timeFromButton = (Button) findViewById(R.id.buttonTimeFrom);
		setTimeButtonText(timeFromButton, fromHour, fromMinute);
		timeFromButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_FROM_TIME_PICK, null);
			}
		});

		// Initial "TO" Time button
		timeToButton = (Button) findViewById(R.id.buttonTimeTo);
		setTimeButtonText(timeToButton, toHour, toMinute);
		timeToButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_TO_TIME_PICK, null);
			}
		});

		// The first load uses the full-day default window.
		reloadClips();
	}

	/**
	 * Opens the local copy in ShowSnapshotActivity; nothing happens if the file is not on disk,
	 * for example after a cancelled or failed download.
	 */
	private void viewSnapshot(final String url) {
		String imgPath = getFileName(url);

		String newPro=getLocalPath(imgPath);

		File snapshot = new File(newPro);
		if (snapshot.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(snapshot), "image/*");
			intent.setClass(PlaybackImageListActivity.this,ShowSnapshotActivity.class);

			intent.setData(Uri.fromFile(snapshot));
			startActivity(intent);
		}
	}

	/**
	 * Shares the local copy of the image as a mail attachment through createMailChooser; does
	 * nothing when the file is missing.
	 */
	private void sendByEmail(String imagePath) {
		Uri sPhotoUri = null;

		String sFullPath = getFileName(imagePath);

		String sFullPath2=getLocalPath(sFullPath);
		File photo = new File(sFullPath2);
		sPhotoUri = Uri.fromFile(photo);

		if (photo.exists()) {

			String Ssubject="Test Subject";
			String Smessage="go on read the emails";

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");	// mail type

			String EmailReceiver="";

			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] {EmailReceiver});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					Ssubject);
			emailIntent.putExtra(Intent.EXTRA_TEXT,
					Smessage);

			FileLogger.verbose("PlaybackImageListActivity", "sPhotoUri="+ sPhotoUri.toString());

			emailIntent.putExtra(Intent.EXTRA_STREAM,  sPhotoUri);
			startActivity(createMailChooser(emailIntent, "Send mail..."));
		}
	}

	/**
	 * Asks the media scanner to index the local copy so it appears in the gallery, then reports
	 * the result; the success message depends only on the file existing.
	 */
	private void scanFileAction(String url) {
		String imgPath = getFileName(url);

		String galleryPath = getLocalPath(imgPath);

		String message;
		File snapshot = new File(galleryPath);
		if(snapshot.exists()) {
			final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(snapshot));
			this.sendBroadcast(intent);

			message = "Download Successed";
		} else {
			message = "Download Failed";
		}

		showResultDialog(message);
	}


	/**
	 * Marshals the dialog to the UI thread because this runs after downloads on the worker thread.
	 */
	private void showResultDialog(final String message) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				String btnLabel = getResources().getString(R.string.Ok);
				new AlertDialog.Builder(getParent()).setTitle("EnViewer").setMessage(message)
				.setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();
			}
		});
	}



    /**
     * Three-item menu: the album entry runs action 3 (gallery scan), the email entry runs action
     * 2, and Cancel or any other index does nothing. The name argument is not read.
     */
    private void showFileMenu(final String name, final String desc, final String url) {

        final String btnviewSnapshot = getResources().getString(R.string.ActionShareAlbum);
        final String btnSendEmail = getResources().getString(R.string.ActionShareEmail);
        final String btnCancel   = getResources().getString(R.string.Cancel);

        final String[] items = new String[] { btnviewSnapshot, btnSendEmail,btnCancel};
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(desc);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch(item) {
                    case 0:
                        handleFileAction(url, desc, 3);
                        break;
                    case 1:
                        handleFileAction(url, desc, 2);
                        break;


                    case 2: // cancel
                    default:
                        break;
                }
            }
        });

        AlertDialog menu = builder.create();
        menu.show();
    }


	/**
	 * Only raises the flag; downloadFile stops at its next chunk and clears it again.
	 */
	private void cancelDownload(String url) {
		bnsCanceFile=true;
	}


	// Every row is a snapshot of the list's camera, whose settings Detail opens.
	@Override
	public void onItemDetail(String id) {
		openDeviceSettings(deviceGuid);
	}


	/**
	 * Starts the device settings screen through the parent activity, passing the GUID under
	 * "DeviceGUID"; its result arrives in onActivityResult.
	 */
	private void openDeviceSettings(String guid) {
		Intent intent = new Intent();

		Bundle info = new Bundle();
		info.putString("DeviceGUID", guid);
		intent.putExtras(info);

		intent.setClass(this, SettingDeviceActivity.class);
		this.getParent().startActivityForResult(intent, requestCode);
	}

	/**
	 * Any returning activity triggers a reload so the list matches the current From/To window.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// reload all clips based on current picker setting
		reloadClips();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * Called by the managed-dialog mechanism, which creates each dialog once and reuses it; the
	 * time listeners therefore call setTime to keep the reused dialog in step with the fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case DIALOG_FROM_TIME_PICK: {
				fromTimeDialog = new HourMinuteDialog(getParent(), fromTimeListener);
				fromTimeDialog.setTime(fromHour, fromMinute);
				return fromTimeDialog;
			}

			case DIALOG_TO_TIME_PICK: {

				toTimeDialog = new HourMinuteDialog(getParent(), toTimeListener);
				toTimeDialog.setTime(toHour, toMinute);
				return toTimeDialog;
			}
		}

		return null;
	}

	/**
	 * Removes <app>/Playback on external storage; without the storage permission nothing is
	 * touched. The base app folder is created if missing.
	 */
	private void clearPlaybackCache() {

		// go cleaning only if "storage" permission is obtained
		if(! bnsStoragePerm)
			return;

		String pathToClean = Environment.getExternalStorageDirectory() + "/" + ViewerConfig.getAppName();

		String basePath = pathToClean;
		String pathPlayback = pathToClean;

		File photoPath = new File(basePath);
		if (! photoPath.exists()) {
			photoPath.mkdir();
		}


		pathPlayback += "/Playback";

		File cacheFolder = new File(pathPlayback);

		if(cacheFolder.exists())
			deleteRecursive(cacheFolder);
	}

	/**
	 * Children are removed first because a directory must be empty before it can be deleted.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	/**
	 * Only the instance registered in runinginstance clears it, cleans the cache and the device
	 * helper, so a newer instance is left alone; the adapter is released in either case.
	 */
	@Override
	public void onDestroy() {

		if (runinginstance == this) {
			runinginstance = null;

			// cleaning up cached files
			clearPlaybackCache();

			deviceManager.clear();
		}


		if (adapter != null) {
			adapter.release();
		}

		super.onDestroy();
	}

	/**
	 * Back is consumed and routed to the parent Group3 activity, matching the on-screen back
	 * button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	/* Handle BACK key */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((Group3) (getParent())).goBack();
            return true;
        }

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Writes the time as zero-padded HH:mm, e.g. 9 and 5 give "09:05".
	 */
	private void setTimeButtonText(Button button, int hour, int minute) {
		String strHour, strMin;

		if (hour >= 10)	strHour = String.valueOf(hour);
		else 			strHour = "0" + String.valueOf(hour);

		if (minute >= 10) strMin = String.valueOf(minute);
		else 			 strMin = "0" + String.valueOf(minute);

		button.setText(strHour + ":" + strMin);
	}

	/**
	 * Action codes are 1 view, 2 email and 3 gallery scan. Without the permission it asks the
	 * parent Group3 through checkDevice; null is treated as denied, and the request is stored for
	 * replay only when a non-null false comes back. With the permission it acts on the local copy
	 * named by desc, or downloads first.
	 */
	private void handleFileAction(String url, String desc, int action) {

		Boolean bnsAct;
		if(bnsStoragePerm==false) {
			bnsAct = ((Group3) getParent()).checkDevice(
					Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_BACKUP_STORAG_CD,
					getString(R.string.permission_rationale_save_image));

            bnsStoragePerm = (null == bnsAct) ? false : bnsAct;
		} else {
			bnsAct = null;
		}
		if (bnsStoragePerm == true){

    		String newPro=getLocalPath(desc);

    		File snapshot = new File(newPro);
    		if(snapshot.exists()) {
    			if (action == 1) {
    				viewSnapshot(url);
    			} else if (action == 3){
    				scanFileAction(url);
    			} else if (action == 2) {
    				sendByEmail(url);
    			}
    		} else {
    			downloadAndAct(url, desc, action);
    		}
    	} else {
    		// keep the request until the permission result arrives
    		if (bnsAct != null) {
    			argsAfterPerm = new String[] {url, desc};
    		}
    	}
	}


	/**
	 * Stores URL and description in shared fields, shows the progress dialog, then on a new thread
	 * downloads to the local path, hides the dialog and performs the action. The action methods
	 * check that the file exists, so a cancelled or failed download ends without the action,
	 * except the gallery scan, which reports failure.
	 */
	private void downloadAndAct(String proUrl, String proDesc, final int action) {
		proDlDesc = proDesc;
		proDlUrl = proUrl;
		setProgressVisible(true);

		// start new thread
		new Thread(new Runnable() {
			public void run() {

				String lclPth=getLocalPath(proDlDesc);

				downloadFile(proDlUrl, proDlDesc, lclPth);

				setProgressVisible(false);


				if (action == 1) {
					viewSnapshot(proDlUrl);
				} else if (action == 2) {
					sendByEmail(proDlUrl);
				} else if (action == 3) {
					scanFileAction(proDlUrl);
				}
			}
		}).start();
	}


    /**
     * Streams the response in 1024-byte chunks to proDest, updating the shared progress fields
     * after each chunk. The cancel flag is cleared at the start and checked after each write; a
     * cancel or an I/O error deletes the partial file.
     */
    private boolean downloadFile(String proDownUrl, String proDesc, String proDest) {
    	boolean bnsResult = false;
    	bnsCanceFile=false;
        try {
            URL url = new URL(proDownUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream in = null;
            OutputStream out = null;
            File file = new File(proDest);
            try {
            in = connection.getInputStream();
            // getContentLength is -1 when the server sends no length, which leaves totalsz at or
            // below zero so updateProgress skips its update.
            long rlsz = connection.getContentLength();

            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            long rdTt = 0;
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
            	rdTt += len;
            	out.write(buffer, 0, len);
            	downProg = (int)(100 * rdTt / rlsz);
                totalsz = rlsz/1024;
                downsz = rdTt/1024;
                updateProgress();
                if(bnsCanceFile) {
                	FileLogger.info("PlaybackImageListActivity","download Mission Cancel");
                	break;
               	}

            }

            out.flush();
            out.close();
            } finally {
            	// Runs on every path: streams are closed quietly and the connection is
            	// disconnected even when reading fails.
            	if (out != null) try { out.close(); } catch (IOException e) {}
            	if (in != null) try { in.close(); } catch (IOException e) {}
            	connection.disconnect();
            }
            if(bnsCanceFile) {
            	file.delete();
            	bnsCanceFile=false;
            	return bnsResult;
            }
            FileLogger.info("PlaybackImageListActivity","download Mission Complete");
        } catch (ProtocolException e) {
        	FileLogger.info("PlaybackImageListActivity","download Mission Fail");
        	return bnsResult;
        } catch (IOException e) {
        	FileLogger.info("PlaybackImageListActivity","download Mission Fail");
        	new File(proDest).delete();
        	return bnsResult;
        }
        bnsResult=false;
		return bnsResult;
    }


	/**
	 * With no clips in range, the adapter is reattached to show the empty list and a summary
	 * dialog is shown. Month is padded below; day is not.
	 */
	private void updateListView() {

		// No image hits by picker
		if(clipList.size()==0){
			if (adapter != null)
				setListAdapter(adapter);
			String tempMonth=String.valueOf(month);

			AlertDialog.Builder alertDialog;
			alertDialog = new AlertDialog.Builder(getParent());
			alertDialog.setTitle(getResources().getString(R.string.Play_dialog_title));

			// pad the month to two digits
			if(tempMonth.length()==1){
				tempMonth="0"+tempMonth;
			}

			alertDialog.setMessage(  getResources().getString(R.string.Play_dialog_date)+": "+String.valueOf(year)+"/"+tempMonth+"/"+String.valueOf(day)+"\n"
									+getResources().getString(R.string.Play_dialog_time)+": "+formatTime(fromHour,fromMinute)+"~"+formatTime(toHour,toMinute)+"\n"
									+getResources().getString(R.string.Play_dialog_type)+": "+recordType+"\n"
									+getResources().getString(R.string.Play_dialog_message));

			alertDialog.setPositiveButton(getResources().getString(R.string.Ok), null);
			alertDialog.show();
			return;
		}

		// Runs on the UI thread and returns if the activity has been destroyed; the adapter is
		// created once around clipList, with this activity as its detail listener, and later
		// reloads reuse it.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (PlaybackImageListActivity.runinginstance == null) {
					return;
				}
				if (adapter == null) {
					adapter = new PlaybackImageAdapter(PlaybackImageListActivity.runinginstance,
							R.layout.listitem_playback_image,
							clipList);
					adapter.addListener(PlaybackImageListActivity.runinginstance);

				}

				setListAdapter(adapter);
			}
		});
	}

	/**
	 * Part of the adapter's listener interface; nothing needs doing here.
	 */
	public void onSelectionReset(int itemIndex) {
	}

	/**
	 * Restores the adapter's check mode from "isEditing". The adapter exists at this point only if
	 * the first reload in onCreate found clips.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		boolean bnsEdit = savedInstanceState.getBoolean("isEditing");
		if(adapter!=null)
			adapter.setCheckMode(bnsEdit);
	}

	// Save the current state of the
	// activity if the activity is
	// terminated
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if (adapter != null)
			savedInstanceState.putBoolean("isEditing", adapter.isCheckMode());
	}

    @Override
    public void onResume() {
        super.onResume();

        // Redrawing is posted so rows refresh after the list is laid out again on return to this
        // screen.
        ListView ltvw=this.getListView();

        if (ltvw != null) {
        	ltvw.post(new Runnable() {
        		public void run() {
        			ListView lt=PlaybackImageListActivity.this.getListView();
        			if (lt != null) {
        				lt.invalidateViews();
        			}
        		}
        	});
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
