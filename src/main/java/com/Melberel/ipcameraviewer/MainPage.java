/*
 * Runs the app's five-tab main screen and keeps one static instance of it that other pages reach
 * through static helpers. onCreate registers that instance, reuses the saved push token while
 * requesting a fresh one, builds the tabs, and opens the setup wizard on the first creation in a
 * process when no devices are stored. onResume reads the launch intent's push or mesh extras,
 * removes them, and then either opens the live, playback or player page for the device matched by
 * MAC, or stores a new device. A firmware check goes showAlert, then checkFirmware, then the
 * handler, then handleFirmwareResult; alertDialog, firmwareChecker and firmwareTargetGuid are
 * shared state that keeps a second check or dialog from starting while one is open. onDestroy
 * releases the shared connectors, databases and players only if this object is still the
 * registered instance.
 */
package com.Melberel.ipcameraviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpDownloader;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.database.ViewListDataHelper;
import com.Melberel.ipcameraviewer.model.DeviceGroup;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;

import java.util.ArrayList;

public class MainPage extends LocaleActivityGroup
{
    /**
     * Read once when the class loads; every debug log and debug toast below is gated on it.
     */
    private final static boolean DEBUG = ViewerConfig.debug;

	/**
	 * Holds the views pushed by replaceView. It starts empty, so until something is pushed popView
	 * finds one or fewer entries and Back finishes the page.
	 */
	private ArrayList<View> viewStack;

	/**
	 * Each of the five tabs has its own title, icon (Snap) and highlight (Top) view, taken from a
	 * separate inflation of the same row layout. updateTabIcons and refreshTabTitles rewrite these
	 * views in place.
	 */
	private TabHost tabHost;
	private TextView liveTitle, groupViewTitle, playbackTitle, settingTitle, aboutTitle;
	private ImageView liveSnap, groupViewSnap, playbackSnap, settingSnap, aboutSnap;
	private ImageView liveTop, groupViewTop, playbackTop, settingTop, aboutTop;
	private TabHost.TabSpec liveTabSpec, groupViewTabSpec, playbackTabSpec, settingTabSpec, aboutTabSpec;
	private LinearLayout liveTab, groupViewTab, playbackTab, settingTab, aboutTab;

    /**
     * Set to true in the token callback whether or not the request succeeded.
     */
    private boolean firebaseReady;

	/**
	 * Lets the tips dialog posted from onCreate show only once per page. It is saved and restored
	 * with the instance state, so a recreated page keeps the value it had.
	 */
	private boolean firstTimeLaunch = true;
	/**
	 * Static, so it outlives page recreation within the process. Only the first onCreate in a
	 * process may open the wizard; later ones select the live tab and post the tips dialog
	 * instead.
	 */
	public static boolean wizardShown = false;
	/**
	 * Mirrors the tips checkbox and is saved in instance state, so a tips dialog shown again after
	 * restore starts with the same tick.
	 */
	private boolean tipsDontShowAgain = false;

	/**
	 * Returns -1 while no page is registered; otherwise it returns the tab index, where 0 to 4
	 * follow the order the tabs were added in onCreate.
	 */
	public static int getCurrentTabIndex()
	{
		if (instance == null)
			return -1;

		return instance.tabHost.getCurrentTab();
	}

	/**
	 * The wizard is started for a result, and onActivityResult reloads the device list when it
	 * returns.
	 */
	public void showLiveTab()
	{
		tabHost.setCurrentTab(0);
		updateTabIcons();
		launchWizard();
	}

	/**
	 * Delegates to the live tab's group page. It is called after any activity result and after
	 * onNewIntent finds the device list marked synced.
	 */
	public void reloadDeviceList()
	{
		if (DEBUG)
			FileLogger.debug(TAG, "reload saved device list.");

		Group1 g1 = Group1.instance;
		g1.refreshDevicePage();
	}

	/**
	 * Relies on the static instance already being set, which onCreate does before calling this.
	 * The listener runs later, when the token request completes, not before this method returns.
	 */
	private void requestFirebaseToken(OnCompleteListener<InstanceIdResult> listener)
	{
	    if (DEBUG)
	        FileLogger.debug(TAG, "get firebase token...");

	    FirebaseApp.initializeApp(instance);

		FirebaseInstanceId.getInstance()
				.getInstanceId()
				.addOnCompleteListener(listener);
	}

	/**
	 * Registered in onCreate for local broadcasts with action "Saved_DeviceList_Change" and
	 * unregistered in onDestroy. The null check skips the refresh while the live tab's group page
	 * does not exist.
	 */
	private BroadcastReceiver savedDeviceReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
			Group1 g1 = Group1.instance;
			if (g1 != null)
				g1.refreshDevicePage();
	    }
	};

	/**
	 * Carries the five mesh extras from storeMeshExtras to a later copyMeshExtras. The fields hold
	 * the same strings the extras had.
	 */
	private static class MeshLaunchData
    {
        public String deviceName;
        public String ip;
        public String user;
        public String password;
        public String uid;
    }

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to the page being
	 * destroyed. Static helpers read it directly, so they can see a page that is finishing, unlike
	 * getInstance.
	 */
	private static MainPage instance;
	private boolean destroyed = false;
	private static final String TAG = "MainPage";
	/**
	 * Static and single-slot: a second storeMeshExtras replaces the first. It is cleared by the
	 * next copyMeshExtras that does not find mesh extras on its source intent.
	 */
	private static MeshLaunchData pendingMeshData;

	/**
	 * Treats a finishing page as absent, so callers never get a page that is on its way out.
	 */
	public static MainPage getInstance()
	{
		if ((instance == null) || instance.isFinishing())
			return null;

		return instance;
	}

    public static boolean isUnavailable()
    {
        return (instance == null) || instance.isFinishing();
    }
	
	/**
	 * The one firmware dialog allowed at a time. While it is non-null, showAlert does nothing, and
	 * the tail of handleFirmwareResult leaves the check state for the dialog's buttons to clear.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * Non-null from the start of checkFirmware until the result is handled or a dialog button is
	 * pressed; checkFirmware refuses a second check while it is set.
	 */
	private HttpDownloader firmwareChecker = null;
	/**
	 * Device guid of the check in progress. It is read when the result arrives and again when the
	 * upgrade button is pressed.
	 */
	private String firmwareTargetGuid = null;
	
	private AlertDialog tipsDialog = null;
	
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the page. Messages go to whatever page is registered when they arrive, not
	 * necessarily the one that started the check, and they are dropped once that page is destroyed
	 * or none is registered.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if ((instance != null) && (!instance.destroyed))
			{
			    instance.handleUpdate(msg.what, msg.obj);
			}
		}
	};

	/**
	 * A stream view already in front is finished first, so the new one takes its place. The device
	 * is looked up again by deviceId, and only its label is sent, as a one-item list opened at
	 * position 0.
	 */
	private void launchStreamView(String deviceId, String ipAddr, int group)
    {
		Activity a = MyApplication.getCurrentActivity();

		if ((a != null) && (a instanceof StreamViewActivity))
		{
		    if (DEBUG)
		        FileLogger.debug(TAG, "shutdown live view page now...");

		    a.finish();
		}

        if (DEBUG)
            FileLogger.debug(TAG, "launch stream view");

		ArrayList<String> list = new ArrayList<String>();

        list.add(DeviceDataHelper.getInstance(this).getDevice(deviceId).label);
        
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putStringArrayList("list", list);
        bundle.putInt("position", 0);
        intent.putExtras(bundle);
        intent.setClass(this, StreamViewActivity.class);
        startActivity(intent);
    }
	
	/**
	 * IsFromPush is set to true and FileListData is left empty, so the list page gets the event's
	 * date parts and type instead of a file list. The flags start it as a new task and clear any
	 * activities above an existing copy of it.
	 */
	private void launchPlayback(String id, String eventTime, String storageType, String playbackType, int year, int month, int day)
    {
		Activity a = MyApplication.getCurrentActivity();

		if ((a != null) && (a instanceof PlaybackVideoListActivity))
		{
			if (DEBUG)
				FileLogger.debug(TAG, "shutdown playback page now...");

		    a.finish();
		}

        if (DEBUG)
            FileLogger.debug(TAG, "launch playback");

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

		bundle.putString("FileListData", "");
		bundle.putString("StorageType", storageType);
		bundle.putBoolean("IsFromPush", true);
		bundle.putString("EventTime", eventTime);
		bundle.putString("DeviceGuid", id);
		bundle.putInt("Year", year);
		bundle.putInt("Month", month);
		bundle.putInt("Date", day);
		bundle.putString("Type", playbackType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        intent.setClass(this, PlaybackVideoListActivity.class);
        startActivity(intent);
    }

	/**
	 * An open player is finished first. fileName is the recording's path on the camera, played
	 * from the camera's download URL as the playback list plays a clip.
	 */
	private void launchPlayer(String id, String eventTime, String fileName)
	{
		Activity a = MyApplication.getCurrentActivity();
		HttpConnector connector = HttpConnector.getInstance(id);

		// Without a connector for the device there is no download URL, so no player opens and the
		// current player is left running.
		if (connector == null)
			return;

		if ((a != null) && (a instanceof SenaoVideoPlayer))
		{
			if (DEBUG)
				FileLogger.debug(TAG, "shutdown player page now...");

		    a.finish();
		}

        if (DEBUG)
            FileLogger.debug(TAG, "launch player");

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

		// Only the model the check accepts gets the vrmode extra; other players get no such key.
		if (ViewerConfig.isEws1255Model(connector))
			bundle.putBoolean("vrmode", true);

		// Exactly one leading slash is dropped before appending: "/rec/a.mp4" and "rec/a.mp4" both
		// add "rec/a.mp4" after the download URL.
		bundle.putString("path", connector.getHostUrls().getDownloadUrl()
				+ (fileName.startsWith("/") ? fileName.substring(1) : fileName));
        intent.putExtras(bundle);
        intent.setClass(this, SenaoVideoPlayer.class);
        startActivity(intent);
	}

    private void launchGuide()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.setClass(this, GuideActivity.class);
        startActivity(intent);
    }

	/**
	 * All five highlights are turned off first, so exactly one is on afterwards when the index is
	 * 0 to 5. Index 5 lights the live tab like 0, and any other index leaves all of them off.
	 * Every case resets the same five icons.
	 */
	private void updateTabIcons()
	{
		int index = tabHost.getCurrentTab();

		liveTop.setBackgroundResource(R.drawable.btn_tab_off);
		groupViewTop.setBackgroundResource(R.drawable.btn_tab_off);
		playbackTop.setBackgroundResource(R.drawable.btn_tab_off);
		settingTop.setBackgroundResource(R.drawable.btn_tab_off);
		aboutTop.setBackgroundResource(R.drawable.btn_tab_off);

		switch (index)
        {
            case 0:
            case 5:
                liveSnap.setBackgroundResource(R.drawable.btn_tab_liveview);
                groupViewSnap.setBackgroundResource(R.drawable.btn_tab_groupview);
                playbackSnap.setBackgroundResource(R.drawable.btn_tab_playback);
                settingSnap.setBackgroundResource(R.drawable.btn_tab_setting);
                aboutSnap.setBackgroundResource(R.drawable.btn_tab_about);
                liveTop.setBackgroundResource(R.drawable.btn_tab_on);
                break;
            case 1:
                liveSnap.setBackgroundResource(R.drawable.btn_tab_liveview);
                groupViewSnap.setBackgroundResource(R.drawable.btn_tab_groupview);
                playbackSnap.setBackgroundResource(R.drawable.btn_tab_playback);
                settingSnap.setBackgroundResource(R.drawable.btn_tab_setting);
                aboutSnap.setBackgroundResource(R.drawable.btn_tab_about);
                groupViewTop.setBackgroundResource(R.drawable.btn_tab_on);
                break;
            case 2:
                liveSnap.setBackgroundResource(R.drawable.btn_tab_liveview);
                groupViewSnap.setBackgroundResource(R.drawable.btn_tab_groupview);
                playbackSnap.setBackgroundResource(R.drawable.btn_tab_playback);
                settingSnap.setBackgroundResource(R.drawable.btn_tab_setting);
                aboutSnap.setBackgroundResource(R.drawable.btn_tab_about);
                playbackTop.setBackgroundResource(R.drawable.btn_tab_on);
                break;
            case 3:
                liveSnap.setBackgroundResource(R.drawable.btn_tab_liveview);
                groupViewSnap.setBackgroundResource(R.drawable.btn_tab_groupview);
                playbackSnap.setBackgroundResource(R.drawable.btn_tab_playback);
                settingSnap.setBackgroundResource(R.drawable.btn_tab_setting);
                aboutSnap.setBackgroundResource(R.drawable.btn_tab_about);
                settingTop.setBackgroundResource(R.drawable.btn_tab_on);
                break;
            case 4:
                liveSnap.setBackgroundResource(R.drawable.btn_tab_liveview);
                groupViewSnap.setBackgroundResource(R.drawable.btn_tab_groupview);
                playbackSnap.setBackgroundResource(R.drawable.btn_tab_playback);
                settingSnap.setBackgroundResource(R.drawable.btn_tab_setting);
                aboutSnap.setBackgroundResource(R.drawable.btn_tab_about);
                aboutTop.setBackgroundResource(R.drawable.btn_tab_on);
                break;
        }
	}

	/**
	 * Static and a no-op without a registered page. The strings come from c's resources, so the
	 * titles follow whatever locale that context carries.
	 */
	public static void refreshTabTitles(Context c)
	{
		if (instance == null)
			return;

		instance.liveTitle.setText(c.getResources().getString(R.string.tab_live));
		instance.groupViewTitle.setText(c.getResources().getString(R.string.tab_group_view));
		instance.playbackTitle.setText(c.getResources().getString(R.string.tab_play_back));
		instance.settingTitle.setText(c.getResources().getString(R.string.tab_setting));
		instance.aboutTitle.setText(c.getResources().getString(R.string.tab_about));
	}
	
	/**
	 * A device counts as a duplicate by its uid when uid is not empty, and otherwise by host
	 * address together with port 9090. onResume passes etName, strIP, strUser, strPassword and
	 * strUID in that order, so the stored device gets etName as name, strIP as host, strUser as
	 * user name, strPassword as password and strUID as detail.
	 */
	private void addDevice(String ip, String mac, String localIp, String name, String uid)
	{
		final DeviceDataHelper deviceDataHelper = DeviceDataHelper.getInstance(this);
		boolean dupl = true;

		if (!uid.isEmpty())
		    dupl = deviceDataHelper.hasUid(uid);
		else if (uid.isEmpty())
            dupl = deviceDataHelper.hasAddressAndPort(mac, 9090);

		if (!dupl)
		{
		    if (DEBUG)
		        FileLogger.debug(TAG, "add new device " + ip + "...");

	        final IpCamDevice ipCamDevice = new IpCamDevice();

			ipCamDevice.name = ip;
	        ipCamDevice.hostAddress = mac;
	        ipCamDevice.httpPort = "9090";
			ipCamDevice.userName = localIp;
			ipCamDevice.password = name;
	        ipCamDevice.detail = uid;
	        
	        // A failed insert is only logged; the device page refresh below still runs.
	        if (deviceDataHelper.insertDevice(ipCamDevice) == -1L)
			    FileLogger.error(TAG, "sqlite: insert ipcam failed!");

			Activity a = MyApplication.getCurrentActivity();

			// Only a device page that is currently in front is refreshed. If any other page is in
			// front, the new device appears the next time the list loads.
			if ((a != null) && (a instanceof DevicePageActivity))
			{
				if (DEBUG)
					FileLogger.debug(TAG, "add device OK, refresh device list now...");

			    ((DevicePageActivity)a).handleActivityResult(0, 2, null);
			}
		}
	}

    /**
     * Lets the first onResume skip the language re-init, so it only runs on later resumes.
     */
    private boolean firstResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bottomtab);
		viewStack = new ArrayList<View>();
        // Must be set before requestFirebaseToken, which passes the static instance to
        // FirebaseApp.initializeApp.
        instance = this;

        // Reinitializes the app's services when the connectivity receiver is not active, for
        // example when this page is created without going through the splash screen.
        if (!ConnectivityReceiver.isActive())
        {
            FileLogger.info(TAG, "redo init for connectivity.");

            SplashActivity.initAppServices(this);
        }

        final SharedPreferences settings = getSharedPreferences("Preference", 0);
        String registrationId = settings.getString("registrationId", "");
        // the token an earlier run saved stands until the request below brings the current one
        ViewerConfig.setToken(registrationId);

        // The callback writes the new token with commit, so it is on disk before ViewerConfig gets
        // it. A failure is only logged, and the saved token stays in use.
        requestFirebaseToken(new OnCompleteListener<InstanceIdResult>()
		{
			@Override
			public void onComplete(Task<InstanceIdResult> task)
			{
				if (!task.isSuccessful())
				{
					FileLogger.warnException(TAG, "getInstanceId failed", task.getException());
				}
				else
				{
					String token = task.getResult().getToken();

					getSharedPreferences("Preference", 0)
							.edit()
							.putString("registrationId", token)
							.commit();

					ViewerConfig.setToken(token);

			        if (DEBUG)
			        {
						FileLogger.error(TAG, "get firebase token: " + token);
						Toast.makeText(MainPage.this, "get firebase token: " + token, Toast.LENGTH_SHORT).show();
			        }
				}

                firebaseReady = true;
			}
		});
        
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(savedDeviceReceiver, new IntentFilter("Saved_DeviceList_Change"));

		// TabHost.setup must receive the local activity manager because each tab's content is an
		// activity intent; without it, adding those tabs fails.
		LayoutInflater factory;

		(tabHost = (TabHost)findViewById(R.id.edit_item_tab_host)).setup(this.getLocalActivityManager());

		// Each tab inflates its own copy of the row layout, so the five tabs get separate title
		// and image views even though they share the view ids.
		factory = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View liveView = factory.inflate(R.layout.tab_row_item, null);
		factory = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View groupView = factory.inflate(R.layout.tab_row_item, null);
		factory = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View playbackView = factory.inflate(R.layout.tab_row_item, null);
		factory = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View settingView = factory.inflate(R.layout.tab_row_item, null);
		factory = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View aboutView = factory.inflate(R.layout.tab_row_item, null);

		liveTab = (LinearLayout)liveView.findViewById(R.id.LinearLayout01);
		groupViewTab = (LinearLayout)groupView.findViewById(R.id.LinearLayout01);
		playbackTab = (LinearLayout)playbackView.findViewById(R.id.LinearLayout01);
		settingTab = (LinearLayout)settingView.findViewById(R.id.LinearLayout01);
		aboutTab = (LinearLayout)aboutView.findViewById(R.id.LinearLayout01);

		liveTitle = (TextView)liveView.findViewById(R.id.textViewTitle);
		groupViewTitle = (TextView)groupView.findViewById(R.id.textViewTitle);
		playbackTitle = (TextView)playbackView.findViewById(R.id.textViewTitle);
		settingTitle = (TextView)settingView.findViewById(R.id.textViewTitle);
		aboutTitle = (TextView)aboutView.findViewById(R.id.textViewTitle);

		liveTitle.setText(this.getResources().getString(R.string.tab_live));
		liveSnap = (ImageView)liveView.findViewById(R.id.imageViewSnap);
        liveTop = (ImageView)liveView.findViewById(R.id.imageViewTop);
        groupViewTitle.setText(this.getResources().getString(R.string.tab_group_view));
		groupViewSnap = (ImageView)groupView.findViewById(R.id.imageViewSnap);
        groupViewTop = (ImageView)groupView.findViewById(R.id.imageViewTop);
        playbackTitle.setText(this.getResources().getString(R.string.tab_play_back));
        playbackSnap = (ImageView)playbackView.findViewById(R.id.imageViewSnap);
		playbackTop = (ImageView)playbackView.findViewById(R.id.imageViewTop);
		settingTitle.setText(this.getResources().getString(R.string.tab_setting));
        settingSnap = (ImageView)settingView.findViewById(R.id.imageViewSnap);
		settingTop = (ImageView)settingView.findViewById(R.id.imageViewTop);
		aboutTitle.setText(this.getResources().getString(R.string.tab_about));
        aboutSnap = (ImageView)aboutView.findViewById(R.id.imageViewSnap);
		aboutTop = (ImageView)aboutView.findViewById(R.id.imageViewTop);


		// Tags "1" to "5" are only labels; tab indices 0 to 4 come from the order of addTab. Each
		// tab hosts a group activity started with CLEAR_TOP.
		liveTabSpec = tabHost.newTabSpec("1");
		liveTabSpec.setIndicator(liveView);
		liveTabSpec.setContent(new Intent(this, Group1.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(liveTabSpec);
		// On ACTION_UP the tab is selected and tracked before the icons are refreshed. CANCEL and
		// OUTSIDE only refresh the icons, and any other action returns at once. Every path returns
		// false, so the touch still reaches the tab widget. The four listeners below follow the
		// same pattern.
		liveTab.setOnTouchListener(new View.OnTouchListener()
									{
										@Override
										public boolean onTouch(View v, MotionEvent event) 
										{	
											switch (event.getAction()) 
											{
											case MotionEvent.ACTION_UP:
												tabHost.setCurrentTab(0);
												ViewerConfig.trackEvent(instance, null, "Select tab bar “Live View” item", null);
												break;
											case MotionEvent.ACTION_CANCEL:
											case MotionEvent.ACTION_OUTSIDE:
												break;
											default:
												return false;
										}
									
										updateTabIcons();
	
										return false;
									}
								});
		// Tab index 1.
		groupViewTabSpec = tabHost.newTabSpec("2");
		groupViewTabSpec.setIndicator(groupView);
		groupViewTabSpec.setContent(new Intent(this, Group2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(groupViewTabSpec);
		groupViewTab.setOnTouchListener(new View.OnTouchListener()
										{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
			    switch (event.getAction())
                {
					case MotionEvent.ACTION_UP:
						tabHost.setCurrentTab(1);
                        ViewerConfig.trackEvent(instance, null, "Select tab bar “Group view” item", null);
                        break;
					case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        return false;
				}
			    
				updateTabIcons();

				return false;
			}
		});
		// Tab index 2; requestPermission and onRequestPermissionsResult route through Group3 when
		// this tab is current.
		playbackTabSpec = tabHost.newTabSpec("3");
		playbackTabSpec.setIndicator(playbackView);
		playbackTabSpec.setContent(new Intent(this, Group3.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(playbackTabSpec);
		playbackTab.setOnTouchListener(new View.OnTouchListener()
										{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
			        case MotionEvent.ACTION_UP:
                        tabHost.setCurrentTab(2);
                        ViewerConfig.trackEvent(instance, null, "Select tab bar “Playback” item", null);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        return false;
				}
				
				updateTabIcons();

				return false;
			}
		});

		// Tab index 3.
		settingTabSpec = tabHost.newTabSpec("4");
		settingTabSpec.setIndicator(settingView);
		settingTabSpec.setContent(new Intent(this, Group4.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(settingTabSpec);
		settingTab.setOnTouchListener(new View.OnTouchListener()
										{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
			    switch (event.getAction())
                {
					case MotionEvent.ACTION_UP:
						tabHost.setCurrentTab(3);
                        ViewerConfig.trackEvent(instance, null, "Select tab bar “Settings” item", null);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
					    break;
                    default:
                        return false;
				}

			    updateTabIcons();
				
				return false;
			}
		});

		// Tab index 4, the last one, so updateTabIcons case 5 never matches a tab added here.
		aboutTabSpec = tabHost.newTabSpec("5");
		aboutTabSpec.setIndicator(aboutView);
		aboutTabSpec.setContent(new Intent(this, Group5.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(aboutTabSpec);
		aboutTab.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
			    switch (event.getAction())
                {
					case MotionEvent.ACTION_UP:
						tabHost.setCurrentTab(4);
                        ViewerConfig.trackEvent(instance, null, "Select tab bar “About” item", null);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
					    break;
                    default:
                        return false;
				}

			    updateTabIcons();
				
				return false;
			}
		});

		// On the first creation in a process, the wizard opens only when no device is stored, and
		// wizardShown is set either way. On later creations the tips dialog is posted, so it runs
		// after onCreate returns and only while firstTimeLaunch is still true.
		if (!wizardShown)
        {
            if (DeviceDataHelper.getInstance(this).getAllDevices().isEmpty())
                launchWizard();

            wizardShown = true;
        }
		else
        {
			tabHost.setCurrentTab(0);

			tabHost.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (firstTimeLaunch)
					{
						firstTimeLaunch = false;
						showTipsDialog();
					}
				}
			});
        }

        // Runs last, so the highlight matches whichever tab ended up current.
        updateTabIcons();
    }
    
	/**
	 * destroyed is set first, so messages still queued for the handler are ignored. Shared
	 * resources are released only if this object is still the registered instance. A newer page
	 * that already replaced it keeps its own receiver, connectors, databases and players.
	 */
	@Override
	protected void onDestroy() 
	{
	    FileLogger.error(TAG, "destroying now...");

        destroyed = true;

        super.onDestroy();

        boolean self = (instance == this);

		// Unregistered on every path, because each page registered its own receiver in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(savedDeviceReceiver);

		if (self)
		{
            FileLogger.error(TAG, "destroying static instances...");

			// Cleared before the teardown, so static helpers and queued handler messages stop
			// reaching this page while the shared state is released.
			instance = null;

            HttpConnector.releaseAll();

            if (firmwareChecker != null)
				firmwareChecker.cancel();

			DeviceDataHelper.close();
			RouterDataHelper.close();
			ViewListDataHelper.destroy();
            IpCamDevice.clearItems();
            RouterDevice.clearRouters();
			DeviceGroup.getInstance().clearItems();
			DeviceGroup.getSecondary().clearItems();
			SenaoMediaPlayer.releaseAll();
			HttpDownloader.deinit();

			// Done last, after all the stores and players above are released.
			ConnectivityReceiver.deinit();
        }

        FileLogger.error(TAG, "destroying done.");
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) 
	{
	    if (DEBUG)
	        FileLogger.debug(TAG, "onNewIntent");

		super.onNewIntent(newIntent);
		
		// setIntent makes the onResume that follows read this intent's extras instead of the old
		// ones.
		setIntent(newIntent);
		tabHost.setCurrentTab(0);
		updateTabIcons();

		// The synced flag is cleared before the reload, so a later onNewIntent reloads again only
		// if the flag is set once more.
		if (IpCamDevice.isSynced())
        {
            IpCamDevice.markUnsynced();

            reloadDeviceList();
        }
	}

    @Override
    protected void onPause()
    {
        if (DEBUG)
            FileLogger.debug(TAG, "onPause");

        super.onPause();
    }

    @Override
	protected void onResume()
	{
        if (DEBUG)
            FileLogger.debug(TAG, "onResume");

		super.onResume();

		// The mode flags are read before any extras are removed. A push intent whose three mode
		// flags are all false falls through to the mesh check below.
		final Intent intent = this.getIntent();
		final boolean eventLive = intent.getBooleanExtra("EventLive", false);
		final boolean eventPlayback = intent.getBooleanExtra("EventPlayback", false);
		final boolean eventPlayer = intent.getBooleanExtra("EventPlayer", false);
		final boolean eventMesh = intent.getBooleanExtra("EventMesh", false);

		if (intent.getBooleanExtra("HaveEvent", false))
		{
			if (DEBUG)
				FileLogger.debug(TAG, "launched from push");

			final String id = intent.getStringExtra("DeviceMac");
			final String etype = intent.getStringExtra("Type");
			final String dataTime = intent.getStringExtra("EventTime");

			// The push extras are removed and the intent stored back, so a later resume of the
			// same intent does not replay the event. Year, Month, Date, EventTimeData, StorageType
			// and Path are still present here for the branches below to read.
			intent.removeExtra("EventLive");
			intent.removeExtra("EventPlayback");
			intent.removeExtra("EventPlayer");
			intent.removeExtra("HaveEvent");
			intent.removeExtra("DeviceMac");
			intent.removeExtra("DeviceName");
			intent.removeExtra("EventType");
			intent.removeExtra("Type");
			intent.removeExtra("EventTime");

			this.setIntent(intent);

			// Each push branch returns, which skips the mesh handling and the language re-init for
			// this resume.
			if (eventLive)
			{
				openLiveByMac(id);
				return;
			}
			else if (eventPlayback)
			{
				// A missing date part reads as 0. These extras are removed right after they are
				// read.
				final int eYear = intent.getIntExtra("Year", 0);
				final int eMonth = intent.getIntExtra("Month", 0);
				final int eDate = intent.getIntExtra("Date", 0);
				final String eventTimeData = intent.getStringExtra("EventTimeData");
				final String storageType = intent.getStringExtra("StorageType");

				intent.removeExtra("EventTimeData");
				intent.removeExtra("StorageType");
				intent.removeExtra("Year");
				intent.removeExtra("Month");
				intent.removeExtra("Date");

				openPlaybackByMac(id, eventTimeData, storageType, etype, eYear, eMonth, eDate);
				return;
			}
			else if (eventPlayer)
			{
				// The Path extra is the recording path that launchPlayer appends to the device's
				// download URL.
				final String eventId = intent.getStringExtra("Path");

				intent.removeExtra("Path");
				openPlayerByMac(id, dataTime, eventId);
				return;
			}
		}

		// Reached when there is no push event or none of the push modes matched. The mesh extras,
		// EventMesh included, are removed before the device is added, so one intent adds at most
		// one device.
		if (eventMesh)
        {
            if (DEBUG)
                FileLogger.debug(TAG, "launched from Mesh");

			final String etName = intent.getStringExtra("etName");
			final String strIP = intent.getStringExtra("strIP");
			final String strUser = intent.getStringExtra("strUser");
			final String strPassword = intent.getStringExtra("strPassword");
			final String strUID = intent.getStringExtra("strUID");

			intent.removeExtra("etName");
			intent.removeExtra("strIP");
			intent.removeExtra("strUser");
			intent.removeExtra("strPassword");
			intent.removeExtra("strUID");
			intent.removeExtra("EventMesh");

			addDevice(etName, strIP, strUser, strPassword, strUID);
        }

		// The first resume only clears the flag; each later resume reapplies the app language from
		// the application context.
		if (firstResume)
        	firstResume = false;
		else
            EnViewerUtil.initAppLanguage(getApplicationContext());
	}
	
	/**
	 * The MAC is mapped to a stored device, and its label is passed on as the device id. An
	 * unknown MAC opens nothing.
	 */
	private void openLiveByMac(String id)
	{
		if (DEBUG)
			FileLogger.debug(TAG, "enter live page by mac");

        final IpCamDevice ipcamera = DeviceDataHelper.getInstance(this).getDeviceByMac(id);

        if (ipcamera != null)
            launchStreamView(ipcamera.label, ipcamera.name, -1);
	}

	/**
	 * Same MAC lookup as openLiveByMac; an unknown MAC opens nothing.
	 */
	private void openPlaybackByMac(String id, String eventTime, String storageType, String etype, int year, int month, int day)
	{
		if (DEBUG)
			FileLogger.debug(TAG, "enter playback by mac");

        final IpCamDevice ipcamera = DeviceDataHelper.getInstance(this).getDeviceByMac(id);

        if (ipcamera != null)
            launchPlayback(ipcamera.label, eventTime, storageType, etype, year, month, day);
	}
	
	/**
	 * Same MAC lookup; the player is then skipped as well if the device has no connector.
	 */
	private void openPlayerByMac(String id, String eventTime, String path)
	{
		if (DEBUG)
			FileLogger.debug(TAG, "enter player");

        final IpCamDevice ipcamera = DeviceDataHelper.getInstance(this).getDeviceByMac(id);

        if (ipcamera != null)
            launchPlayer(ipcamera.label, eventTime, path);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The tips keys are written only when a tips dialog was created, so a restore without them
		// reads false for both.
		outState.putInt("sel_tab", tabHost.getCurrentTab());
		outState.putBoolean("FirstTimeLaunch", firstTimeLaunch);

		if (tipsDialog != null)
		{
			outState.putBoolean("IsAlertTipsShow", tipsDialog.isShowing());
			outState.putBoolean("TipsAlertDontShowAgainChecked", tipsDontShowAgain);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// A missing key reads as 0, the live tab.
		int index = savedInstanceState.getInt("sel_tab");
		
		tabHost.setCurrentTab(index);
		updateTabIcons();

		boolean isAlertTipsShow = savedInstanceState.getBoolean("IsAlertTipsShow");
		firstTimeLaunch = savedInstanceState.getBoolean("FirstTimeLaunch");
		tipsDontShowAgain = savedInstanceState.getBoolean("TipsAlertDontShowAgainChecked");

		// The dialog is rebuilt from the restored tick state. showTipsDialog still does not show
		// it if "checked" was already stored.
		if (isAlertTipsShow)
		    showTipsDialog();
	}
	
	/**
	 * The content view is pushed onto viewStack. popView shows the view below it, and Back
	 * finishes the page when no earlier pushed view remains below it.
	 */
	public void replaceView(View v) 
	{
		viewStack.add(v);
		setContentView(v);
	}

	/**
	 * With two views pushed, the first Back removes the second and shows the first, and the next
	 * Back finishes the page, because one entry remains.
	 */
	public void popView() 
	{
		if (viewStack.size() > 1)
        {
			viewStack.remove(viewStack.size()-1);
			setContentView(viewStack.get(viewStack.size()-1));
		}
		else 
		{
			this.finish();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		this.popView();
	}

	/**
	 * Request code 100. Whatever the result, onActivityResult reloads the device list.
	 */
	private void launchWizard()
    {
		startActivityForResult(new Intent(this, WizardMainActivity.class), 100);
	}
	
	/**
	 * Receives the result of the check started by checkFirmware. ver is compared with one fixed
	 * location, and any other value sets fromScapi for parsing. changeLog "0" means no dialog, and
	 * the connector stops asking for firmware detection. With a non-null info, an empty version
	 * gives a single-button notice and any other version gives an upgrade prompt.
	 */
	private void handleFirmwareResult(String ver, String changeLog)
	{
        HttpConnector hc = null;
        final String guid = firmwareTargetGuid;

        if (guid != null)
            hc = HttpConnector.getInstance(guid);

        // With no target connector, the method only logs and clears the check state at the end.
        if (hc == null)
        {
            if (DEBUG)
            {
                FileLogger.error(TAG, "fail to get target device for RES=" + changeLog);
            }
        }
		else if ((changeLog != null) && (ver != null))
		{
			if (!changeLog.equals("0"))
			{
				boolean fromScapi = !ver.equals("http://firmware.vendor.example/epg/lastfwlist.php");
				final EnViewerUtil.FirmwareInfo info = EnViewerUtil.parseFirmwareInfo(fromScapi, changeLog);

				// When parsing returns null, no dialog is shown and the tail clears the check
				// state.
				if (info != null)
				{
				    hc.setFwdetNeed(false);

                    Activity topActivity = getTopActivity();

                    // Any earlier dialog is dismissed before it is replaced, so only one dialog
                    // stays open.
                    if (alertDialog != null)
                        alertDialog.dismiss();

                    if (info.version.equals(""))
                    {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);

                        builder.setTitle(topActivity.getResources().getString(R.string.firmware_detect_title));
                        builder.setMessage(topActivity.getResources().getString(R.string.firmware_detect_describe_1) + info.version + topActivity.getString(R.string.firmware_detect_describe_2));
                        builder.setPositiveButton(topActivity.getResources().getString(R.string.Ok), new
                                DialogInterface
                                        .OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();

                                                alertDialog = null;
                                                firmwareChecker = null;
                                                firmwareTargetGuid = null;
                                            }
                                        });
                        builder.setCancelable(false);
                        alertDialog = builder.show();
                    }
                    else
                    {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);

                        builder.setTitle(topActivity.getResources().getString(R.string.firmware_detect_title_new));
                        builder.setMessage(topActivity.getResources().getString(R.string.firmware_detect_describe_new_1) + info.version + topActivity.getString(R
                                .string.firmware_detect_describe_new_2) + "\n\n" + topActivity.getResources().getString(R.string.firmware_detect_note));
                        builder.setNegativeButton(topActivity.getResources().getString(R.string.firmware_upgrade_dialog_cancel), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();

                                        alertDialog = null;
                                        firmwareChecker = null;
                                        firmwareTargetGuid = null;
                                    }
                                });
                        builder.setPositiveButton
                                (topActivity.getResources().getString(R.string.firmware_upgrade_dialog_ok), new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // firmwareTargetGuid is read again at click time. If it
                                        // was cleared or the device is gone, the method returns
                                        // without dismissing, and the dialog stays open.
                                        Activity topActivity = getTopActivity();
                                        ViewerConfig.trackEvent(topActivity, null, "Firmware upgrade click", null);

                                        DeviceDataHelper deviceHelper = DeviceDataHelper.getInstance(topActivity);
                                        IpCamDevice item = null;

                                        if (firmwareTargetGuid != null)
                                        {
                                            item = deviceHelper.getDevice(firmwareTargetGuid);
                                            HttpConnector.getInstance(firmwareTargetGuid);
                                        }

                                        if (item == null)
                                        {
											if (DEBUG)
												FileLogger.error(TAG, "IP cam device info missing!");

                                            return;
                                        }

                                        Intent intent = new Intent(topActivity, FirmwareUpgradeActivity.class);
                                        Bundle bundle = new Bundle();

                                        // The check state is cleared before the upgrade page
                                        // starts, so a new check can begin while it is open.
                                        dialog.dismiss();

                                        alertDialog = null;
                                        firmwareChecker = null;
                                        firmwareTargetGuid = null;

                                        bundle.putString("version", info.version);
                                        bundle.putString("releasedate", info.releaseDate);
                                        bundle.putString("changelog", info.changeLog);
                                        bundle.putString("id", info.fwId);
										bundle.putString("guid", item.label);
                                        intent.putExtras(bundle);

                                        topActivity.startActivity(intent);
                                    }
                                });
                        builder.setCancelable(false);
						
						// If show throws, alertDialog is set to null, so the tail below clears the
						// check state instead of leaving firmwareChecker set.
						try
						{
							alertDialog = builder.show();
						}
						catch (Exception ex)
						{
							if (DEBUG)
								FileLogger.logException(TAG, ex);

							alertDialog = null;
						}
                    }
                }
            }
            else
            {
                // The "0" result still turns off detection for this device.
                hc.setFwdetNeed(false);
                if (DEBUG)
                {
                    FileLogger.error(TAG, "No new firmware for " + hc.getDeviceName());
                }
            }
        }
		else
		{
            if (DEBUG)
            {
                FileLogger.error(TAG, "fail to get f/w info for " + hc.getDeviceName());
            }
		}

        // A dialog that is still showing clears the state through its own buttons. Without one,
        // the state is cleared here, so checkFirmware can run again.
        if (alertDialog == null)
		{
            firmwareChecker = null;
            firmwareTargetGuid = null;
        }
	}

	/**
	 * Only one check runs at a time. When the device has no connector yet, one is built from its
	 * stored fields. firmwareTargetGuid is set before the downloader starts, so it is already in
	 * place when the result reaches handleUpdate.
	 */
	private void checkFirmware(String guid)
	{
		if (firmwareChecker != null)
        {
            if (DEBUG)
                FileLogger.warn(TAG, "duplicated request for firmware check!");

            return;
        }
			
		HttpConnector hc = HttpConnector.getInstance(guid);

		if (hc == null)
        {
            IpCamDevice device = DeviceDataHelper.getInstance(this).getDevice(guid);

            hc = HttpConnector.getInstance(device.detail, device.hostAddress, device.userName,
                    device.password, device.label, device.location, device.name, device.httpPort, device.model, false);
        }

		if (hc == null)
		{		
			if (DEBUG)
				FileLogger.error(TAG, "detect firmware for " + guid + " failed!");

			return;
		}

		firmwareTargetGuid = guid;

		if (DEBUG)
			FileLogger.info(TAG, "try detect firmware before streaming for " + hc.getDeviceName() + "...");

		// The downloader gets this page's handler and the value 100, which handleUpdate matches to
		// route the reply to handleFirmwareResult.
		firmwareChecker = EnViewerUtil.createFirmwareDownloader(hc.getModelName(), hc.getFirmware(), "ipcam", handler, 100);
	}

	/**
	 * For 100, a Pair gives first as ver and second as changeLog. Any other object gives (null,
	 * null), which only logs and then clears the check state. Other values of what are ignored.
	 */
	private void handleUpdate(int what, Object obj)
	{
		if (DEBUG)
			FileLogger.debug(TAG, "get update message: " + what);

	    switch (what)
        {
            case 100:
                if ((obj != null) && (obj instanceof HttpConnectorBase.Pair))
                {
                    HttpConnectorBase.Pair p = (HttpConnectorBase.Pair)obj;

                    handleFirmwareResult((String)p.first, (String)p.second);
                }
                else
                    handleFirmwareResult(null, null);
                break;
        }
	}
	
	/**
	 * Both buttons store "checked" or "NOT checked" under skipMessage in the
	 * "show_tips_when_begin" preferences, and the Go button also opens the guide. The dialog is
	 * shown only while the stored value is not "checked", ignoring case; when nothing is stored it
	 * defaults to "NOT checked". tipsDialog is left unchanged when the dialog is skipped.
	 */
	private void showTipsDialog()
	{
                AlertDialog.Builder builder = new AlertDialog.Builder(tabHost.getContext());
                View customView = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.checkbox_not_show_again, null);
                final CheckBox checkBox = (CheckBox) customView.findViewById(R.id.skip);

				checkBox.setChecked(tipsDontShowAgain);

				checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (checkBox.isChecked())
							tipsDontShowAgain = true;
						else
							tipsDontShowAgain = false;
					}
				});

				builder.setView(customView);

                String title = MainPage.this.getResources().getString(R.string.hint);
                String msg = MainPage.this.getResources().getString(R.string.go_quickstart_confirm);
                final String confirm = MainPage.this.getResources().getString(R.string.go);
                final String cancel = MainPage.this.getResources().getString(R.string.Cancel);

                builder.setTitle(title);
                builder.setMessage(Html.fromHtml(msg));
                builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String checkState = "NOT checked";

                        if (checkBox.isChecked()) {
                            checkState = "checked";
                        }
                        SharedPreferences settings = getSharedPreferences("show_tips_when_begin", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("skipMessage", checkState);
                        editor.commit();

                        launchGuide();
                    }
                });

                builder.setNegativeButton(cancel, new DialogInterface.OnClickListener()
				{
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
					{
                        String checkState = "NOT checked";

						if (checkBox.isChecked()) 
                            checkState = "checked";
						
						SharedPreferences settings = getSharedPreferences("show_tips_when_begin", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("skipMessage", checkState);
                        editor.commit();
                    }
                });

                String skipMessage = MainPage.this.getSharedPreferences("show_tips_when_begin", 0).getString("skipMessage", "NOT checked");

                if (!skipMessage.equalsIgnoreCase("checked")) 
                {
                    tipsDialog = builder.show();
                    tipsDialog.setCanceledOnTouchOutside(false);
                }
	}

	/**
	 * Returns true below Android M or when the permission is already granted, and false once a
	 * request has been started. Before asking, the group page of tab 0 or tab 2 is given the
	 * request code. When a rationale is due, the request waits for its OK button. The tab is read
	 * when this method is called.
	 */
	public boolean requestPermission(final String perm, final int requestCode, String rationale)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final int currentTab = tabHost.getCurrentTab();

			if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
			{
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm))
				{
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.app_name))
							.setMessage(rationale)
							.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									if (currentTab == 0)
										Group1.instance.forwardToDevicePage(requestCode);
									else if (currentTab == 2)
										Group3.instance.forwardPlaybackAction(requestCode);
									ActivityCompat.requestPermissions(MainPage.this, new String[] { perm }, requestCode);
								}
							})
							.show();
				}
				else
				{
                    if (currentTab == 0)
                        Group1.instance.forwardToDevicePage(requestCode);
                    else if (currentTab == 2)
                        Group3.instance.forwardPlaybackAction(requestCode);

					ActivityCompat.requestPermissions(this, new String[]{ perm }, requestCode);
				}

				return false;
			}
		}

		return true;
	}

    /**
     * Results are routed by the tab that is current when they arrive, which can differ from the
     * tab that made the request. Tabs other than 0 and 2 fall back to the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		int tab = tabHost.getCurrentTab();

		if (tab == 0)
			Group1.instance.forwardPermissionsResult(requestCode, permissions, grantResults);
		else if (tab == 2)
			Group3.instance.forwardPermissionsResult(requestCode, permissions, grantResults);
		else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	/**
	 * Every request code reloads the device list, including the wizard's 100.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		reloadDeviceList();
	}


	/**
	 * Keeps the five mesh extras statically, so copyMeshExtras can later add them to an intent
	 * that does not carry them.
	 */
	public static void storeMeshExtras(Intent intent)
    {
        final MeshLaunchData meshLaunchData = new MeshLaunchData();

        meshLaunchData.deviceName = intent.getStringExtra("etName");
        meshLaunchData.ip = intent.getStringExtra("strIP");
        meshLaunchData.user = intent.getStringExtra("strUser");
        meshLaunchData.password = intent.getStringExtra("strPassword");
        meshLaunchData.uid = intent.getStringExtra("strUID");

        pendingMeshData = meshLaunchData;
    }

    /**
     * When from carries EventMesh, its extras are copied, true is returned and any pending data is
     * kept. Otherwise the pending data, if any, is written to the target with EventMesh set, the
     * slot is emptied and false is returned. So false does not mean that nothing was copied.
     */
    public static boolean copyMeshExtras(Intent from, Intent to)
    {
        if (isMeshLaunch(from))
        {
            if (DEBUG)
                FileLogger.debug(TAG, "launch from Mesh get extras...");

            final String deviceName = from.getStringExtra("etName");
            final String ip = from.getStringExtra("strIP");
            final String user = from.getStringExtra("strUser");
            final String password = from.getStringExtra("strPassword");
            final String uid = from.getStringExtra("strUID");

            to.putExtra("EventMesh", true);
            to.putExtra("etName", deviceName);
            to.putExtra("strIP", ip);
            to.putExtra("strUser", user);
            to.putExtra("strPassword", password);
            to.putExtra("strUID", uid);

            return true;
        }

        if (pendingMeshData != null)
        {
            to.putExtra("EventMesh", true);
            to.putExtra("etName", pendingMeshData.deviceName);
            to.putExtra("strIP", pendingMeshData.ip);
            to.putExtra("strUser", pendingMeshData.user);
            to.putExtra("strPassword", pendingMeshData.password);
            to.putExtra("strUID", pendingMeshData.uid);
        }

        pendingMeshData = null;

        return false;
    }

    public static boolean isMeshLaunch(Intent intent)
    {
        return intent.getBooleanExtra("EventMesh", false);
    }

	/**
	 * Only the dialog is closed; firmwareChecker and firmwareTargetGuid keep their values.
	 */
	public static void dismissAlert()
	{
		if (instance == null)
			return;

		if (instance.alertDialog != null)
        {
			instance.alertDialog.dismiss();
            instance.alertDialog = null;
        }
	}

	/**
	 * A current activity with a parent, such as a page hosted inside a tab, is replaced by its
	 * parent, so dialogs attach to the hosting window. With no current activity it falls back to
	 * the static instance, which can be null.
	 */
	public static Activity getTopActivity()
    {
        Activity a = MyApplication.getCurrentActivity();

        if (a != null)
        {
            if (a.getParent() != null)
                a = a.getParent();
        }
        else
            a = instance;

        return a;
    }

	public static void showAlert(final String title, final String guid)
	{
		// The conditions are checked on the calling thread, and the dialog is built on the UI
		// thread. Nothing is shown while a dialog is open or a check is running.
		if ((instance == null) || instance.destroyed || (instance.alertDialog != null) || (instance.firmwareChecker != null))
			return;

		instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Activity top = getTopActivity();
				String msg = StreamViewActivity.getFirmwareExpiredMessage(top);

				AlertDialog.Builder builder = new AlertDialog.Builder(top);

				builder.setTitle(title);
				builder.setMessage(msg);
				builder.setPositiveButton(top.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Pressing OK clears the dialog slot and then starts a firmware check for
						// guid, whose result arrives through the handler.
						dialog.dismiss();

						instance.alertDialog = null;

						instance.checkFirmware(guid);
					}
				});
				builder.setCancelable(false);
				instance.alertDialog = builder.show();
			}
		});
	}
}
