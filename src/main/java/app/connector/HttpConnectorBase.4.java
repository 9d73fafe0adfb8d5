package app.connector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.logging.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for device connectors; all static state (tunnel center, handler thread, UID registry, task
 * maps) is shared by every instance, so setup happens once per process, not per connector.
 */
public abstract class HttpConnectorBase implements DeviceApi, LoginErrorListener {

    public enum LoginMode {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN,
    }

    static boolean DEBUG;

    private static Handler mProcHandler = null;
    private static Looper myLooper = null;
    private static Thread mHandlerThread = null;

    private static boolean workOn = false;

    private static AliveTask currentProcEvent = null;
    private static Handler procEventCallback = null;
    private static ArrayList<AliveTask> procEventQueue = new ArrayList<>();
    private static Thread currentProcTask = null;
    private static HashMap<AliveTask, Thread> mCheckAliveTasks = new HashMap<>();

    private static PJTunnelCenter mTunnelCenter;
    private static ConnectionListener mProfileChangeListener = null;

    private static boolean allrejected = false;

    /**
     * Keys are device UIDs; several connectors may share one UID, which turns the single value
     * into a list.
     */
    private static HashMap<String, Object> uidMap = new HashMap<>(); //<UID, HttpConnectorBase or ArrayList>

    /**
     * Read by isDeviceChecking, which matches entries by identity or by label.
     */
    private static HashMap<Object, Endpoint> mCheckAliveDeviceMap = new HashMap<>();

    protected String mUID;
    protected LinkType mLinkType;
    protected TransferAgent mTxAgent;
    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;

    private boolean isLogin = false;

    protected int mNatType = -1;
    protected String mPrivilege = null;
    protected String mMacAddress = null;
    protected String mModelName = null;
    protected String mToken = null;
    protected String mID = null;

    private static void initMethodMap(HashMap<String, TransferAgent.ParseMethod> listener) {
        if (DEBUG) FileLogger.debug("HttpConnectorBase", "init method map now...");

        HashMap<String, TransferAgent.ParseMethod> methodMap = new HashMap<>();

        methodMap.put("Probe", new TransferAgent.ParseMethod("Probe", "ProbeResult") {
            @Override
            public Object postMethod(String cmd, TransferAgent txAgent) {
                // A parser registered under one command refuses any other, so a wrong lookup
                // yields null instead of parsing foreign data.
                if (!cmd.equals(mCommand)) {
                    if (DEBUG) FileLogger.error("HttpConnectorBase", "cannot do post method of " + mResultTag + " in command " + mCommand);
                    return null;
                }

                HttpConnectorBase mHttpConnector = txAgent.getService();
                String responseData = txAgent.getResponseData("Probe");

                if (DEBUG) FileLogger.debug("HttpConnectorBase", mHttpConnector.getDeviceId() + " goes probe result: " + responseData);

                return responseData;
            }
        });

        methodMap.put("Login", new TransferAgent.ParseMethod("Login", "LoginResult") {
            @Override
            public Object postMethod(String cmd, TransferAgent txAgent) {
                if (!cmd.equals(mCommand)) {
                    if (DEBUG) FileLogger.error("HttpConnectorBase", "cannot do post method of " + mResultTag + " in command " + mCommand);
                    return null;
                }

                HttpConnectorBase mHttpConnector = txAgent.getService();
                // Guards against a second Login result for the same connector while one is still
                // being processed; every path below must clear the flag, hence the finally block
                // and the explicit resets.
                if (mHttpConnector.isLogin) {
                    if (DEBUG) FileLogger.warn("HttpConnectorBase", mHttpConnector.getDeviceId() + " continues login (" + mHttpConnector.getLinkTypeString() + "), new op aborted.");
                    return null;
                }
                else mHttpConnector.isLogin = true;

                if (DEBUG) FileLogger.debug("HttpConnectorBase", mHttpConnector.getDeviceId() + " goes login result with type " + mHttpConnector.getLinkTypeString());

                // The parsed status is stored in the agent first so later readers of getResult see
                // the same value used here.
                txAgent.setResult(mCommand, parseResponseResult(txAgent));
                String result = txAgent.getResult(mCommand);
                // Only "OK" and "GUEST" carry profile data; any other result just logs and
                // releases the login flag.
                if (result.equals("OK") || result.equals("GUEST")) {
                    // Dummy connectors return before the try block, so the flag is cleared here
                    // rather than by finally.
                    if (isDummy(mHttpConnector)) { //dummy device
                        mHttpConnector.isLogin = false;
                        return null;
                    }

                    try {
                        String uid = null;
                        boolean updated = false;

                        uid = txAgent.getJsonString("UidInfo");
                        // Falls back to the "UID" field when "UidInfo" is absent or empty.
                        if (uid == null || uid.length() == 0)  //for backward compatible
                            uid = txAgent.getJsonString("UID");
                        // A UID from the device is adopted only when the connector has none; an
                        // existing UID is never replaced, a mismatch is only logged.
                        if (!PJTunnelCenter.isBlankUid(uid) && mHttpConnector.mUID.isEmpty()) { //assign if no UID
                            mHttpConnector.mUID = uid;
                            updated = true;
                        }
                        if (!uid.isEmpty() && !mHttpConnector.mUID.isEmpty() && !uid.equals(mHttpConnector.mUID))
                            if (DEBUG) FileLogger.error("HttpConnectorBase", "ERROR UID mismatch: " + mHttpConnector.mUID + " (" + uid + ")");

                        String privilege = txAgent.getJsonString("Privilege");
                        String macAddr = txAgent.getJsonString("MacAddress");
                        String modelName = txAgent.getJsonString("ModelName");
                        String token = txAgent.getJsonString("Token");

                        if (mHttpConnector.mMacAddress == null || (macAddr != null && !macAddr.equals(mHttpConnector.mMacAddress))) {
                            mHttpConnector.mMacAddress = macAddr;
                            updated = true;
                        }
                        if (mHttpConnector.mPrivilege == null || (privilege != null && !privilege.equals(mHttpConnector.mPrivilege))) {
                            mHttpConnector.mPrivilege = privilege;
                            if (privilege != null) updated = true;
                        }
                        if (mHttpConnector.mModelName == null || (modelName != null && !modelName.equals(mHttpConnector.mModelName))) {
                            if (DEBUG) FileLogger.debug("HttpConnectorBase", "get model name: " + modelName);
                            mHttpConnector.mModelName = modelName;
                            if (modelName != null) updated = true;
                        }
                        // The agent's token is reset whenever the stored one changes, even to
                        // null, so requests never keep a token the connector has dropped.
                        if (mHttpConnector.mToken == null || (token != null && !token.equals(mHttpConnector.mToken))) {
                            if (DEBUG) FileLogger.debug("HttpConnectorBase", "get token from LOGIN: " + token);
                            mHttpConnector.mToken = token;
                            if (token != null) updated = true;
                            txAgent.setToken(token); //update token
                        }
                        if (mProfileChangeListener != null) {
                            boolean ret;
                            if (DEBUG) FileLogger.info("HttpConnectorBase", "update profile for " + uid);
                            try {
                                ret = mProfileChangeListener.onLoginResult(mHttpConnector.mTxAgent, mHttpConnector);
                                // The listener's answer only matters when no field changed; an
                                // exception from it is logged and the reconnect decision still
                                // uses the fields checked above.
                                if (!updated) updated = ret;
                            }
                            catch (Exception e) {
                                FileLogger.logException("HttpConnectorBase", e);
                            }
                        }
                        else if (DEBUG) FileLogger.info("HttpConnectorBase", "profile change listener is null (" + uid + "), ignore login result.");
                        // Reconnects only when the login result changed something, so repeated
                        // identical logins cause no reconnect.
                        if (updated) mHttpConnector.reconnectDevice();
                    }
                    finally {
                        mHttpConnector.isLogin = false;
                    }
                }
                else {
                    if (DEBUG) FileLogger.warn("HttpConnectorBase", txAgent.getService().getDeviceName() +
                            " (" + (txAgent.getService()).getDeviceId() + ") fails in LOGIN:\n" +
                            txAgent.getResponseData("Login")
                    );
                    mHttpConnector.isLogin = false;
                }

                return null;
            }
        });

        //put customized method maps
        if (null != listener) {
            // Custom parsers go in after the built-ins, so an entry keyed "Probe" or "Login"
            // replaces the default one.
            for (String command : listener.keySet())
                methodMap.put(command, listener.get(command));
        }


        TransferAgent.setParsers(methodMap);
    }

    /**
     * The first connector for a UID is stored directly; the second turns the entry into a list
     * holding both. With syncStatus, a newcomer copies alive status, NAT type and link type from
     * the first connector, while the very first gets UNKNOWN, -1 and UID. Without it the entry is
     * still added but the fields are left alone.
     */
    private static void insertConnectorToUidmap(HttpConnectorBase connector, boolean syncStatus) {
        synchronized (uidMap) {
            Object ret = uidMap.get(connector.mUID);
            LinkType linkType;
            if (null == ret) {
                uidMap.put(connector.mUID, connector);
                if (!syncStatus) return;
                connector.mAliveStatus = AliveStatus.UNKNOWN;
                connector.mNatType = -1;
                linkType = LinkType.UID;
            }
            else if (ret instanceof HttpConnectorBase) {
                HttpConnectorBase first = (HttpConnectorBase)ret;
                ArrayList<HttpConnectorBase> al = new ArrayList<>();
                al.add(first);
                al.add(connector);
                uidMap.put(connector.mUID, al);
                if (!syncStatus) return;
                //share the status of the connector already registered for this UID
                connector.mAliveStatus = first.mAliveStatus;
                connector.mNatType = first.mNatType;
                linkType = first.mLinkType;
            }
            else {
                ArrayList<HttpConnectorBase> al = (ArrayList<HttpConnectorBase>)ret;
                HttpConnectorBase first = al.get(0);
                al.add(connector);
                if (!syncStatus) return;
                connector.mAliveStatus = first.mAliveStatus;
                connector.mNatType = first.mNatType;
                linkType = first.mLinkType;
            }
            connector.mLinkType = linkType;
        }
    }

    private static boolean isLoggedIn(LoginMode mode) {
        // UNKNOWN counts as neither logged in nor an error.
        return (mode == LoginMode.ADMIN || mode == LoginMode.GUEST);
    }

    private static boolean isLoginError(LoginMode mode) {
        return (mode == LoginMode.ERROR);
    }

    /**
     * Does its work only while no handler thread exists; later calls ignore both arguments. A
     * positive dId takes precedence over aesKey.
     */
    private static void prepareProcHandler(int dId, String aesKey) {
        if (null == mHandlerThread) {
            allrejected = false;

            if (DEBUG) FileLogger.debug("HttpConnectorBase", "init tunnel API now...");

            // Any previous tunnel center is torn down before a new instance is requested.
            PJTunnelCenter.destroy();
            if (dId > 0) mTunnelCenter = PJTunnelCenter.getInstance(dId);
            else {
                if (aesKey == null) {
                    if (DEBUG) FileLogger.error("HttpConnectorBase", "illegal AES key " + dId + ": " + aesKey);
                }
                else mTunnelCenter = PJTunnelCenter.getInstance(aesKey);
            }
            mTunnelCenter.setDisconnectListener(new PJTunnelCenter.DisconnectListener() {
                @Override
                public void onDisconnected(String UID, int localPort) {
                    // Ignores disconnects once the thread has stopped or when no connector is
                    // registered.
                    if (!workOn || uidMap.isEmpty()) return;

                    if (!isValidUid(UID)) {
                        if (DEBUG) FileLogger.error("HttpConnectorBase", "invalid UID " + UID + " found in tunnel shutdown event!");
                        return;
                    }

                    Object ret = null;
                    // Only the lookup is done under the lock; removeTunnel runs without holding
                    // uidMap.
                    synchronized (uidMap) {
                        ret = uidMap.get(UID);
                    }
                    if (null == ret) {
                        if (DEBUG) FileLogger.warn("HttpConnectorBase", UID + " removed before tunnel disconnection.");
                        return;
                    }

                    if (ret instanceof HttpConnectorBase) {
                        HttpConnectorBase HttpConnector = (HttpConnectorBase)ret;
                        HttpConnector.removeTunnel(localPort);
                    }
                    else {
                        ArrayList<HttpConnectorBase> al = (ArrayList<HttpConnectorBase>)ret;
                        for (HttpConnectorBase HttpConnector : al)
                            HttpConnector.removeTunnel(localPort);
                    }
                }
            });

            if (DEBUG) FileLogger.debug("HttpConnectorBase", "init proc thread now...");

            mHandlerThread = new Thread() {
                @Override
                public void run() {
                    // workOn becomes true only when this thread runs, so the public checks that
                    // depend on it report false until then.
                    workOn = true;

                    FileLogger.debug("HttpConnectorBase", "start HTTP event thread...");
                    Looper.prepare();
                    mProcHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            AliveTask alTask = (AliveTask)msg.obj;
                            boolean isAliveCheck = (alTask.tag.equals("CheckAlive") ||
                                    alTask.tag.equals("CheckAliveList")
                            );

                            if (!workOn) return;

                            synchronized (mCheckAliveTasks) {
                                // Finished alive-check entries are pruned only once more than 10
                                // are held, so up to 10 finished ones can linger; readers of the
                                // map must check isAlive.
                                if (mCheckAliveTasks.size() > 10) {
                                    Thread task;
                                    ArrayList<AliveTask> al = new ArrayList<>();
                                    for (AliveTask at : mCheckAliveTasks.keySet()) {
                                        task = mCheckAliveTasks.get(at);
                                        if (null == task || !task.isAlive()) //remove dead task
                                            al.add(at);
                                    }
                                    for (AliveTask at : al)
                                        mCheckAliveTasks.remove(at);
                                }
                            }

                            // Each alive check gets its own thread and may run alongside others;
                            // all other tasks run one at a time on a single worker.
                            if (isAliveCheck) {
                                Thread aliveThread = new Thread(new Runnable() {
                                    AliveTask tmpTask = alTask;

                                    @Override
                                    public void run() {
                                        if (!workOn) return;

                                        if (DEBUG) FileLogger.debug("HttpConnectorBase", "alive thread " + tmpTask.tag + " (" + ((tmpTask.handler == null) ? "NA" : tmpTask.handler.getDeviceTag()) + "): starts...");
                                        handleHttpEvent(tmpTask);
                                        if (DEBUG) FileLogger.debug("HttpConnectorBase", "alive thread " + tmpTask.tag + " (" + ((tmpTask.handler == null) ? "NA" : tmpTask.handler.getDeviceTag()) + "): done.");
                                    }
                                });
                                synchronized (mCheckAliveTasks) {
                                    mCheckAliveTasks.put(alTask, aliveThread);
                                }
                                aliveThread.start();
                            }
                            else if (null == currentProcTask || !currentProcTask.isAlive()) {
                                currentProcTask = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AliveTask task;

                                        while (workOn) {
                                            task = null;
                                            synchronized (procEventQueue) {
                                                // Takes the first queued task that is not an alive
                                                // check; handleHttpEvent has to take it off
                                                // procEventQueue, otherwise the loop would select
                                                // the same task again forever.
                                                for (AliveTask tmpTask : procEventQueue) {
                                                    if (!tmpTask.tag.equals("CheckAlive") &&
                                                            !tmpTask.tag.equals("CheckAliveList")) {
                                                        task = tmpTask;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (null == task) break;

                                            currentProcEvent = task;
                                            if (DEBUG) FileLogger.debug("HttpConnectorBase", "proc task " + task.tag + " (" + ((task.handler == null) ? "NA" : task.handler.getDeviceTag()) + "): starts...");
                                            handleHttpEvent(task);
                                            if (DEBUG) FileLogger.debug("HttpConnectorBase", "proc task " + task.tag + " (" + ((task.handler == null) ? "NA" : task.handler.getDeviceTag()) + "): done.");
                                        }

                                        // Cleared only when the queue holds no more non-alive
                                        // tasks or work has stopped.
                                        currentProcEvent = null;
                                    }
                                });
                                currentProcTask.start();
                            }
                            super.handleMessage(msg);
                        }
                    };
                    myLooper = Looper.myLooper();
                    Looper.loop();
                }
            };

            mHandlerThread.start();
        }
    }

    private static void prepareHttpHandlers(HashMap<String, TransferAgent.ParseMethod> listener) {
        initMethodMap(listener);
    }

    private boolean isRequesting() {
        return mTxAgent.isRequesting();
    }

    /**
     * Parses "local:remote" pairs separated by commas, e.g. "80:8080,443:8443" gives {80=8080,
     * 443=8443}. Entries without a colon or with non-numeric parts are logged and skipped, fields
     * after the second are ignored ("1:2:3" gives 1=2), and a repeated key keeps the last value.
     */
    private static HashMap<Integer, Integer> parsePortPairs(String portMapList) {
        if (DEBUG) FileLogger.debug("HttpConnectorBase", "parse port pairs as [" + portMapList + "]");

        String[] portPairs;
        String[] portPair;

        portPairs = portMapList.split(",");
        if (null == portPairs) return null;

        HashMap<Integer, Integer> portMap = new HashMap<>();
        for (int i = 0; i < portPairs.length; ++i) {
            portPair = portPairs[i].split(":");
            if (null == portPair || portPair.length < 2) {
                if (DEBUG) FileLogger.error("HttpConnectorBase", "illegal format found in port map list: " + portPairs[i]);
            }
            else try {
                portMap.put(Integer.valueOf(portPair[0]), Integer.valueOf(portPair[1]));
            } catch (Exception e) {
                FileLogger.logException("HttpConnectorBase", e);
            }
        }

        return portMap;
    }

    private static boolean isDummyId(String id) {
        // mID must be non-null; null is not handled here.
        return id.startsWith("dummy");
    }

    public static boolean isAliveChecking() {
        synchronized (mCheckAliveTasks) {
            for (AliveTask aliveTask : mCheckAliveTasks.keySet()) {
                Thread task = mCheckAliveTasks.get(aliveTask);
                if (task != null && task.isAlive()) return true;
            }
        }
        return false;
    }

    /**
     * returns whether driver is checking alive for dev
     *
     * @param dev
     * @return TRUE if is checking, FALSE otherwise
     */
    protected static boolean isAliveChecking(HttpConnectorBase dev) {
        // UNKNOWN means no check has finished yet, so it counts as still checking.
        if (dev.mAliveStatus == AliveStatus.UNKNOWN)
            return true;

        boolean isUid = PJTunnelCenter.isValidUid(dev.mUID);

        synchronized (mCheckAliveTasks) {
            for (AliveTask aliveTask : mCheckAliveTasks.keySet()) {
                Thread task = mCheckAliveTasks.get(aliveTask);

                if (null == task) continue;
                if (!task.isAlive()) continue;

                // For list checks the key is a String array of UIDs; a connector without a valid
                // UID never matches one.
                if (aliveTask.tag.equals("CheckAliveList")) {
                    if (isUid) {
                        for (String uid : (String[])aliveTask.key)
                            if (uid.equals(dev.mUID)) return true;
                    }
                    continue;
                }

                // Single checks match by connector identity, not by UID.
                if (aliveTask.handler == dev) return true;
            }
        }

        return false;
    }

    public static boolean isDeviceChecking(Endpoint endpoint) {
        synchronized (mCheckAliveDeviceMap) {
            for (Endpoint aliveDev : mCheckAliveDeviceMap.values())
                if (aliveDev == endpoint || aliveDev.label.equals(endpoint.label)) return true;
        }
        synchronized (mCheckAliveTasks) {
            for (AliveTask aliveTask : mCheckAliveTasks.keySet()) {
                if (aliveTask.tag.equals("CheckAliveList")) {
                    // List checks compare endpoint.detail against the UIDs; single checks compare
                    // the device id against endpoint.label. Entries count here whether or not
                    // their thread is still running.
                    for (String uid : (String[])aliveTask.key)
                        if (uid.equals(endpoint.detail)) return true;
                }
                else {
                    DeviceApi deviceApi = aliveTask.handler;
                    if (deviceApi != null && deviceApi.getDeviceId().equals(endpoint.label)) return true;
                }
            }
        }
        return false;
    }

    protected static boolean isDummy(HttpConnectorBase HttpConnector) {
        // A null connector is never a dummy.
        return HttpConnector != null && isDummyId(HttpConnector.mID);
    }

    public static boolean isSenaoUid(String UID) {
        return PJTunnelCenter.isVendorDevice(UID);
    }

    public static boolean isValidUid(String UID) {
        return PJTunnelCenter.isValidUid(UID);
    }

    public static boolean isTunnelRelayed(String UID, int port) {
        // False before the handler thread has started or while the tunnel center is inactive.
        if (workOn && mTunnelCenter != null && mTunnelCenter.isActive())
            return mTunnelCenter.isTunnelRelayed(UID, port);

        return false;
    }

    public static boolean isTunnelCenterAlive() {
        if (null == mTunnelCenter) return false;
        return mTunnelCenter.isActive();
    }

    public static String parseDdnsUrl(String ddnsUrl) {
        return HostUrls2.parseDdnsUrl(ddnsUrl);
    }

    public static boolean isEventQueued(Handler callback, String eventTag) {
        boolean queued = false;

        // Alive-check tags are also looked up among alive-check tasks, since those run outside the
        // serial queue.
        if (eventTag.equals("CheckAliveList") || eventTag.equals("CheckAlive"))
            queued = true;

        synchronized (procEventQueue) {
            for (AliveTask task : procEventQueue) {
                if (task.tag.equals(eventTag)) {
                    // A null callback or procEventCallback matches any task with the tag; any
                    // other handler matches only a rooted task whose callback still resolves to
                    // that same handler.
                    if (callback == procEventCallback || callback == null ||
                            (task.callback != null && task.callback.get() != null &&
                                    task.callback.get() == callback && task.rooted)) return true;
                }
            }
        }

        if (queued) {
            synchronized (mCheckAliveTasks) {
                for (AliveTask task : mCheckAliveTasks.keySet()) {
                    if (task.tag.equals(eventTag)) return true;
                }
            }
        }

        return false;
    }

    public interface OnSubclassReleaseListener {
        void onSubclassRelease();
    }

    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE,
    }

    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN;
    }

    public static final class FlaggedValue {
        public final Object value;
        public final boolean enabled;

        public FlaggedValue(Object val, boolean en) {
            value = val;
            enabled = en;
        }
    }

    public static final class Pair {
        public final Object key;
        public final Object value;

        public Pair(Object k, Object v) {
            key = k;
            value = v;
        }
    }

}
