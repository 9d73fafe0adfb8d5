/*
 * Finds IP cameras from two sources and lists them by group so the user can check some and store
 * them in the camera database. Each router in the router database is asked for its camera list
 * over HTTP, and a UDP broadcast runs on the local Wi-Fi. A static Handler forwards every message
 * to the live instance's handleUpdate: HTTP replies, the 3-second Wi-Fi poll, the 60-second
 * timeout and rescan requests. Results collect in DeviceGroup objects in groups, and refreshList
 * rebuilds the flat items list from them. beginScan starts a scan and its timeout, stopScan ends
 * it, and stopScanning tears down and starts again.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase.Pair;

import com.Melberel.ipcameraviewer.adapter.ScanDeviceAdapter2;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.discovery.DiscoveryListener;
import com.Melberel.ipcameraviewer.discovery.UdpDiscovery;
import com.Melberel.ipcameraviewer.model.CameraEntry;
import com.Melberel.ipcameraviewer.model.DeviceGroup;
import com.Melberel.ipcameraviewer.model.DiscoveredDevice;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.IpcamItem;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.Refreshable;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ScanDeviceListActivity extends
		BaseActivity2 implements DiscoveryListener, Refreshable
{
	/**
	 * Constant false, so addOrUpdateDevice checks by uid whenever one is present, and saveDevice
	 * writes the changed port back to the database.
	 */
	private static final boolean skipDatabase = false;
	/**
	 * Instance the static handler delivers to. Set in onCreate and cleared in onDestroy only while
	 * it still points at that activity, so destroying an older instance does not cut off a newer
	 * one.
	 */
	private static ScanDeviceListActivity instance = null;
    private static final boolean debugLog = ViewerConfig.debug;
	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * loads this class. Being static, it is shared by every instance.
	 */
	private static Handler messageHandler;

    private RouterDataHelper appDatabase = null;

	private Button backButton = null;
	private Button joinButton = null;
	private Button cancelButton = null;

	/**
	 * 100 carries an HTTP camera-list reply as a Pair of connector and array, 101 ends the scan,
	 * 102 polls the Wi-Fi scanner and 103 restarts the whole scan.
	 */
	private static final int UPDATE_IPCAM_LIST = 100;
	private static final int UPDATE_SCAN_TIMEOUT = 101;
	private static final int UPDATE_SCAN_WIFI = 102;
	private static final int UPDATE_SCAN_LIST = 103;

	private ArrayList<ListItem> items = null;
	private ScanDeviceAdapter2 listAdapter = null;
	private DeviceDataHelper cameraDatabase = null;

	private TimerTask scanTask;

	private Timer scanTimer = null;

	private boolean scanning = false;

	/**
	 * Holds one group per stored router, whose description is the router label, and then the LAN
	 * group with an empty description. The LAN group is always appended last and is found with
	 * findGroup("").
	 */
	private List<DeviceGroup> groups = new ArrayList<DeviceGroup>();

    private boolean fromAdd = false;

    private boolean fromWizard = false;

    private int pendingQueries = 0;    // query counter, increase for getting ipcam list and decrease for received result.

    /**
     * Set in onPause and cleared in onResume; it keeps stopScan from showing the failure dialog
     * while the activity is in the background.
     */
    private boolean paused = false;

    /**
     * Becomes true once any device is added to a group during the current scan. onActivityResult
     * reads it to decide whether to show the progress bar again.
     */
    private boolean deviceAdded = false;

    private UdpDiscovery wifiScanner = null;

    /**
     * Shallow snapshot of items taken before each rebuild. addIpcamItem reads it to carry each
     * camera's registered flag into the new list.
     */
    private ArrayList<ListItem> previousItems = null;

    /**
     * Set by every exit path before finish(), so a pending failure dialog is not shown on a
     * closing activity.
     */
    private boolean finishing = false;

    /**
     * Set when a device arrives whose host and port its group already holds; it picks the message
     * text in showScanFailure.
     */
    private boolean newDeviceFound = false;

	static {
		messageHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Messages can still be queued after onDestroy has cleared instance, and these are
				// dropped here.
				if (instance == null) {
					return;
				}
				instance.handleUpdate(msg.what, msg.obj);
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Handles the timeout message. The early return makes any later timeout a no-op once the timer
	 * is cleared, for example one sent by onPause or canScanMore after the scan already ended. It
	 * cancels the timer, Wi-Fi discovery, outstanding HTTP requests and queued scan messages, then
	 * hides progress.
	 */
	private void stopScan() {
		if (scanTimer == null) {
			return;
		}
		if (debugLog) FileLogger.debug("ScanDeviceListActivity", "cancel scan...");
		scanTimer.cancel();
		scanTimer = null;
		scanTask.cancel();
		scanTask = null;

		stopWifi();
		HttpConnector.stopRequests(messageHandler);
		removeScanMessages();
        setProgressVisible(false);
        scanning = false;

		// Shows the failure dialog only when the scan found nothing. It is posted to the UI thread
		// and skipped while finishing or paused.
		if (listAdapter.getDeviceCount() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!finishing && !paused) showScanFailure();
				}
			});
		}
	}

    /**
     * Asks the UDP scanner to scan again and re-posts itself every 3 seconds. The loop ends only
     * when removeScanMessages drops the queued message.
     */
    private void pollWifiScan()
    {
        if (wifiScanner != null) {
            wifiScanner.resetScan();
            messageHandler.sendEmptyMessageDelayed(UPDATE_SCAN_WIFI, 3000);
        }
    }

	/**
	 * Full teardown used right before finish(). Unlike stopScan it also empties and drops items
	 * and the adapter. Exceptions from cancelling the timer are swallowed so teardown continues.
	 */
	private void releaseScanState()
	{
		try {
			if (scanTimer != null) {
				scanTimer.cancel();
				scanTimer = null;
			}
		} catch (Exception e) {
		}
		stopWifi();
		HttpConnector.stopRequests(messageHandler);
		removeScanMessages();
		if (items != null) {
			items.clear();
			items = null;
		}
		if (listAdapter != null) {
			listAdapter.clear();
			listAdapter = null;
		}
		if (cameraDatabase != null) {
			listAdapter = null;
		}
	}

	/**
	 * The handler is static, so this removes queued messages with these codes whichever instance
	 * queued them.
	 */
	private void removeScanMessages()
	{
		messageHandler.removeMessages(UPDATE_IPCAM_LIST);
		messageHandler.removeMessages(UPDATE_SCAN_TIMEOUT);
		messageHandler.removeMessages(UPDATE_SCAN_WIFI);
		messageHandler.removeMessages(UPDATE_SCAN_LIST);
	}

	/**
	 * Falls back to the localized LAN label when no stored router matches the key.
	 */
	private String getGroupName(final String key)
	{
		RouterDevice router = appDatabase.getRouter(key);
		if (router != null) {
			return router.name;
		}
		return getResources().getString(R.string.local_lan);
	}

	/**
	 * Returns true only when the request was sent. Its reply arrives later as UPDATE_IPCAM_LIST,
	 * and startScan counts only true results in pendingQueries.
	 */
	private boolean requestIpcamList(final RouterDevice router)
	{
        final HttpConnector connector = HttpConnector.getInstance(router.label);
		if (connector == null) {
            FileLogger.error("ScanDeviceListActivity", "ERROR get ipcam list null connector (" + router.name + ")!");
			return false;
		}

		if(connector.getIpcamList(connector, messageHandler, UPDATE_IPCAM_LIST) != true) {
            FileLogger.error("ScanDeviceListActivity", "ERROR get ipcam list failed!");
			return false;
		}

		return true;
	}

	/**
	 * Decrements first, even for malformed replies turned into null arguments, so every counted
	 * request lowers the counter exactly once.
	 */
	private void onIpcamListResult(final HttpConnector connector, final HttpConnector.IpcamInfo[] list)
	{
        pendingQueries--;

		if (connector == null) {
            FileLogger.error("ScanDeviceListActivity", "unknown ipcam list callback with null key!");
			return;
		}

		HttpConnector.DeviceProfile profile = connector.getDeviceProfile();
        if (debugLog) FileLogger.error("ScanDeviceListActivity", "ipcam list callback profile: "
                + profile.uid + "/" +  profile.host + "/" + profile.group + " (" + pendingQueries + ")");

		// With no list, a single placeholder entry is added whose name is the error text.
		// isLoggedIn(false) decides between the login-failure and offline messages.
		if (list == null) {
            DeviceGroup group = findGroup(profile.id);
            String errorNotice;
            CameraEntry ipcam = new CameraEntry();
            
            if (connector.isLoggedIn(false) != true) {
                FileLogger.error("ScanDeviceListActivity", "login failed, retry now...");
                errorNotice = getResources().getString(R.string.login_fail_password_not_match);
            } else {
                FileLogger.error("ScanDeviceListActivity", "cannot get ipcam list, network failed?");
                errorNotice = getResources().getString(R.string.device_offline);
            }

            ipcam.loginFailed = true;
            ipcam.groupId = profile.id;
            ipcam.name = errorNotice;
            addOrUpdateDevice(group, ipcam, false);
            refreshList();

			return;
		}

		DeviceGroup group = findGroup(profile.id);

		for (int i = 0; i < list.length; ++i) {
			HttpConnector.IpcamInfo info = list[i];
			if (info == null) {
                FileLogger.error("ScanDeviceListActivity", "ERROR list [" + i + "] is null!");
				continue;
			}
			CameraEntry ipcam = new CameraEntry();
			ipcam.groupId = profile.id;
			ipcam.name = info.name;
			// When the profile has no host, the camera host is built from the profile uid.
			if (profile.host == null
					|| profile.host.length() == 0) {
                ipcam.host = String.format("%s.remote-access.example", profile.uid);
			} else {
				ipcam.host = profile.host;
			}
			ipcam.port = Integer.valueOf(info.port).toString();
			ipcam.uid = info.uid;
			// MACs are lower-cased so they match the lower-cased lookups in addIpcamItem and
			// updateIpcamPort.
			ipcam.mac = info.mac.toLowerCase();
			ipcam.path = "";
			ipcam.httpsPort = "" + info.httpsport;
            if (debugLog) FileLogger.error("ScanDeviceListActivity", "ipcam list callback list (" + i + "/" + list.length + "): "
                    + info.name + "/" + info.uid + " (" + profile.model + ")");
			// Cameras reporting agentPort 0 are skipped entirely: they are neither listed nor
			// written back to the database.
			if (info.agentPort == 0) {
				continue;
			}
            addOrUpdateDevice(group, ipcam, false);
            updateIpcamPort(ipcam);
		}

        // One refresh for the whole batch. This also lets canScanMore end the scan once the last
        // reply is in.
        refreshList();
	}

	/**
	 * Compares descriptions case-insensitively and returns the first match, or null when none
	 * matches.
	 */
	private DeviceGroup findGroup(final String key)
	{
		for (int i=0; i < groups.size(); ++i) {
			DeviceGroup group = groups.get(i);
			if (group.description.equalsIgnoreCase(key)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Runs on the handler's thread. A payload that is not a Pair, or has no connector first,
	 * becomes (null, null). A connector with a bad second element becomes a failure entry for that
	 * router.
	 */
	private void handleUpdate(int what, Object obj)
	{
		switch (what) {
			case UPDATE_IPCAM_LIST: {
				if (obj == null || !(obj instanceof Pair)) {
					onIpcamListResult(null, null);
					break;
				}
				Pair pair = (Pair)obj;
				if (pair.first instanceof HttpConnector == false) {
					onIpcamListResult(null, null);
					break;
				}
				if (pair.second instanceof HttpConnector.IpcamInfo[] == false) {
					onIpcamListResult((HttpConnector)(pair.first), null);
					break;
				}
				onIpcamListResult((HttpConnector)(pair.first),
								(HttpConnector.IpcamInfo[])(pair.second));
				break;
			}
			case UPDATE_SCAN_TIMEOUT: {
				stopScan();
				break;
			}
            case UPDATE_SCAN_WIFI: {
                pollWifiScan();
                break;
            }
			case UPDATE_SCAN_LIST: {
				stopScanning();
				break;
			}
			default: {
                FileLogger.error("ScanDeviceListActivity", "unknown update message: " + what + "!");
			}
		}
	}

	/**
	 * Sets existing from the database: by uid when it is non-empty, otherwise through saveDevice,
	 * which can update the stored port. That check runs before the duplicate test, so a duplicate
	 * can still update the database. Example: a LAN camera seen twice at the same host on port
	 * 9090 is added once, and the second call only sets newDeviceFound.
	 */
	private void addOrUpdateDevice(DeviceGroup group, final CameraEntry newItem, boolean discovered)
	{
        boolean needed = false;

        newItem.existing = false;
        if (skipDatabase == false && !newItem.uid.isEmpty()) {
            needed = cameraDatabase.hasUid(newItem.uid);
        } else {
            needed = saveDevice(newItem.host, newItem.port, newItem.mac);
        }
        newItem.existing = needed;
        if (group.containsItem(newItem.host, newItem.port) == true) {
            newDeviceFound = true;
            return;
        }

        if (debugLog) FileLogger.debug("ScanDeviceListActivity", (needed ? "update " : "insert new ") + "device: " + newItem.host + ":" + newItem.port);

        if (!deviceAdded) {
            deviceAdded = true;
        }

        group.addItem(newItem);
	}

	/**
	 * For a known MAC it stores the new HTTP port and returns true. Otherwise it returns whether
	 * host and port are already stored. It returns false when there is no database or the port is
	 * not numeric, so "abc" is treated as new.
	 */
	private boolean saveDevice(final String host, final String port, final String mac)
	{
		if (cameraDatabase == null) {
			return false;
		}

        boolean needed = true;
        int iPort = 0;

        IpCamDevice item = cameraDatabase.getDeviceByMac(mac);
        if (item != null) {
            if (skipDatabase != true) {
                item.httpPort = port;
                if (cameraDatabase.updateProfile(item, false) != 1) {
                    FileLogger.error("ScanDeviceListActivity", "sqlite: update ipcam info failed!");
                }
            }
        } else {
            try {
                iPort = Integer.parseInt(port);
            } catch (Exception e) {
                return false;
            }

            needed = cameraDatabase.hasAddressAndPort(host, iPort);
        }

        return needed;
	}

    /**
     * Returns true only when no router reply is pending and the UDP scanner has run at least 20
     * scans. refreshList then ends the scan early.
     */
    private boolean canScanMore()
    {
        if (pendingQueries > 0) {
            return false;
        }
        if (wifiScanner != null && wifiScanner.getScanCount() >= 20) {
            return true;
        }
        return false;
    }

	/**
	 * A null or empty uuid counts as taken so the caller draws again. Because rebuildItems clears
	 * items first, only entries added in the current rebuild are checked.
	 */
	private boolean isUuidTaken(final String uuid)
	{
		if (uuid == null || uuid.isEmpty()) {
			FileLogger.warn("ScanDeviceListActivity", "illegal UUID found!");
			return true;
		}

		if (items == null) {
            FileLogger.error("ScanDeviceListActivity", "no item list!");
			return false;
		}

		for (ListItem item : items) {
			if (!(item instanceof IpcamItem)) {
				continue;
			}
			IpcamItem device = (IpcamItem)item;
			if (device.uuid.equals(uuid)) {
				FileLogger.warn("ScanDeviceListActivity", "collision found!");
				return true;
			}
		}

		return false;
	}

	/**
	 * Reached through refresh(), which the adapter calls as its rescan listener. Posting
	 * UPDATE_SCAN_LIST defers the restart to the handler's thread.
	 */
	private void scheduleRefresh()
	{
		messageHandler.sendEmptyMessage(UPDATE_SCAN_LIST);
	}

	/**
	 * Despite the name, this always ends by starting a new scan. The teardown runs only while a
	 * scan is active; otherwise the fields are just reset before beginScan.
	 */
	private void stopScanning()
	{
		if (scanning) {
			if (debugLog) FileLogger.debug("ScanDeviceListActivity", "cancel scan...");
			if (scanTimer != null) {
				scanTimer.cancel();
				scanTask.cancel();
			}
			stopWifi();
			removeScanMessages();
			if (items != null) {
				items.clear();
			}
			deviceAdded = false;
			scanning = false;
			setProgressVisible(false);
		}
        scanTask = null;
		scanTimer = null;
		beginScan();
	}

	/**
	 * Appending after the router groups keeps LAN last, which rebuildItems relies on in wizard
	 * mode. It then starts UDP discovery.
	 */
	private void addLanGroup()
	{
		DeviceGroup lan = new DeviceGroup();
		lan.name = getResources().getString(R.string.Lan);
		lan.description = "";
		groups.add(lan);
		startWifi();
	}

	private void startWifi()
	{
		initWifi();
	}

    private void showScanFailure()
    {
        String title = getResources().getString(R.string.ScanDeviceList_Title);
        String fix = getResources().getString(newDeviceFound ? R.string.wizard_search_new_fail : R.string.wizard_search_fail);
        String ok = getResources().getString(R.string.Ok);

        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(title).setMessage(fix).setPositiveButton(ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();

        dialog.show();
    }

	/**
	 * Choice 0 selects every device and choice 1 clears all selections. Other indices return
	 * without redrawing.
	 */
	private void showSelectMenu()
	{
		String title = getResources().getString(R.string.ScanDeviceList_Title);
		String smSelect = getResources().getString(R.string.SelectAll);
		String smUnselect = getResources().getString(R.string.UnselectAll);

		AlertDialog.Builder builder = new AlertDialog.Builder(ScanDeviceListActivity.this);
		builder.setTitle(title);
		String[] smItems = new String[]{smSelect, smUnselect};

		builder.setItems(smItems, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case 0:
						listAdapter.selectAll();
						break;
					case 1:
						listAdapter.clearSelections();
						break;
					default:
						return;
				}
				getListView().invalidateViews();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Posted to the UI thread because callers include handler and timer paths. A layout without
	 * the bar is ignored.
	 */
	private void setProgressVisible(final boolean visible)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        ProgressBar pb = (ProgressBar)findViewById(R.id.progressBarScan);
				if (pb == null) {
					return;
				}
		        pb.setVisibility(visible ? (View.VISIBLE) : (View.GONE));
			}
		});
	}

    /**
     * Resets the per-scan flags, groups and adapter, and sends one HTTP request per stored router.
     * The first Wi-Fi poll is queued for 3 seconds later, the LAN group is added last and headers
     * appear at once through postRefresh.
     */
    private void startScan()
    {
        scanning = true;
        deviceAdded = false;
        newDeviceFound = false;
        if (groups != null) {
            groups.clear();
        }
        listAdapter.resetChecked();
        listAdapter.clear();

        // Example: 3 routers where one request fails leaves pendingQueries at 2. All three groups
        // still get headers, and the failed one stays empty.
        List<RouterDevice> routers = appDatabase.getAllRouters();
        int count = routers.size();

        pendingQueries = 0;
        for (int i=0; i < count; ++i) {
            RouterDevice router = routers.get(i);
            DeviceGroup group = new DeviceGroup();
            group.name = getGroupName(router.label);
            group.description = router.label;
            groups.add(group);
            if (!requestIpcamList(router)) {
                FileLogger.error("ScanDeviceListActivity", "fail to get ipcam list for " + router.name + " (" + router.hostAddress + ")!");
            } else {
                pendingQueries++;
            }
        }

        if (debugLog) FileLogger.debug("ScanDeviceListActivity", "query remote router sized " + pendingQueries);

        messageHandler.sendEmptyMessageDelayed(UPDATE_SCAN_WIFI, 3000);

        addLanGroup();

        getListView().invalidate();
        postRefresh();
    }

    private void beginScan()
    {
        setProgressVisible(true);
		startScan();
		scheduleScanTimeout();
    }

    /**
     * Reuses an existing timer, or creates a daemon one. After 60 seconds the task only posts
     * UPDATE_SCAN_TIMEOUT, so stopScan runs on the handler's thread and not the timer's.
     */
    private void scheduleScanTimeout()
    {
        if (scanTimer == null) {
            scanTimer = new Timer(true);
        }

        scanTask = new TimerTask() {
            public void run() {
                sendScanTimeout();
            }
        };
        scanTimer.schedule(scanTask, 60 * 1000);
    }

	/**
	 * A new UdpDiscovery is created on every scan and replaces the field. This activity is its
	 * listener, so finds arrive in onDeviceDiscovered.
	 */
	private void initWifi()
	{
		Context context = getApplicationContext();
	    WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiScanner = new UdpDiscovery(wifi);
		wifiScanner.setListener(this, false);
		wifiScanner.start();
	}

	/**
	 * Only stops discovery; the scanner object stays referenced, so canScanMore can still read its
	 * scan count.
	 */
	private void stopWifi()
	{
		pauseWifi();
	}

	private void sendScanTimeout()
	{
		messageHandler.sendEmptyMessage(UPDATE_SCAN_TIMEOUT);
	}

	private void pauseWifi()
	{
		if (wifiScanner != null) {
			wifiScanner.stopDiscovery();
		}
	}

	/**
	 * Enabled only while at least one device is selected.
	 */
	private void updateJoinButton()
	{
		joinButton.setEnabled(!listAdapter.getSelectedDevices().isEmpty());
	}

	/**
	 * Looks in the previous snapshot for a camera with the same group and lower-cased MAC, and
	 * copies its registered flag. A fresh uuid is drawn on every rebuild, so uuids do not persist
	 * across refreshes.
	 */
	private void addIpcamItem(final CameraEntry entry, ArrayList<ListItem> previous)
	{
		final String normMac = entry.mac.toLowerCase();

		boolean registered = false;

		for (ListItem i : previous) {
			if (i.isGroup()) {
				continue;
			}
			IpcamItem item = (IpcamItem)i;
			if (item.groupId.equals(entry.groupId)
					&& item.macAddress.toLowerCase().equals(normMac)) {
				registered = item.registered;
				break;
			}
		}

		IpcamItem item = new IpcamItem();
		item.groupId = entry.groupId;
        item.macAddress = normMac;
        item.name = entry.name;
        item.displayName = entry.name;
        item.ipAddress = entry.host;
        item.port = entry.port;
        item.path = entry.path;
        item.uid = entry.uid;
		item.controlPort = entry.controlPort;
		item.rtspPort = entry.rtspPort;
		item.mediaPort = entry.mediaPort;
		do {
			item.uuid = UUID.randomUUID().toString();
		} while (isUuidTaken(item.uuid));
		// newDevice means the camera is not already stored. Login-failure placeholders are never
		// marked new.
		item.newDevice = !entry.existing;
		item.registered = registered;
        if (entry.loginFailed == true) {
            item.newDevice = false;
        }

		items.add(item);
	}

	/**
	 * The wizard layout uses the two-argument header variant.
	 */
	private void addGroupHeader(String name)
	{
		NamedItem g = fromWizard == false ? new NamedItem(name) : new NamedItem(name, true);
		items.add(g);
	}

	/**
	 * Does nothing once releaseScanState has dropped items. Example outside the wizard: a router
	 * group with 2 cameras and LAN with 1 gives header, 2 cameras, header, 1 camera, which is 5
	 * rows. In the wizard only the LAN header and its camera remain.
	 */
	private void rebuildItems()
	{
		if (items == null) {
			return;
		}

		items.clear();

		for (int i=0; i < groups.size(); ++i) {

			DeviceGroup group = groups.get(i);
			// from the wizard only the last (LAN) group is shown
			if (fromWizard == true && i < groups.size() - 1) {
				continue;
			}

			addGroupHeader(group.name);

			for (int j=0; j < group.getCount(); ++j) {
				addIpcamItem(group.getItem(j), previousItems);
			}
		}
	}

	/**
	 * Only acts during a scan and for a MAC already in the database; unknown cameras are not
	 * inserted. It stores the reported port and the group id as the location.
	 */
	public void updateIpcamPort(final CameraEntry entry)
	{
		if (scanning != true) {
			return;
		}
		if (entry.mac.isEmpty()) {
			return;
		}
		String newPort = entry.port;
		String mac = entry.mac.toLowerCase();
		IpCamDevice device = cameraDatabase.getDeviceByMac(mac);
		if (device == null) {
			return;
		}
		device.httpPort = newPort;
        device.location = entry.groupId;
		if (cameraDatabase.updateProfile(device, false) != 1) {
            FileLogger.error("ScanDeviceListActivity", "sqlite: update ipcam failed!");
		}
	}

	@Override
	public void refresh()
	{
		scheduleRefresh();
	}

	/**
	 * Collections.copy needs a destination at least as long as the source, so the snapshot is
	 * pre-filled with nulls of the same size. The copy is shallow and shares the ListItem objects.
	 */
	public void refreshList()
	{
		ScanDeviceAdapter2 adapter = ((ScanDeviceAdapter2)getListAdapter());

		if (items != null) {
			previousItems = new ArrayList<ListItem>();
			for (int i=0; i < items.size(); ++i) {
				previousItems.add(null);
			}
			Collections.copy(previousItems, items);
		}

		adapter.clear();
		rebuildItems();
		adapter.notifyDataSetChanged();
		getListView().invalidateViews();

        // Ends the scan early by sending the timeout message instead of waiting the full 60
        // seconds.
        if (canScanMore()) {
            sendScanTimeout();
        }
	}

	/**
	 * Lets the discovery callback and startScan trigger a rebuild on the UI thread.
	 */
	public void postRefresh()
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				refreshList();
			}});
	}

	/**
	 * A null device only refreshes the list. Missing or empty ports fall back to 9090 for HTTP,
	 * 2000 for control, 9000 for media and 554 for RTSP before the camera joins the LAN group.
	 */
	@Override
	public void onDeviceDiscovered(final DiscoveredDevice device)
	{
		if (device == null) {
			postRefresh();
			return;
		}

		DeviceGroup group = findGroup("");
		CameraEntry ipcam = new CameraEntry();
		ipcam.name = device.name;
		ipcam.path = device.path;
		ipcam.mac = device.mac;
		ipcam.host = device.host;
		ipcam.uid = device.uid;
		ipcam.port = device.port==null || device.port.isEmpty() ? "9090" : device.port;
		ipcam.controlPort = device.controlPort==null || device.controlPort.isEmpty() ? "2000" : device.controlPort;
		ipcam.mediaPort = device.mediaPort==null || device.mediaPort.isEmpty() ? "9000" : device.mediaPort;
		ipcam.rtspPort = device.rtspPort==null || device.rtspPort.isEmpty() ? "554" : device.rtspPort;
		addOrUpdateDevice(group, ipcam, true);

		postRefresh();
	}

	/**
	 * Any returning activity restarts the scan, posted to the list view. Progress is shown again
	 * only if nothing has been added yet.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

        getListView().post(new Runnable(){
            public void run()
            {
                if (!deviceAdded) {
                    setProgressVisible(true);
                }
                startScan();
                scheduleScanTimeout();
            }
        });
	}

	/**
	 * When the shared DeviceGroup reports it is not reset-empty, wizard mode is forced whatever
	 * the extras say. The wizard title height is width*270/640, so a 1080-pixel-wide screen gets
	 * 455 pixels after integer division.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		instance = this;

        appDatabase = RouterDataHelper.getInstance(this);

		Bundle data = this.getIntent().getExtras();
		if (data != null) {
			fromAdd = data.getBoolean("FromAdd");
			fromWizard = data.getBoolean("FromWizard");
		} 

        DeviceGroup group = DeviceGroup.getInstance();
        if (!group.isResetEmpty()) {
            fromWizard = true;
        }

		setContentView(fromWizard ? R.layout.listactivity_scandevice_wizard : R.layout.listactivity_scandevice);

		if (fromWizard) {
			Display display = getWindowManager().getDefaultDisplay();
			Point outSize = new Point();
			display.getSize(outSize);
			int w = outSize.x;
			int h = w * 270 / 640;
			RelativeLayout r = (RelativeLayout)findViewById(R.id.llScanWizardTitle);
			ViewGroup.LayoutParams param = r.getLayoutParams();
			if (param == null) {
				param = new ViewGroup.LayoutParams(w, h);
			}
			param.height = h;
			r.setLayoutParams(param);
		}

		backButton = (Button)findViewById(R.id.buttonBack);
        // Back and cancel may be missing from the chosen layout, so they are null-checked. Back
        // returns RESULT_FIRST_USER and cancel returns RESULT_OK.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finishing = true;
                    releaseScanState();
                    Intent intent = new Intent();
                    setResult(RESULT_FIRST_USER, intent);
                    scanning = false;
                    finish();
                }
            });
        }

		joinButton = (Button)findViewById(R.id.buttonJoinDevice);
		joinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final List<IpCamDevice> selections = listAdapter.getSelectedDevices();

                // When this check returns true for the selection count, nothing is inserted and
                // the screen stays open.
                if (ViewerConfig.isPlaybackSupported(selections.size(), ScanDeviceListActivity.this)) {
                    FileLogger.warn("ScanDeviceListActivity", "cannot add scan device since limit arrived (" + selections.size() + ").");
                    ViewerConfig.reset(ScanDeviceListActivity.this);
                    return;
                }

				for (int i=0; i < selections.size(); ++i) {
					IpCamDevice device = selections.get(i);
					// A failed insert is logged and skipped, and the remaining selections are
					// still inserted.
					long result = cameraDatabase.insertDevice(device);
					if (result == -1) {
						FileLogger.error("ScanDeviceListActivity", "sqlite: insert ipcam failed!");
						continue;
					}
				}
                finishing = true;
				releaseScanState();
				Intent intent = new Intent();
                // Result 2 when opened from add or the wizard, otherwise 3.
                setResult(fromAdd || fromWizard ? 2 : 3, intent);
				scanning = false;
				finish();
			}
		});

		cancelButton = (Button)findViewById(R.id.btnCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    finishing = true;
                    scanning = false;
                    releaseScanState();
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

		if (items == null) {
			items = new ArrayList<ListItem>();
		}
		if (cameraDatabase == null) {
			cameraDatabase = DeviceDataHelper.getInstance(this);
		}
		if (listAdapter == null) {
			// The adapter is built over items. This activity is its rescan listener, which routes
			// to refresh().
			listAdapter = new ScanDeviceAdapter2(this, R.layout.listitem_scandevice, items);
            listAdapter.setRescanListener(this);
		}

		setListAdapter(listAdapter);

		ListView listView = getListView();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3)
			{
				final ScanDeviceAdapter2.ScanDeviceViewHolder holder = (ScanDeviceAdapter2.ScanDeviceViewHolder)(view.getTag());
				if (holder == null) {
					return;
				}
				CheckBox cb = holder.checkBox;
				// Rows with no holder, or a disabled or invisible checkbox, are not toggleable.
				if (cb == null || !cb.isEnabled()) {
					return;
				}
				if (holder.checkBox.getVisibility() == View.INVISIBLE) {
					return;
				}
				holder.checkBox.toggle();
				// The stored checked state is !registered, not the box's new state, so registered
				// devices are always recorded unchecked.
				listAdapter.setDeviceChecked(
						((IpcamItem)(listAdapter.getItem(pos))).uuid, !((IpcamItem)listAdapter.getItem(pos)).registered);
				updateJoinButton();
			}
		});

		ListView list = getListView();
		list.setDividerHeight(0);

		// Posted so the first scan starts after the list view is attached.
		if (!scanning) {
			getListView().post(new Runnable() {
				public void run() {
					beginScan();
				}});
		}

        updateJoinButton();
	}

	@Override
	public void onDestroy()
	{
		if (instance == this) {
			instance = null;
		}

        FileLogger.debug("ScanDeviceListActivity", "destroying now...");
		super.onDestroy();
        FileLogger.debug("ScanDeviceListActivity", "destroying done.");
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back runs the same teardown as the buttons. In wizard mode no result is set here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishing = true;
            releaseScanState();
            Intent intent = new Intent();
            if (!fromWizard) {
                setResult(RESULT_CANCELED, intent);
            }
            scanning = false;
            finish();
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSelectMenu();
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
        CheckBox cb = (CheckBox)(v.getTag(position));
        if (cb != null) {
            cb.isChecked();
        }
	}

	/**
	 * Leaving the foreground ends the scan through the timeout message. paused keeps the failure
	 * dialog from appearing.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		paused = true;
        sendScanTimeout();
	}

	/**
	 * Resuming does not restart the scan; a new one comes only from onActivityResult or refresh().
	 */
	@Override
	public void onResume()
	{
        paused = false;
		super.onResume();
	}
}
