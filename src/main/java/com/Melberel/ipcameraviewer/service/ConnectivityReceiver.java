/*
 * Tracks Wi-Fi and network state in static fields shared by every instance and reacts to changes
 * by resetting connections, refreshing the local NAT type and notifying listeners. init clears the
 * state and starts a 15-second polling timer whose runs go through checkNetworkChange; broadcasts
 * reaching onReceive run the same check and then read the active network to fire connect or
 * disconnect callbacks. scheduleCloseTunnels arms a two-minute countdown that pauses monitoring
 * and closes every tunnel, and resume cancels it and restarts monitoring. init must run before the
 * rest, since the Wi-Fi manager is fetched lazily from the context it stores, and deinit tears
 * everything down.
 */
package com.Melberel.ipcameraviewer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.model.IpCamDevice;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Set by the close-tunnels task and by deinit, cleared by init and resume; while true,
     * onReceive ignores broadcasts and a running NAT refresh stops at its next check.
     */
    private static boolean paused;
    /**
     * Set only by deinit and cleared only by init; timers, tasks and onReceive test it first so
     * nothing runs after teardown.
     */
    private static boolean destroyed;
    /**
     * Written from two sources: checkNetworkChange derives it from the Wi-Fi IP string, while
     * onReceive sets it from the active network's state and reads it to detect a drop.
     */
    private static boolean connected;

    /**
     * Listeners go into a static list that both init and deinit clear, so a listener added before
     * init is lost.
     */
    public static void addListener(NetworkListener networkListener) {
        listeners.add(networkListener);
    }

    /**
     * Writes the action, component and every extra key/value pair at verbose level so each
     * received broadcast can be traced in the file log.
     */
    private void logIntent(Intent intent) {
        FileLogger.verbose("ConnectivityReceiver", "action: " + intent.getAction());
        FileLogger.verbose("ConnectivityReceiver", "component: " + intent.getComponent());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                FileLogger.verbose("ConnectivityReceiver", "key [" + key + "]: " +
                        value);
            }
        } else {
            FileLogger.verbose("ConnectivityReceiver", "no extras");
        }
    }

    private static ArrayList<NetworkListener> listeners = new ArrayList<>();
    /**
     * Holds the last NAT refresh thread; resetNatType checks whether it is still alive so that
     * only one refresh runs at a time.
     */
    private static Thread natThread = null;
    /**
     * destroyed and paused are set before the monitor stops, so a timer tick or a pending
     * close-tunnels task that fires afterwards returns at once instead of acting.
     */
    public static void deinit() {
        FileLogger.debug("ConnectivityReceiver", "deinit now...");
        appContext = null;
        destroyed = true;
        paused = true;
        listeners.clear();
        stopNetworkMonitor();
        wifiManager = null;
        FileLogger.debug("ConnectivityReceiver", "deinit done.");
    }

    /**
     * Fetched lazily by checkNetworkChange from appContext and reset to null by init and deinit.
     */
    private static WifiManager wifiManager = null;
    /**
     * Returns the Wi-Fi address as dotted text, or an empty string when there is no manager or no
     * address can be found.
     */
    private static String getWifiIpAddress() {
        WifiManager manager = wifiManager;
        if (manager == null) {
            FileLogger.error("ConnectivityReceiver", "getIp: WifiManager is null!");
            return "";
        }
        manager.getConnectionInfo();
        int ipAsInt = manager.getConnectionInfo().getIpAddress();
        String target;
        target = Formatter.formatIpAddress(ipAsInt);
        // The Wi-Fi integer is 0 when no address is assigned, so the code falls back to scanning
        // every network interface.
        if (target.equals("0.0.0.0")) {
            target = "";
            try
            {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            // Each later non-loopback address overwrites the previous one, so the
                            // last one in enumeration order wins and may come from any interface
                            // or address family.
                            target = inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }
            catch (SocketException ex)
            {
                FileLogger.logException("ConnectivityReceiver", ex);
            }
        }
        return target;
    }

    /**
     * Claimed under the class lock and cleared without it at every exit of checkNetworkChange.
     */
    private static volatile boolean networkCheckInProgress = false;
    /**
     * bssid and ipAddress start empty so the first check treats any Wi-Fi network as new, and the
     * monitor's first run is immediate because its delay is 0.
     */
    public static void init(Context context)
    {
        FileLogger.debug("ConnectivityReceiver", "init now...");
        connected = false;
        destroyed = false;
        paused = false;
        wifiManager = null;
        if (closeTunnelsTimer != null) {
            closeTunnelsTimer.cancel();
        }
        closeTunnelsTimer = null;
        appContext = context;
        networkCheckInProgress = false;
        bssid = "";
        ipAddress = "";
        listeners.clear();
        IpCamDevice.markUnsynced();
        startNetworkMonitor();
        FileLogger.debug("ConnectivityReceiver", "init done.");
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * True from init until deinit.
     */
    public static boolean isActive() {
        return !destroyed;
    }

    public static void removeListener(NetworkListener networkListener) {
        listeners.remove(networkListener);
    }

    private static Timer closeTunnelsTimer = null;
    /**
     * Cancelling the previous timer first means each call restarts the full 120000 ms (two-minute)
     * countdown, and resume can cancel it before it fires.
     */
    public static void scheduleCloseTunnels() {
        if (closeTunnelsTimer != null) {
            closeTunnelsTimer.cancel();
        }
        if (destroyed) {
            return;
        }
        closeTunnelsTimer = new Timer();

        closeTunnelsTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                if (destroyed) {
                    return;
                }
                // paused is set before anything closes, so a running NAT refresh and incoming
                // broadcasts stop while the tunnels are torn down.
                paused = true;
                stopNetworkMonitor();
                FileLogger.info("ConnectivityReceiver", "close all tunnels");
                HttpConnector.setAllRejected(true);
                HttpConnector.cancelAliveChecksBackground();
                HttpConnectorBase.closeTunnels();
                IpCamDevice.markSynced();
            }
        }, 120000);
    }

    private static Timer networkMonitorTimer = null;
    /**
     * Replaces any existing timer so only one monitor ever polls: a check runs immediately and
     * then every 15000 ms, and each detected change starts a NAT refresh with renew set.
     */
    private static void startNetworkMonitor() {
        if (networkMonitorTimer != null) {
            networkMonitorTimer.cancel();
        }
        if (destroyed) {
            return;
        }
        FileLogger.info("ConnectivityReceiver", "start network monitor.");
        networkMonitorTimer = new Timer();

        networkMonitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (checkNetworkChange()) {
                    resetNatType(true);
                }
            }
        }, 0, 15000);
    }
    /**
     * Only restores monitoring when a close-tunnels timer exists, pending or already fired, since
     * the task never clears that field; otherwise it only records the context.
     */
    public static void resume(Context context) {
        if (appContext == null) {
            appContext = context;
        }
        if (closeTunnelsTimer != null) {
            closeTunnelsTimer.cancel();
            closeTunnelsTimer = null;
            if (destroyed) {
                return;
            }
            paused = false;
            HttpConnector.setAllRejected(false);
            startNetworkMonitor();
        }
    }
    private static void stopNetworkMonitor() {
        if (networkMonitorTimer != null) {
            FileLogger.info("ConnectivityReceiver", "stop network monitor.");
            networkMonitorTimer.cancel();
            networkMonitorTimer = null;
        }
    }

    /**
     * Synchronized together with the alive check, so when a refresh thread is still running the
     * call is dropped and its renew value is ignored.
     */
    public static synchronized void resetNatType(boolean renew) {
        if (natThread == null || !natThread.isAlive()) {
            natThread = new Thread() {
                public void run() {
                    FileLogger.debug("ConnectivityReceiver", "reset local NAT type" + (renew ? "." : " (no renew)"));
                    if (!HttpConnectorBase.resetLocalNatType()) {
                        FileLogger.error("ConnectivityReceiver", "fail to reset local NAT type!");
                        return;
                    }
                    // Without renew the NAT type is only reset and never validated again.
                    if (!renew) {
                        return;
                    }
                    boolean valid = false;
                    // Up to 10 rounds, each validating with true, waiting about 0.5 s and then
                    // validating with false, so the sleeps add up to at most about 5 s; the loop
                    // ends early on success, on pause or when the tunnel center is no longer
                    // alive.
                    for (int i = 0; i < 10; i++) {
                        if (HttpConnectorBase.validateLocalNatType(true)) {
                            valid = true;
                            break;
                        }
                        if (!HttpConnectorBase.isTunnelCenterAlive()) {
                            break;
                        }
                        // delay wait for 0.5 sec
                        for (int j = 0; j < 5; j++) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                            if (paused || !HttpConnectorBase.isTunnelCenterAlive()) {
                                break;
                            }
                        }
                        if (paused || !HttpConnectorBase.isTunnelCenterAlive()) {
                            break;
                        }
                        if (HttpConnectorBase.validateLocalNatType(false)) {
                            valid = true;
                            break;
                        }
                    }
                    FileLogger.debug("ConnectivityReceiver", "Local NAT type update " + (valid ? "done." : "cancelled."));
                }
            };
            natThread.start();
        }
    }
    private static String bssid = "";
    private static String ipAddress = "";
    private static Context appContext = null;
    /**
     * Returns true when Wi-Fi appears or moves to a non-empty BSSID or IP, and in that case, when
     * connected, resets every HTTP connection.
     */
    private static boolean checkNetworkChange() {
        if (destroyed) {
            return false;
        }
        boolean networkChange = false;
        // Only the test-and-set is locked, so a timer run and a broadcast cannot check at the same
        // time; a caller finding a check in progress gets false at once.
        synchronized (ConnectivityReceiver.class) {
            if (networkCheckInProgress) {
                return false;
            }
            networkCheckInProgress = true;
        }
        WifiManager manager = wifiManager;
        if (manager == null) {
            Context context = appContext;
            if (context == null) {
                networkCheckInProgress = false;
                return false;
            }
            wifiManager = manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        WifiInfo wifiInfo = manager.getConnectionInfo();
        String newIp = getWifiIpAddress();
        String newBssid = "";
        if (wifiInfo.getBSSID() != null) {
            newBssid = wifiInfo.getBSSID();
        }
        // The first non-empty BSSID after an empty one counts as a change.
        if (!newBssid.isEmpty() && bssid.isEmpty()) {
            bssid = newBssid;
            FileLogger.debug("ConnectivityReceiver", "Wifi " + bssid + " " + ipAddress);
            networkChange = true;
        }
        // Moving to an empty BSSID, which is how losing Wi-Fi shows here, updates the field but is
        // not reported as a change.
        if (!bssid.equals(newBssid)) {
            bssid = newBssid;
            if (!networkChange && !bssid.isEmpty()) {
                networkChange = true;
            }
            FileLogger.debug("ConnectivityReceiver", "new BSSID " + bssid);
        }
        // Likewise for the IP: going from empty to an address counts as a change, while going from
        // an address to empty does not but still clears connected.
        if (!ipAddress.equals(newIp)) {
            ipAddress = newIp;
            if (!networkChange && !ipAddress.isEmpty()) {
                networkChange = true;
            }
            FileLogger.debug("ConnectivityReceiver", "new IP " + ipAddress);
            // Connectivity here is derived from the IP string alone, not from the BSSID, and only
            // when it changes, so the state onReceive keeps between broadcasts stays.
            connected = !ipAddress.isEmpty();
        }
        if (connected && networkChange) {
            HttpConnector.resetAllConnections();
        }
        // Released before returning so that the next timer run or broadcast can check again.
        networkCheckInProgress = false;
        return networkChange;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (destroyed) {
            FileLogger.warn("ConnectivityReceiver", "receive network change event when destroyed.");
            return;
        }
        if (paused) {
            FileLogger.debug("ConnectivityReceiver", "receive network change event when paused.");
            return;
        }
        if (appContext == null) {
            FileLogger.error("ConnectivityReceiver", "ERROR update network profile without context!");
            return;
        }
        logIntent(intent);
        checkNetworkChange();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // This local shadows the static field, and this.connected below writes the static one: the
        // local holds this broadcast's result, while the static one remembers the previous state.
        boolean connected = false;
        boolean disconnected = false;
        // no active network means disconnected
        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            connected = true;
            this.connected = true;
        } else {
            // A disconnect is reported only when going from connected to not connected, so
            // repeated broadcasts without a network fire no callback.
            if (!this.connected) {
                disconnected = false;
            } else {
                this.connected = false;
                disconnected = true;
            }
        }
        // A connection renews and validates the NAT type, while no connection only resets it.
        resetNatType(connected);
        if (connected) {
            // Callbacks run in registration order.
            for (NetworkListener listener : listeners) {
                listener.onNetworkConnected();
            }
        } else if (disconnected) {
            for (NetworkListener listener : listeners) {
                listener.onNetworkDisconnected();
            }
        }
    }

    /**
     * Callbacks fired by onReceive: connected on every broadcast with a connected active network,
     * disconnected only on the first broadcast after losing it.
     */
    public interface NetworkListener {
        void onNetworkConnected();
        void onNetworkDisconnected();
    }
}
