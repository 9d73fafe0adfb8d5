/*
 * Shows routers on pager page 0 and IP cameras on page 1, the cameras grouped under one header per
 * router, with both lists filled in place from the two database helpers. Alive checks go out
 * through HttpConnector with the static handler as their reply target. A device waits in
 * ipcamConnectors or routerConnectors, or a router waits in pendingRouters while its camera list
 * is fetched, until its reply removes it. Each swipe spinner turns off once its side is empty.
 * handleUpdateMessage routes reply codes 100 to 108 to the result handlers, the delete flow, the
 * signal test and the live-view test.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.logging.FileLogger;
import app.connector.Endpoint;
import app.connector.HostListener;
import app.connector.HttpConnectorBase;

import com.Melberel.ipcameraviewer.adapter.IpcamListAdapter;
import com.Melberel.ipcameraviewer.adapter.RouterAdapter;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.DeviceGroup;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MyViewPager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives onDetail and onShare from the camera adapter and onItemDetail from the router adapter;
 * refreshIpcamAdapter and refreshRouterAdapter register this activity with each adapter through
 * addListener when they first create it.
 */
public class DevicePageActivity extends ViewerBaseActivity implements
        IpcamListAdapter.ItemActionListener, RouterAdapter.DetailClickListener {

    /**
     * Read once when the class loads; it gates the extra debug logging, the fourth entry of the
     * add menu and, through testPromptEnabled, the live-view test prompt.
     */
    private static final boolean DEBUG = ViewerConfig.debug;
    /**
     * Because this copies DEBUG, the live-view test prompt is offered on the first onResume only
     * when ViewerConfig.debug was true at class load.
     */
    private static final boolean testPromptEnabled = DEBUG;

    /**
     * The static handler and the static stopSignalTest reach the activity only through this
     * reference. onCreate sets it, and onDestroy clears it only while it still points at the
     * object being destroyed.
     */
    private static DevicePageActivity instance;
    /**
     * Set by the OK button of the live-view test prompt; while true, onResume queues message 108
     * five seconds later and case 108 keeps rescheduling itself.
     */
    public static boolean liveViewTestEnabled;
    /**
     * Counts signal-test rounds in a row for which prepareSignalTest reported work to do; the
     * third such round switches to the long vibration and the count restarts from zero.
     */
    private int signalFailures = 0;
    /**
     * Set first in onDestroy so the handler drops any reply that arrives while or after the
     * activity is torn down.
     */
    private boolean destroyed = false;
    /**
     * Fetched on first use in vibrateOnFailure and cancelled at the start of each signal-test
     * round and in stopSignalTest.
     */
    private Vibrator vibrator = null;
    /**
     * Static handler created without a Looper argument, so it uses the looper of the thread that
     * initializes the class; it forwards each message to whichever activity is in instance.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive before onCreate or after onDestroy have no live activity and are
            // dropped here instead of touching released views.
            if (instance == null || instance.destroyed) {
                return;
            }
            instance.handleUpdateMessage(msg.what, msg.obj);
        }
    };

    /**
     * Index 0 holds the router page and index 1 the camera page; the pager adapter, the list
     * getters, the swipe layouts and the switch buttons all depend on this order.
     */
    private ArrayList<View> pageViews;

    private IpcamListAdapter mListAdapter = null;
    private RouterAdapter mRouterAdapter = null;
    /**
     * Holds NamedItem group headers mixed with IpCamDevice rows in display order, so list-view
     * positions index straight into it; the camera adapter wraps this same list object, and the
     * reload methods clear and refill it in place.
     */
    private ArrayList<ListItem> devices;
    /**
     * Router rows in database order, wrapped by the router adapter; reloadRouters refills it with
     * fresh copies, so device objects held elsewhere may stop matching entries here by identity.
     */
    private ArrayList<RouterDevice> routers;

    /**
     * Cameras whose alive reply is still awaited, each mapped to the connector that will answer; a
     * reply removes its key, and an empty map means any late reply is treated as cancelled.
     */
    private HashMap<IpCamDevice, HttpConnector> ipcamConnectors;
    /**
     * Same bookkeeping for routers; checkRouterOnline refuses to start while any entry remains.
     */
    private HashMap<RouterDevice, HttpConnector> routerConnectors;

    private ViewGroup rootView;
    /**
     * Page 0 lists routers and page 1 lists cameras; paging is turned off while either list is in
     * check mode.
     */
    private MyViewPager pager;					//实现多页面的切换
    private PopupWindow popupWindow;
    private Button addDeviceButton;
    private Button editButton;
	private Button cancelButton;
	private Button scanButton;
    private ImageButton exportButton;
    private ImageButton deleteButton;
    /**
     * Content URI of the image picked for QR import, read from the result intent in
     * handleActivityResult.
     */
    private Uri imageUri;

    /**
     * Caches a granted storage permission so later exports skip the permission check.
     */
    private boolean storagePermitted = false;
    /**
     * Set when the export permission request is refused; the next onResume clears it and returns
     * at once, skipping the usual resume refresh.
     */
    private boolean permissionDenied = false;
    /**
     * One slot per tag being deleted; a slot stays non-null while its push-cancel reply (code 105)
     * is awaited. A null array means no delete is running, which deleteSelectedDevices checks
     * before starting another.
     */
    private IpCamDevice[] deletingDevices = null;
    /**
     * Tags whose push-cancel reply reported failure; finishDeletingDevices lists them in one
     * dialog and then clears the list.
     */
    private ArrayList<String> failedTags = null;
    /**
     * Shown while a delete runs, and dismissed when every slot of deletingDevices is null or when
     * onResume handles reloadPending.
     */
    private ProgressDialog progressDialog = null;
    private ImageButton switchToRouterButton;
    private ImageButton switchToCameraButton;
    private DeviceDataHelper ipcamDatabase = null;
    private RouterDataHelper routerDatabase = null;

    private SwipeRefreshLayout ipCameraRefresh, routerRefresh;
    /**
     * Makes the return path reapply the app language exactly once per launch.
     */
    private boolean streamViewLaunched = false;
    /**
     * Set by forceAliveCheck so that refreshIpcamStatus cancels connector alive checks before
     * starting new ones; refreshIpcamStatus resets it.
     */
    private boolean forceCheck = false;
    /**
     * GUID of the camera whose share action was chosen; the share dialog items and
     * exportShareQrCode read it later.
     */
    private String shareGuid = "";
    /**
     * Marks that running checks were stopped without finishing (by onReset or openStreamView); the
     * next onResume restarts all checks and clears it.
     */
    private boolean restartPending = false;
    /**
     * Set when onPause aborts a running delete; the next onResume reloads the camera list and
     * forces a fresh alive check.
     */
    private boolean reloadPending = false;
    /**
     * Starts true so messages 107 and 108 do nothing before the first onResume; onPause and
     * onResume keep it current.
     */
    private boolean paused = true;
    /**
     * Becomes true when message 107 is handled. Until then checks do not turn on spinners
     * themselves, and onResume retries the whole startup check.
     */
    private boolean initDone = false;

    /**
     * Receives alive-check updates from HttpConnector.refreshAliveList, which onResume passes this
     * listener to.
     */
    private HostListener aliveListener = new HostListener() {
        @Override
        public void onUpdate(HttpConnectorBase conn) {
            // Matches the reporting connector to a list row by comparing its device id with the
            // row label, because the connector does not carry the row object.
            HttpConnector connector = (HttpConnector)conn;
            BaseDevice aliveDev = null;

            // Camera rows are searched in devices, skipping headers; router rows are searched in
            // routers below.
            if (connector.getDeviceType() == HttpConnector.DeviceType.IPCAM) {
                for (ListItem item : devices) {
                    if (item.isGroup()) {
                        continue;
                    }
                    BaseDevice dev = (BaseDevice)item;
                    if (dev.label.equals(connector.getDeviceId())) {
                        aliveDev = dev;
                        break;
                    }
                }
                if (aliveDev != null) {
                    updateIpcamAliveStatus(aliveDev, connector);
                }
            }
            else if (connector.getDeviceType() == HttpConnector.DeviceType.ROUTER) {
                for (RouterDevice router : routers) {
                    if (router.label.equals(connector.getDeviceId())) {
                        aliveDev = router;
                        break;
                    }
                }
                if (aliveDev != null) {
                    updateRouterAliveStatus(aliveDev, connector);
                }
            }
        }

        // Called when the connector side cancels the alive checks. Any pending work is noted in
        // restartPending so the next onResume starts over, and then all local bookkeeping is
        // cleared.
        @Override
        public void onReset() {
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", "check alive canceling now...");
            }
            // The check must come before the stop calls below, which empty these collections.
            if (!pendingRouters.isEmpty() || !ipcamConnectors.isEmpty() ||
                    !routerConnectors.isEmpty()) {
                restartPending = true;
            }
            stopIpcamUpdate();
            stopDeviceConnections();
            stopRouterConnections();
        }

        // Takes the checks that are already running as a map from device to connector and adopts
        // only the devices still marked HIDDEN, that is, still waiting for a result.
        @Override
        public void onEntries(HashMap<Endpoint, HttpConnectorBase> conMap) {
            HttpConnector connector;
            BaseDevice target = null;
            if (conMap == null) {
                return;
            }
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", "check alive ipcam/router for prepared: " +
                        conMap.size());
            }
            // Entries that are neither IpCamDevice nor RouterDevice are ignored.
            for (Endpoint entry : conMap.keySet()) {
                connector = (HttpConnector)conMap.get(entry);
                if (entry instanceof IpCamDevice) {
                    target = (BaseDevice)entry;
                    if (target.status != BaseDevice.Status2.HIDDEN) {
                        // no need for scheduled check
                        continue;
                    }
                    ipcamConnectors.put((IpCamDevice)entry, connector);
                }
                else if (entry instanceof RouterDevice) {
                    target = (BaseDevice)entry;
                    if (target.status != BaseDevice.Status2.HIDDEN) {
                        // no need for scheduled check
                        continue;
                    }
                    routerConnectors.put((RouterDevice)entry, connector);
                }
            }
            // Turns on the camera spinner when at least one adopted check is pending, so the user
            // sees the check carried over.
            if (!ipcamConnectors.isEmpty()) {
                if (!ipCameraRefresh.isRefreshing()) {
                    ipCameraRefresh.setRefreshing(true);
                }
            }
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", "check alive ipcam prepared: " +
                        ipcamConnectors.size());
            }
            if (!routerConnectors.isEmpty()) {
                if (!routerRefresh.isRefreshing()) {
                    routerRefresh.setRefreshing(true);
                }
            }
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", "check alive router prepared: " +
                        routerConnectors.size());
            }
        }
    };

    /**
     * Routers whose camera-list request (code 104) is still out. Cameras behind routers are
     * checked only after this empties, either in refreshIpcamStatus or in onIpcamListResult.
     */
    private ArrayList<RouterDevice> pendingRouters = new ArrayList<RouterDevice>();
    /**
     * Set by the first onResume, or by refreshIpcamStatus on the first check, so the one-time
     * startup path in onResume runs once.
     */
    private boolean listLoaded = false;

    /**
     * Applies a status pushed through aliveListener.onUpdate; the work is posted to the UI thread
     * because the list views and the spinner are changed.
     */
    private void updateIpcamAliveStatus(final BaseDevice aliveDev,
            final HttpConnector connector) {
        // Null data is logged and dropped before posting, so the posted runnable can rely on both
        // values.
        if (aliveDev == null || connector == null) {
            FileLogger.error("DevicePageActivity", "ERROR check alive listener null data!");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpConnectorBase conn = null;
                BaseDevice dev = aliveDev;
                // An empty map means a stop cleared the pending checks after this update was
                // queued, so the result is discarded.
                if (ipcamConnectors.isEmpty()) {
                    FileLogger.error("DevicePageActivity", "ERROR check ipcam alive awaiting " +
                            "callback " + aliveDev.detail + " (" + aliveDev.hostAddress +
                            ") cancelled!");
                    return;
                }
                conn = connector;
                // The key may be a stale device object after a list reload. The code then looks
                // for a pending key with the same label and uses that label's connector from
                // HttpConnector.getInstance instead.
                if (conn == null || ipcamConnectors.get(dev) != conn) {
                    FileLogger.error("DevicePageActivity", "ERROR ipcam connector map " +
                            dev.detail + " (" + dev.hostAddress + ") failed!");
                    IpCamDevice equivalent = null;
                    for (IpCamDevice ipcam : ipcamConnectors.keySet()) {
                        if (ipcam.label.equals(dev.label)) {
                            equivalent = ipcam;
                            break;
                        }
                    }
                    if (equivalent != null) {
                        conn = HttpConnector.getInstance(equivalent.label);
                        dev = equivalent;
                    }
                }
                // RESTRICTED is shown as such only when ViewerConfig.debugFlag is set and counts
                // as ONLINE otherwise; any other alive status leaves UNKNOWN. If conn is null, the
                // row keeps its old status.
                BaseDevice.Status2 newStatus = BaseDevice.Status2.UNKNOWN;
                if (conn != null) {
                    switch (conn.getAliveStatus()) {
                    case RESTRICTED:
                        newStatus = ViewerConfig.debugFlag ? BaseDevice.Status2.RESTRICTED :
                                                             BaseDevice.Status2.ONLINE;
                        break;
                    case ONLINE:
                        newStatus = BaseDevice.Status2.ONLINE;
                        break;
                    case OFFLINE:
                        newStatus = BaseDevice.Status2.OFFLINE;
                        break;
                    default:
                        break;
                    }
                    dev.status = newStatus;
                }
                // Redraws visible rows so the new status icon appears at once.
                getDeviceListView().invalidateViews();
                // Removing the entry is what lets the spinner stop: when the last pending camera
                // reports, the map is empty and the next lines turn the spinner off.
                ipcamConnectors.remove(dev);
                if (ipcamConnectors.isEmpty()) {
                    ipCameraRefresh.setRefreshing(false);
                }
                if (DEBUG) {
                    FileLogger.debug("DevicePageActivity", "check ipcam alive awaiting: " +
                            dev.detail + " (" + ipcamConnectors.size() + ")");
                }
            }
        });
    }

    /**
     * Router counterpart of updateIpcamAliveStatus, fed by aliveListener.onUpdate for connectors
     * of type ROUTER and posted to the UI thread in the same way.
     */
    private void updateRouterAliveStatus(final BaseDevice aliveDev, final HttpConnector connector) {
        if (aliveDev == null || connector == null) {
            FileLogger.error("DevicePageActivity", "ERROR check router alive listener null " +
                    "data!");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpConnectorBase conn = null;
                BaseDevice dev = aliveDev;
                // A cleared routerConnectors map means the check was stopped, so the late update
                // is discarded.
                if (routerConnectors.isEmpty()) {
                    FileLogger.error("DevicePageActivity", "ERROR check router alive awaiting" +
                            " callback " + aliveDev.detail + " (" + aliveDev.hostAddress +
                            ") cancelled!");
                    return;
                }
                conn = connector;
                // Falls back to a pending router key with the same label when the reporting object
                // is not the one stored as key.
                if (conn == null || routerConnectors.get(dev) != conn) {
                    FileLogger.error("DevicePageActivity", "ERROR router connector map " +
                            dev.detail + " (" + dev.hostAddress + ") failed!");
                    RouterDevice equivalent = null;
                    for (RouterDevice router : routerConnectors.keySet()) {
                        if (router.label.equals(dev.label)) {
                            equivalent = router;
                            break;
                        }
                    }
                    if (equivalent != null) {
                        conn = HttpConnector.getInstance(equivalent.label);
                        dev = equivalent;
                    }
                }
                // Same mapping as for cameras, with RESTRICTED shown only under debugFlag;
                // unmatched values give UNKNOWN.
                BaseDevice.Status2 newStatus = BaseDevice.Status2.UNKNOWN;
                switch (conn.getAliveStatus()) {
                case RESTRICTED:
                    newStatus = ViewerConfig.debugFlag ? BaseDevice.Status2.RESTRICTED :
                                                         BaseDevice.Status2.ONLINE;
                    break;
                case ONLINE:
                    newStatus = BaseDevice.Status2.ONLINE;
                    break;
                case OFFLINE:
                    newStatus = BaseDevice.Status2.OFFLINE;
                    break;
                default:
                    break;
                }
                dev.status = newStatus;
                getRouterListView().invalidateViews();
                // The router spinner stops once no router check remains.
                routerConnectors.remove(dev);
                if (routerConnectors.isEmpty()) {
                    routerRefresh.setRefreshing(false);
                }
                if (DEBUG) {
                    FileLogger.debug("DevicePageActivity", "check router alive awaiting: " +
                            dev.detail + " (" + routerConnectors.size() + ")");
                }
            }
        });
    }

    /**
     * Builds both pages, binds the adapters and buttons and installs the connector listeners; the
     * first alive checks start from onResume, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before any handler message or adapter registration can need it; refreshRouterAdapter
        // passes instance as its listener.
        instance = this;
        LayoutInflater lf = getLayoutInflater();

        // Page order is fixed here: router page first, camera page second.
        pageViews = new ArrayList<View>();
        pageViews.add(lf.inflate(R.layout.listactivity_page_router, null));
        pageViews.add(lf.inflate(R.layout.listactivity_page_device, null));

        // The pager and the title bar come from this root layout, while the two pages are inflated
        // separately and supplied by PageAdapter.
        rootView = (ViewGroup) lf.inflate(R.layout.activity_device_router, null);
        pager = (MyViewPager)rootView.findViewById(R.id.guidePages);

        setContentView(rootView);

        // Database helpers used for loads, updates and deletes; onDestroy calls clear on the
        // camera helper and close on the router helper.
        ipcamDatabase = DeviceDataHelper.getInstance(this);
        routerDatabase = RouterDataHelper.getInstance(this);

        DevicePageActivity.PageAdapter adapter = new DevicePageActivity.
                PageAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new PageChangeListener());
        // Opens on the camera page; updateTitle later picks the toolbar from this index.
        pager.setCurrentItem(1);
        pager.setClickable(false);
        pager.setPagingEnabled(true);
        // A swipe on the camera page starts checkIpcamAliveAll, which refuses while a check is
        // already pending.
        ipCameraRefresh = (SwipeRefreshLayout)pageViews.get(1).findViewById(R.id.swipe_device);
        ipCameraRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkIpcamAliveAll();
            }
        });
        ipCameraRefresh.setColorSchemeResources(android.R.color.holo_green_light,
                android.R.color.holo_green_light, android.R.color.holo_green_light,
                android.R.color.holo_green_light);
        // A swipe on the router page runs a full (not quick) router check, so batched UID devices
        // are grouped.
        routerRefresh = (SwipeRefreshLayout)pageViews.get(0).findViewById(R.id.swipe_router);
        routerRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkRouterOnline(false);
            }
        });
        routerRefresh.setColorSchemeResources(android.R.color.holo_green_light,
                android.R.color.holo_green_light, android.R.color.holo_green_light,
                android.R.color.holo_green_light);

        // These list objects are filled in place by the reload methods and wrapped by the
        // adapters, so the fields must keep these same references.
        devices = IpCamDevice.getDevices();
        routers = RouterDevice.getRouters();
        // The pending-check maps must exist before onResume; the aliveListener callbacks and the
        // guards in the check methods read them.
        ipcamConnectors = new HashMap<IpCamDevice, HttpConnector>();
        routerConnectors = new HashMap<RouterDevice, HttpConnector>();

        // Only click listeners are installed here; the adapters are created on the first reload
        // through refreshRouterAdapter and postIpcamAdapterRefresh.
        setupRouterList();
        setupDeviceList();

        // After a login the connector profile is copied back into the matching row and the
        // database; both callbacks return false.
        HttpConnector.setProfileUpdateListener(new HttpConnector.ProfileUpdateListener() {
            @Override
            public boolean onCheckAliveResult(HttpConnector connector) {
                return false;
            }

            @Override
            public boolean onLoginResult(HttpConnector connector) {
                syncDeviceProfile(connector);
                return false;
            }
        });

        // Must come after setContentView and page inflation, because the buttons are looked up in
        // both the activity content and the page views.
        bindButtons();

        // Sets the title and the toolbar state for the starting page.
        updateTitle();
    }

    /**
     * Tears down static state only when this object is still the current instance, then releases
     * the databases.
     */
    @Override
    protected void onDestroy() {
        FileLogger.debug("DevicePageActivity", "destroying now...");
        // Set before anything else so the handler ignores replies that arrive during teardown.
        destroyed = true;
        // A newer activity may already have replaced instance; skipping the static cleanup then
        // avoids cancelling the newer activity's requests and listener.
        if (instance == this) {
            instance = null;
            // Turns the signal test off, with the same arguments that stopSignalTest uses.
            ViewerConfig.updateSignalTest(false, true);
            HttpConnector.setProfileUpdateListener(null);
            // Stops every connector request that reports to this handler, then removes the replies
            // already queued.
            HttpConnector.stopRequests(handler);
            cancelPendingMessages();
        }
        ipcamDatabase.clear();
        routerDatabase.close();
        super.onDestroy();
        FileLogger.debug("DevicePageActivity", "destroying done.");
    }

    /**
     * Removes every queued message code this activity uses, 100 through 108, so nothing runs
     * against a destroyed instance.
     */
    private void cancelPendingMessages() {
        handler.removeMessages(107);
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);
        handler.removeMessages(103);
        handler.removeMessages(104);
        handler.removeMessages(105);
        handler.removeMessages(106);
        handler.removeMessages(108);
    }

    /**
     * Back is handed to the parent Group1 activity's goBack and reported as handled; other keys
     * take the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent eve) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            ((Group1)getParent()).goBack();
            return true;
        }
        return super.onKeyDown(keyCode, eve);
    }

    /**
     * Aborts a running delete, because its replies would arrive while the activity is not in
     * front.
     */
    @Override
    public void onPause() {
        paused = true;
        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "onPause E");
        }
        super.onPause();
        boolean stoppable = false;

        // A non-null deletingDevices means push-cancel replies are still awaited.
        if (deletingDevices != null) {
            stoppable = true;
        }

        if (stoppable) {
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", "stop push in progress, abort op anyway...");
            }
            // Drops queued delete replies; failed tags are discarded and reloadPending makes the
            // next onResume reload the list and check again.
            handler.removeMessages(105);
            if (failedTags != null && !failedTags.isEmpty()) {
                failedTags.clear();
            }
            reloadPending = true;
            deletingDevices = null;
        }
        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "onPause X");
        }
    }

    /**
     * The first call loads both lists and starts checks, reusing connector checks still running
     * when possible. Later calls restore swipe state and run the pending reload, restart or retry.
     */
    @Override
    public void onResume() {
        // Cleared first so messages 107 and 108 handled from now on are allowed to act.
        paused = false;
        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "onResume");
        }
        super.onResume();

        // initialize for the first time only
        if (!listLoaded) {
            // Builds one array with every camera first and then every router, which is the form
            // HttpConnector.refreshAliveList takes.
            BaseDevice[] target = null;
            boolean resume = false;
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", "go init on resume.");
            }
            // Both swipe layouts are enabled because the screen starts outside check mode.
            ipCameraRefresh.setEnabled(true);
            routerRefresh.setEnabled(true);
            // Routers load first; reloadDeviceList reads routers from the database itself to build
            // the header groups.
            reloadRouters();
            reloadDeviceList();
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", "resume list size: " + devices.size() +
                        "/" + routers.size());
            }
            ArrayList<BaseDevice> ipcams = new ArrayList<BaseDevice>();
            for (ListItem item : devices) {
                if (item.isGroup()) {
                    continue;
                }
                ipcams.add((BaseDevice)item);
            }
            // Example: 3 cameras and 2 routers give a length of 5, cameras at 0 to 2 and routers
            // at 3 and 4; headers are left out.
            target = new BaseDevice[ipcams.size() + routers.size()];
            for (int i = 0; i < ipcams.size(); i++) {
                target[i] = ipcams.get(i);
            }
            for (int i = 0; i < routers.size(); i++) {
                target[ipcams.size() + i] = routers.get(i);
            }
            // The return value is stored in resume. When it is false and no pending entries are
            // found below, fresh checks are started; entries placed in the maps through
            // aliveListener.onEntries show that checks are already pending.
            resume = HttpConnector.refreshAliveList(aliveListener, handler, target);
            // Pending camera checks only need a redraw and the spinner; a new check here would be
            // refused anyway, because the map is not empty.
            if (ipcamConnectors.size() > 0) {
                invalidateIpcamList();
                if (!ipCameraRefresh.isRefreshing()) {
                    ipCameraRefresh.setRefreshing(true);
                }
            }
            else if (!resume) {
                // Runs only when refreshAliveList returned false and no camera check is pending.
                checkIpcamAliveAll();
            }
            // Same choice for routers: keep pending checks, or start a quick router check.
            if (routerConnectors.size() > 0) {
                invalidateRouterList();
                if (!routerRefresh.isRefreshing()) {
                    routerRefresh.setRefreshing(true);
                }
            }
            else if (!resume) {
                checkRouterOnline(true);
            }
            // Set before returning so later resumes take the normal path below.
            listLoaded = true;
            // After half a second, message 107 resets the spinners to the real pending state and
            // sets initDone.
            handler.sendEmptyMessageDelayed(107, 500);
            // Only in debug builds, because testPromptEnabled copies DEBUG.
            if (testPromptEnabled) {
                showLiveViewTestPrompt();
            }
            return;
        }

        // The resume that follows a refused permission dialog changes nothing, so the export state
        // stays as it was.
        if (permissionDenied) {
            permissionDenied = false;
            return;
        }
        // Recovery path for missing adapters: the reloads recreate them through
        // refreshRouterAdapter and postIpcamAdapterRefresh.
        if (mListAdapter == null || mRouterAdapter == null) {
            FileLogger.error("DevicePageActivity", "adapters are destroyed. why?");
            reloadRouters();
            reloadDeviceList();
        }
        // Swipe stays disabled while a list is in check mode, matching onEditClick.
        if (!mListAdapter.isCheckMode()) {
            ipCameraRefresh.setEnabled(true);
        }
        if (!mRouterAdapter.isCheckMode()) {
            routerRefresh.setEnabled(true);
        }

        // Posted to the camera list view, so it runs on the UI thread after the current layout
        // pass.
        getDeviceListView().post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    FileLogger.debug("DevicePageActivity", "lv post");
                }
                // Message 107 never ran (for example, the activity was paused within the first 500
                // ms), so everything is stopped and the startup checks and message 107 are run
                // again.
                if (!initDone) {
                    FileLogger.warn("DevicePageActivity", "previous init failed, retry " +
                            "now...(" + devices.size() + "/" + routers.size() + ")");
                    stopIpcamUpdate();
                    stopDeviceConnections();
                    stopRouterConnections();
                    checkIpcamAliveAll();
                    checkRouterOnline(true);
                    handler.sendEmptyMessageDelayed(107, 500);
                }
                else {
                    // Redraws rows whose status may have changed while another screen was in
                    // front.
                    getDeviceListView().invalidateViews();
                    // Finishes a delete that onPause aborted: dismisses its dialog, reloads the
                    // camera list and forces a new camera check.
                    if (reloadPending) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        reloadDeviceList();
                        forceAliveCheck();
                        getDeviceListView().invalidateViews();
                        reloadPending = false;
                    }
                    else if (restartPending) {
                        // Checks that onReset or openStreamView stopped are started again from
                        // scratch.
                        stopIpcamUpdate();
                        stopDeviceConnections();
                        stopRouterConnections();
                        checkIpcamAliveAll();
                        checkRouterOnline(true);
                        restartPending = false;
                    }
                }
            }
        });

        // Leaves check mode on the visible page only; the other page keeps its state.
        if (pager.getCurrentItem() == 0) {
            mRouterAdapter.setCheckMode(false);
        } else {
            mListAdapter.setCheckMode(false);
        }

        updateTitle();

        // Keeps the live-view test going: message 108 opens another random online camera five
        // seconds later.
        if (liveViewTestEnabled) {
            handler.sendEmptyMessageDelayed(108, 5000);
        }
    }

    /**
     * Same sequence as the result-code 2 and 3 branch of handleActivityResult: cancel connector
     * checks, reload both lists, then check cameras and quick-check routers again.
     */
    public void restartChecks() {
        restartPending = false;
        HttpConnector.cancelAliveChecks();
        reloadRouters();
        reloadDeviceList();
        stopRouterConnections();
        forceAliveCheck();
        checkRouterOnline(true);
    }

    /**
     * Takes results of activities launched through getParent(). Codes 2 and 3 reload and re-check
     * everything; code -1, Activity.RESULT_OK, is a picked image to decode as a QR import.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The static instance is null once the activity was destroyed; results arriving then have
        // no views to update.
        if (instance == null) {
            // app might be destroyed!
            return;
        }

        // The language reset runs once after a stream view launched from openStreamView returns,
        // whatever the result code.
        if (streamViewLaunched) {
            streamViewLaunched = false;
            EnViewerUtil.initAppLanguage(getApplicationContext());
        }
        if ((resultCode == 2) || (resultCode == 3)) {
            // recreate the lists and restart the alive checks
            restartPending = false;
            // Cancels connector checks before the reload, because the reload replaces the row
            // objects those checks would report on.
            HttpConnector.cancelAliveChecks();
            reloadRouters();
            reloadDeviceList();
            stopRouterConnections();
            forceAliveCheck();
            checkRouterOnline(true);
        } else if (resultCode == -1) {
            // The RESULT_OK branch reads data.getData(), so it expects the image picked through
            // the ACTION_GET_CONTENT intent sent from the add menu.
            String result = null;
            // Marks this return from the picker so the application skips its next background
            // launch.
            MyApplication.skipNextBackgroundLaunch();

            imageUri = data.getData();
            try {
                // Loads the picked image as a bitmap and decodes a QR code from it;
                // handleImportResult treats "fails" or an empty string as no data.
                Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                result = EnViewerUtil.decodeQrCode(bm);

                FileLogger.info("DevicePageActivity", "activity result OK: Result="+result);
                // The decoded text goes to the import screen in every case; only a read error in
                // the lines above stops it.
                handleImportResult(result);
            } catch (FileNotFoundException e) {
                FileLogger.logException("DevicePageActivity", e);
            } catch (IOException e) {
                FileLogger.logException("DevicePageActivity", e);
            }
        }
    }

    /**
     * Copies profile data from a logged-in connector into the camera or router row with the same
     * label and saves it. A row is looked for in both lists, and a profile type with no matching
     * row is logged.
     */
    private void syncDeviceProfile(HttpConnector connector) {
        String deviceId = connector.getDeviceId();
        HttpConnector.DeviceProfile profile = connector.getDeviceProfile();
        HttpConnector.IpcamProfile ipcamProfile = connector.getIpcamProfile();
        IpCamDevice devToUpdate = null;
        RouterDevice routerToUpdate = null;
        String mac = "";

        // Headers are skipped by the instanceof test; the first camera whose label equals the
        // connector's device id is updated.
        for (ListItem item : devices) {
            if (!(item instanceof IpCamDevice)) {
                continue;
            }
            IpCamDevice dev = (IpCamDevice)item;
            if (dev.label.equals(deviceId)) {
                devToUpdate = dev;
                break;
            }
        }

        if (devToUpdate != null) {
            devToUpdate.detail = profile.uid;
            mac = profile.host;
            devToUpdate.hostAddress = mac.endsWith("/") ? mac.replace("/", "") : mac;
            devToUpdate.name = profile.name;
            devToUpdate.httpPort = profile.aport;
            devToUpdate.macAddress = ipcamProfile.macAddress;
            devToUpdate.model = ipcamProfile.modelName;
            // updateIdentity is expected to change exactly one row; any other count is logged and
            // the in-memory row keeps the new values.
            if (ipcamDatabase.updateIdentity(devToUpdate) != 1) {
                FileLogger.error("DevicePageActivity", "sqlite: update ipcam failed in sync!");
            }
        }
        else if (profile.type == HttpConnector.DeviceType.IPCAM) {
            // The profile says camera but no camera row has this label, so the device was filed
            // under the wrong list.
            FileLogger.error("DevicePageActivity", connector.getDeviceName() + " should be " +
                    "IP cam now in the wrong list");
        }

        // Only the router's detail (UID) is refreshed from the profile, then saved with
        // updateRouterAddress.
        for (RouterDevice itemRouter : routers) {
            if (!(itemRouter instanceof RouterDevice)) {
                continue;
            }
            RouterDevice routerDevice = (RouterDevice)itemRouter;
            if (routerDevice.label.equals(deviceId)) {
                routerToUpdate = routerDevice;
                break;
            }
        }

        if (routerToUpdate != null) {
            routerToUpdate.detail = profile.uid;
            if (routerDatabase.updateRouterAddress(routerToUpdate) != 1) {
                FileLogger.error("DevicePageActivity", "sqlite: update router failed!");
            }
        }
        else if (profile.type == HttpConnector.DeviceType.ROUTER) {
            FileLogger.error("DevicePageActivity", connector.getDeviceName() + " should be " +
                    "router now in the wrong list");
        }
    }

    /**
     * Finishes an export that was waiting for storage permission; request code 101 is the one
     * onExportClick passes to checkDevice.
     */
    public void handlePermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == 101) {
            // A grant result of 0 is PackageManager.PERMISSION_GRANTED; only the first permission
            // of the request is looked at.
            if (permissions[0].equals("android.permission.WRITE_EXTERNAL_STORAGE") &&
                    grantResults[0] == 0) {
                storagePermitted = true;
                onExportClick();
            }
        }
    }

    /**
     * A refusal of request 101 makes the next onResume return early.
     */
    public void onPermissionDenied(int requestCode) {
        if (requestCode == 101) {
            permissionDenied = true;
        }
    }

    /**
     * Looks up the title-bar buttons in the activity content and the page-switch buttons inside
     * each page view.
     */
    private void bindButtons() {
        addDeviceButton = (Button)findViewById(R.id.buttonAddDevice);
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick();
            }
        });

        // Edit and Cancel both call onEditClick, which toggles check mode; only their visibility
        // differs between the two states.
        editButton = (Button)findViewById(R.id.buttonEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClick();
            }
        });

        cancelButton = (Button)findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClick();
            }
        });

        // scan for IP cameras in the local network, or toggle the signal test in legacy mode
        scanButton = (Button)findViewById(R.id.buttonScan);
        // Outside legacy mode this opens the scan screen; in legacy mode it toggles the signal
        // test instead.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent before the mode check, so it is recorded in both
                // modes.
                ViewerConfig.trackEvent(instance, null, "Local and Router camera search click", null);

                if (!ViewerConfig.isLegacyMode()) {
                    Intent intent = new Intent();
                    intent.putExtras(new Bundle());
                    // Clears the shared device group before the scan screen opens; a null source
                    // is passed to copyFrom.
                    DeviceGroup.getInstance().copyFrom(null);

                    intent.setClass(DevicePageActivity.this, ScanDeviceListActivity.class);
                    // Started through the parent with request code 123, so the result reaches the
                    // parent activity rather than this one.
                    getParent().startActivityForResult(intent, 123);
                }
                else {
                    String txt = null;
                    // ViewerConfig.isMultiStreamEnabled serves as the running flag of the signal
                    // test: a running test is stopped, an idle one is started through
                    // startAutoRefresh.
                    if (ViewerConfig.isMultiStreamEnabled()) {
                        stopSignalTest();
                        txt = "Signal test stop";
                    }
                    else {
                        TextView title = (TextView)findViewById(R.id.TextView_Title);
                        title.setText("Auto Refresh");
                        startAutoRefresh();
                        txt = "Signal test start";
                    }
                    Toast.makeText(DevicePageActivity.this, txt, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each switch button lives in its own page layout and is null-checked before use.
        switchToRouterButton =
                (ImageButton)pageViews.get(1).findViewById(R.id.imageButtonSwitchToRouter);
        if (switchToRouterButton != null) {
            switchToRouterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(0, true);
                }
            });
        }

        switchToCameraButton = (ImageButton)pageViews.get(0).
                                        findViewById(R.id.imageButtonSwitchToCamera);
        if (switchToCameraButton != null) {
            switchToCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(1, true);
                }
            });
        }
    }

    /**
     * Multiple choice mode lets check mode keep several rows checked at once; the item click
     * listener decides what a tap does.
     */
    private void setupDeviceList() {
        getDeviceListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getDeviceListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows have no action in either mode.
                boolean checkMode = mListAdapter.isCheckMode();
                if (devices.get(position).isGroup()) {
                    return;
                }
                IpCamDevice ipcamera =
                        (IpCamDevice) devices.get(position);

                // In check mode the tap toggles the row, the checkbox in its view holder and the
                // adapter's checked state together, so getCheckedTags sees the same selection.
                if (checkMode) {
                    ipcamera.checked = !ipcamera.checked;
                    devices.set(position, ipcamera);

                    IpcamListAdapter.ViewHolder holder =
                            (IpcamListAdapter.ViewHolder)view.getTag();
                    holder.checkBox.toggle();
                    // The adapter gets the checkbox value after toggle, so its state follows the
                    // view even if the row flag and the checkbox ever differ.
                    mListAdapter.setChecked(position, holder.checkBox.isChecked());
                }
                else if (ConnectivityReceiver.isConnected()) {
                    // limit to reachable cameras only
                    if (ipcamera.status == BaseDevice.Status2.ONLINE ||
                            ipcamera.status == BaseDevice.Status2.RESTRICTED) {
                        // Opens only cameras marked ONLINE or RESTRICTED while
                        // ConnectivityReceiver reports a connection; other taps do nothing.
                        openStreamView(devices, position);
                    }
                }
            }
        });
    }

    /**
     * Router counterpart: check mode toggles selection, otherwise a tap opens the router settings
     * screen for that row's label.
     */
    private void setupRouterList() {
        getRouterListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getRouterListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean checkMode = mRouterAdapter.isCheckMode();
                // Router rows have no headers, so the position maps straight into routers.
                RouterDevice router =
                        (RouterDevice) routers.get(position);

                if (checkMode) {
                    router.checked = !router.checked;
                    routers.set(position, router);

                    RouterAdapter.RouterViewHolder holder =
                            (RouterAdapter.RouterViewHolder)view.getTag();
                    holder.checkBox.toggle();
                    mRouterAdapter.setChecked(position, holder.checkBox.isChecked());
                } else {
                    // The row label is passed as DeviceGUID.
                    openSettingRouter(router.label);
                }
            }
        });
    }

    /**
     * Creates a new export/delete popup each time a toolbar enters check mode; the previous popup
     * is replaced without being dismissed here.
     */
    private void setupPopupWindow() {
        View view = getLayoutInflater().inflate(R.layout.import_popup, null);
        // Full screen width and content height, so the popup sits as a bar at the bottom.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        exportButton = (ImageButton)popupWindow.getContentView().findViewById(R.id.export);
        deleteButton = (ImageButton)popupWindow.getContentView().findViewById(R.id.delete);

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExportClick();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClick();
            }
        });
    }

    // open the activity to add a new camera
    private void openAddCamera(String routerId) {
        // Request code 100 with IsFromWizard false; the result goes to the parent activity because
        // it starts the launch.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("DeviceGUID", routerId);
        bundle.putBoolean("IsFromWizard", false);
        intent.putExtras(bundle);
        ViewerConfig.trackEvent(instance, null, "Add Camera click", null);
        intent.setClass(this, AddDeviceActivity.class);
        // Code 100 is shared with share, settings and stream view launches, so results alone do
        // not tell which screen returned.
        getParent().startActivityForResult(intent, 100);
    }

    // open the activity to add a new router
    private void openAddRouter(String routerId) {
        // Uses request code 1, the same code openSettingRouter uses.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("DeviceGUID", routerId);
        intent.putExtras(bundle);
        ViewerConfig.trackEvent(instance, null, "Add Router click", null);
        intent.setClass(this, AddRouterActivity.class);
        getParent().startActivityForResult(intent, 1);
    }

    // open the activity to share a camera
    private void openShareDevice(String routerId) {
        // Opens the share screen for the chosen camera; the GUID travels as DeviceGUID with
        // IsFromWizard false.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("DeviceGUID", routerId);
        bundle.putBoolean("IsFromWizard", false);
        intent.putExtras(bundle);
        intent.setClass(this, ShareDeviceActivity.class);
        getParent().startActivityForResult(intent, 100);
    }

    // open the activity to set the camera
    private void openSettingDevice(String guid) {
        // Opens settings for the camera whose GUID came from the adapter's onDetail callback.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("DeviceGUID", guid);
        bundle.putBoolean("IsFromWizard", false);
        intent.putExtras(bundle);
        intent.setClass(this, SettingDeviceActivity.class);
        getParent().startActivityForResult(intent, 100);
    }

    // open the activity to set the router
    private void openSettingRouter(String guid) {
        // The activity class is given in the constructor here rather than through setClass; the
        // extras are the same as for the other launches.
        Intent intent = new Intent(this, SettingRouterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("DeviceGUID", guid);
        intent.putExtras(bundle);
        getParent().startActivityForResult(intent, 1);
    }

    /**
     * Writes the QR file of the camera in shareGuid and offers it with a chooser as a mail
     * attachment; a null path from exportShareQrCode shows a save-failed toast instead.
     */
    private void shareByEmail(String deviceGuid) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type narrows the chooser to handlers registered for it.
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share Devices");
        intent.putExtra(Intent.EXTRA_TEXT, "Scan QR Code to import devices");
        String qrfile = exportShareQrCode();
        // A null path means the QR file could not be saved, so nothing is sent.
        if (qrfile != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(qrfile)));
            getParent().startActivity(Intent.createChooser(intent, "Share Devices"));
        } else {
            Toast.makeText(DevicePageActivity.this,
                    getResources().getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops all running checks before leaving, builds the list of camera labels and the picked
     * camera's position in it, and starts the stream view unless the model is unsupported.
     */
    private void openStreamView(ArrayList<ListItem> list, final int index) {
        // Stopping mid-check leaves rows HIDDEN, so restartPending makes onResume run fresh checks
        // on return.
        if (!ipcamConnectors.isEmpty() || !pendingRouters.isEmpty() ||
                !routerConnectors.isEmpty()) {
            stopIpcamUpdate();
            stopDeviceConnections();
            stopRouterConnections();
            HttpConnector.cancelAliveChecks();
            restartPending = true;
        }

        // Positions count cameras only. Example: devices [header, camA, header, camB] with index 3
        // gives ipcams [camA, camB] and position 1.
        ArrayList<String> ipcams = new ArrayList<String>();
        int position = -1;
        // Callers pass only indexes of camera rows; both call sites check that before calling.
        IpCamDevice ipcam = (IpCamDevice)list.get(index);
        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "launch stream view: [" + index + "] " +
                    ipcam.label);
        }
        for (int i=0; i < list.size(); i++)
        {
            ListItem listItem = list.get(i);
            if (listItem.isGroup()) {
                continue;
            }
            IpCamDevice item = (IpCamDevice)listItem;
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", "add camera list [" + i + "]: " +
                        item.label);
            }
            ipcams.add(item.label);
            // When two rows share a label, the last one sets position.
            if (item.label.equals(ipcam.label)) {
                position = ipcams.size() - 1;
            }
        }

        // A negative position means the picked label was not found among the cameras, so the
        // stream view is not opened.
        if (position < 0 || ipcams.size() == 0) {
            FileLogger.error("DevicePageActivity", "ERROR indexing failed for camera view!");
            return;
        }

        // An empty model is treated as a supported model.
        String model = ((IpCamDevice)list.get(index)).model;
        // limit to supported ipcam model to open stream-view
        if (!model.isEmpty() && ViewerConfig.isUnsupportedModel(model)) {
            // Unsupported models get an information dialog and no stream view.
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", ((IpCamDevice)list.get(index)).
                        model + " is not supported!");
            }
            String title = getResources().getString(R.string.supportlist_title);
            String msg = getResources().getString(R.string.supportlist_camera_is_not_supported);
            String ok = getResources().getString(R.string.Ok);

            AlertDialog alert = new AlertDialog.Builder(getParent()).setTitle(title)
            .setMessage(msg).setPositiveButton(ok ,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            alert.show();
            return;
        }

        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "launch stream view [" + position +
                    "]...");
        }
        // The stream view receives every camera label, so it can move between cameras starting at
        // position.
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("list", ipcams);
        mBundle.putInt("position", position);
        intent.putExtras(mBundle);

        intent.setClass(this, StreamViewActivity.class);
        // Set just before the launch so handleActivityResult reinitializes the app language when
        // the result comes back.
        streamViewLaunched = true;
        getParent().startActivityForResult(intent, 100);
    }

    /**
     * The grandparent is expected to be a MainPage; the add-menu wizard item switches it to its
     * live tab.
     */
    private void openWizard() {
        MainPage parent = (MainPage)getParent().getParent();
        parent.showLiveTab();
    }

    /**
     * Adds one group: a header followed by its cameras, or nothing at all when the group has no
     * camera.
     */
    private void addDevicesOfRouter(String ipLocation) {
        // The local list hides the devices field; the cameras come from the database, not from the
        // on-screen list.
        List<IpCamDevice> devices =
                ipcamDatabase.getDevicesByGroup(ipLocation);
        int total = devices.size();
        // Skipping the header for empty groups keeps headers from showing without rows beneath
        // them.
        if (total > 0) {
            addGroupHeader(getGroupTitle(ipLocation));
        }
        for (int i = 0; i < total; i++) {
            addIpcam(devices.get(i));
        }
    }

    /**
     * Adds a new RouterDevice holding the copied connection fields to routers; status and checked
     * are not copied, so reloaded rows start with the constructor defaults.
     */
    private void copyRouter(RouterDevice src) {
        RouterDevice router = new RouterDevice();

        router.label = src.label;
        router.name = src.name;
        router.hostAddress = src.hostAddress;
        router.httpPort = src.httpPort;
        router.userName = src.userName;
        router.password = src.password;
        router.detail = src.detail;
        routers.add(router);
    }

    /**
     * Clears routers in place and refills it from the database, so the adapter, which wraps the
     * same list, shows the new content.
     */
    private void reloadRouters() {
        List<RouterDevice> routerList =
                routerDatabase.getAllRouters();
        int size, i;

        // Clearing in place keeps the list reference the adapter holds; replacing the list would
        // leave the adapter on the old one.
        routers.clear();
        size = routerList.size();
        for (i = 0; i < size; i++) {
            final RouterDevice src = routerList.get(i);
            copyRouter(src);
        }
        refreshRouterAdapter();
    }

    /**
     * Rebuilds devices group by group: each router's cameras in database order, then cameras with
     * an empty location, then the sharing group.
     */
    private void reloadDeviceList() {
        devices.clear();
        List<RouterDevice> routerList =
                routerDatabase.getAllRouters();
        int size = routerList.size();
        int i;
        // Each router label is the group key under which its cameras are stored.
        for (i = 0; i < size; i++) {
            final RouterDevice router = (RouterDevice)routerList.get(i);
            addDevicesOfRouter(router.label);
        }
        // The empty label collects cameras with no router; getGroupTitle gives them the
        // other-cameras title.
        addDevicesOfRouter("");
        final Resources res = getResources();
        // The sharing group key is a localized string, so the same language must be active when
        // cameras are saved and when they are loaded.
        addDevicesOfRouter(res.getString(R.string.group_sharing));
        // Adapter creation or refresh is posted to the UI thread, so it may run after this method
        // returns.
        postIpcamAdapterRefresh();
    }

    /**
     * Headers are NamedItem rows; every loop over devices skips them through isGroup or an
     * instanceof test.
     */
    private void addGroupHeader(String groupTitle) {
        NamedItem item = new NamedItem(groupTitle);
        devices.add(item);
    }

    private void addIpcam(IpCamDevice device) {
        devices.add(device);
    }

    /**
     * Posts the redraw, so callers off the UI thread or in mid-layout can still use it; returns
     * quietly if the list view is missing.
     */
    private void invalidateIpcamList() {
        ListView deviceListView = getDeviceListView();
        if (deviceListView == null) {
            return;
        }
        // The view is looked up again inside the runnable instead of capturing deviceListView.
        deviceListView.post(new Runnable() {
            @Override
            public void run() {
                getDeviceListView().invalidateViews();
            }
        });
    }

    /**
     * Router counterpart of invalidateIpcamList.
     */
    private void invalidateRouterList() {
        ListView routerListView = getRouterListView();
        if (routerListView == null) {
            return;
        }
        routerListView.post(new Runnable() {
            @Override
            public void run() {
                getRouterListView().invalidateViews();
            }
        });
    }

    /**
     * The camera list lives in page 1 and is looked up on every call, so no view reference is
     * kept.
     */
    private ListView getDeviceListView() {
        View lv = pageViews.get(1);
        return (ListView)lv.findViewById(R.id.list_device);
    }

    /**
     * The router list lives in page 0.
     */
    private ListView getRouterListView() {
        View lv = pageViews.get(0);
        return (ListView)lv.findViewById(R.id.list_router);
    }

    /**
     * Marks every router HIDDEN and starts its alive check. A quick check sends one request per
     * router. A full check batches routers whose UID passes HttpConnectorBase.isSenaoUid into
     * lists of up to getDeviceCheckListLimit entries (reply code 103), and checks the rest one by
     * one (code 102).
     */
    private void checkRouterOnline(boolean quick) {
        ArrayList<RouterDevice> devList;
        // Batched routers are grouped by their detail value, so rows with the same UID sit next to
        // each other when a batch is flattened.
        HashMap<String, ArrayList<BaseDevice>> renzeMap =
                new HashMap<String, ArrayList<BaseDevice>>();
        int limit;
        int senaoCnt = 0;
        BaseDevice[] batch;
        String[] batchNames;
        boolean ret;
        int i, j;
        ArrayList<BaseDevice> value;

        // Returns before the adapter exists.
        if (mRouterAdapter == null) {
            return;
        }
        final SwipeRefreshLayout swipe = routerRefresh;
        // A second check is refused while replies from the first are pending, because the maps
        // would mix both rounds.
        if (routerConnectors.size() > 0) {
            FileLogger.error("DevicePageActivity", "check router alive is in progress, op " +
                    "aborted.");
            return;
        }

        // HIDDEN marks a router as waiting; aliveListener.onEntries adopts only rows in this
        // state.
        for (i = 0; i < mRouterAdapter.getCount(); i++) {
            RouterDevice dev = (RouterDevice)mRouterAdapter.getItem(i);
            dev.status = BaseDevice.Status2.HIDDEN;
        }

        // Batch size cap from the connector base. The counter starts at 1 on the first batched
        // router, so a cap of 0 or less never matches inside the loop and everything goes out in
        // the tail flush.
        limit = HttpConnectorBase.getDeviceCheckListLimit();
        devList = new ArrayList<RouterDevice>();
        for (i = 0; i < mRouterAdapter.getCount(); i++) {
            // The spinner is turned on once, at the first router; before initDone, message 107
            // manages it instead.
            if (i == 0) {
                if (initDone && !swipe.isRefreshing()) {
                    swipe.setRefreshing(true);
                }
            }
            RouterDevice dev = (RouterDevice)mRouterAdapter.getItem(i);
            // Quick checks skip batching, so every router takes the single-check path with
            // checkAliveQuick.
            if (!quick && HttpConnectorBase.isSenaoUid(dev.detail)) {
                if (!renzeMap.containsKey(dev.detail)) {
                    renzeMap.put(dev.detail, new ArrayList<BaseDevice>());
                }
                value = renzeMap.get(dev.detail);
                value.add(dev);
                senaoCnt++;
                // Example: with a cap of 2 and five batchable routers, batches go out after the
                // 2nd and 4th, and the 5th is sent by the tail flush after the loop.
                if (senaoCnt == limit) {
                    // Flattens the grouped routers into one list; the same order fills batch and
                    // batchNames.
                    ArrayList<BaseDevice> check = new ArrayList<BaseDevice>();
                    Iterator<String> renze;

                    renze = renzeMap.keySet().iterator();
                    while (renze.hasNext()) {
                        String key = renze.next();
                        value = renzeMap.get(key);
                        for (BaseDevice item : value) {
                            check.add(item);
                        }
                    }
                    batchNames = new String[check.size()];
                    batch = new BaseDevice[check.size()];
                    for (int k = 0; k < check.size(); k++) {
                        batch[k] = check.get(k);
                        batchNames[k] = batch[k].detail;
                    }
                    // One request checks the whole batch by UID; the reply arrives as code 103
                    // with matching device and status arrays.
                    ret = HttpConnector.checkAliveList(batch, batchNames, handler, 103);
                    // On success each router is registered with its connector, so the batch reply
                    // can be matched and removed per device.
                    if (ret) {
                        for (j = 0; j < batch.length; j++) {
                            RouterDevice item = (RouterDevice)batch[j];
                            // The final true marks the connector as a router connector; cameras
                            // pass false.
                            HttpConnector connector = HttpConnector.getInstance(item.detail,
                                    item.hostAddress, item.userName, item.password,
                                    item.label, null, item.name, item.httpPort,
                                    item.model, true);
                            // Each batched router's connector is reset before the batch reply is
                            // awaited.
                            connector.clearConnection();
                            routerConnectors.put(item, connector);
                        }
                    }
                    else {
                        // A refused batch request marks its routers UNKNOWN; none of them is
                        // registered.
                        for (j = 0; j < batch.length; j++) {
                            BaseDevice item = batch[j];
                            item.status = BaseDevice.Status2.UNKNOWN;
                        }
                    }
                    // Clearing the groups and the counter starts the next batch empty.
                    renzeMap.clear();
                    senaoCnt = 0;
                }
            }
            else {
                devList.add(dev);
            }
        }

        // Sends the remainder that never reached the cap, in the same way as the in-loop flush.
        if (!renzeMap.isEmpty()) {
            Iterator<String> renze = renzeMap.keySet().iterator();
            ArrayList<BaseDevice> check = new ArrayList<BaseDevice>();

            while (renze.hasNext()) {
                String key = renze.next();
                value = renzeMap.get(key);
                for (BaseDevice item : value) {
                    check.add(item);
                }
            }
            batchNames = new String[check.size()];
            batch = new BaseDevice[check.size()];
            for (i = 0; i < check.size(); i++) {
                batch[i] = check.get(i);
                batchNames[i] = batch[i].detail;
            }
            // Same code 103 as the in-loop batches, so onRouterAliveResults handles both.
            ret = HttpConnector.checkAliveList(batch, batchNames, handler, 103);
            if (ret) {
                for (i = 0; i < batch.length; i++) {
                    RouterDevice item = (RouterDevice)batch[i];
                    HttpConnector connector = HttpConnector.getInstance(item.detail,
                            item.hostAddress, item.userName, item.password,
                            item.label, null, item.name, item.httpPort,
                            item.model, true);
                    connector.clearConnection();
                    routerConnectors.put(item, connector);
                }
            }
            else {
                for (i = 0; i < batch.length; i++) {
                    BaseDevice item = batch[i];
                    item.status = BaseDevice.Status2.UNKNOWN;
                }
            }
            renzeMap.clear();
        }

        // Routers that are not batched are checked one by one; a router whose request cannot be
        // sent is marked UNKNOWN.
        for (RouterDevice dev : devList) {
            HttpConnector connector = checkRouterAlive(dev, quick);
            if (connector != null) {
                routerConnectors.put(dev, connector);
            }
            else {
                // UNKNOWN replaces HIDDEN, so the row does not look as if it were still waiting.
                dev.status = BaseDevice.Status2.UNKNOWN;
            }
        }

        // If nothing was started, the spinner turned on above is turned off again.
        if (routerConnectors.size() == 0 && swipe.isRefreshing()) {
            swipe.setRefreshing(false);
        }
        // Redraws so HIDDEN and UNKNOWN states show at once.
        invalidateRouterList();
        FileLogger.error("DevicePageActivity", "checkrouteronline: refresh count filled: " +
                        routerConnectors.size());
    }

    /**
     * Entry point for camera checks; it refuses to start while camera replies or camera-list
     * requests from an earlier round are still out.
     */
    private void checkIpcamAliveAll() {
        if (mListAdapter == null) {
            return;
        }
        // pendingRouters counts too, because the located cameras of the earlier round have not
        // been checked yet.
        if (!ipcamConnectors.isEmpty() || !pendingRouters.isEmpty()) {
            FileLogger.error("DevicePageActivity", "check ipcam alive is in progress, op " +
                    "aborted.");
            return;
        }

        refreshIpcamStatus();
    }

    /**
     * Runs a camera check in two phases: cameras with an empty location are checked at once, and
     * cameras behind routers are checked after the routers' camera lists return, since those lists
     * may change ports.
     */
    private void refreshIpcamStatus() {
        // Clears leftover camera-list requests and camera checks first, so their late replies are
        // dropped.
        stopIpcamUpdate();
        stopDeviceConnections();
        // Every camera row goes to HIDDEN, the waiting state the result handlers and
        // aliveListener.onEntries rely on.
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            ListItem item = mListAdapter.getItem(i);
            if (item.isGroup()) {
                FileLogger.error("DevicePageActivity", "isSection: " + i);
                continue;
            }
            IpCamDevice dev = (IpCamDevice)item;
            dev.status = BaseDevice.Status2.HIDDEN;
        }
        // Before initDone, message 107 manages the spinner instead.
        if (initDone && !ipCameraRefresh.isRefreshing()) {
            ipCameraRefresh.setRefreshing(true);
        }
        // A forced check also cancels connector-side alive checks, so no stale reply from
        // HttpConnector updates the fresh rows.
        if (forceCheck) {
            forceCheck = false;
            HttpConnector.cancelAliveChecks();
        }
        // Phase one: only cameras with an empty location.
        checkIpcamAlive(false);
        // This block fills pendingRouters with routers whose camera lists are requested.
        if (!listLoaded || forceCheck) {
            final RouterDataHelper database =
                    routerDatabase;
            if (!listLoaded) {
                listLoaded = true;
            }
            if (!pendingRouters.isEmpty()) {
                FileLogger.error("DevicePageActivity", "ERROR refresh router while previous " +
                        "job not done!");
            }
            else {
                // The routers are re-read from the database, and a router is queried only if some
                // listed camera has its label as location.
                List<RouterDevice> routers = database.getAllRouters();
                for (int i = 0; i < routers.size(); i++) {
                    RouterDevice router = routers.get(i);
                    boolean found = false;
                    // Linear scan of the adapter for any camera located at this router; cameras
                    // with a null location are skipped.
                    for (int j = 0; j < mListAdapter.getCount(); j++) {
                        if (mListAdapter.getItem(j).isGroup()) {
                            continue;
                        }
                        IpCamDevice dev = (IpCamDevice)mListAdapter.getItem(j);
                        if (dev.location == null) {
                            continue;
                        }
                        if (dev.location.equals(router.label)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        continue;
                    }
                    // A router enters pendingRouters only when its camera-list request was sent;
                    // its reply (code 104) later removes it in onIpcamListResult.
                    if (requestIpcamList(router)) {
                        pendingRouters.add(router);
                    }
                    else {
                        FileLogger.error("DevicePageActivity", "get IP cam list for [" + i +
                                "] " + router.detail + " failed!");
                    }
                }
            }
        }
        // With no router list to wait for, phase two runs at once.
        if (pendingRouters.isEmpty()) {
            checkIpcamAlive(true);
        }
        invalidateIpcamList();
        // If no check could be started, the spinner is turned off right away.
        if (ipcamConnectors.isEmpty() && pendingRouters.isEmpty()) {
            if (ipCameraRefresh.isRefreshing()) {
                ipCameraRefresh.setRefreshing(false);
            }
        }
        FileLogger.error("DevicePageActivity", "checkonline: refresh count filled: " +
                        ipcamConnectors.size());
    }

    // withLocation: check cameras behind a router, otherwise the ones without a router
    private void checkIpcamAlive(boolean withLocation) {
        // Same batching scheme as checkRouterOnline, applied to one phase of camera rows:
        // batchable UIDs go out in batches (reply code 101), the rest one by one (code 100).
        ArrayList<IpCamDevice> devList;
        HashMap<String, ArrayList<BaseDevice>> renzeMap =
                new HashMap<String, ArrayList<BaseDevice>>();
        // The batch size cap comes from HttpConnectorBase.getDeviceCheckListLimit; with a cap of 0
        // or less, all batchable cameras go out in the tail flush.
        int limit = HttpConnectorBase.getDeviceCheckListLimit();
        int senaoCnt = 0;
        BaseDevice[] batch;
        String[] batchNames;
        boolean ret;
        int i, j;
        ArrayList<BaseDevice> value;

        devList = new ArrayList<IpCamDevice>();
        for (i = 0; i < mListAdapter.getCount(); i++) {
            if (mListAdapter.getItem(i).isGroup()) {
                continue;
            }
            IpCamDevice dev = (IpCamDevice)mListAdapter.getItem(i);
            // Selects cameras with an empty location when withLocation is false.
            boolean check = !withLocation && (dev.location.equals(""));
            // Selects cameras with a non-empty location when withLocation is true; the two flags
            // never hold together.
            boolean uncheck = withLocation && !(dev.location.equals(""));
            if (check || uncheck) {
                // Cameras whose detail passes the UID test are grouped for a batch request; the
                // others are checked one by one.
                if (HttpConnectorBase.isSenaoUid(dev.detail)) {
                    if (!renzeMap.containsKey(dev.detail)) {
                        renzeMap.put(dev.detail, new ArrayList<BaseDevice>());
                    }
                    value = renzeMap.get(dev.detail);
                    value.add(dev);
                    senaoCnt++;
                    // Example: with a cap of 3 and seven batchable cameras, batches go out after
                    // the 3rd and the 6th camera, and the 7th goes in the tail flush.
                    if (senaoCnt == limit) {
                        Iterator<String> renze;
                        ArrayList<BaseDevice> check2 = new ArrayList<BaseDevice>();

                        renze = renzeMap.keySet().iterator();
                        while (renze.hasNext()) {
                            String key = renze.next();
                            value = renzeMap.get(key);
                            for (BaseDevice item : value) {
                                check2.add(item);
                            }
                        }
                        batchNames = new String[check2.size()];
                        batch = new BaseDevice[check2.size()];
                        for (int k = 0; k < check2.size(); k++) {
                            batch[k] = check2.get(k);
                            batchNames[k] = batch[k].detail;
                        }
                        // The batch reply arrives as code 101, handled by onIpcamAliveResults.
                        ret = HttpConnector.checkAliveList(batch, batchNames, handler, 101);
                        if (ret) {
                            for (j = 0; j < batch.length; j++) {
                                IpCamDevice item = (IpCamDevice)batch[j];
                                if (DEBUG) {
                                    FileLogger.debug("DevicePageActivity", "update device " +
                                            "list for " + item.detail + " (" + item.hostAddress +
                                            ")");
                                }
                                // Each batched camera gets its connector registered, so the batch
                                // reply and any IP or DDNS recheck can find it.
                                HttpConnector connector = HttpConnector.getInstance(item.detail,
                                        item.hostAddress, item.userName, item.password,
                                        item.label, item.location, item.name, item.httpPort,
                                        item.model, false);
                                connector.clearConnection();
                                ipcamConnectors.put(item, connector);
                            }
                        }
                        else {
                            // A refused batch request marks its cameras UNKNOWN and registers none
                            // of them.
                            for (j = 0; j < batch.length; j++) {
                                BaseDevice item = batch[j];
                                item.status = BaseDevice.Status2.UNKNOWN;
                            }
                        }
                        renzeMap.clear();
                        senaoCnt = 0;
                    }
                }
                else {
                    devList.add(dev);
                }
            }
        }

        // Flushes the last partial batch in the same way.
        if (!renzeMap.isEmpty()) {
            Iterator<String> renze = renzeMap.keySet().iterator();
            ArrayList<BaseDevice> check = new ArrayList<BaseDevice>();

            while (renze.hasNext()) {
                String key = renze.next();
                value = renzeMap.get(key);
                for (BaseDevice item : value) {
                    check.add(item);
                }
            }
            batchNames = new String[check.size()];
            batch = new BaseDevice[check.size()];
            for (i = 0; i < check.size(); i++) {
                batch[i] = check.get(i);
                batchNames[i] = batch[i].detail;
            }
            ret = HttpConnector.checkAliveList(batch, batchNames, handler, 101);
            if (ret) {
                for (i = 0; i < batch.length; i++) {
                    IpCamDevice item = (IpCamDevice)batch[i];
                    HttpConnector connector = HttpConnector.getInstance(item.detail,
                            item.hostAddress, item.userName, item.password,
                            item.label, item.location, item.name, item.httpPort,
                            item.model, false);
                    connector.clearConnection();
                    ipcamConnectors.put(item, connector);
                }
            }
            else {
                for (i = 0; i < batch.length; i++) {
                    BaseDevice item = batch[i];
                    item.status = BaseDevice.Status2.UNKNOWN;
                }
            }
            renzeMap.clear();
        }

        // Cameras that are not batched are checked singly; a camera whose request cannot be sent
        // is marked UNKNOWN.
        for (IpCamDevice dev : devList) {
            HttpConnector connector = checkIpcamAliveSingle(dev);
            if (connector != null) {
                ipcamConnectors.put(dev, connector);
            }
            else {
                dev.status = BaseDevice.Status2.UNKNOWN;
            }
        }
    }

    /**
     * Starts one camera alive check with reply code 100 and returns the connector to register, or
     * null when no connector exists or the request is refused.
     */
    private HttpConnector checkIpcamAliveSingle(IpCamDevice device) {
        HttpConnector conn;

        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "check device alive for " + device.detail +
                    " (" + device.hostAddress + ":" + device.port + "):" + device.httpPort);
        }
        // The connector is obtained from HttpConnector.getInstance using every connection field of
        // the row; false marks a camera connector.
        conn = HttpConnector.getInstance(device.detail, device.hostAddress,
                device.userName, device.password, device.label, device.location,
                device.name, device.httpPort, device.model, false);
        if (conn == null) {
            FileLogger.error("DevicePageActivity", "ERROR check ipcam alive (" + device.detail +
                    ") failed in get conn!");
            return null;
        }
        // Resets the connection before the check.
        conn.clearConnection();
        // The reply later arrives as code 100 with the device and a ConnectorStatus.
        if (conn.checkAlive(device, handler, 100)) {
            return conn;
        }
        FileLogger.error("DevicePageActivity", "ERROR check ipcam alive (" + device.detail + ") " +
                "failed in request!");
        return null;
    }

    /**
     * Starts one router check with reply code 102 and returns its connector, or null on failure;
     * quick selects checkAliveQuick over checkAlive.
     */
    private HttpConnector checkRouterAlive(RouterDevice router, boolean quick) {
        HttpConnector conn;

        // Routers have no location, so null is passed in that position; true marks a router
        // connector.
        conn = HttpConnector.getInstance(router.detail, router.hostAddress,
                router.userName, router.password, router.label, null, router.name,
                router.httpPort, router.model, true);
        if (conn == null) {
            FileLogger.error("DevicePageActivity", "ERROR check router alive (" + router.detail +
                    ") failed in get conn!");
            return null;
        }
        conn.clearConnection();
        // Both variants reply with the same code 102, so onRouterAliveResult handles either.
        if (quick) {
            if (conn.checkAliveQuick(router, handler, 102)) {
                return conn;
            }
            FileLogger.error("DevicePageActivity", "ERROR check router alive quick (" +
                    router.detail + ") failed in request!");
        }
        else {
            if (conn.checkAlive(router, handler, 102)) {
                return conn;
            }
            FileLogger.error("DevicePageActivity", "ERROR check router alive (" + router.detail +
                    ") failed in request!");
        }
        return null;
    }

    /**
     * Stops router checks on both sides: connector requests for codes 102 and 103, then queued
     * replies with those codes.
     */
    private void stopRouterConnections() {
        HttpConnector.stopRequests(handler, 102);
        HttpConnector.stopRequests(handler, 103);
        handler.removeMessages(102);
        handler.removeMessages(103);
        // An empty map also makes any later router reply be discarded as cancelled.
        routerConnectors.clear();
        FileLogger.error("DevicePageActivity", "stopRouterConnections done.");
    }

    /**
     * Camera counterpart for codes 100 and 101; clearing ipcamConnectors likewise makes late
     * camera replies be discarded.
     */
    private void stopDeviceConnections() {
        HttpConnector.stopRequests(handler, 100);
        HttpConnector.stopRequests(handler, 101);
        handler.removeMessages(100);
        handler.removeMessages(101);
        ipcamConnectors.clear();
        FileLogger.error("DevicePageActivity", "stopDeviceConnections done.");
    }

    /**
     * Stops camera-list requests (code 104) and forgets the routers waiting on them.
     */
    private void stopIpcamUpdate() {
        HttpConnector.stopRequests(handler, 104);
        handler.removeMessages(104);
        pendingRouters.clear();
        FileLogger.error("DevicePageActivity", "stopIpcamUpdate done.");
    }

    /**
     * Stops every running check, turns the signal test on and queues its first round at once as
     * message 106.
     */
    private void startAutoRefresh() {
        stopIpcamUpdate();
        stopDeviceConnections();
        stopRouterConnections();
        // The first argument turns the test on; the false form in prepareSignalTest and the
        // false-then-true form in stopSignalTest use the same call.
        ViewerConfig.updateSignalTest(true, true);
        handler.sendEmptyMessage(106);
    }

    /**
     * Plans the next signal-test round and vibrates. While checks are pending it does nothing,
     * because the last reply of the round calls it again from handleUpdateMessage.
     */
    private void scheduleSignalTest() {
        boolean doNow = false;
        boolean ok = false;
        // Delay choice: a round with work and fewer than 3 failures waits 500 ms, the third such
        // round waits 14000 ms, and a round without work waits 10000 ms.
        final int batchDelay = 500;
        final int failDelay = 14000;
        final int retryDelay = 10000;

        // Only the last pending reply of a round goes on to schedule the next round.
        if (!ipcamConnectors.isEmpty() || !routerConnectors.isEmpty()) {
            return;
        }

        FileLogger.debug("DevicePageActivity", "check signal test now...");
        // Cancels any queued round and vibration first; doNow is the value
        // ViewerConfig.updateSignalTest returns.
        doNow = prepareSignalTest();
        if (doNow) {
            // Example: three rounds in a row with doNow true give counts 1, 2 and 3; the first two
            // vibrate 500 ms and are followed by 500 ms gaps, the third vibrates 14000 ms, the
            // count returns to 0 and the next round waits 14000 ms.
            signalFailures++;
            ok = signalFailures < 3;
            vibrateOnFailure(!ok);
            if (!ok) {
                signalFailures = 0;
            }
        }
        else {
            signalFailures = 0;
        }
        // A single delayed 106 drives the loop; case 106 runs the checks whose replies lead back
        // here.
        handler.sendEmptyMessageDelayed(106,
                doNow && ok ? batchDelay : doNow ? failDelay : retryDelay);
    }

    /**
     * Static, so it can be called without an activity reference. Without a live instance it does
     * nothing and reports true.
     */
    public static boolean stopSignalTest() {
        boolean done = true;

        // Cancels the queued round and any vibration and resets the failure count before the
        // config is updated.
        if (instance != null) {
            handler.removeMessages(106);
            Vibrator vibrator = instance.vibrator;
            if (vibrator != null) {
                vibrator.cancel();
            }
            instance.signalFailures = 0;
            // The return value of ViewerConfig.updateSignalTest is passed back to the caller.
            done = ViewerConfig.updateSignalTest(false, true);
        }
        return done;
    }

    /**
     * Cancels the queued round and any running vibration, then asks ViewerConfig whether this
     * round should run.
     */
    private boolean prepareSignalTest() {
        boolean doNow = false;

        handler.removeMessages(106);
        Vibrator vibrator = this.vibrator;
        if (vibrator != null) {
            vibrator.cancel();
        }

        // The true and false arguments are the form used to query a round, unlike the forms used
        // to start and stop the test.
        doNow = ViewerConfig.updateSignalTest(true, false);
        return doNow;
    }

    /**
     * Debug-only prompt shown at first resume; OK starts the random live-view loop driven by
     * message 108.
     */
    private void showLiveViewTestPrompt() {
        String title = getString(R.string.app_name);
        String prompt = "Start Live view test?";
        String okText = "OK";
        String cancelText = "Cancel";

        // Cleared before the dialog, so the loop stays off unless OK is pressed.
        liveViewTestEnabled = false;
        AlertDialog alert = new AlertDialog.Builder(getParent()).setTitle(title)
        .setMessage(prompt).setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                liveViewTestEnabled = true;
                // The first test round runs one second after confirming; later rounds are queued
                // from case 108 and from onResume.
                handler.sendEmptyMessageDelayed(108, 1000);
            }
        }).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alert.show();
    }

    /**
     * Vibrates 14000 ms when force is true and 500 ms otherwise; it runs on the UI thread and
     * fetches the vibrator service on first use.
     */
    private void vibrateOnFailure(final boolean force) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug("DevicePageActivity", "alert for signal test failure");
                // The service is taken from instance rather than from this object, so instance
                // must still be set when the runnable runs.
                if (vibrator == null) {
                    vibrator = (Vibrator)instance.getSystemService(Context.VIBRATOR_SERVICE);
                }
                if (vibrator != null) {
                    int duration = force ? 14000 : 500; // in ms
                    vibrator.vibrate(duration);
                }
            }
        });
    }

    /**
     * Called after each delete reply; once no slot is waiting, it reports failed tags, closes the
     * progress dialog, reloads the camera list and forces a new camera check.
     */
    private void finishDeletingDevices() {
        boolean busy = false;

        if (deletingDevices == null) {
            return;
        }
        // may not be the last but check the whole list anyway
        for (int j = 0; j < deletingDevices.length; j++) {
            // Any non-null slot means another reply is still awaited, so the final steps wait for
            // that reply.
            if (deletingDevices[j] != null) {
                busy = true;
                break;
            }
        }
        if (busy) {
            return;
        }

        // Builds the failure list. Example: tags ["A", "", "B"] give the failure text followed by
        // ": A, B"; empty tags are left out.
        if (failedTags.size() > 0) {
            boolean first = true;
            String title2 = getString(R.string.app_name);
            String message2 = getResources().getString(R.string.
                                                            closeIPCamPushFunstion_failed);
            final String ok = getResources().getString(R.string.Ok);
            for (String tag : failedTags) {
                if (tag.length() > 0) {
                    if (first) {
                        first = false;
                        message2 += ": ";
                    }
                    else {
                        message2 += ", ";
                    }
                    message2 += tag;
                }
            }
            AlertDialog alert2 = new AlertDialog.Builder(getParent()).setTitle(title2)
            .setMessage(message2).setPositiveButton(ok ,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            alert2.show();
            failedTags.clear();
        }
        // Clearing the array marks the delete as finished, so a new delete can start.
        deletingDevices = null;
        ProgressDialog pd = progressDialog;
        if (pd != null) {
            pd.dismiss();
        }
        // Reloads from the database, where the rows were already deleted when the delete started.
        reloadDeviceList();
        forceAliveCheck();
        getDeviceListView().invalidateViews();
    }

    /**
     * Deletes the checked cameras from the database at once, then asks each camera with push
     * enabled to cancel it (reply code 105). The list reload waits until every such reply has come
     * back.
     */
    private void deleteSelectedDevices() {
        // A second delete is refused while one is running or while an aborted one waits for
        // onResume.
        if (deletingDevices != null || reloadPending) {
            FileLogger.error("DevicePageActivity", "delete camera in progress, op aborted.");
            return;
        }
        // The selection is read from the adapter before check mode is left by the dialog handler.
        List<String> deviceTags = mListAdapter.getCheckedTags();
        // The slots are filled in tag order; a slot stays null for cameras that need no reply.
        deletingDevices = new IpCamDevice[deviceTags.size()];
        failedTags = new ArrayList<String>();
        progressDialog = new ProgressDialog(getParent());
        progressDialog.show();

        // An empty token is treated as no push registration: no cancel requests are sent.
        String token = ViewerConfig.getToken();
        final DeviceDataHelper database =
                                        ipcamDatabase;
        for(int i=0; i< deviceTags.size();i++)
        {
            String deviceTag = deviceTags.get(i);
            // An empty tag has no database row or connector.
            IpCamDevice ipCamDevice = (deviceTag.isEmpty()) ? null :
                                                database.getDevice(deviceTag);
            if(ipCamDevice != null)
            {
                database.deleteDevice(deviceTag);
            }
            // Starts each slot as "nothing to wait for"; it is set only when a request is actually
            // sent.
            deletingDevices[i] = null;
            HttpConnector con = null;
            if (!deviceTag.isEmpty()) {
                con = HttpConnector.getInstance(deviceTag);
            }
            if (con == null) {
                FileLogger.error("DevicePageActivity", "missing connector of GUID=" + deviceTag);
            }
            else if (!token.isEmpty() && !ipCamDevice.description.equals("off")) {
                // used to check all operation done
                deletingDevices[i] = ipCamDevice;
                // A refused request is reported through the same path as a reply: a failed
                // FlaggedValue is queued as code 105 after 100 ms, so the slot is freed by
                // onDeleteDeviceResult.
                if (!con.setMobileDeviceInformation(con, handler, 105, token, "", false)) {
                    FileLogger.error("DevicePageActivity", "set mobile device info failed" +
                        " (" + con.getDeviceName() + ")!");
                    Message msg = new Message();
                    msg.what = 105;
                    msg.obj = new HttpConnectorBase.FlaggedValue(con, false);
                    handler.sendMessageDelayed(msg, 100);
                }
                else if (DEBUG) {
                    FileLogger.debug("DevicePageActivity", "set push message cancel " +
                            "command for " + con.getDeviceName());
                }
            }
            // Devices with nothing to wait for are dropped from the connector registry at once;
            // the others are dropped when their reply arrives.
            if (deletingDevices[i] == null && con != null) {
                HttpConnector.removeDevice(con);
            }
        }
        // k stops at the first waiting slot; k equal to the length means nothing is pending.
        int k;
        for (k = 0; k < deletingDevices.length; k++) {
            if (deletingDevices[k] != null) {
                break;
            }
        }
        // With no reply to wait for, the delete finishes right here in the same way
        // finishDeletingDevices does.
        if (k == deletingDevices.length) {
            deletingDevices = null;
            ProgressDialog pd = progressDialog;
            if (pd != null) {
                pd.dismiss();
            }
            reloadDeviceList();
            forceAliveCheck();
            getDeviceListView().invalidateViews();
        }
    }

    /**
     * Handles one push-cancel reply: finds the slot by label, records a failure tag, frees the
     * slot, removes the connector and tries to finish.
     */
    private void onDeleteDeviceResult(boolean success, HttpConnector connector) {
        if (connector == null) {
            FileLogger.error("DevicePageActivity", "delete selected camera callback no connector!");
            return;
        }
        // A reply after onPause aborted the delete only has its connector removed.
        if (deletingDevices == null) {
            FileLogger.error("DevicePageActivity", "delete selected camera callback null list!");
            HttpConnector.removeDevice(connector);
            return;
        }
        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "delete device " + (success ? "ok" : "failed") +
                    ", ipcam name:" + connector.getDeviceName());
        }
        // Matches on device id against the stored labels; empty slots are skipped.
        int index = 0;
        while (index < deletingDevices.length) {
            if (deletingDevices[index] != null &&
                    connector.getDeviceId().equals(deletingDevices[index].label)) {
                break;
            }
            index++;
        }
        // An unmatched reply still removes the connector and lets the finish check run.
        if (index == deletingDevices.length) {
            FileLogger.error("DevicePageActivity", "deleted camera callback (" +
                    connector.getDeviceName() + ") matching failed!");
            HttpConnector.removeDevice(connector);
            finishDeletingDevices();
            return;
        }
        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "delete device IpCamclosePushMethod " +
                    (!success ? "failed" : "ok") + ", ipcam name:" + connector.getDeviceName());
        }
        // The device tag is recorded for the failure dialog; the database row was already deleted
        // in deleteSelectedDevices.
        if (!success) {
            failedTags.add(connector.getDeviceTag());
        }
        // Freeing the slot is what finishDeletingDevices checks before it finishes.
        deletingDevices[index] = null;
        HttpConnector.removeDevice(connector);
        finishDeletingDevices();
    }

    /**
     * Deletes each checked router and every camera stored under its label, then reloads both lists
     * and restarts checks without waiting for any reply.
     */
    private void removeSelectedRouters() {
        // Router ids are the labels, which double as the group key of their cameras.
        List<String> ssidList = mRouterAdapter.getCheckedDeviceIds();
        for (int i = 0; i < ssidList.size(); i++) {
            String ssid = ssidList.get(i);
            // The router row is fetched before deletion, because its connectors are removed only
            // when a router was found.
            RouterDevice group = routerDatabase.getRouter(ssid);
            routerDatabase.deleteRouter(ssid);
            List<IpCamDevice> devices =
                    ipcamDatabase.getDevicesByGroup(ssid);
            // Cameras are read before their group is deleted, so their connectors can be removed
            // afterwards.
            ipcamDatabase.deleteDevicesByGroup(ssid);
            if (group != null) {
                HttpConnector.removeDevice(group.label);
                for (IpCamDevice device : devices) {
                    HttpConnector.removeDevice(device.label);
                }
            }
        }
        // Reloads both lists first, so the restarted checks run on the new rows.
        reloadRouters();
        reloadDeviceList();
        stopRouterConnections();
        forceAliveCheck();
        checkRouterOnline(true);
        getRouterListView().invalidateViews();
    }

    /**
     * Sets the title and the toolbar for the visible page; it runs after page changes and after
     * check-mode changes.
     */
    private void updateTitle() {
        TextView title = (TextView)findViewById(R.id.TextView_Title);
        int res = 0;
        // Page 0 gets the router title and toolbar, any other page the camera ones.
        if(pager.getCurrentItem() == 0)
        {
            updateRouterToolbar();

            // Looks the button up again in the activity content rather than in page 1 as
            // bindButtons does.
            switchToRouterButton =
                    (ImageButton)findViewById(R.id.imageButtonSwitchToRouter);
            res = R.string.router_list;
        }
        else
        {
            updateIpcamToolbar();
            res = R.string.DeviceList_Title;
        }
        title.setText(res);
    }

    /**
     * Only page selection matters: it refreshes the title and the toolbar for the new page.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageSelected(int arg0) {
           updateTitle();
        }
    }

    /**
     * Serves the two fixed page views; isViewFromObject compares by identity, because
     * instantiateItem returns the view itself.
     */
    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        /**
         * Removes by position, using the same index as instantiateItem.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager)arg0).removeView((View)pageViews.get(arg1));
        }

        /**
         * Adds the stored view and returns it as its own key.
         */
        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager)arg0).addView((View)pageViews.get(arg1));
            return pageViews.get(arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        /**
         * Identity check pairs each page view with the key returned by instantiateItem.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    /**
     * In check mode, hides navigation, blocks paging and shows the export/delete popup; otherwise
     * restores the normal bar and dismisses the popup.
     */
    private void updateRouterToolbar() {
        if (mRouterAdapter == null) {
            return;
        }
        // Paging is disabled so the checked selection cannot be left behind on the other page.
        if (mRouterAdapter.isCheckMode()) {
            pager.setPagingEnabled(false);
            switchToRouterButton.setVisibility(View.INVISIBLE);
            switchToCameraButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            // The scan button stays hidden on the router page in both states.
            scanButton.setVisibility(View.GONE);
            addDeviceButton.setVisibility(View.GONE);

            // A new popup is built on every entry into check mode.
            setupPopupWindow();
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            MyViewPager root = (MyViewPager) rootView.findViewById(R.id.guidePages);
            popupWindow.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            pager.setPagingEnabled(true);
            switchToRouterButton.setVisibility(View.VISIBLE);
            switchToCameraButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            // Unlike the camera toolbar, scan remains hidden when check mode ends on the router
            // page.
            scanButton.setVisibility(View.GONE);
            addDeviceButton.setVisibility(View.VISIBLE);

            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Camera counterpart of updateRouterToolbar; the only difference is that scan is shown again
     * when check mode ends.
     */
    private void updateIpcamToolbar() {
        if (mListAdapter == null) {
            return;
        }
        if (mListAdapter.isCheckMode()) {
            pager.setPagingEnabled(false);
            switchToRouterButton.setVisibility(View.INVISIBLE);
            switchToCameraButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
            addDeviceButton.setVisibility(View.GONE);

            setupPopupWindow();
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            MyViewPager root = (MyViewPager) rootView.findViewById(R.id.guidePages);
            popupWindow.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            pager.setPagingEnabled(true);
            switchToRouterButton.setVisibility(View.VISIBLE);
            switchToCameraButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            // Scan is shown only on the camera page.
            scanButton.setVisibility(View.VISIBLE);
            addDeviceButton.setVisibility(View.VISIBLE);

            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Offers add-device, wizard and QR import entries, with a fourth debug entry; the first entry
     * depends on the visible page.
     */
    private void showAddMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        final String title = getResources().getString(R.string.menu_add);
        final String addCameraTitle = getResources().getString(R.string.menu_add_camera);
        final String addRouterTitle = getResources().getString(R.string.menu_add_router);
        final String addWizard = getResources().getString(R.string.menu_add_wizard);
        final String addCameras =  getResources().getString(R.string.menu_add_cameras);

        builder.setTitle(title);
        // The array size follows DEBUG, so the fourth entry exists only in debug builds.
        int totalItems = DEBUG ? 4 : 3;
        final CharSequence[] items = new CharSequence[totalItems];
        // Entry 0 means add a router on page 0 and add a camera on page 1; the click handler reads
        // the page index again.
        if(pager.getCurrentItem() == 0)
        {
            items[0] = addRouterTitle;
        }
        else
        {
            items[0] = addCameraTitle;
        }
        items[1] = addWizard;
        items[2] = addCameras;
        if (DEBUG) {
            items[3] = "Youtube api";
        }

        // One intent is reused by the import entry: any image through ACTION_GET_CONTENT.
        final Intent intent = new Intent();
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                // Entries are handled by index, so the order built above must match these cases.
                case 0:
                    if(pager.getCurrentItem() == 0)
                    {
                        openAddRouter("");
                    }
                    else
                    {
                        openAddCamera("");
                    }
                    break;
                case 1:
                    openWizard();
                    break;
                // Request code 99 is used for the picker; handleActivityResult handles RESULT_OK
                // by decoding the picked image.
                case 2:
                    ViewerConfig.trackEvent(instance, null, "Import Devices click", null);
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    getParent().startActivityForResult(intent, 99);
                    break;
                default:
                    break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Saves a camera's port change; an update count other than 1 is logged and the new ports
     * remain in memory.
     */
    private void updateIpcamPort(IpCamDevice device) {
        if (ipcamDatabase.updateConnection(device) != 1) {
            FileLogger.error("DevicePageActivity", "sqlite: update ipcam failed!");
        }
    }

    /**
     * Asks the router's connector for the cameras behind it, with reply code 104; false means
     * there is no connector or the request was refused.
     */
    private boolean requestIpcamList(RouterDevice router) {
        HttpConnector connector;

        connector = HttpConnector.getInstance(router.label);
        if (connector == null) {
            FileLogger.error("DevicePageActivity", "ERROR get ipcam list: null http " +
                    "connector for " + router.detail + "!");
            return false;
        }
        // The connector is looked up by router label, so a router needs a connector registered
        // under that label beforehand.
        return connector.getIpcamList(router, handler, 104);
    }

    /**
     * Header text is the router's name for a router group, the sharing title for the
     * sharing group, and the other-cameras title otherwise.
     */
    private String getGroupTitle(String label) {
        // A router label wins over the special group names, so a router labelled like the sharing
        // group would get its own name.
        RouterDevice router = routerDatabase.getRouter(label);
        if (router != null) {
            return router.name;
        }
        if (label.equals(getResources().getString(R.string.group_sharing))) {
            return getResources().getString(R.string.sharing_cameras);
        }
        return getResources().getString(R.string.Other_cameras);
    }

    /**
     * Builds or refreshes the adapter on the UI thread, whichever thread called the reload.
     */
    private void postIpcamAdapterRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshIpcamAdapter();
            }
        });
    }

    /**
     * The first call creates the camera adapter over devices and registers this activity; later
     * calls only invalidate the list view.
     */
    private void refreshIpcamAdapter() {
        if (mListAdapter == null) {
            mListAdapter = new IpcamListAdapter(this,
                    R.layout.listitem_device, devices);
            mListAdapter.addListener(this);

            getDeviceListView().setAdapter(mListAdapter);
        } else {
            // The adapter already wraps devices, so invalidating the view is enough to show
            // changed rows.
            getDeviceListView().invalidate();
        }
    }

    /**
     * Router counterpart, built over routers with the row layout used for cameras.
     */
    private void refreshRouterAdapter() {
        if (mRouterAdapter == null) {
            mRouterAdapter = new RouterAdapter(this,
                    R.layout.listitem_device, routers);
            // Registers instance, which onCreate set to this activity earlier.
            mRouterAdapter.addListener(instance);

            getRouterListView().setAdapter(mRouterAdapter);
        } else {
            getRouterListView().invalidate();
        }
    }

    /**
     * Handles a router's camera list (code 104). It may fill in a DDNS host, updates ports of
     * matching cameras, removes the router from pendingRouters and, once none remain, starts the
     * check of cameras behind routers.
     */
    private void onIpcamListResult(RouterDevice router, HttpConnector.IpcamInfo[] ipcams) {
        RouterDevice aliveDev = null;

        // Missing data is only logged; the router stays in pendingRouters, which holds back the
        // camera phase until the next stop clears it.
        if (router == null) {
            FileLogger.error("DevicePageActivity", "ERROR get ipcam list callback null dev!");
            return;
        }
        if (ipcams == null) {
            FileLogger.error("DevicePageActivity", "ERROR get ipcam list callback no item " +
                    "found!");
            return;
        }
        // Replies for routers no longer pending (the list was stopped or restarted) are ignored.
        if (!pendingRouters.contains(router)) {
            FileLogger.error("DevicePageActivity", "ERROR get ipcam list callback but " +
                    "useless!");
            return;
        }

        // no host known yet, set up the DDNS host from the uid
        if (router.hostAddress == null || router.hostAddress.length() == 0) {
            // A router with no host but a valid UID gets a host name made from its UID and a fixed
            // suffix, handed to its connector together with the router's port.
            if (HttpConnectorBase.isValidUid(router.detail)) {
                String hint = router.detail + ".ddns.example";
                HttpConnector aliveConn = HttpConnector.getInstance(router.label);
                if (aliveConn != null) {
                    aliveConn.updateDeviceProfile(router.detail, hint, router.httpPort);
                }
            }
        }

        // update ports of the listed cameras
        for (int j = 0; j < ipcams.length; j++) {
            // Each reported camera is matched to rows by MAC address; every matching row with a
            // location is updated.
            HttpConnector.IpcamInfo ipcam = ipcams[j];
            IpCamDevice aliveIpcam = null;
            for (ListItem item : devices) {
                if (item.isGroup()) {
                    continue;
                }
                aliveIpcam = (IpCamDevice)item;
                // Rows with a null location are skipped, so only cameras placed in a group are
                // changed.
                if (ipcam.mac.equals(aliveIpcam.macAddress) &&
                        aliveIpcam.location != null) {
                    // httpPort holds the port as decimal text, and null or empty counts as 0.
                    // Example: httpPort "8080" with a reported port of 8080 and an agent port
                    // equal to port causes no database write.
                    int exist = (aliveIpcam.httpPort == null ||
                            aliveIpcam.httpPort.length() == 0) ? 0 :
                            Integer.parseInt(aliveIpcam.httpPort);
                    if (exist != ipcam.port || aliveIpcam.port != ipcam.agentPort) {
                        FileLogger.debug("DevicePageActivity", "set device port " +
                                ipcam.port + " aport " + ipcam.agentPort + " for " +
                                aliveIpcam.detail);
                        // The port is stored back as decimal text, the form parsed a few lines
                        // above.
                        aliveIpcam.httpPort = "" + ipcam.port;
                        aliveIpcam.port = ipcam.agentPort;
                        updateIpcamPort(aliveIpcam);
                    }
                }
            }
        }

        // Removal is tried by object first, then by label, in case pendingRouters holds an older
        // copy of the same router.
        if (!pendingRouters.remove(router)) {
            for (RouterDevice dev : pendingRouters) {
                if (dev.label.equals(router.label)) {
                    aliveDev = dev;
                    break;
                }
            }
            if (aliveDev != null) {
                pendingRouters.remove(aliveDev);
            }
        }

        // The last outstanding router list starts phase two of refreshIpcamStatus.
        if (pendingRouters.isEmpty()) {
            checkIpcamAlive(true);
            invalidateIpcamList();
            if (ipcamConnectors.isEmpty() && ipCameraRefresh.isRefreshing()) {
                ipCameraRefresh.setRefreshing(false);
            }
            FileLogger.error("DevicePageActivity", "checkonline: refresh count filled: " +
                            ipcamConnectors.size());
        }
    }

    /**
     * Handles a single camera reply (code 100) and maps the connector status to a row status.
     * OFFLINE on a valid but unlinked UID is shown as UNKNOWN, and ERROR on a linked UID becomes
     * OFFLINE.
     */
    private void onIpcamAliveResult(IpCamDevice aliveDev,
            HttpConnectorBase.ConnectorStatus aliveStatus) {
        if (aliveDev == null) {
            FileLogger.error("DevicePageActivity", "ERROR check ipcam alive callback null " +
                    "dev!");
            return;
        }
        // An empty map means the check was stopped, so the reply is dropped.
        if (ipcamConnectors.isEmpty()) {
            FileLogger.warn("DevicePageActivity", "ERROR check ipcam alive callback (" +
                    aliveDev.detail + ") cancelled!");
            return;
        }

        IpCamDevice outdated = null;
        // The connector carried in the reply is compared with the one registered for the device to
        // detect stale row objects.
        HttpConnector connector = aliveStatus == null ? null :
            (HttpConnector)aliveStatus.connector;
        HttpConnector conn = ipcamConnectors.get(aliveDev);
        // On a mismatch the row is switched to a pending key with the same label; with several
        // such keys, the last one found is used.
        if (connector == null || conn != connector) {
            FileLogger.error("DevicePageActivity", "ERROR ipcam connector map (" +
                    aliveDev.detail + ") failed!");
            for (IpCamDevice ipcam : ipcamConnectors.keySet()) {
                if (ipcam.label.equals(aliveDev.label)) {
                    outdated = ipcam;
                }
            }
            if (outdated != null) {
                aliveDev = outdated;
            }
        }
        // A reply without a status counts as OFFLINE.
        if (aliveStatus == null) {
            aliveDev.status = BaseDevice.Status2.OFFLINE;
        }
        else switch (aliveStatus.status) {
        case ONLINE:
            aliveDev.status = BaseDevice.Status2.ONLINE;
            break;
        case RESTRICTED:
            aliveDev.status = ViewerConfig.debugFlag ? BaseDevice.Status2.RESTRICTED :
                                                       BaseDevice.Status2.ONLINE;
            break;
        case OFFLINE:
            // A UID that did not link cannot show the camera is offline, so the connector is set
            // to ERROR and the row to UNKNOWN.
            if (connector != null && HttpConnectorBase.isValidUid(connector.getDeviceUid()) &&
                    !connector.uidLinked) {
                // no conn for list check but conn error
                connector.updateAliveStatus(HttpConnectorBase.AliveStatus.ERROR);
                aliveDev.status = BaseDevice.Status2.UNKNOWN;
            }
            else {
                aliveDev.status = BaseDevice.Status2.OFFLINE;
            }
            break;
        // ERROR on a connector whose UID did link is shown as OFFLINE, and the connector is
        // updated to match.
        case ERROR:
            if (connector != null && connector.uidLinked) {
                connector.updateAliveStatus(HttpConnectorBase.AliveStatus.OFFLINE);
                aliveDev.status = BaseDevice.Status2.OFFLINE;
            }
            else {
                aliveDev.status = BaseDevice.Status2.UNKNOWN;
            }
            break;
        default:
            break;
        }

        // Redraw is posted, then the entry is removed; the spinner stops only when both the camera
        // checks and the router lists are done.
        invalidateIpcamList();

        // Removing the matched key is what counts this reply as done.
        ipcamConnectors.remove(aliveDev);
        // pendingRouters is checked too, because cameras behind routers may still be waiting for
        // their phase.
        if (ipcamConnectors.isEmpty() && pendingRouters.isEmpty() &&
                ipCameraRefresh.isRefreshing()) {
            ipCameraRefresh.setRefreshing(false);
        }
    }

    /**
     * Handles a batch reply (code 101): devList and aliveStatus are parallel arrays. Each camera
     * is updated and unregistered, and cameras that could not be reached by UID are retried by IP
     * or DDNS when the connector allows.
     */
    private void onIpcamAliveResults(Endpoint[] devList, HttpConnectorBase.AliveStatus[] aliveStatus) {
        if (devList == null) {
            FileLogger.error("DevicePageActivity", "ERROR check ipcam alive callback null " +
                    "dev!");
            return;
        }
        // Once the map is empty, the whole batch is dropped as cancelled.
        if (ipcamConnectors.isEmpty()) {
            FileLogger.warn("DevicePageActivity", "ERROR check ipcam alive callback [" +
                    devList[0].detail + "...] cancelled!");
            return;
        }

        // aliveStatus[i] belongs to devList[i]; the arrays come from one reply and have the same
        // order.
        for (int i = 0; i < devList.length; i++) {
            BaseDevice dev = (BaseDevice)devList[i];
            // Removing and reading in one step also tells whether the device was still pending.
            HttpConnector connector = ipcamConnectors.remove(dev);
            if (connector == null) {
                FileLogger.error("DevicePageActivity", "ERROR ipcam connector map failed!");
                IpCamDevice outdated = null;
                // Falls back to a pending row with the same label when the reply carries an older
                // object.
                for (IpCamDevice ipcam : ipcamConnectors.keySet()) {
                    if (ipcam.label.equals(dev.label)) {
                        outdated = ipcam;
                        break;
                    }
                }

                if (outdated != null) {
                    connector = ipcamConnectors.remove(outdated);
                    dev = outdated;
                }
            }
            // ERROR maps to UNKNOWN here; the OFFLINE and ERROR rewrites done for single replies
            // do not apply to batches.
            switch (aliveStatus[i]) {
            case RESTRICTED:
                dev.status = ViewerConfig.debugFlag ? BaseDevice.Status2.RESTRICTED :
                                                      BaseDevice.Status2.ONLINE;
                break;
            case ONLINE:
                dev.status = BaseDevice.Status2.ONLINE;
                break;
            case OFFLINE:
                dev.status = BaseDevice.Status2.OFFLINE;
                break;
            case ERROR:
                dev.status = BaseDevice.Status2.UNKNOWN;
                break;
            default:
                break;
            }
            // Without a connector there is nothing to mark linked or to retry.
            if (connector == null) {
                continue;
            }
            // Records whether the UID link worked, which onIpcamAliveResult reads if a later
            // single reply comes in.
            connector.uidLinked = dev.status != BaseDevice.Status2.UNKNOWN;
            // unreachable by uid, retry by IP/DDNS
            if ((dev.status == BaseDevice.Status2.UNKNOWN || dev.status ==
                    BaseDevice.Status2.OFFLINE) && connector.hasValidDdns() &&
                    connector.recheckAlive(dev, handler, 100)) {
                if (DEBUG) {
                    FileLogger.debug("DevicePageActivity", "continue checking IP/DDNS alive " +
                            "for " + dev.detail);
                }
                // The retried camera goes back to waiting, and its re-registration keeps the
                // spinner on until the code 100 reply arrives.
                dev.status = BaseDevice.Status2.HIDDEN;
                // keep in the list for success callback
                ipcamConnectors.put((IpCamDevice)dev, connector);
            }
        }

        // Redraw after the whole batch, not per device.
        invalidateIpcamList();

        if (ipcamConnectors.isEmpty() && pendingRouters.isEmpty() &&
                ipCameraRefresh.isRefreshing()) {
            ipCameraRefresh.setRefreshing(false);
        }
    }

    /**
     * Handles a single router reply (code 102): matches the row, maps the status, unregisters it
     * and stops the router spinner when none are left.
     */
    private void onRouterAliveResult(RouterDevice aliveDev,
            HttpConnectorBase.ConnectorStatus aliveStatus) {
        if (aliveDev == null) {
            FileLogger.error("DevicePageActivity", "ERROR check router alive callback null " +
                    "dev!");
            return;
        }
        if (routerConnectors.isEmpty()) {
            FileLogger.warn("DevicePageActivity", "ERROR check router alive callback (" +
                    aliveDev.detail + ") cancelled!");
            return;
        }
        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "check router alive callback " + aliveDev.detail);
        }

        RouterDevice outdated = null;
        // A null status or connector is treated as a mismatch, and the row then ends up OFFLINE.
        HttpConnectorBase connector = aliveStatus == null ? null : aliveStatus.connector;
        if (connector == null || routerConnectors.get(aliveDev) != connector) {
            FileLogger.error("DevicePageActivity", "router-connector map failed (" +
                    aliveDev.name + ")!");
            for (RouterDevice router : routerConnectors.keySet()) {
                if (router.label.equals(aliveDev.label)) {
                    outdated = router;
                    break;
                }
            }
            if (outdated != null) {
                aliveDev = outdated;
            }
        }
        // ERROR maps to UNKNOWN, and RESTRICTED shows as ONLINE unless debugFlag is set.
        if (aliveStatus != null) {
            switch (aliveStatus.status) {
            case ONLINE:
                aliveDev.status = BaseDevice.Status2.ONLINE;
                break;
            case RESTRICTED:
                aliveDev.status = ViewerConfig.debugFlag ? BaseDevice.Status2.RESTRICTED :
                                                           BaseDevice.Status2.ONLINE;
                break;
            case OFFLINE:
                aliveDev.status = BaseDevice.Status2.OFFLINE;
                break;
            case ERROR:
                aliveDev.status = BaseDevice.Status2.UNKNOWN;
                break;
            default:
                break;
            }
        }
        else {
            aliveDev.status = BaseDevice.Status2.OFFLINE;
        }
        invalidateRouterList();

        // Removing the row counts the reply as done; the router spinner does not depend on
        // pendingRouters.
        routerConnectors.remove(aliveDev);
        if (routerConnectors.isEmpty() && routerRefresh.isRefreshing()) {
            routerRefresh.setRefreshing(false);
        }
    }

    /**
     * Handles a router batch reply (code 103) with parallel device and status arrays; unlike
     * cameras, there is no IP or DDNS retry.
     */
    private void onRouterAliveResults(Endpoint[] devList, HttpConnectorBase.AliveStatus[] aliveStatus) {
        if (devList == null) {
            FileLogger.error("DevicePageActivity", "ERROR check router alive callback null " +
                    "dev!");
            return;
        }
        if (routerConnectors.isEmpty()) {
            FileLogger.warn("DevicePageActivity", "ERROR check router alive callback [" +
                    devList[0].detail + "...] cancelled!");
            return;
        }
        for (int i = 0; i < devList.length; i++) {
            BaseDevice dev = (BaseDevice)devList[i];
            if (DEBUG) {
                FileLogger.debug("DevicePageActivity", "check router alive callback " +
                        dev.name);
            }
            // Removal doubles as the match test; a miss falls back to a pending row with the same
            // label.
            HttpConnector connector = routerConnectors.remove(dev);
            if (connector == null) {
                FileLogger.error("DevicePageActivity", "router connector map failed (" +
                        dev.name + ")!");
                RouterDevice outdated = null;
                for (RouterDevice router : routerConnectors.keySet()) {
                    if (router.label.equals(dev.label)) {
                        outdated = router;
                        break;
                    }
                }
                if (outdated != null) {
                    routerConnectors.remove(outdated);
                    dev = outdated;
                }
            }
            // The status is applied even when no pending entry matched, so a late batch can still
            // update a row.
            switch (aliveStatus[i]) {
            case ONLINE:
                dev.status = BaseDevice.Status2.ONLINE;
                break;
            case RESTRICTED:
                dev.status = ViewerConfig.debugFlag ? BaseDevice.Status2.RESTRICTED :
                                                      BaseDevice.Status2.ONLINE;
                break;
            case OFFLINE:
                dev.status = BaseDevice.Status2.OFFLINE;
                break;
            case ERROR:
                dev.status = BaseDevice.Status2.UNKNOWN;
                break;
            default:
                break;
            }
        }
        // One redraw for the whole batch.
        invalidateRouterList();

        if (routerConnectors.isEmpty() && routerRefresh.isRefreshing()) {
            routerRefresh.setRefreshing(false);
        }
    }

    /** Dispatches the results posted to the handler by the connector requests. */
    private void handleUpdateMessage(int msgWhat, Object data) {
        // Codes 100 to 103 are check replies and go on to scheduleSignalTest only while the signal
        // test runs. The other codes return from their case.
        switch (msgWhat) {
        // Single camera reply: the Pair holds the device and its ConnectorStatus; anything
        // malformed is passed on as nulls and only logged.
        case 100:
            if (data != null && data instanceof HttpConnectorBase.Pair) {
                HttpConnectorBase.Pair value = (HttpConnectorBase.Pair)data;
                Object first = value.first;
                if (first != null && first instanceof IpCamDevice) {
                    onIpcamAliveResult((IpCamDevice)first,
                            (HttpConnectorBase.ConnectorStatus)value.second);
                }
                else {
                    onIpcamAliveResult(null, null);
                }
            }
            else {
                onIpcamAliveResult(null, null);
            }
            // Skips signal-test scheduling when the test is off; otherwise the break leads to
            // scheduleSignalTest.
            if (!ViewerConfig.isMultiStreamEnabled()) {
                return;
            }
            break;
        // Camera batch reply: the Pair holds parallel Endpoint and AliveStatus arrays.
        case 101:
            if (data != null && data instanceof HttpConnectorBase.Pair) {
                HttpConnectorBase.Pair value = (HttpConnectorBase.Pair)data;
                Object first = value.first;
                if (first != null) {
                    onIpcamAliveResults((Endpoint[])first,
                            (HttpConnectorBase.AliveStatus[])value.second);
                }
                else {
                    onIpcamAliveResults(null, null);
                }
            }
            else {
                onIpcamAliveResults(null, null);
            }
            if (!ViewerConfig.isMultiStreamEnabled()) {
                return;
            }
            break;
        // Single router reply, handled like code 100.
        case 102:
            if (data != null && data instanceof HttpConnectorBase.Pair) {
                HttpConnectorBase.Pair value = (HttpConnectorBase.Pair)data;
                Object first = value.first;
                if (first != null && first instanceof RouterDevice) {
                    onRouterAliveResult((RouterDevice)first,
                            (HttpConnectorBase.ConnectorStatus)value.second);
                }
                else {
                    onRouterAliveResult(null, null);
                }
            }
            else {
                onRouterAliveResult(null, null);
            }
            if (!ViewerConfig.isMultiStreamEnabled()) {
                return;
            }
            break;
        // Router batch reply, handled like code 101.
        case 103:
            if (data != null && data instanceof HttpConnectorBase.Pair) {
                HttpConnectorBase.Pair value = (HttpConnectorBase.Pair)data;
                Object first = value.first;
                if (first != null) {
                    onRouterAliveResults((Endpoint[])first,
                            (HttpConnectorBase.AliveStatus[])value.second);
                }
                else {
                    onRouterAliveResults(null, null);
                }
            }
            else {
                onRouterAliveResults(null, null);
            }
            if (!ViewerConfig.isMultiStreamEnabled()) {
                return;
            }
            break;
        // Camera list of a router: the Pair holds the RouterDevice and an IpcamInfo array.
        case 104:
            if (data != null && data instanceof HttpConnectorBase.Pair) {
                HttpConnectorBase.Pair value = (HttpConnectorBase.Pair)data;
                Object first = value.first;
                if (first != null && first instanceof RouterDevice) {
                    onIpcamListResult((RouterDevice)first,
                            (HttpConnector.IpcamInfo[])value.second);
                    return;
                }
            }
            // Malformed list replies reach onIpcamListResult as nulls and are only logged.
            onIpcamListResult(null, null);
            return;
        // Delete reply: a FlaggedValue holding the success flag and the connector; queued by the
        // connector or by deleteSelectedDevices itself.
        case 105:
            if (data != null && data instanceof HttpConnectorBase.FlaggedValue) {
                HttpConnectorBase.FlaggedValue value = (HttpConnectorBase.FlaggedValue)data;
                onDeleteDeviceResult(value.enabled, (HttpConnector)value.value);
                return;
            }
            onDeleteDeviceResult(false, null);
            return;
        // A signal-test round: closes the connector tunnels and starts a forced camera check and a
        // quick router check; their replies lead back to scheduleSignalTest.
        case 106:
            if (!ViewerConfig.isMultiStreamEnabled()) {
                return;
            }
            FileLogger.info("DevicePageActivity", "signal test now...");
            // Tunnels are closed first, so each round measures fresh connections.
            HttpConnectorBase.closeTunnels();
            forceAliveCheck();
            checkRouterOnline(true);
            return;
        // Ends startup: turns both spinners off, turns them back on only where checks are pending
        // and sets initDone. It is ignored once done or while paused.
        case 107:
            // A 107 handled while paused is skipped; onResume then sees initDone false and retries
            // the startup checks.
            if (initDone || paused) {
                return;
            }
            FileLogger.debug("DevicePageActivity", "swipe init refresh now...");
            if (ipCameraRefresh.isRefreshing()) {
                ipCameraRefresh.setRefreshing(false);
            }
            if (routerRefresh.isRefreshing()) {
                routerRefresh.setRefreshing(false);
            }
            // reset for a little time if any conn is present
            if (ipcamConnectors != null && !ipcamConnectors.isEmpty()) {
                // Turning the spinner off and on again resets the indicator for checks started
                // before initDone.
                FileLogger.debug("DevicePageActivity", "ipcam swipe re-refresh at first " +
                        "time.");
                ipCameraRefresh.setRefreshing(true);
            }
            if (routerConnectors != null && !routerConnectors.isEmpty()) {
                FileLogger.debug("DevicePageActivity", "router swipe re-refresh at first " +
                        "time.");
                routerRefresh.setRefreshing(true);
            }
            // From here on, check methods turn the spinners on themselves.
            initDone = true;
            FileLogger.debug("DevicePageActivity", "swipe init refresh done.");
            return;
        // Live-view test round: when no check is running and the list is usable, opens a random
        // online camera; every other case retries later.
        case 108:
            if (liveViewTestEnabled && !paused) {
                String logText;
                // A running camera check delays the test by 2 s, because statuses are not final
                // yet.
                if (!ipCameraRefresh.isRefreshing()) {
                    // Check mode, a missing adapter or no connection retries after 1 s.
                    if (mListAdapter == null || mListAdapter.isCheckMode() ||
                            !ConnectivityReceiver.isConnected()) {
                        FileLogger.debug("DevicePageActivity", "test live-view later...");
                        handler.sendEmptyMessageDelayed(108, 1000);
                        return;
                    }
                    // First makes sure at least one camera row exists, so the random search below
                    // can find one.
                    int online = -1;
                    for (int j = 0; j < devices.size(); j++) {
                        if (devices.get(j) instanceof IpCamDevice) {
                            online = j;
                            break;
                        }
                    }
                    if (online >= 0) {
                        // pick a random camera
                        while (!paused) {
                            // Random positions are drawn until one lands on a camera row; the loop
                            // also ends if the activity pauses.
                            online = new Random().nextInt(devices.size());
                            if (devices.get(online) instanceof IpCamDevice) {
                                break;
                            }
                        }
                        // An offline pick retries after 1 s instead of drawing again at once.
                        BaseDevice.Status2 status = ((IpCamDevice)devices.get(online)).status;
                        if (status == BaseDevice.Status2.ONLINE ||
                                status == BaseDevice.Status2.RESTRICTED) {
                            FileLogger.debug("DevicePageActivity", "test live-view now for [" +
                                    online + "]...");
                            // Resets all connector connections before opening the stream view for
                            // the test.
                            HttpConnector.resetAllConnections();
                            openStreamView(devices, online);
                            return;
                        }
                        FileLogger.debug("DevicePageActivity", "test live-view for [" +
                                online + "] but not online, retry later...");
                        handler.sendEmptyMessageDelayed(108, 1000);
                        return;
                    }
                    logText = "test live-view no device found, retry later...";
                }
                else {
                    logText = "test live-view check alive in progress, retry later...";
                }
                FileLogger.debug("DevicePageActivity", logText);
                // No camera or a check in progress retries after 2 s.
                handler.sendEmptyMessageDelayed(108, 2000);
            }
            return;
        // Codes outside 100 to 108 are logged and ignored.
        default:
            FileLogger.error("DevicePageActivity", "unknown update message: " + msgWhat + "!");
            return;
        }
        // Reached only by codes 100 to 103 while the signal test runs; scheduleSignalTest returns
        // while other replies are still pending.
        scheduleSignalTest();
    }

    /**
     * Camera settings request from the camera adapter.
     */
    @Override
    public void onDetail(String guid) {
        openSettingDevice(guid);
    }

    /**
     * Remembers the camera before showing the share choices, since the dialog callback needs it
     * later.
     */
    @Override
    public void onShare(String guid) {
        shareGuid = guid;
        showShareDialog();
    }

    /**
     * Router settings request from the router adapter.
     */
    @Override
    public void onItemDetail(String guid) {
        openSettingRouter(guid);
    }

    /**
     * Confirms export of the checked cameras: nothing selected or more than 10 selected shows a
     * notice, otherwise OK writes the QR file.
     */
    private void showExportDevicesDialog() {
        String ok = null, message = null, title = null, cancel = null;
        AlertDialog alert;
        List<String> selectedIps = mListAdapter.getCheckedTags();
        int count = selectedIps.size();

        title = getResources().getString(R.string.ExportDeviceTitle);
        String msg = getResources().getString(R.string.ExportDeviceWarn);
        // The localized template receives the number of selected cameras.
        message = String.format(msg, count);

        ok = getResources().getString(R.string.Ok);
        cancel = getResources().getString(R.string.Cancel);
        if(selectedIps.isEmpty())
        {
            message = getResources().getString(R.string.ItemIsEmpty);
            alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }

                    }).create();
            alert.show();
        }
        else if(selectedIps.size() > 10)
        {
            // Exports are capped at 10 devices; the QR size grows with the device count in
            // exportDevicesToFile.
            message = getResources().getString(R.string.export_limit_10);
            alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }

                    }).create();
            alert.show();
        }
        else
        {
            final String dialogTitle = title;
            final String okText = ok;
            alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            // The export shows its own toast and leaves check mode through the
                            // edit button, then this handler clears the selection.
                            String result = exportDevicesToFile();
                            String message_OK = getResources().getString(R.string.ExportDevice_invalid);
                            if (!result.equals("OK")) {
                                message_OK = String.format(message_OK, result);
                                AlertDialog alert2 = new AlertDialog.Builder(getParent())
                                        .setTitle(dialogTitle)
                                        .setMessage(message_OK)
                                        .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                alert2.show();
                            }
                            else {
                                // With an empty list, check mode is switched off here and the
                                // title redrawn.
                                if (mListAdapter.getCount() == 0) {
                                    mListAdapter.setCheckMode(false);
                                    updateTitle();
                                }
                                mListAdapter.resetChecked();
                            }
                        }
                    }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }

                    }).create();
            alert.show();
        }
    }

    /**
     * Encrypts the selected cameras as JSON and saves them as a QR image whose size grows with the
     * count. It reports through a toast, leaves check mode and returns "OK".
     */
    private String exportDevicesToFile() {
        List<String> selectedIps = mListAdapter.getCheckedTags();
        final ArrayList<IpCamDevice> ipCamDevices =
                new ArrayList<IpCamDevice>();
        // Selected tags whose camera is missing from the database are skipped, so the QR may hold
        // fewer devices than were checked.
        for (int i = 0; i < selectedIps.size(); i++) {
            IpCamDevice ipCamDevice =
                    ipcamDatabase.getDevice(selectedIps.get(i));
            if (ipCamDevice != null) {
                ipCamDevices.add(ipCamDevice);
            }
        }
        // The JSON is encrypted before encoding, so only a reader that decrypts with aesDecrypt,
        // as handleImportResult does, can read it.
        String data = EnViewerUtil.aesEncrypt(
                EnViewerUtil.devicesToJson(ipCamDevices));
        // Builds an app folder path on external storage, then creates the directory if it is
        // missing.
        String ExportPath = Environment.getExternalStorageDirectory() +
                "/" + ViewerConfig.getAppName();
        File exportDir = new File(ExportPath);
        // mkdir creates a single level; its result is not checked, and a failed save shows up as a
        // null path below.
        if (!exportDir.exists())
            exportDir.mkdir();
        int max_limit = 3;
        int minimum_size = 350;
        // Size is 350 for up to 3 devices and 30 more per extra device; for example, 5 devices
        // give 350 + 2 × 30 = 410.
        int newSize = ipCamDevices.size() > max_limit ? minimum_size + (ipCamDevices.size()-max_limit)*30 : minimum_size;
        String fineName = "_multi_IPCams";
        String path = EnViewerUtil.saveQrCodeFile(this, fineName, data, newSize);
        String toast;
        if(path != null)
        {
            // setResult(1) marks a successful export on this activity's result.
            setResult(1);
            toast = getResources().getString(R.string.qrcode_export_success);
        }
        else
        {
            toast = getResources().getString(R.string.save_failed);
        }

        Toast.makeText(this, toast , Toast.LENGTH_SHORT).show();

        // Edit is made visible and clicked, so onEditClick runs once more and leaves check mode as
        // if the user had pressed Cancel.
        editButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        editButton.performClick();

        return "OK";
    }

    /**
     * Router counterpart of exportDevicesToFile: missing routers are skipped, the size follows the
     * same formula, and check mode is left through the edit button.
     */
    private void exportSelectedRouters() {
        List<String> selectedSSIDs = mRouterAdapter.getCheckedDeviceIds();
        final ArrayList<RouterDevice> groups = new ArrayList<RouterDevice>();
        for (int i = 0; i < selectedSSIDs.size(); i++) {
            RouterDevice ssidGroup = routerDatabase.getRouter(selectedSSIDs.get(i));
            if(ssidGroup != null)
            {
                groups.add(ssidGroup);
            }
        }

        int max_limit = 3;
        int minimum_size = 350;
        // Same sizing as cameras: for example, 4 routers give 350 + 1 × 30 = 380.
        int newSize = groups.size() > max_limit ? minimum_size + (groups.size()-max_limit)*30 : minimum_size;
        String fineName = "_multi_Routers";
        String data = EnViewerUtil.aesEncrypt(
        		EnViewerUtil.routersToJson(groups));
        String path = EnViewerUtil.saveQrCodeFile(this, fineName, data, newSize);
        String toast;
        if(path != null)
        {
            setResult(1);
            toast = getResources().getString(R.string.qrcode_export_success);
        }
        else
        {
            toast = getResources().getString(R.string.save_failed);
        }

        Toast.makeText(this, toast , Toast.LENGTH_SHORT).show();

        editButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        editButton.performClick();
    }

    /**
     * Confirms deletion of the checked cameras; OK starts the delete and leaves check mode at
     * once, even while push-cancel replies are pending.
     */
    private void showRemoveDevicesDialog() {
        final List<String> selectedDeviceIps = mListAdapter.getCheckedTags();
        String title = null, message = null, ok = null, cancel = null;
        AlertDialog alert;
        title = getResources().getString(R.string.
                RemoveDeviceTitle);
        int totalCheck = selectedDeviceIps.size();
        // The prompt template receives the number of checked cameras.
        message = String.format(getResources().getString(R.string.remove_device_prompt), totalCheck);

        ok = getResources().getString(R.string.Ok);
        cancel = getResources().getString(R.string.Cancel);
        if(selectedDeviceIps.isEmpty())
        {
            message = getResources().getString(R.string.ItemIsEmpty);
            alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }

                    }).create();
            alert.show();
        }
        else
        {
            alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
            .setPositiveButton(ok ,new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // The delete reads the selection before check mode is reset and the selection
                    // cleared below.
                    deleteSelectedDevices();
                    ipCameraRefresh.setEnabled(true);
                    mListAdapter.setCheckMode(false);
                    updateTitle();
                    mListAdapter.resetChecked();
                }
            }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            }).create();
            alert.show();
        }
    }

    /**
     * Confirms router removal, warning that the routers' cameras are removed too; the message
     * combines the warning, the count and the unit text.
     */
    private void showRemoveRouterDialog() {
        String ok = null, message = null, title = null, cancel = null;
        AlertDialog alert;
        List<String> selectedSSIDs = mRouterAdapter.getCheckedDeviceIds();
        int totalSelected = selectedSSIDs.size();
        title = getResources().getString(
                R.string.RemoveDeviceConfirm);
        String warn = getResources().getString(
                R.string.RemoveDeviceWarn);
        ok = getResources().getString(R.string.Ok);
        cancel = getResources().getString(R.string.Cancel);
        String routerstr = getResources().getString(
                R.string.routerDeleteWarring);
        // For example, 2 routers give the warning text, a line break, then "2" followed by the
        // warn text.
        message = routerstr + "\n" + String.valueOf(totalSelected) + " " + warn;
        if(selectedSSIDs.isEmpty())
        {
            message = getResources().getString(R.string.ItemIsEmpty);
            alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }

                    }).create();
            alert.show();
        }
        else
        {
            alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
                .setPositiveButton(ok ,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Removes the routers and their cameras, then leaves check mode and
                        // refreshes the camera adapter, since camera groups changed.
                        removeSelectedRouters();
                        routerRefresh.setEnabled(true);
                        mRouterAdapter.setCheckMode(false);
                        updateTitle();
                        mRouterAdapter.resetChecked();
                        refreshIpcamAdapter();
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                }).create();
            alert.show();
        }

    }

    /**
     * Confirms router export with the same empty and over-10 checks as the camera export; each
     * rejection returns right after its notice.
     */
    private void showExportRouterDialog()
    {
        List<String> selectedSSIDs = mRouterAdapter.getCheckedDeviceIds();
        int totalSelected = selectedSSIDs.size();

        String ok = null, message = null, title = null, cancel = null;
        AlertDialog alert;
        title = getResources().getString(R.string.ExportRouterTitle);
        String warn = getResources().getString(R.string.ExportRouterWarn);
        ok = getResources().getString(R.string.Ok);
        cancel = getResources().getString(R.string.Cancel);

        // The count goes into the localized template; empty and over-limit cases replace the
        // message below.
        message = String.format(warn, totalSelected);

        if(selectedSSIDs.isEmpty())
        {
            message = getResources().getString(R.string.ItemIsEmpty);
            alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    }).create();
            alert.show();

            return;
        }
        else if(selectedSSIDs.size() > 10)
        {
            message = getResources().getString(R.string.export_limit_10);
            alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    }).create();
            alert.show();

            return;
        }

        alert = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message)
        .setPositiveButton(ok ,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Export leaves check mode through the edit button; the code below resets it again
                // only when the router list is empty.
                exportSelectedRouters();
                if (mRouterAdapter.getCount() == 0) {
                    mRouterAdapter.setCheckMode(false);
                    updateTitle();
                }
                mRouterAdapter.resetChecked();
                refreshIpcamAdapter();
            }
        }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        }).create();
        alert.show();
    }

    /**
     * Restarts the camera check from scratch; router checks are left running.
     */
    private void forceAliveCheck() {
        if (mListAdapter == null) {
            return;
        }

        if (DEBUG) {
            FileLogger.debug("DevicePageActivity", "check alive forced...");
        }
        // Clears camera bookkeeping first, so checkIpcamAliveAll does not refuse the new check.
        stopIpcamUpdate();
        stopDeviceConnections();
        // Tells refreshIpcamStatus to cancel connector-side alive checks before it starts new
        // ones.
        forceCheck = true;
        checkIpcamAliveAll();
    }

    private void onExportClick() {
        // When checkDevice reports false, the export stops here and resumes from
        // handlePermissionsResult after a grant.
        if (!storagePermitted) {
            // checkDevice on the parent Group1 activity receives the permission name, request code
            // 101 and rationale text, and its boolean result is stored in storagePermitted.
            storagePermitted = ((Group1)getParent()).checkDevice(
                    "android.permission.WRITE_EXTERNAL_STORAGE", 101,
                    getString(R.string.permission_rationale_export_qrcode));
        }
        if (!storagePermitted) {
            return;
        }

        ViewerConfig.trackEvent(instance, null, "Export Devices click", null);
        // The visible page decides whether routers or cameras are exported.
        if(pager.getCurrentItem() == 0)
        {
            showExportRouterDialog();
        }
        else
        {
            showExportDevicesDialog();
        }
    }

    //onclick delete button
    private void onDeleteClick() {
        // The visible page decides which removal dialog opens; both read the selection of their
        // own adapter.
        ViewerConfig.trackEvent(instance, null, "Delete Devices click", null);
        if (pager.getCurrentItem() == 0)
        {
            showRemoveRouterDialog();
        }
        else
        {
            showRemoveDevicesDialog();
        }
    }

    /**
     * Decrypts the scanned QR text and decides which kind of import to open. The camera array
     * wins, then shared devices, then routers, and the flags go to the import screen.
     */
    private void handleImportResult(String result) {
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        // An empty result or "fails" skips decoding, and the import screen opens with both scan
        // flags false.
        if(!result.equals("fails") && !result.isEmpty()) //import data from QR
        {
            // The text is decrypted before parsing; unparseable text ends the method with nothing
            // launched.
            String data_Str = EnViewerUtil.aesDecrypt(result);
            JSONObject jsonObj = null;
            JSONArray data_jo = null, jo_engeniusrouter = null, jo_shareDevices = null;
            try
            {
                jsonObj = new JSONObject(data_Str);
            } catch (JSONException e) {
                FileLogger.logException("DevicePageActivity", e);
            }
            // Only a JSON parse failure ends the import silently; missing arrays still lead to the
            // import screen.
            if(jsonObj == null)
                return;
            // Each array lookup has its own try, so a missing key only leaves that array null.
            try
            {
                data_jo = jsonObj.getJSONArray(ViewerConfig.getDevicesPath());
            } catch (JSONException e) {
                FileLogger.logException("DevicePageActivity", e);
            }

            try
            {
                jo_shareDevices = jsonObj.getJSONArray("share_devices");
            } catch (JSONException e) {
                FileLogger.logException("DevicePageActivity", e);
            }

            try
            {
                jo_engeniusrouter = jsonObj.getJSONArray("engeniusrouter");
            } catch (JSONException e) {
                FileLogger.logException("DevicePageActivity", e);
            }

            // Valid JSON with none of the known arrays opens the import screen with every flag
            // false.
            if(data_jo == null && jo_engeniusrouter==null && jo_shareDevices==null)
            {
                mBundle.putBoolean("scanRouter", false);
                mBundle.putBoolean("scanIPCam", false);
                mBundle.putBoolean("scanIPCam_Sharing", false);
            }
            else if(data_jo != null)
            {
                // A device array is handled as a camera import; the full decrypted JSON travels as
                // IPCamInfo.
                mBundle.putBoolean("scanRouter", false);
                mBundle.putBoolean("scanIPCam", true);
                mBundle.putBoolean("scanIPCam_Sharing", false);
                mBundle.putString("IPCamInfo", data_Str);
            }
            else if(jo_shareDevices != null)
            {
                // Shared devices are a camera import with the sharing flag set.
                mBundle.putBoolean("scanRouter", false);
                mBundle.putBoolean("scanIPCam", true);
                mBundle.putBoolean("scanIPCam_Sharing", true);
                mBundle.putString("IPCamInfo", data_Str);
            }
            else if(jo_engeniusrouter!=null)
            {
                // The router array is used only when no camera data is present.
                mBundle.putBoolean("scanRouter", true);
                mBundle.putBoolean("scanIPCam", false);
                mBundle.putBoolean("scanIPCam_Sharing", false);
                mBundle.putString("RouterInfo", data_Str);
            }
        }
        else
        {
            // The scanIPCam_Sharing flag is not set in this branch.
            mBundle.putBoolean("scanRouter", false);
            mBundle.putBoolean("scanIPCam", false);
        }

        intent.putExtras(mBundle);
        intent.setClass(DevicePageActivity.this, QRCodeImportMultiActivity.class);
        // The import screen is started through the parent with request code 2.
        getParent().startActivityForResult(intent, 2);
    }

    /**
     * Lets the user share the camera in shareGuid as a QR screen or by e-mail; the item index
     * selects the action.
     */
    private void showShareDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        final String title = getResources().getString(R.string.menu_share);
        final String generate = getResources().getString(R.string.share_generate_qrcode);
        final String email = getResources().getString(R.string.share_email);

        builder.setTitle(title);

        final CharSequence[] items = {generate, email};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
                    // Index 0 opens the share screen, index 1 mails the QR file; other indexes are
                    // ignored.
                    switch (which) {
                    case 0:
                        openShareDevice(shareGuid);
                        break;
                    case 1:
                        shareByEmail(shareGuid);
                        break;
                    }
            }
        });
        builder.create().show();
    }

    /**
     * Encrypts the shared camera as a one-item JSON list and saves it as a 350-pixel QR file named
     * after its detail; returns the saved path or null.
     */
    private String exportShareQrCode()
    {
        // shareGuid must name a camera present in the database, because the result is used without
        // a null check.
        IpCamDevice shareDevice = ipcamDatabase.getDevice(shareGuid);
        ArrayList<IpCamDevice> list = new ArrayList<IpCamDevice>();
        list.add(shareDevice);

        String data = EnViewerUtil.aesEncrypt(EnViewerUtil.devicesToJson(list));
        int newSize = 350;
        // The camera's detail value becomes the file name.
        String fineName = shareDevice.detail;
        String path = EnViewerUtil.saveQrCodeFile(this, fineName, data, newSize);

        return path;
    }

    /**
     * Toggles check mode on the visible page. Entering check mode stops and disables the swipe;
     * leaving it re-enables the swipe and turns the spinner back on if checks are still pending.
     */
    private void onEditClick() {
        // Page 0 toggles the router list, page 1 the camera list.
        if(pager.getCurrentItem() == 0)
        {
            // When leaving check mode, the spinner comes back if router checks ran on while the
            // swipe was disabled.
            if(mRouterAdapter.isCheckMode()){
                routerRefresh.setEnabled(true);
                if(routerConnectors.size() > 0 && !routerRefresh.isRefreshing()) {
                    routerRefresh.setRefreshing(true);
                }
            }
            else
            {
                if(routerRefresh.isRefreshing()) {
                    routerRefresh.setRefreshing(false);
                }
                routerRefresh.setEnabled(false);
            }
            // The mode flips and any selection is cleared, so every entry into check mode starts
            // with nothing selected.
            mRouterAdapter.setCheckMode(!mRouterAdapter.isCheckMode());
            mRouterAdapter.clearSelections();

        } else {

            // For cameras, pending router lists count as a running check too.
            if(mListAdapter.isCheckMode()){
                ipCameraRefresh.setEnabled(true);
                if(!(ipcamConnectors.isEmpty() && pendingRouters.isEmpty()) &&
                        !ipCameraRefresh.isRefreshing()) {
                    ipCameraRefresh.setRefreshing(true);
                }
            }
            else
            {
                if(ipCameraRefresh.isRefreshing()) {
                    ipCameraRefresh.setRefreshing(false);
                }
                ipCameraRefresh.setEnabled(false);
            }
            // Flipping the mode before updateTitle lets the toolbar and popup follow the new
            // state.
            mListAdapter.setCheckMode(!mListAdapter.isCheckMode());
            mListAdapter.clearSelections();
        }
        updateTitle();
    }

    /**
     * The add button only opens the add menu, which offers the page-specific entries.
     */
    private void onAddClick() {
        showAddMenu();
    }
}
