/*
 * Lists the folders on each stored router's network storage and opens playback for a folder the
 * user taps. reloadRouters rebuilds the flat row list and creates the adapter once. It then has
 * loadRouters replace the per-router ItemFolder list and ask each router's HttpConnector for its
 * folder list with message code 101. Replies go through the static handler to the active
 * instance's handleUpdate, and handleFolderList adds folder or message rows to the matching
 * ItemFolder before rebuilding the rows. Tapping a folder shows a modal progress dialog and
 * requests playback info with code 102, whose result is split into snapshot and video lists and
 * passed to the parent Group3.
 */
package com.Melberel.ipcameraviewer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.Melberel.ipcameraviewer.adapter.ScanDeviceAdapter;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpConnector.FolderInfo;
import com.Melberel.ipcameraviewer.connect.HttpConnector.PlaybackInfo;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.ItemFolder;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.PlaybackRecord;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.model.audioActive;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;

import java.util.ArrayList;
import java.util.List;

public class PlaybackRouterListActivity extends BaseActivity2{
	
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the destroyed
	 * instance, so a newer instance's registration survives an older instance being destroyed.
	 */
	private static PlaybackRouterListActivity activeInstance = null;
	
	// Dispatches connector replies to the currently active instance
	private static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The handler is static, so connector replies can arrive after the activity is gone;
			// with no active instance they are dropped here.
			if(null == activeInstance)
				return;
			activeInstance.handleUpdate(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};

	/**
	 * One ItemFolder per stored router. The summary holds the router's id that findRouter matches
	 * on.
	 */
	private List<ItemFolder> routers = new ArrayList<ItemFolder>();
	
	/**
	 * Flat rows shown by the adapter: for each router a NamedItem header followed by copies of its
	 * audioActive entries, so an index here equals the ListView position used in onListItemClick.
	 */
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	private ScanDeviceAdapter adapter;
	private DeviceDataHelper manager = null;

	private ProgressBar progressBar;
	private Button backButton;
	
	/**
	 * Connector of the last tapped folder; set back to null when its playback request could not be
	 * started.
	 */
	private HttpConnector connector = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Makes cancelLoading run its work once; a new folder tap or loadRouters resets it to false.
	 */
	private boolean cancelled = false;
	private android.app.AlertDialog alertDialog = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity_playback_router);

		// Registered before any request is sent so that the first replies already reach this
		// instance.
		activeInstance = this;

		ViewerConfig.trackPage(this, "Playback MelbeRel Storage folder list page");
		
		HttpConnector.cancelAliveChecks();

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The activity runs inside a Group3 parent; the cast throws ClassCastException if
				// it is hosted by anything else.
				Group3 group3 = (Group3)getParent();
				group3.goBack();
			}
		});

		manager = DeviceDataHelper.getInstance(this);
		
		reloadRouters();
	}
	
	@Override
	protected void onDestroy() {
		FileLogger.debug("PlaybackRouterListActivity", "destroying now...");
		// Only the registered instance tears down the shared state: it releases the device helper,
		// closes the progress dialog, drops queued 101/102 replies and stops the handler's
		// requests.
		if(activeInstance==this)
		{
			activeInstance = null;
			manager.clear();
			cancelLoading();
			HttpConnector.stopRequests(handler);
		}
		super.onDestroy();
		FileLogger.debug("PlaybackRouterListActivity", "destroying done.");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		final ListView lv = getListView();
		if(lv != null)
		{
			// Posted to the list's queue so the rows are redrawn after layout when the page comes
			// back into view.
			lv.post(new Runnable(){
                public void run(){
                	ListView lv = getListView();
                	if(lv != null)
                		lv.invalidateViews();
                }});
		}
    }
	
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       
       // Check mode is saved under "isEditing" and restored in onRestoreInstanceState; the adapter
       // exists here because onCreate creates it through reloadRouters.
       outState.putBoolean("isEditing", this.adapter.isCheckMode());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);
       
       boolean isEditing = savedInstanceState.getBoolean("isEditing");
       if(this.adapter!=null)
       {
    	   this.adapter.setCheckMode(isEditing);
       }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FileLogger.debug("PlaybackRouterListActivity","===onActivityResult===");
	    super.onActivityResult(requestCode, resultCode, data);
		
		// Any returning child activity triggers a full reload, which clears all folder rows and
		// requests every router's folder list again.
		reloadRouters();
	}

	@Override
	protected void onListItemClick(final ListView l, View v, int position, long id) {
		// Router headers and message rows (permission, empty, login or network errors) are not
		// folders, so they open nothing.
		if(items.get(position).isGroup())
			return;
		// Non-group rows are always audioActive copies made in addPlaybackItem, so this cast
		// holds; message rows carry errors, not folders.
		audioActive activeItem = (audioActive)items.get(position);
		if(activeItem.isMessage)
			return;
		
		// The dialog goes up before the request, and the flag is reset so that the dialog's Cancel
		// button can run cancelLoading again.
		showProgress(true);
		cancelled = false;
		
		this.connector = HttpConnector.getInstance(activeItem.ipAddress);
		// Code 102 routes the reply to handleUpdate, which expects a Pair holding the tapped
		// audioActive and either a PlaybackInfo array or an error String.
		if (connector != null && connector.getRouterPlaybackInfo(activeItem,
				activeItem.text, handler, 102) == true) {
			// Wait device made the reply...
		} else {
			FileLogger.error("PlaybackRouterListActivity","ERROR [" + position+ "] get playback info failed!");
			showProgress(false);
			this.connector = null;
		}
	}
	
	private void cancelLoading()
	{
		// Repeated calls do nothing until a new request resets the flag.
		if (cancelled == true) {
			return;
		}
		
		cancelled = true;
		showProgress(false);
		
		// Drops replies already queued on the handler so a cancelled request shows no result.
		removePendingMessages();
	}

	private void showAlertOnUiThread(final String title, final String msg) {
		// Posts to the UI thread so the dialog is built there whatever thread calls this.
		runOnUiThread(new Runnable() {
			public void run() {
				showAlert(title, msg);
			}
		});
	}
	
	private void showAlert(String title, String msg)
	{
		// Only one alert is shown at a time; a call made while one is showing is ignored.
		if (this.alertDialog != null && this.alertDialog.isShowing())
		{
			return;
		}
		
		String buttonText = getResources().getString(R.string.Ok);
		
		// Built on the parent activity's context because this activity is embedded in Group3.
		this.alertDialog = new android.app.AlertDialog.Builder(this.getParent())
           .setTitle(title)
           .setMessage(msg)
           .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
           }
           })
           .show();
	}

	private void showProgress(boolean showing)
	{
		if (showing == true)
		{
			String title = getResources().getString(R.string.app_name);
			String msg = getResources().getString(R.string.loading);

			// A new dialog is made on each call, and showProgress(false) dismisses only the one
			// most recently stored here.
			this.progressDialog = new ProgressDialog(this.getParent());
			this.progressDialog.setMessage(msg);
			this.progressDialog.setTitle(title);
			// Back cannot dismiss it; the only way out is the Cancel button, which runs
			// cancelLoading.
			this.progressDialog.setCancelable(false);
			this.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelLoading();
					}
			});
			this.progressDialog.show();
		} else {
			if(this.progressDialog != null)
			{
				this.progressDialog.dismiss();
			}
		}
	}

	/**
	 * Called when a folder-list reply arrives, so the inline spinner goes away after the first
	 * router answers.
	 */
	private void hideProgressBar() {
		if(progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	private void removePendingMessages()
	{
		// 101 marks folder-list replies and 102 marks playback-info replies.
		handler.removeMessages(101);
		handler.removeMessages(102);
	}

	private void addPlaybackItem(audioActive item)
	{
		audioActive activeItem = new audioActive(item);
		items.add(activeItem);
	}

	private void addRouterHeader(String folderName)
	{
        NamedItem item = new NamedItem(folderName);
        items.add(item);
    }
	
	private void addToRouter(ItemFolder router, audioActive item)
	{
		router.addEntry(item);
	}

	/**
	 * Looks up the router's display name in RouterDataHelper by the given key and returns an empty
	 * string when none is stored.
	 */
	private String lookupRouterName(String ipAddress)
	{
		RouterDataHelper manager = RouterDataHelper.getInstance(this);
		
		BaseDevice router = manager.getRouter(ipAddress);
		manager.clear();
		
		if(router != null) {
			return router.name;
		}
		
		return "";
	}
	
    /**
     * Public entry the parent can call to rebuild the page from the database.
     */
    public void reload() 
    {
       reloadRouters();
    }
    
	private ItemFolder findRouter(String deviceId)
	{
		ItemFolder router;
		// Linear scan; when two folders share an id, the first one wins.
		for(int i = 0; i < this.routers.size(); i++)
		{
			router = this.routers.get(i);
			// Matches on the router id, ignoring case. Returns null when no folder has that id.
			if(router.summary.equalsIgnoreCase(deviceId))
			{
				return router;
			}
		}
		
		return null;
	}
	
	private void loadRouters()
	{
		// Folder entries and message rows from earlier replies go with this clear, so each reload
		// starts with empty ItemFolders that only new replies fill.
		this.routers.clear();

		RouterDataHelper routerHelper = RouterDataHelper.getInstance(this);
		List<RouterDevice> routers = routerHelper.getAllRouters();
		FileLogger.debug("PlaybackRouterListActivity", "insert routers: " + routers.size());
		
		this.cancelled = false;
		
        // add routers
		for(int i = 0; i< routers.size(); i++) {
			RouterDevice router = (RouterDevice)routers.get(i);
			
			ItemFolder item = new ItemFolder();
			// The title comes from a name lookup keyed by the label; the summary keeps the label
			// itself so findRouter can match replies on it.
			item.title = lookupRouterName(router.label);
			item.summary = router.label;
			String deviceName = router.httpPort;
			
			// The folder is added before its request so the reply can find it through findRouter.
			this.routers.add(item);
			requestFolderList(router);
		}
	}
	
	private void requestFolderList(RouterDevice router)
	{
		HttpConnector connector = HttpConnector.getInstance(router.label);
		// Failures are only logged; the router keeps its header with no entries below it.
		if (connector == null)
		{
			FileLogger.error("PlaybackRouterListActivity", "ERROR get null connector for ("+router.httpPort+") folder list!");
			return;
		}
		if (connector.getIpcamSambaFolderList(router, handler, 101) == false)
		{
			FileLogger.error("PlaybackRouterListActivity", "ERROR get ipcam samba folder list failed!");
		}
	}
	
	/**
	 * Rebuilds the rows in place and then tells the adapter, which holds this same items list.
	 */
	public void refreshAdapter() {
		rebuildItems();
		
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}  
	}
	
	/**
	 * For two routers A (folders f1, f2) and B (none), items becomes [header A, f1, f2, header B],
	 * four rows.
	 */
	public void rebuildItems() {
		this.items.clear();
		for (int i = 0; i < this.routers.size(); i++) {
			ItemFolder router = this.routers.get(i);
			addRouterHeader(router.title);

			for (int j = 0; j < router.size(); j++) {
				audioActive item = router.getEntry(j);
				addPlaybackItem(item);
			}
		}
	}

	private void reloadRouters()
	{
		// Runs before the adapter is created so the adapter starts with the same list object that
		// later rebuilds fill in place.
		rebuildItems();
		
		if(adapter == null) {
			this.adapter = new ScanDeviceAdapter(this, R.layout.listitem_scandevice, this.items);
		    this.setListAdapter(adapter);
		}

		loadRouters();
		refreshAdapter();
		
		// Every stored router adds a header, so the list is empty only when no routers are stored
		// at all.
		if ( this.items.size() == 0 )
		{
			String msg = this.getResources().getString(R.string.playbackNoRouter);
			String buttonText = this.getResources().getString(R.string.Ok);
			
			new android.app.AlertDialog.Builder(this.getParent())
		        .setTitle(R.string.noDeviceTitle)
		        .setMessage(msg)
		        .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            }
		        })
		        .create()
		        .show();
		}
	}
	
	private void openPlaybackList(String cameraName, String fileNameFilter,String deviceIP, ArrayList<PlaybackRecord> recordingFileNames, ArrayList<PlaybackRecord> snapshotFileNames) {
		((Group3)getParent()).openPlayback(cameraName, fileNameFilter, "NetworkStorage", deviceIP, recordingFileNames, snapshotFileNames);

	}

	private void handleFolderList(RouterDevice router,
			FolderInfo folderInfo) 
	{
		hideProgressBar();
        HttpConnector connector = null;
        // A null router comes from a reply whose payload did not match, and it ends in the error
        // log below.
        if (router != null)
           connector = HttpConnector.getInstance(router.label);

		if (connector != null) {
			if (connector.isLoggedIn(false) == true) {
				
	            // A logged-in user who is not an admin gets one permission-error message row
	            // instead of folders.
	            if (connector.getLoginMode() != HttpConnectorBase.LoginMode.ADMIN)
	            {
					// no permission
					String errorText = this.getResources().getString(R.string.PlaybackPermissionError);

					ItemFolder router2 = findRouter(router.label);
					audioActive playbackInfoItem = new audioActive();
					playbackInfoItem.isMessage = true;
					playbackInfoItem.ipAddress = router.label;
					playbackInfoItem.text = errorText;
					playbackInfoItem.port = router.httpPort;
					playbackInfoItem.timeout = router.timeout;
					playbackInfoItem.username = router.userName;
					playbackInfoItem.password = router.password;
					playbackInfoItem.deviceName = router.httpPort;
					playbackInfoItem.connector = connector;
					addToRouter(router2, playbackInfoItem);

	            }
	            else
	            {
					// With login OK but no FolderInfo, nothing is added; the adapter is only
					// notified.
					if (folderInfo == null) {
						adapter.notifyDataSetChanged();
						return;
					}
					
					String[] folderList = folderInfo.list;
					// A missing list returns without refreshing the rows.
					if (folderList == null) {
						FileLogger.error("PlaybackRouterListActivity","folder list get null list with LOGIN OK!");
						return;
					}
					
					if (folderList.length > 0) {

						for (int i = 0; i < folderInfo.list.length; i++) {
							String fileName = folderInfo.list[i];
							// Null names are skipped; a list of three names with one null gives
							// two folder rows.
							if(fileName != null) {
								// add to list
								ItemFolder router2 = findRouter(router.label);
								
								audioActive playbackInfoItem = new audioActive();
								playbackInfoItem.ipAddress = router.label;
								playbackInfoItem.text = fileName;
								playbackInfoItem.port = router.httpPort;
								playbackInfoItem.timeout = router.timeout;
								playbackInfoItem.username = router.userName;
								playbackInfoItem.password = router.password;
								playbackInfoItem.deviceName = router.httpPort;
								
								addToRouter(router2, playbackInfoItem);
							}
						}
					} else {
						// no logs
						String errorText = this.getResources().getString(R.string.recordingDataEmpty);
						ItemFolder router2 = findRouter(router.label);
						audioActive playbackInfoItem = new audioActive();
						playbackInfoItem.isMessage = true;
						playbackInfoItem.ipAddress = router.label;
						playbackInfoItem.text = errorText;
						playbackInfoItem.port = router.httpPort;
						playbackInfoItem.timeout = router.timeout;
						playbackInfoItem.username = router.userName;
						playbackInfoItem.password = router.password;
						playbackInfoItem.deviceName = router.httpPort;
						addToRouter(router2, playbackInfoItem);
					}
	            }

				// Rebuilds the rows so the new entries appear under the router's header.
				refreshAdapter();
				adapter.notifyDataSetChanged();
			} else {
				String errorText;
				ItemFolder router2;
				audioActive playbackInfoItem;

				// The message is chosen in order: login error first, then a desc of
				// "error_no_usb_device" (ignoring case), and network error for everything else.
				if (connector.isLoginError(false) == true) {
					errorText = this.getResources().getString(R.string.login_fail_password_not_match);
					
					router2 = findRouter(router.label);
					
					playbackInfoItem = new audioActive();
				} else if (folderInfo != null
						&& folderInfo.desc.equalsIgnoreCase("error_no_usb_device") == true){
					errorText = this.getResources().getString(R.string.noUSBStorage);
					
					router2 = findRouter(router.label);
					
					playbackInfoItem = new audioActive();

				}else {
					errorText = this.getResources().getString(R.string.Network_error);
					
					router2 = findRouter(router.label);
					
					playbackInfoItem = new audioActive();
				}

				// Marked as a message so onListItemClick ignores taps on it.
				playbackInfoItem.isMessage = true;
				playbackInfoItem.ipAddress = router.label;
				playbackInfoItem.text = errorText;
				playbackInfoItem.port = router.httpPort;
				playbackInfoItem.timeout = router.timeout;
				playbackInfoItem.username = router.userName;
				playbackInfoItem.password = router.password;
				playbackInfoItem.deviceName = router.httpPort;
				addToRouter(router2, playbackInfoItem);

				refreshAdapter();
			}
		} else {
			FileLogger.error("PlaybackRouterListActivity","ERROR get folder list callback null data!");
		}
	}

	private void handlePlaybackError(audioActive router, String message) {
		FileLogger.info("PlaybackRouterListActivity",
				"playback query error: " + message);

		// Errors are handled like an empty result: the user sees the no-file alert.
		handlePlaybackResult(router, null);
	}

	private void handlePlaybackResult(audioActive router,PlaybackInfo[] output) {
		// A payload that did not match its types arrives with a null router and is only logged.
		if (router == null) {
			FileLogger.error("PlaybackRouterListActivity", "null playback query!");
			return;
		}

		showProgress(false);
		// Null and empty results both close the dialog and show the same no-file alert.
		if (output == null) {
			FileLogger.info("PlaybackRouterListActivity",
					"playback query gets no result.");

			showAlertOnUiThread(getResources().getString(R.string.app_name),
					getResources().getString(R.string.nofile_dialog));

			return;
		} else if (output != null && output.length == 0) {
			FileLogger.info("PlaybackRouterListActivity",
					"playback query gets no result.");

			showAlertOnUiThread(getResources().getString(R.string.app_name),
					getResources().getString(R.string.nofile_dialog));

			return;
		} else {
			ArrayList<PlaybackRecord> recordingFileNames = new ArrayList<PlaybackRecord>();
			ArrayList<PlaybackRecord> snapshotFileNames = new ArrayList<PlaybackRecord>();

			// A record flagged as both snapshot and video goes into both lists, and one with
			// neither flag is dropped.
			for (int i = 0; i < output.length; i++) {
				if (output[i].isSnapshot) {
					snapshotFileNames.add(new PlaybackRecord(output[i]));
				}

				if (output[i].isVideo) {
					recordingFileNames.add(new PlaybackRecord(output[i]));
				}
			}

			String routerName = router.text;

			openPlaybackList(routerName, routerName,router.ipAddress,recordingFileNames, snapshotFileNames);
		}
	}
	
	/**
	 * Payloads that don't match the expected Pair types are passed on as nulls, and the
	 * target handler then logs and stops.
	 */
	private void handleUpdate(int msgType, Object obj)
	{
		// Code 101 goes to handleFolderList and 102 to the playback handlers; any other code is
		// logged.
		switch(msgType)
		{
		case 101:
			if (obj != null && obj instanceof HttpConnectorBase.Pair) {
				HttpConnectorBase.Pair pairs = (HttpConnectorBase.Pair)obj;
				// A Pair with a RouterDevice first is passed on, with its second value when it is
				// a FolderInfo and null otherwise.
				if (pairs.first instanceof RouterDevice) {
					if (pairs.second instanceof FolderInfo) {
						handleFolderList(
								(RouterDevice)pairs.first,
								(FolderInfo)pairs.second);
					} else {
						handleFolderList((RouterDevice)pairs.first, null);
					}
				} else {
					handleFolderList(null, null);
				}
			} else {
				handleFolderList(null, null);
			} 
			break;
		case 102:
			if (obj != null && obj instanceof HttpConnectorBase.Pair) {
				HttpConnectorBase.Pair pairs = (HttpConnectorBase.Pair)obj;
				// With an audioActive first, a PlaybackInfo array second means results, a String
				// means an error, and anything else is treated as no result.
				if (pairs.first instanceof audioActive) {
					if (pairs.second instanceof PlaybackInfo[]) {
						handlePlaybackResult(
								(audioActive)pairs.first,(PlaybackInfo[])pairs.second);
					} else if(pairs.second instanceof String) {
						handlePlaybackError(
								(audioActive)pairs.first, (String)pairs.second);
					} else{
						handlePlaybackResult(
								(audioActive)pairs.first,null);
					}
				} else {
					handlePlaybackResult(null, null);
				}
			} else {
				handlePlaybackResult(null, null);
			} 
			break;
		default:
			FileLogger.error("PlaybackRouterListActivity", "unknown update message: "+msgType+"!");
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back asks Group3 to go back and consumes the key; other keys get the default handling.
		case KeyEvent.KEYCODE_BACK: {
			((Group3)getParent()).goBack();
		}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
