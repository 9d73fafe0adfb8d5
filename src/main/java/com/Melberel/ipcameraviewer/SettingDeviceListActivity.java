/*
 * Lists the saved IP cameras under their router groups, checks which of them are reachable, and
 * logs into a tapped camera before opening its settings screen. reloadDevices rebuilds the devices
 * list from the router and device databases, then starts reachability checks through
 * refreshAliveList or checkOnline. The static messageHandler routes replies to handleUpdateMessage
 * by code: 100 for a single check, 101 for a batch, 102 for login and 103 for firmware.
 * pendingConnectors holds the outstanding checks and drives the swipe spinner. The connector and
 * selectedDevice fields carry one login from loginDevice through handleLoginResult and the
 * optional firmware check until openDeviceInGroup, and they are cleared once that flow ends.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Melberel.ipcameraviewer.adapter.SettingDeviceAdapter;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpDownloader;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;

import app.logging.FileLogger;
import app.connector.Endpoint;
import app.connector.HostListener;
import app.connector.HttpConnectorBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The parent activity must be a Group4, because openDeviceInGroup, onBackPressed and onKeyDown
 * cast getParent() to it, and every dialog is built on the parent as its context. The adapter
 * calls onDetail through the OnDetailListener interface.
 */
public class SettingDeviceListActivity extends BaseActivity2 implements SettingDeviceAdapter.OnDetailListener {

    /**
     * Read once from ViewerConfig.debug when the class loads. It gates the extra debug logging and
     * is exposed through isDebug.
     */
    private static final boolean DEBUG = ViewerConfig.debug;
    /**
     * The most recently created activity. The static handler delivers only to this object, and
     * onDestroy clears it only when it still points at the activity being destroyed.
     */
    private static SettingDeviceListActivity instance;

    /**
     * Static so that connectors can post replies with a code and a payload. A message is dropped
     * when no live instance exists or that instance has already run onDestroy, so late replies
     * never touch a destroyed activity.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message){
            if (SettingDeviceListActivity.instance != null) {
                if (!SettingDeviceListActivity.instance.destroyed) {
                    SettingDeviceListActivity.instance.handleUpdateMessage(message.what, message.obj);
                    super.handleMessage(message);
                }
            }
        }
    };

    /**
     * Created once by ensureAdapter and bound to the devices list object. That list is cleared and
     * refilled in place, never replaced.
     */
    private SettingDeviceAdapter deviceAdapter;
    /**
     * Mixes NamedItem group headers with IpCamDevice rows in display order. onListItemClick
     * indexes this list directly by ListView position, so the two must stay aligned.
     */
    private ArrayList<ListItem> devices = null;
    private DeviceDataHelper deviceDatabase = null;

    /**
     * Receives the refreshAliveList callbacks that reloadDevices registers; it is built in
     * onCreate.
     */
    private HostListener aliveListener;
    /**
     * Connectors whose reachability reply is still outstanding. While this list is non-empty,
     * checkOnline and a reload without cancel do nothing, and uncheckDevice stops the spinner once
     * it empties.
     */
    private ArrayList<HttpConnector> pendingConnectors = new ArrayList<>();

    /**
     * Together with selectedDevice, this holds the camera being logged into. handleLoginResult
     * ignores any login reply whose connector is not this exact object.
     */
    private HttpConnector connector = null;
    private IpCamDevice selectedDevice = null;
    /**
     * Set when the user leaves for a device's settings or the listener resets. onResume passes the
     * value to reloadDevices so that running checks are cancelled first, then clears it.
     */
    private boolean refreshOnResume = false;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressDialog progressDialog = null;
    private AlertDialog alertDialog = null;
    /**
     * True between onPause and onResume. While it is set, a login cannot start and the login error
     * dialogs are not shown.
     */
    private boolean paused = false;
    private boolean destroyed = false;

    /**
     * Non-null while a firmware lookup is running. It blocks a second request, and
     * handleLoginResult uses it to decide whether to wait for message 103.
     */
    private HttpDownloader firmwareDownloader = null;

    /**
     * Called only by loadGroupDevices, and only when the group has at least one device, so empty
     * routers get no header.
     */
    private void addGroupHeader(String groupName) {
        NamedItem group = new NamedItem(groupName);
        devices.add(group);
    }

    /**
     * Static so that other screens can clear the paused flag on the live instance. A destroyed
     * instance is left as it is.
     */
    public static void clearPausedFlag() {
        if (instance != null) {
            if (!instance.destroyed)
                instance.paused = false;
        }
    }

    /**
     * Starts a single-device check that will post message 100. Returns the connector so that the
     * caller can track it in pendingConnectors. Returns null when the device has no connector or
     * the request could not be sent, and checkOnline then marks the row UNKNOWN.
     */
    private HttpConnector checkAliveAndGetConnector(IpCamDevice selectedIpcam) {
        HttpConnector rtn = HttpConnector.getInstance(selectedIpcam.label);
        if (rtn == null) {
            FileLogger.error("SettingDeviceListActivity", "ERROR check device alive (" +
                selectedIpcam.detail + ") failed in get conn!");
            return null;
        }
        if (rtn.checkAlive(selectedIpcam, messageHandler, 100) == false) {
            FileLogger.error("SettingDeviceListActivity", "ERROR check device alive (" +
                selectedIpcam.detail + ") failed in request!");
            return null;
        }
        return rtn;
    }

    /**
     * Used by aliveListener.onUpdate. The status switch runs inside runOnUiThread and reads the
     * connector's status at that moment. RESTRICTED shows as ONLINE unless ViewerConfig.debugFlag
     * is set. The connector is then removed from pendingConnectors, which may stop the spinner.
     */
    private void applyAliveStatus(BaseDevice target, final HttpConnector connector) {
        if (target == null || connector == null) {
            FileLogger.error("SettingDeviceListActivity", "ERROR check alive listener null data!");
            return;
        }
        final BaseDevice device = target;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (connector.getAliveStatus()) {
                    case ONLINE:
                        device.status = BaseDevice.Status2.ONLINE;
                        break;
                    case OFFLINE:
                        device.status = BaseDevice.Status2.OFFLINE;
                        break;
                    case RESTRICTED:
                        if (ViewerConfig.debugFlag)
                            device.status = BaseDevice.Status2.RESTRICTED;
                        else
                            device.status = BaseDevice.Status2.ONLINE;
                        break;
                    case ERROR:
                    default:
                        device.status = BaseDevice.Status2.UNKNOWN;
                        break;
                }
                refreshListView();
                uncheckDevice(connector);
            }
        });
    }

    /**
     * Handles a message 100 reply for one camera. A null status or connector returns at once,
     * which covers the null arguments that handleUpdateMessage passes for malformed payloads.
     * uidLinked records whether an earlier batch check got a definite answer, and it decides
     * between OFFLINE and UNKNOWN below.
     */
    private void handleAliveCallback(IpCamDevice selectedIpcam, HttpConnectorBase.ConnectorStatus status) {
        if (status == null || status.connector == null) {
            FileLogger.error("SettingDeviceListActivity", "ERROR check ipcam alive callback null info!");
            return;
        }
        final IpCamDevice device = selectedIpcam;
        HttpConnector connClass = (HttpConnector) status.connector;
        switch (status.status) {
            case ONLINE:
                device.status = BaseDevice.Status2.ONLINE;
                break;
            // OFFLINE is trusted when the device has no valid UID or the batch check had reached
            // it. Otherwise the connector is set to ERROR and the row shows UNKNOWN. For example,
            // a camera with a valid UID that the batch check left UNKNOWN and whose DDNS recheck
            // replies OFFLINE ends up shown as UNKNOWN.
            case OFFLINE:
                if (!HttpConnectorBase.isValidUid(connClass.getDeviceUid()) ||
                        connClass.uidLinked == true) {
                    device.status = BaseDevice.Status2.OFFLINE;
                } else {
                    connClass.updateAliveStatus(HttpConnectorBase.AliveStatus.ERROR);
                    device.status = BaseDevice.Status2.UNKNOWN;
                }
                break;
            case RESTRICTED:
                if (ViewerConfig.debugFlag)
                    device.status = BaseDevice.Status2.RESTRICTED;
                else
                    device.status = BaseDevice.Status2.ONLINE;
                break;
            // An ERROR reply for a device that the batch check had reached becomes OFFLINE, and
            // the connector's stored status is changed to match. A device the batch check never
            // reached shows UNKNOWN.
            case ERROR:
                if (connClass.uidLinked == true) {
                    device.status = BaseDevice.Status2.OFFLINE;
                    connClass.updateAliveStatus(HttpConnectorBase.AliveStatus.OFFLINE);
                } else {
                    device.status = BaseDevice.Status2.UNKNOWN;
                }
                break;
        }
        // The redraw comes before uncheckDevice, so the final status is painted even when this
        // reply empties the pending list and stops the spinner.
        refreshListView();
        uncheckDevice(connClass);
    }

    /**
     * Handles a message 101 batch reply. ipcams and status are parallel arrays, so status[i]
     * belongs to ipcams[i]. Each entry gets its status mapped, its connector's uidLinked set, and
     * then either a direct recheck or removal from the pending list.
     */
    private void handleAliveListCallback(Endpoint[] ipcams, HttpConnectorBase.AliveStatus[] status) {
        if (ipcams == null) {
            FileLogger.error("SettingDeviceListActivity", "ERROR check ipcam alive callback null dev!");
            return;
        }
        for (int i=0; i < ipcams.length; ++i) {
            BaseDevice ipcam = (BaseDevice) ipcams[i];
            switch (status[i]) {
                case ONLINE:
                    ipcam.status = BaseDevice.Status2.ONLINE;
                    break;
                case OFFLINE:
                    ipcam.status = BaseDevice.Status2.OFFLINE;
                    break;
                case RESTRICTED:
                    if (ViewerConfig.debugFlag)
                        ipcam.status = BaseDevice.Status2.RESTRICTED;
                    else
                        ipcam.status = BaseDevice.Status2.ONLINE;
                    break;
                case ERROR:
                    ipcam.status = BaseDevice.Status2.UNKNOWN;
                    break;
            }
            HttpConnector connClass = HttpConnector.getInstance(ipcam.label);
            if (connClass == null) {
                FileLogger.error("SettingDeviceListActivity",
                        "ERROR device alive list callback connector failed!");
            } else {
                // uidLinked is true for every definite answer (ONLINE, OFFLINE or RESTRICTED) and
                // false only for UNKNOWN. handleAliveCallback later reads this flag.
                connClass.uidLinked = (ipcam.status != BaseDevice.Status2.UNKNOWN);
                // An UNKNOWN or OFFLINE device that has a DDNS address gets a second, direct
                // check. When it starts, its connector stays in pendingConnectors, so the spinner keeps running
                // until the message 100 reply reaches handleAliveCallback, which unchecks it.
                if ((ipcam.status == BaseDevice.Status2.UNKNOWN ||
                        ipcam.status == BaseDevice.Status2.OFFLINE) && connClass.hasValidDdns()) {
                    // keep the device pending while its IP/DDNS address is checked again
                    if (connClass.recheckAlive(ipcam, messageHandler, 100) == true) {
                        if (DEBUG)
                            FileLogger.debug("SettingDeviceListActivity",
                                    "continue checking IP/DDNS alive for " + ipcam.detail);
                        // HIDDEN keeps the row from showing a result until the direct check
                        // replies. If the recheck request cannot start, the device leaves the
                        // pending list with the status from the batch.
                        ipcam.status = BaseDevice.Status2.HIDDEN;
                    } else {
                        uncheckDevice(connClass);
                    }
                } else {
                    uncheckDevice(connClass);
                }
            }
        }
        // The list is redrawn once after all entries are processed, not once per device.
        refreshListView();
    }
    
    /**
     * Drops every queued reply of the four codes this activity uses. onDestroy calls it only for
     * the current instance, so replies cannot arrive after teardown.
     */
    private void cancelPendingMessages() {
        messageHandler.removeMessages(100);
        messageHandler.removeMessages(101);
        messageHandler.removeMessages(102);
        messageHandler.removeMessages(103);
    }

    /**
     * Needs the connector and selectedDevice of a successful login, and refuses to run while
     * another lookup is active. It passes the model name and firmware version to EnViewerUtil,
     * whose downloader posts its result as message 103. Callers detect that the request started by
     * checking that firmwareDownloader is non-null.
     */
    private void requestFirmwareCheck() {
        if (connector == null || selectedDevice == null) {
            if (DEBUG)
                FileLogger.error("SettingDeviceListActivity",
                                 "detect firmware w/o connector/device!");
            return;
        }
        if (firmwareDownloader != null) {
            if (DEBUG)
                FileLogger.error("SettingDeviceListActivity",
                                "duplicated request for firmware check!");
            return;
        }
        String modelName = connector.getModelName();
        String swVer = connector.getFirmware();
        if (DEBUG)
            FileLogger
                    .info("SettingDeviceListActivity", "try detect firmware before config for " +
                            connector.getDeviceName() + " (" + modelName + ":" + swVer + ")...");
        firmwareDownloader = EnViewerUtil.createFirmwareDownloader(modelName, swVer, "ipcam",
                                                            messageHandler, 103);
    }

    /**
     * Handles message 103. It hides the progress dialog first, and it resets firmwareDownloader at
     * the end of every branch so that the next login can start a new lookup. A result of "0" means
     * there is nothing to offer, and the settings list opens at once. setFwdetNeed(false) means
     * later logins to this camera skip the lookup.
     */
    private void handleFirmwareResult(String url, String result) {
        showProgress(false);
        if (connector == null || selectedDevice == null) {
            if (DEBUG)
                FileLogger.error("SettingDeviceListActivity",
                        "detect firmware callback w/o connector/device!");
        } else if (result == null || url == null) {
            if (DEBUG)
                FileLogger.error("SettingDeviceListActivity",
                        "fail to get f/w info for " + connector.getDeviceName());
        } else if (result.equals("0")) {
            if (DEBUG)
                FileLogger.info("SettingDeviceListActivity",
                        "No new firmware for " + connector.getDeviceName());
            connector.setFwdetNeed(false);
            String guid = connector.getDeviceId();
            openDeviceInGroup(guid);
            connector = null;
            selectedDevice = null;
        } else {
            // The flag passed to parseFirmwareInfo is true whenever url differs from the one fixed
            // address compared here, which selects how the result text is parsed.
            boolean old = !url.equals("http://firmware.vendor.example/epg/lastfwlist.php");
            connector.setFwdetNeed(false);
            final EnViewerUtil.FirmwareInfo fwi = EnViewerUtil.parseFirmwareInfo(old, result);
            if (fwi != null) {
                // In both dialog branches connector and selectedDevice stay set until a button is
                // clicked, because the click handlers still read selectedDevice.label.
                AlertDialog.Builder alertDialogBuilder;
                // An empty version gets a dialog with only an OK button, which opens the settings
                // list. A non-empty version offers Cancel, which opens the settings list, or
                // upgrade, which starts FirmwareUpgradeActivity instead.
                if (fwi.version.equals("")) {
                    alertDialogBuilder = new AlertDialog.Builder(getParent());
                    alertDialogBuilder.setTitle(getResources().getString(R.string.firmware_detect_title));
                    String msg = getResources().getString(R.string.firmware_detect_describe_1) + fwi.version
                                                + getString(R.string.firmware_detect_describe_2);
                    alertDialogBuilder.setMessage(msg);
                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                openDeviceInGroup(selectedDevice.label);
                                connector = null;
                                selectedDevice = null;
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    alertDialogBuilder = new AlertDialog.Builder(getParent());
                    alertDialogBuilder.setTitle(getResources()
                            .getString(R.string.firmware_detect_title_new));
                    String msg = getResources().getString(R.string.firmware_detect_describe_new_1)
                            + fwi.version + getString(R.string.firmware_detect_describe_new_2)
                            + "\n\n" + getResources().getString(R.string.firmware_detect_note);
                    alertDialogBuilder.setMessage(msg);
                    alertDialogBuilder.setNegativeButton(
                            getResources().getString(R.string.firmware_upgrade_dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    openDeviceInGroup(selectedDevice.label);
                                    connector = null;
                                    selectedDevice = null;
                                }
                            });
                    alertDialogBuilder.setPositiveButton(
                            getResources().getString(R.string.firmware_upgrade_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The upgrade screen receives the parsed version, release
                                    // date, change log and firmware id, plus the camera label
                                    // under "guid". It is started through the parent activity, and
                                    // the settings list is not opened.
                                    Intent intent = new Intent(SettingDeviceListActivity.this,
                                            FirmwareUpgradeActivity.class);
                                    Bundle bundle = new Bundle();
                                    dialog.dismiss();
                                    bundle.putString("version", fwi.version);
                                    bundle.putString("releasedate", fwi.releaseDate);
                                    bundle.putString("changelog", fwi.changeLog);
                                    bundle.putString("id", fwi.fwId);
                                    bundle.putString("guid", selectedDevice.label);
                                    intent.putExtras(bundle);
                                    getParent().startActivity(intent);
                                    connector = null;
                                    selectedDevice = null;
                                }
                            });
                    // A failure to show this dialog is caught, and the exception is logged only
                    // when DEBUG is set.
                    try {
                        alertDialogBuilder.show();
                      }
                    catch (Exception e) {
                        if (DEBUG)
                            FileLogger.logException("SettingDeviceListActivity", e);
                    }
                }
            } else {
                // When the reply cannot be parsed, the settings list opens as if no update
                // existed, so a bad lookup never blocks configuration.
                if (DEBUG)
                    FileLogger.error("SettingDeviceListActivity",
                        "unknown error parsing f/w info for " + connector.getDeviceName());
                String guid = selectedDevice.label;
                openDeviceInGroup(guid);
                connector = null;
                selectedDevice = null;
            }
        }
        firmwareDownloader = null;
    }

    /**
     * Looks up the router by id and returns its name as the header text, or the localized "Other"
     * string when no router matches, as for the empty id that reloadDevices passes last. The
     * helper's clear() is called before the result is returned.
     */
    private String getGroupName(String id) {
        RouterDataHelper helper = RouterDataHelper.getInstance(this);
        BaseDevice routerDevice = helper.getRouter(id);
        helper.clear();
        if (routerDevice != null)
            return routerDevice.name;
        else
            return getResources().getString(R.string.Other);
    }

    /**
     * Dispatches handler messages by code. A payload that is missing or is not a Pair is turned
     * into a call with null arguments, which each handler logs and then ignores. Codes other than
     * 100 to 103 are only logged.
     */
    private void handleUpdateMessage(int msg_id, Object data) {
        HttpConnectorBase.Pair pair;

        switch (msg_id) {
            case 100:
                if (null == data || false == (data instanceof HttpConnectorBase.Pair)) {
                    handleAliveCallback(null, null);
                } else {
                    pair = (HttpConnectorBase.Pair)data;
                    if (null == pair.first || false == (pair.first instanceof IpCamDevice)) {
                        handleAliveCallback(null, null);
                    } else {
                        // pair.second is cast without a type check. For code 100 it must be a
                        // ConnectorStatus, for 101 an AliveStatus array matching pair.first, for
                        // 102 a Boolean, and for 103 the result text, with the lookup url in
                        // pair.first.
                        handleAliveCallback((IpCamDevice)pair.first,
                                            (HttpConnectorBase.ConnectorStatus)pair.second);
                    }
                }
                break;
            case 101:
                if (null == data || false == (data instanceof HttpConnectorBase.Pair)) {
                    handleAliveListCallback(null, null);
                } else {
                    pair = (HttpConnectorBase.Pair)data;
                    if (null == pair.first) {
                        handleAliveListCallback(null, null);
                    } else {
                        handleAliveListCallback((Endpoint[])pair.first,
                                                (HttpConnectorBase.AliveStatus[])pair.second);
                    }
                }
                break;
            case 102:
                if (null == data || false == (data instanceof HttpConnectorBase.Pair)) {
                    handleLoginResult(null, false);
                } else {
                    pair = (HttpConnectorBase.Pair)data;
                    if (null == pair.first || false == (pair.first instanceof HttpConnector)) {
                        handleLoginResult(null, false);
                    } else {
                        handleLoginResult((HttpConnector)pair.first,
                                          (Boolean)pair.second);
                    }
                }
                break;
            case 103:
                if (null == data || false == (data instanceof HttpConnectorBase.Pair)) {
                    handleFirmwareResult(null, null);
                } else {
                    pair = (HttpConnectorBase.Pair)data;
                    handleFirmwareResult((String)pair.first,
                                         (String)pair.second);
                }
                break;
            default:
                FileLogger.error("SettingDeviceListActivity",
                                 "unknown update message: " + msg_id + "!");
                break;
        }
    }

    /**
     * Appends one group: a header only when the router has devices, then one row per device. Each
     * row is a new IpCamDevice built from the database object by addDevice.
     */
    private void loadGroupDevices(String routerId) {
        List<IpCamDevice> selectedGroupData = deviceDatabase.getDevicesByGroup(routerId);
        int count = selectedGroupData.size();
        if (count > 0)
            addGroupHeader(getGroupName(routerId));
        for (int i = 0; i < count; ++i)
            addDevice(selectedGroupData.get(i));
    }

    /**
     * Guards are checked in this order: a device is present, the activity is not paused, the
     * network is connected, a connector exists, the firmware has not expired (an alert is shown
     * instead), and the alive status is ONLINE or RESTRICTED. Only then does the progress dialog
     * appear and the login request post message 102.
     */
    private void loginDevice(IpCamDevice ipcam) {
        if (ipcam == null) {
            FileLogger.error("SettingDeviceListActivity", "login with null info, aborted.");
            return;
        }
        if (paused == true) {
            FileLogger.error("SettingDeviceListActivity", 
                "cannot login while paused, aborted.");
            return;
        }

        if (DEBUG)
            FileLogger.debug("SettingDeviceListActivity", "get instance "
                    + ipcam.detail + "/" + ipcam.hostAddress + "/" + ipcam.location + "/"
                    + ipcam.label + "/" + ipcam.name);
        if (!ConnectivityReceiver.isConnected()) {
            FileLogger.error("SettingDeviceListActivity", "ERROR system not online!");
            return;
        }

        connector = HttpConnector.getInstance(ipcam.label);
        if (connector == null) {
            FileLogger.error("SettingDeviceListActivity", "ERROR login gets null connector!");
            return;
        }
        if (connector.isFwExpired()) {
            FileLogger.warn("SettingDeviceListActivity", connector.getDeviceName() + 
                " has firmware expired.");
            MainPage.showAlert(connector.getDeviceName(), connector.getDeviceId());
            return;
        }
        HttpConnectorBase.AliveStatus status = connector.getAliveStatus();
        if (status != HttpConnectorBase.AliveStatus.ONLINE &&
            status != HttpConnectorBase.AliveStatus.RESTRICTED) {
            FileLogger.error("SettingDeviceListActivity", "ERROR device " + connector
                .getDeviceName() + " not online!");
            return;
        }
        showProgress(true);
        // Set before the request so that handleLoginResult can write the model and MAC address
        // into this row and save them.
        selectedDevice = ipcam;
        if (connector.login(messageHandler, 102) == false) {
            FileLogger.error("SettingDeviceListActivity", "ERROR login request failed!");
            showProgress(false);
        }
    }

    /**
     * Handles message 102. A reply for any connector other than the current one is ignored, which
     * covers replies that arrive after cancelLogin. On success it saves the profile data, then
     * refuses non-ADMIN logins, unsupported models and expired firmware, optionally waits for a
     * firmware lookup, and finally opens the settings list.
     */
    private void handleLoginResult(HttpConnector connector, boolean success) {
        if ((this.connector == null) || (this.connector != connector)) {
            FileLogger.error("SettingDeviceListActivity", "ERROR login callback null connector!");
        } else if (success) {
            HttpConnector.IpcamProfile camProfile = this.connector.getIpcamProfile();
            selectedDevice.model = camProfile.modelName;
            // The profile's MAC address is stored in macAddress with colons removed and in lower
            // case. For example, "00:AA:BB:CC:DD:EE" becomes "00aabbccddee". model receives the
            // profile's modelName, and onListItemClick checks model against the unsupported list.
            selectedDevice.macAddress = camProfile.macAddress.replace(":", "").toLowerCase();
            deviceDatabase.updateDeviceSettings(selectedDevice, true);
            // Settings require an ADMIN login. Any other login mode gets a permission error, shown
            // only when not paused.
            if (this.connector.getLoginMode() != HttpConnectorBase.LoginMode.ADMIN) {
                String title = getResources().getString(R.string.SettingPromissionErrorTitle);
                String msg = getResources().getString(R.string.SettingPromissionError);
                if (paused == false)
                    showErrorDialog(title, msg);
            } else {
                String modelName = this.connector.getModelName();
                // An empty model name skips the support-list check, so an unknown model is allowed
                // through.
                if (!modelName.isEmpty() && ViewerConfig.isUnsupportedModel(modelName)) {
                    String title = getResources().getString(R.string.supportlist_title);
                    String msg = getResources().getString(R.string.supportlist_camera_is_not_supported);
                    String ok = getResources().getString(R.string.Ok);
                    AlertDialog alertDialog = new AlertDialog.Builder(getParent())
                            .setTitle(title).setMessage(msg)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int which) {
                                    dlg.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                } else if (this.connector.isFwExpired()) {
                    FileLogger.warn("SettingDeviceListActivity", this.connector.getDeviceName() +
                        " has firmware expired.");
                    MainPage.showAlert(this.connector.getDeviceName(), this.connector.getDeviceId());
                } else {
                    // When the lookup starts, the method returns early and leaves connector,
                    // selectedDevice and the progress dialog in place for handleFirmwareResult. If
                    // the lookup could not start, the settings list opens directly.
                    if (ViewerConfig.showTips &&
                        this.connector.isFwdetNeeded()) {
                        requestFirmwareCheck();
                        if (firmwareDownloader != null)
                            return;
                        FileLogger.info("SettingDeviceListActivity",
                                    "something wrong with version check, go config anyway...");
                    }
                    openDeviceInGroup(this.connector.getDeviceId());
                }
            }
        } else {
            // On a credential error, connector and selectedDevice are kept, which satisfies the
            // precondition of showReloginDialog. The relogin dialog then opens, provided the
            // activity is not paused.
            if (this.connector.isLoginError(false)) {
                String title = getResources().getString(R.string.app_name);
                String errMsg = getResources().getString(R.string.login_fail_password_not_match);
                if (paused == false)
                    showReloginDialog(selectedDevice);
            } else {
                String title = getResources().getString(R.string.app_name);
                String msg = getResources().getString(R.string.LoginFail);
                if (paused == false)
                    showErrorDialog(title, msg);
                this.connector = null;
                selectedDevice = null;
            }
            showProgress(false);
            return;
        }
        // Reached only after a successful reply that does not wait for a firmware lookup. Every
        // such path ends the login flow here.
        this.connector = null;
        selectedDevice = null;
        showProgress(false);
    }

    /**
     * Posts invalidateViews to the list view's queue, so callers on any thread get a redraw on the
     * UI thread. Rows are redrawn from the status fields already set on the devices.
     */
    private void refreshListView() {
        ListView listView = this.getListView();
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    ListView listView = SettingDeviceListActivity.this.getListView();
                    if (listView != null) {
                        listView.invalidateViews();
                    }
                }
            });
        }
    }

    /**
     * Returns without a dialog and clears the login state if the login flow has moved on to
     * another device or been cancelled. OK passes the typed user name and password to relogin.
     * Cancel does nothing, so connector and selectedDevice stay set.
     */
    private void showReloginDialog(IpCamDevice ipcam) {
        if ((connector == null) || (selectedDevice != ipcam)) {
            FileLogger.error("SettingDeviceListActivity", "ERROR relogin is interrupted!");
            selectedDevice = null;
            connector = null;
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getParent());
        View viewLogin = inflater.inflate(R.layout.login_view, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getParent());
        final TextView userEdit = (TextView) viewLogin.findViewById(R.id.EditTextUser);
        // The fields are prefilled from userName and password. relogin writes the typed
        // values back to the same two fields.
        userEdit.setText(ipcam.userName);
        final TextView pwEdit = (TextView) viewLogin.findViewById(R.id.EditTextPW);
        pwEdit.setText(ipcam.password);
        alertDialog.setView(viewLogin);
        String title = ipcam.name;
        String msg = "";
        String ok = getResources().getString(R.string.login);
        String cancel = getResources().getString(R.string.Cancel);

        alertDialog.setTitle(title);
        alertDialog.setMessage(Html.fromHtml(msg));

        alertDialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String user_name = userEdit.getText().toString();
                String user_password = pwEdit.getText().toString();
                relogin(connector, user_name, user_password);
            }
        });

        alertDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Acts only when the dialog's connector is still the current one. selectedIndex becomes 1 when
     * the host URLs are not the SSL API and 0 when they are. The new credentials are saved to the
     * database and the connector before the login request, whose message 102 reply goes back
     * through handleLoginResult. A second wrong password therefore opens this dialog again.
     */
    private void relogin(HttpConnectorBase instance, String username, String password) {
        if ((connector == instance) && (selectedDevice != null)) {
            selectedDevice.userName = username;
            selectedDevice.password = password;
            selectedDevice.selectedIndex =
                    !connector.getHostUrls().isSslApi() ? 1 : 0;
            deviceDatabase.updateCredentials(selectedDevice);
            connector.updateLoginProfile(username, password, false);
            showProgress(true);
            if (connector.login(messageHandler, 102) == false) {
                FileLogger.error("SettingDeviceListActivity", "ERROR relogin failed!");
                showProgress(false);
            }
        } else {
            FileLogger.error("SettingDeviceListActivity", "ERROR relogin is interrupted!");
            selectedDevice = null;
            connector = null;
        }
    }

    /**
     * Shows at most one error dialog at a time. A call made while the previous one is still
     * showing is dropped rather than queued.
     */
    private void showErrorDialog(String title, String msg) {
        if (alertDialog != null && alertDialog.isShowing())
            return;
        String ok = getResources().getString(R.string.Ok);
        alertDialog = new AlertDialog.Builder(getParent()).setTitle(title).setMessage(msg)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                        }
                    }).show();
    }

    /**
     * show=true builds a new dialog each time and replaces the stored one. Cancelling it, with
     * Back or the Cancel button, runs cancelLogin. show=false dismisses only the most recently
     * created dialog.
     */
    private void showProgress(boolean show) {
        if (show) {
            String title = getResources().getString(R.string.app_name);
            String cancel = getResources().getString(R.string.Cancel);
            String loadingTxt = getResources().getString(R.string.loading);
            progressDialog = new ProgressDialog(getParent());
            progressDialog.setMessage(loadingTxt);
            progressDialog.setTitle(title);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelLogin();
                }
            });
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel,
                                        new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelLogin();
                }
            });
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs a full reachability pass. It returns at once when no list exists or checks are still
     * pending, so repeated swipes cannot stack requests. Every camera row is first set to HIDDEN.
     * Cameras whose detail passes isSenaoUid are batched by detail value through checkAliveList,
     * replying with 101. All other cameras are checked one at a time, replying with 100.
     */
    private void checkOnline() {
        if (devices == null) {
            return;
        } else if (pendingConnectors.isEmpty() == false) {
            return;
        }
        // pendingConnectors is empty at this point, so this call cancels the connectors' alive
        // checks and clears refreshOnResume but has nothing of its own to stop.
        cancelOnlineChecks();
        if (DEBUG)
            FileLogger.debug("SettingDeviceListActivity", "start check online ..."
                +"("+ pendingConnectors.size() +")");
        for (int j = 0; j < devices.size(); j++) {
            ListItem item = (ListItem) devices.get(j);
            if (item.isGroup() == false) {
                IpCamDevice ipcam = (IpCamDevice) item;
                ipcam.status = BaseDevice.Status2.HIDDEN;
            }
        }
        int deviceCheckListLimit = HttpConnectorBase.getDeviceCheckListLimit();
        HashMap<String, ArrayList<BaseDevice>> sameUidIpcams = new HashMap<String, ArrayList<BaseDevice>>();
        ArrayList<IpCamDevice> ipcams = new ArrayList<IpCamDevice>();
        for (int j = 0; j < devices.size(); j++) {
            // The spinner starts only when the list has at least one item.
            if (j == 0)
                swipeRefresh.setRefreshing(true);
            ListItem item = (ListItem) devices.get(j);
            if (item.isGroup() == false) {
                IpCamDevice ipcam = (IpCamDevice) item;
                if (HttpConnectorBase.isSenaoUid(ipcam.detail)) {
                    if (sameUidIpcams.containsKey(ipcam.detail) == false)
                        sameUidIpcams.put(ipcam.detail, new ArrayList<BaseDevice>());
                    ArrayList<BaseDevice> ipcamList = sameUidIpcams.get(ipcam.detail);
                    ipcamList.add(ipcam);
                    // The batch fills once it holds deviceCheckListLimit distinct detail values,
                    // and every device sharing those values goes into it. For example, with a
                    // limit of 3 and details A, A, B, C, D, the first batch is A, A, B and C (four
                    // devices), and D goes into the final batch. A limit below 1 never matches, so
                    // all such devices go into the final batch.
                    if (sameUidIpcams.size() == deviceCheckListLimit) {
                        ArrayList<BaseDevice> ipcamDevices = new ArrayList<BaseDevice>();
                        for (String sameUid : sameUidIpcams.keySet()) {
                            for (BaseDevice ipcamDevice: sameUidIpcams.get(sameUid))
                                ipcamDevices.add(ipcamDevice);
                        }
                        String[] checkIds = new String[ipcamDevices.size()];
                        BaseDevice[] checkDevices = new BaseDevice[ipcamDevices.size()];
                        for (int i = 0; i < ipcamDevices.size(); ++i) {
                            checkDevices[i] = ipcamDevices.get(i);
                            checkIds[i] = checkDevices[i].detail;
                        }
                        // When the batch request starts, each device's connector joins the pending
                        // list. When it cannot start, every device in the batch shows UNKNOWN.
                        if (HttpConnector.checkAliveList(checkDevices, checkIds,
                                messageHandler, 101) == true) {
                            for (int index = 0; index < checkDevices.length; ++index) {
                                HttpConnector instance = HttpConnector.getInstance(
                                    checkDevices[index].label);
                                pendingConnectors.add(instance);
                            }
                        } else {
                            for (int i = 0; i < checkDevices.length; ++i)
                                checkDevices[i].status = BaseDevice.Status2.UNKNOWN;
                        }
                        sameUidIpcams.clear();
                    }
                } else {
                    ipcams.add(ipcam);
                }
            }
        }
        // Sends the cameras left over from a batch that never reached the limit, following the
        // same success and failure handling as above.
        if (sameUidIpcams.size() > 0) {
            Set<String> keySet = sameUidIpcams.keySet();
            ArrayList<BaseDevice> ipcamDevices = new ArrayList<BaseDevice>();
            for (String sameUid : keySet) {
                for (BaseDevice ipcamDevice: sameUidIpcams.get(sameUid))
                    ipcamDevices.add(ipcamDevice);
            }
            String[] checkIds = new String[ipcamDevices.size()];
            BaseDevice[] checkDevices = new BaseDevice[ipcamDevices.size()];
            for (int i = 0; i < ipcamDevices.size(); ++i) {
                checkDevices[i] = ipcamDevices.get(i);
                checkIds[i] = checkDevices[i].detail;
            }
            if (HttpConnector.checkAliveList(checkDevices, checkIds,
                    messageHandler, 101) == true) {
                for (int i = 0; i < checkDevices.length; ++i) {
                    HttpConnector instance = HttpConnector.getInstance(
                        checkDevices[i].label);
                    pendingConnectors.add(instance);
                }
            } else {
                for (int i = 0; i < checkDevices.length; ++i)
                    checkDevices[i].status = BaseDevice.Status2.UNKNOWN;
            }
            sameUidIpcams.clear();
        }
        // Each camera without a batchable detail is checked on its own. A camera whose check
        // cannot start shows UNKNOWN at once and never joins the pending list.
        for (IpCamDevice ipcam : ipcams) {
            HttpConnector instance = checkAliveAndGetConnector(ipcam);
            if (instance != null) {
                pendingConnectors.add(instance);
            } else {
                ipcam.status = BaseDevice.Status2.UNKNOWN;
            }
        }
        // If nothing is pending, no reply will ever stop the spinner, so it is stopped here.
        if (pendingConnectors.isEmpty()) {
            swipeRefresh.setRefreshing(false);
        }
        refreshListView();
        if (DEBUG)
            FileLogger.debug("SettingDeviceListActivity", 
                "checkonline: refresh count filled: " +
                pendingConnectors.size());
    }

    /**
     * Always cancels the connectors' alive checks. With nothing pending it only clears
     * refreshOnResume. Otherwise it empties the pending list, stops the spinner, stops message 100
     * requests and drops any queued 100 replies.
     */
    private void cancelOnlineChecks() {
        HttpConnector.cancelAliveChecks();
        if (pendingConnectors.isEmpty() == true) {
            refreshOnResume = false;
        } else {
            pendingConnectors.clear();
            swipeRefresh.setRefreshing(false);
            HttpConnector.stopRequests(messageHandler, 100);
            messageHandler.removeMessages(100);
        }
     }

    /**
     * Stops login requests and drops queued 102 replies, cancels any firmware download and hides
     * the progress dialog. Clearing connector makes handleLoginResult ignore any reply that still
     * arrives.
     */
    private void cancelLogin() {
        HttpConnector.stopRequests(messageHandler, 102);
        messageHandler.removeMessages(102);
        if (firmwareDownloader != null) {
            firmwareDownloader.cancel();
            firmwareDownloader = null;
        }
        showProgress(false);
        connector = null;
        selectedDevice = null;
    }

    /**
     * A null connector clears the whole pending list. Otherwise one matching entry is removed, and
     * a connector that was not in the list is only logged. In either case, the spinner stops once
     * the list is empty.
     */
    private void uncheckDevice(HttpConnector connector) {
        if (connector == null) {
            pendingConnectors.clear();
        } else {
            if (pendingConnectors.remove(connector) == false)
                FileLogger.error("SettingDeviceListActivity",
                    "checkoffline: device of "+ connector.getDeviceName() +" is out of list!");
            if (DEBUG)
                FileLogger.debug("SettingDeviceListActivity",
                    "uncheck remained " + pendingConnectors.size());
        }
        if (pendingConnectors.size() == 0)
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Builds the adapter and registers this activity as its detail listener only once, on the
     * first reload. devices must already exist, which reloadDevices ensures before calling.
     */
    private void ensureAdapter() {
        if (deviceAdapter == null) {
            deviceAdapter = new SettingDeviceAdapter(this, R.layout.listitem_device, devices);
            deviceAdapter.addListener(this);
            setListAdapter(deviceAdapter);
        }
    }

    /**
     * Lets the anonymous aliveListener read the DEBUG flag.
     */
    static boolean isDebug() {
        return DEBUG;
    }

    /**
     * Adds a new IpCamDevice constructed from the database object, so status changes are made on
     * the list row object.
     */
    private void addDevice(IpCamDevice ipcam) {
        IpCamDevice newDevice = new IpCamDevice(ipcam);
        devices.add(newDevice);
    }

    /**
     * Hands the device id to the parent Group4, which opens its settings function list.
     */
    public void openDeviceInGroup(String deviceId) {
        ((Group4) getParent()).openSettingFunctionList(deviceId);
    }

    /**
     * Passes the id under the key "DeviceGUID" and starts SettingDeviceActivity through the parent
     * with request code 0.
     */
    public void openDeviceSettings(String deviceId) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("DeviceGUID", deviceId);
        intent.putExtras(bundle);
        intent.setClass(this, SettingDeviceActivity.class);
        getParent().startActivityForResult(intent, 0);
    }

    /**
     * With cancel set, running checks are stopped and the list is rebuilt. Without it, the call
     * does nothing while checks are pending. Routers come in database order, followed by devices
     * with an empty group id under the "Other" header. An empty result shows the no-device dialog.
     */
    public void reloadDevices(boolean cancel) {
        if (devices == null)
            devices = new ArrayList<>();
        if (cancel)
            cancelOnlineChecks();
        else if (pendingConnectors.isEmpty() == false)
            return;

        devices.clear();
        ensureAdapter();

        RouterDataHelper helper = RouterDataHelper.getInstance(this);
        List<RouterDevice> routerDevices = helper.getAllRouters();
        int count = routerDevices.size();
        for (int i = 0; i < count; ++i)
            loadGroupDevices(routerDevices.get(i).label);
        helper.clear();

        loadGroupDevices("");

        if (devices.size() == 0) {
            String msg = getResources().getString(R.string.settingNoDevice);
            String ok = getResources().getString(R.string.Ok);
            AlertDialog alertDialog = new AlertDialog.Builder(getParent())
                .setTitle(R.string.noDeviceTitle).setMessage(msg)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                }).create();
            alertDialog.show();
        }

        // groupCount counts camera rows, not headers, and sizes the array handed to
        // refreshAliveList.
        int groupCount = 0;
        for (int i = 0; i < devices.size(); i++) {
            ListItem aliveIpcam = devices.get(i);
            if (aliveIpcam.isGroup() == false) {
                ++groupCount;
            }
        }
        IpCamDevice[] ipcams = new IpCamDevice[groupCount];
        if (groupCount > 0) {
            int index = 0;
            for (int i = 0; i < devices.size() && index < ipcams.length; ++i) {
                ListItem item = devices.get(i);
                if (item.isGroup() == false) {
                    ipcams[index++] = (IpCamDevice) item;
                }
            }
        }
        // checkOnline runs when cancel is set or refreshAliveList declines. Otherwise, replies
        // come through aliveListener and the rows are only redrawn here.
        if (cancel || HttpConnector.refreshAliveList(aliveListener,
                messageHandler, ipcams) == false) {
            checkOnline();
        } else {
            getListView().invalidateViews();
        }
    }

    /**
     * Stops the checks before leaving for the settings screen and sets refreshOnResume, so that
     * returning reloads with cancel.
     */
    @Override
    public void onDetail(String detail) {
        cancelOnlineChecks();
        refreshOnResume = true;
        openDeviceSettings(detail);
    }

    /**
     * Any result reloads the list with cancel, so edits made elsewhere show at once.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reloadDevices(true);
    }

    /**
     * Back navigation is handed to the parent Group4.
     */
    @Override
    public void onBackPressed() {
        ((Group4) getParent()).goBack();
    }

    /**
     * Registers this activity as the handler's target before any request can be sent. A swipe
     * calls checkOnline, which does nothing while checks are pending. The database helper and
     * aliveListener are created here, and the list is first filled from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listactivity_setting_device);
        instance = this;
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Returns false, so long clicks are not consumed.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                return false;
            }
        });
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_device);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkOnline();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.swipe, R.color.swipe, R.color.swipe, R.color.swipe);
        deviceDatabase = DeviceDataHelper.getInstance(this);
        // Callbacks for refreshAliveList. onUpdate applies one connector's status to its row,
        // onReset cancels the checks and asks for a cancelling reload on resume, and onEntries
        // fills pendingConnectors.
        aliveListener = new HostListener() {
            @Override
            public void onUpdate(HttpConnectorBase instance) {
                // target is non-null after the loop only when a camera row's label matches the
                // connector's device id. Every non-matching item resets it to null, so the last
                // row checked is never left behind by mistake.
                BaseDevice target = null;
                for (int i = 0; i < devices.size(); ++i) {
                    ListItem item = devices.get(i);
                    if (item.isGroup() == false) {
                        target = (BaseDevice) item;
                        if (target.label.equals(instance.getDeviceId()) == true) {
                            break;
                        }
                    }
                    target = null;
                }
                if (target instanceof IpCamDevice) {
                    applyAliveStatus(target, (HttpConnector)instance);
                }
            }

            @Override
            public void onReset() {
                cancelOnlineChecks();
                refreshOnResume = true;
            }

            @Override
            public void onEntries(HashMap<Endpoint, HttpConnectorBase> entries) {
                if (entries != null) {
                    if (isDebug())
                        FileLogger.debug("SettingDeviceListActivity",
                            "check alive ipcam for prepared: " + entries.size());
                    // Only camera rows still marked HIDDEN, whose result is not yet shown, are
                    // counted as pending. The spinner starts when at least one is.
                    for (Endpoint key : entries.keySet()) {
                        BaseDevice ipcam = (BaseDevice) key;
                        if (ipcam instanceof IpCamDevice &&
                                ipcam.status == BaseDevice.Status2.HIDDEN)
                            pendingConnectors.add((HttpConnector) entries.get(key));
                    }
                    if (isDebug())
                        FileLogger.debug("SettingDeviceListActivity", "check alive prepared: "
                                + pendingConnectors.size() + " (" + entries.size() + ")");
                    if (pendingConnectors.isEmpty() == false)
                        swipeRefresh.setRefreshing(true);
                }
            }
        };
    }

    /**
     * destroyed makes the static handler drop messages at once. Requests are stopped and the queue
     * is emptied only when this is still the current instance, so destroying an older instance
     * does not cancel a newer one's work.
     */
    @Override
    protected void onDestroy() {
        FileLogger.error("SettingDeviceListActivity", "SettingDeviceListActivity: destroying now...");
        destroyed = true;
        if (instance == this) {
            instance = null;
            HttpConnector.stopRequests(messageHandler);
            cancelPendingMessages();
        }
        deviceDatabase.clear();
        deviceDatabase = null;
        super.onDestroy();
        FileLogger.error("SettingDeviceListActivity", "SettingDeviceListActivity: destroying done.");
    }

    /**
     * The back key is consumed and handed to Group4. Other keys fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ((Group4) getParent()).goBack();
                return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Header rows ignore taps. A camera whose saved model is on the unsupported list gets an
     * information dialog. Any other camera goes through loginDevice.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long tag) {
        if (devices.get(position).isGroup()) {
            return;
        }
        IpCamDevice selectedIpcam = (IpCamDevice)devices.get(position);
        // model holds the model name saved by a previous login. Devices that were never logged in
        // have no value to check here.
        if (!selectedIpcam.model.isEmpty() &&
                ViewerConfig.isUnsupportedModel(selectedIpcam.model)) {
            String title = getResources().getString(R.string.supportlist_title);
            String msg = getResources().getString(R.string.supportlist_camera_is_not_supported);
            String ok = getResources().getString(R.string.Ok);
            AlertDialog alertDialog = new AlertDialog.Builder(getParent())
                    .setTitle(title).setMessage(msg)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                        }
                    }).create();
            alertDialog.show();
        } else {
            loginDevice(selectedIpcam);
        }
    }

    /**
     * Blocks new logins and the login error dialogs until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Restores the adapter's check mode from "isEditing", but only when the adapter already exists
     * at this point.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        boolean isEditing = savedState.getBoolean("isEditing");
        if (deviceAdapter != null)
            deviceAdapter.setCheckMode(isEditing);
    }

    /**
     * paused is cleared before super.onResume. The reload is posted to the list view so that it
     * runs on the UI thread after onResume returns. refreshOnResume is used once, then reset.
     */
    @Override
    public void onResume() {
        paused = false;
        super.onResume();
        ListView listView = this.getListView();
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    reloadDevices(refreshOnResume);
                    refreshOnResume = false;
                }
            });
        }
    }

    /**
     * Saves the adapter's check mode under "isEditing", the key that onRestoreInstanceState reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isEditing", deviceAdapter.isCheckMode());
    }
}
