package app.connector;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.logging.FileLogger;

/*
 *  abstract class defining the device access interface
 *
 *  this class also contains the static task queue and alive check handling
 *    shared by all device connectors
 *
 */

@SuppressWarnings("WeakerAccess")
public abstract class HttpConnectorBase implements DeviceApi, LoginErrorListener {

    private static final String TAG = "HttpConnectorBase";

    static boolean DEBUG_RX;
    static boolean DEBUG_TX;
    static boolean DEBUG;

    protected static final boolean CONTENTIONAL_CONNECTION = true;

    public static final String LOGIN = "Login";
    public static final String PROBE = "Probe";
    protected static final String CHECKALIVE = "CheckAlive";
    protected static final String CHECKALIVELIST = "CheckAliveList";
    protected static boolean mIpDnsOnly = false;
    protected static boolean mTunnelOnly = false;
    private static final String LOCAL_HOST = "127.0.0.1";

    public enum LinkType {
        IP_DNS, UID, UID_IP, UID_DDNS, UID_LAN
    }

    /// model checkAlive results
    public enum AliveStatus {
        UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE
    }

    // holder of the current login mode
    private static class LoginModeHolder {
        public LoginMode mode = LoginMode.UNKNOWN;

        public LoginModeHolder() {}
    }


    // device register service
    private static PJTunnelCenter mTunnelCenter;

    private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<>();
    private static HashMap<String, Object> uidMap = new HashMap<>();

    // handler for new task (process,thread )
    private static Handler mProcHandler = null;

    // a thread looper for new task
    private static Looper myLooper = null;

    // thread for new task looper
    private static Thread mHandlerThread = null;
    // flag for current task running
    private static boolean workOn = false;

    // current proc task
    private static AliveTask currentProcEvent = null;

    // task work callback
    private static Handler procEventCallback = null;

    // task event queue
    private static ArrayList<AliveTask> procEventQueue = new ArrayList<>();


    private static Thread currentProcTask = null;

    public static class PortMapping {
        public final Object payload;
        public final int kind;
        public final int flags;
        public String message;
        PortMapping (int connKind, Object connPayload, int connCheckFlags) {
            payload = connPayload;
            kind = connKind;
            flags = connCheckFlags;
            message = null;
        }
        PortMapping (int connKind, Object connPayload, int connCheckFlags, String connMsg) {
            payload = connPayload;
            kind = connKind;
            flags = connCheckFlags;
            message = connMsg;
        }
    }
    // event log in memory for debugging
    private static ArrayList<String> mEventLog = new ArrayList<>();
    private static final int MAX_EVENT_LOG = 100000;

    private static HashMap<Object, Endpoint> mCheckAliveDeviceMap = new HashMap<>();
    private static HashMap<AliveTask, Thread> mCheckAliveTasks = new HashMap<>();

    private static ProfileChangeListener mProfileChangeListener = null;
    private static DeviceCheckAliveListener mDeviceCheckAliveListener = null;
    private static PJTunnelCenter.CheckAliveListHandler mCheckAliveListResultHandler = null;
    private static OnSubclassReleaseListener mSubclassReleaseHandler = null;
    private static TransferAgent.EncryptionHandler myEncryptionHandler = null;

    // applies tunnel center results to all connectors of the reported UID
    private static PJTunnelCenter.TunnelResultHandler mTunnelResultHandler = new PJTunnelCenter.TunnelResultHandler() {
        @Override
        public void onAliveResult(String uid, PJTunnelCenter.TunnelStatus status, int natType, int code, String message) {
            HttpConnectorBase[] connectors = getConnectorsByUid(uid);
            // Results for a UID with no registered connector are ignored.
            if (connectors == null) {
                return;
            }
            for (HttpConnectorBase connector : connectors) {
                // The NAT type is copied to every connector of the UID before the status is
                // evaluated, whatever the status.
                connector.mNatType = natType;
            }
            switch (status) {
                case DEVICE_ALIVE_ONLINE:
                    // An online device behind a NAT type the tunnel center calls restricted is
                    // reported as RESTRICTED, not ONLINE.
                    if (mTunnelCenter.isRestrictedNat(natType)) {
                        for (HttpConnectorBase connector : connectors) {
                            connector.mAliveStatus = AliveStatus.RESTRICTED;
                        }
                        break;
                    }
                    for (HttpConnectorBase connector : connectors) {
                        connector.mAliveStatus = AliveStatus.ONLINE;
                    }
                    break;
                case DEVICE_NOTALIVE:
                    for (HttpConnectorBase connector : connectors) {
                        connector.mAliveStatus = AliveStatus.OFFLINE;
                    }
                    break;
                // Any status other than online or not alive maps to ERROR.
                default:
                    for (HttpConnectorBase connector : connectors) {
                        connector.mAliveStatus = AliveStatus.ERROR;
                    }
                    break;
            }
        }

        @Override
        public void onTunnelResult(String uid, int kind, PJTunnelCenter.TunnelStatus status, int flags, int errorCode, String lanHost) {
            HttpConnectorBase[] connectors = getConnectorsByUid(uid);
            if (connectors == null) {
                return;
            }
            switch (status) {
                // For IGNORED, the reported LAN host is kept on each connector.
                case IGNORED:
                    for (HttpConnectorBase connector : connectors) {
                        connector.mLanHost = lanHost;
                    }
                    break;
                case BROKEN:
                    for (HttpConnectorBase connector : connectors) {
                        // For BROKEN, the lanHost argument is stored as the error message, next to
                        // the error code.
                        connector.mErrorCode = errorCode;
                        connector.mErrorMsg = lanHost;
                    }
                    // falls through: the LAN host is cleared as well
                default:
                    for (HttpConnectorBase connector : connectors) {
                        connector.mLanHost = "";
                    }
                    break;
            }
        }
    };

    private static String mSubclassName = null;
    private static boolean hasDummy = false;
    private static boolean allrejected = false;
    private static int MAX_RETUNNEL_TIMES = 20;

    public interface OnSubclassReleaseListener {
        void onSubclassRelease();
    }

    /* attributes */
    protected String mUserName;
    protected String mPassword;


    protected String mPrivilege = null;

    protected String mUID;
    protected String mMacAddress = null;
    protected String mModelName = null;
    protected String mToken = null;
    protected String mID = null;
    protected String mName = null;
    protected String mDDNS;
    protected HostUrls2 mHostUrls; // urls for http service ready to use

    protected String mDirectAccessHost = null;
    protected HashMap<Integer, Integer> mPortmap = null;
    protected int mDirectAccessPort = -1;

    protected int mHostPort;

    protected LinkType mLinkType;
    protected boolean localOnly = false;

    protected TransferAgent mTxAgent;

    /**
     * The status stays UNKNOWN until the tunnel center reports an alive result for this UID.
     */
    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    protected String mLanHost;
    protected int mNatType = -1;
    protected int mErrorCode = -1;
    protected String mErrorMsg = null;
    protected int tunnelTurn = 0;

    private boolean isRemoved = false;
    private boolean initSSLType = false;
    /**
     * This holds one slot per login thread, three in all.
     */
    private Thread[] mLoginThreads = {null, null, null};
    private boolean apiValidated = false;
    private boolean isDdnsSenaoAlias = false;
    /**
     * Each connector may keep its own dummy agent next to mTxAgent.
     */
    private TransferAgent dummyAgent = null;
    private boolean probeCancelled = false;
    private final LoginModeHolder mLoginMode = new LoginModeHolder();
    private String mLoginRequestCache = null;
    private boolean isLogin = false;

    /**
     * super class constructor
     *   set up device and account information for future use
     *
     * @param initInfo contains DDNS/UID/alias information
     * @param account contains account information
     */
    protected HttpConnectorBase(DeviceInfo initInfo, Credentials account) {
        // Null fields of initInfo and account are stored as empty strings, so later code can call
        // methods on them without null checks.
        mUID = (initInfo.uid != null)?initInfo.uid:"";
        mDDNS = HostUrls2.parseDdnsUrl(initInfo.host);
        mHostUrls = createHostUrls(mDDNS);
        mUserName = (account != null && account.username != null)?account.username:"";
        mPassword = (account != null && account.password != null)?account.password:"";
        // Only a UID accepted by PJTunnelCenter selects UID linking; anything else, including an
        // empty UID, falls back to IP_DNS.
        mLinkType = PJTunnelCenter.isValidUid(mUID) ? LinkType.UID : LinkType.IP_DNS;
        mID = (initInfo.id != null)?initInfo.id:"";
        mName = (initInfo.name != null)?initInfo.name:"";

        int port = -1;
        try {
            // A missing or non-numeric port leaves port at -1, so the API port from the host URLs
            // is used.
            port = Integer.parseInt(initInfo.aport);
        }
        catch(Exception e) {
        }
        if (port <= 0) {
            mHostPort = mHostUrls.apiPort;
        }
        else {
            mHostPort = port;
            // An explicit port becomes the API port only when the URLs gave none and there is no
            // UID. Example: aport "8080" with no URL port and an empty UID sets apiPort to 8080.
            if (mHostUrls.apiPort <= 0 && mUID.isEmpty()) {
                mHostUrls.apiPort = mHostPort;
            }
        }
        if (DEBUG) {
            FileLogger.debug(TAG, "set UID="+mUID+" DDNS="+mDDNS+" ("+mHostUrls.apiHost+":"+mHostPort+") API-port: "+mHostUrls.apiPort);
        }

        // port 9091 is the SSL type API port
        if (mHostPort == 9091) {
            if (DEBUG) {
                FileLogger.debug(TAG, "new connector " + getDeviceName() + " is SSL type.");
            }
            mHostUrls.isSslApi = true;
        }

        mTxAgent = TransferAgent.create(this, mHostUrls);
        // An SSL API gets no encryptor. Otherwise the static handler current at construction time
        // is attached, so a later change of myEncryptionHandler does not reach existing agents.
        if (mHostUrls.isSslApi) {
            mTxAgent.setEncryptor(null);
        }
        else {
            mTxAgent.setEncryptor(myEncryptionHandler);
        }
    }

    ///////////////////////////////////////////////////
    /* static class member functions */

    /**
     *  register subclass connector of base class HttpConnectorBase
     *
     * @param subclass
     * @return true while this request is accepted
     */
    private static boolean _registerSubclass(Class subclass) {
        // Only the first registration is accepted. Registering the same class again returns false
        // silently; a different class is also rejected and logged as an error.
        if (mSubclassName != null) {
            if (!mSubclassName.equals(subclass.getName())) {
                FileLogger.error(TAG, "ERROR already registered (" + mSubclassName + ") is not " + subclass + "!");
            }
            return false;
        }
        if (DEBUG) {
            FileLogger.debug(TAG, "register subclass: " + subclass.getName());
        }
        mSubclassName = subclass.getName();
        return true;
    }

    protected static void cancelAliveChecks() {
        cancelAliveChecks(null, true);
    }

    // cancelAliveChecks
    //    1. drop pending check alive request devices (without handler or for the current callback)
    //    2. mark enqueued check alive tasks as switched
    //    3. not forced: only switch running check alive tasks
    //       forced: cancel running check alive tasks and pending tunnel checks, then sleep 100ms
    private static void cancelAliveChecks(Handler from, boolean bywait) {
        // The pending device map and the listener are dropped only for a global call (null) or for
        // the current callback. Queued alive tasks below are marked switched in every case.
        if (from == null || procEventCallback == from) {
            if (DEBUG) {
                FileLogger.debug(TAG, "cancel alive checks" + (bywait ? " (forced)..." : "..."));
            }
            synchronized (mCheckAliveDeviceMap) {
                mCheckAliveDeviceMap.clear();
            }
            mDeviceCheckAliveListener = null;
        }

        // NOTE: cancelled: I need to exit,  switched: BKGRND can trigger again
        synchronized (procEventQueue) {
            for (AliveTask ref: procEventQueue) {
                if (ref.tag.equals(CHECKALIVELIST) || ref.tag.equals(CHECKALIVE)) {
                    ref.switched = true;
                }
            }
        }

        // Unforced mode ends here. Running alive tasks are only marked switched, so no HTTP
        // request is aborted, the tunnel center is not touched and there is no wait.
        if (!bywait) {
            if (from == null || from == procEventCallback) {
                if (DEBUG) {
                    FileLogger.debug(TAG, "switch alive checks...");
                }
                synchronized (mCheckAliveTasks) {
                    for (AliveTask aliveTask : mCheckAliveTasks.keySet()) {
                        aliveTask.switched = true;
                    }
                }
            }
            return;
        }

        // Forced mode sets both flags and aborts the in-flight request of each running alive task.
        // Entries stay in mCheckAliveTasks.
        synchronized (mCheckAliveTasks) {
            for (AliveTask aliveTask : mCheckAliveTasks.keySet()) {
                aliveTask.switched = true;
                aliveTask.cancelled = true;
                if (aliveTask.handler != null) {
                    aliveTask.handler.cancelHttpRequest(null);
                }
            }
        }
        if (mTunnelCenter != null) {
            mTunnelCenter.cancelPendingCheck();
        }


        // The calling thread blocks for 100 ms after every forced cancel, so this must not run
        // where a 100 ms stall matters. An interrupt during the sleep is only logged.
        try {
            Thread.sleep(100);
        }
        catch (Exception e) {
            FileLogger.logException(TAG, e);
        }
    }

    protected static void cancelAliveChecksBackground() {
        // This does nothing unless a task is running.
        if (!workOn) {
            return;
        }
        cancelAliveChecks();
        if (mDeviceCheckAliveListener != null ) {
            mDeviceCheckAliveListener.onReset();
        }
    }

    private static void cancelAllProcs(Handler from) {
        if (!workOn) {
            return;
        }
        if (mHandlerThread == null) {
            if (DEBUG) {
                FileLogger.warn(TAG, "cancel all procs without proc thread.");
            }
            return;
        }

        synchronized (procEventQueue) {
            if (DEBUG) {
                FileLogger.debug(TAG, "cancel all procs: queued " + procEventQueue.size());
            }
            // Matches are collected first and removed afterwards, because removing while iterating
            // procEventQueue would throw ConcurrentModificationException.
            ArrayList<AliveTask> removedEvents = new ArrayList<>();
            for (AliveTask ref: procEventQueue) {
                // Alive check tasks are skipped here; they are left to cancelAliveChecks. A null
                // 'from' removes every other queued task.
                if (ref.tag.equals(CHECKALIVE) || ref.tag.equals(CHECKALIVELIST)) {
                    continue;
                }
                WeakReference<Handler> hwr = ref.callback;
                // The callback is held weakly. Once it is collected, cb is null and the task
                // matches only when 'from' is null.
                Handler cb = (hwr != null) ? hwr.get() : null;
                if (cb == from || from == null) {
                    removedEvents.add(ref);
                }
            }
            if (DEBUG) {
                FileLogger.debug(TAG, "cancel all procs: remove " + removedEvents.size());
            }

            for (AliveTask ref: removedEvents) {
                ref.cancelled = true;
                procEventQueue.remove(ref);
            }
        }

        // The current task is not in the queue. It is only flagged and its request aborted, and it
        // is read without the queue lock.
        if (currentProcEvent != null) {
            WeakReference<Handler> hwr = currentProcEvent.callback;
            Handler cb = (hwr != null) ? hwr.get() : null;
            if (cb == from || from == null) {
                if (DEBUG) {
                    FileLogger.debug(TAG, "cancel all procs: cancel current proc " + currentProcEvent.tag);
                }
                currentProcEvent.cancelled = true;
                if (currentProcEvent.handler != null) {
                    currentProcEvent.handler.cancelHttpRequest(null);
                }
            }
        }

        // The stored callback is cleared only when it is the one being cancelled, or when
        // everything is cancelled.
        if (from == procEventCallback || from == null) {
            procEventCallback = null;
        }
    }

    private static void cancelAllProcs(Handler from, int id) {
        if (from == null) {
            if (DEBUG) {
                FileLogger.warn(TAG, "cannot cancel procs without handler.");
            }
            return;
        }
        // Only the current callback may cancel by id. Any other handler, or a null one, leaves
        // everything untouched.
        if (from != procEventCallback) {
            if (DEBUG) {
                FileLogger.warn(TAG, "cannot cancel procs out of current handler.");
            }
            return;
        }

        if (mHandlerThread == null) {
            if (DEBUG) {
                FileLogger.warn(TAG, "cancel all procs without proc thread.");
            }
            return;
        }

        ArrayList<AliveTask> removedEvents = new ArrayList<>();
        synchronized (procEventQueue) {
            for (AliveTask ref: procEventQueue) {
                if (ref.callback != null && ref.callback.get() == from && ref.callbackId == id) {
                    removedEvents.add(ref);
                }
            }
        }

        // Unlike the other overloads, matched tasks stay in the queue. They are only flagged
        // cancelled and their requests aborted.
        for (AliveTask ref: removedEvents) {
            ref.cancelled = true;
            if (ref.handler != null) {
                ref.handler.cancelHttpRequest(null);
            }
        }

        if (currentProcEvent != null) {
            WeakReference<Handler> hwr = currentProcEvent.callback;
            Handler cb = (hwr != null) ? hwr.get() : null;
            // An already cancelled current task is not cancelled a second time.
            if (cb == from && !currentProcEvent.cancelled) {
                currentProcEvent.cancelled = true;
                if (currentProcEvent.handler != null) {
                    currentProcEvent.handler.cancelHttpRequest(null);
                }
            }
        }

        // Reached only when 'from' equals procEventCallback. The callback is cleared even if no
        // task matched the id.
        procEventCallback = null;
    }

    private static void cancelAllProcs(HttpConnectorBase connector) {
        if (!workOn) {
            return;
        }
        if (connector == null) {
            if (DEBUG) {
                FileLogger.warn(TAG, "cannot cancel procs without connector.");
            }
            return;
        }
        if (mHandlerThread == null) {
            if (DEBUG) {
                FileLogger.warn(TAG, "cancel all procs without proc thread.");
            }
            return;
        }
        synchronized (procEventQueue) {
            ArrayList<AliveTask> removedEvents = new ArrayList<>();
            // Queued tasks of this connector are removed without being flagged cancelled.
            for (AliveTask ref: procEventQueue) {
                if (ref.handler == connector) {
                    removedEvents.add(ref);
                }
            }
            for (AliveTask ref: removedEvents) {
                procEventQueue.remove(ref);
            }
        }
        // A non-null connector guarantees the handler is non-null here, so no null check is needed
        // before cancelHttpRequest.
        if (currentProcEvent != null && currentProcEvent.handler == connector) {
            currentProcEvent.cancelled = true;
            currentProcEvent.handler.cancelHttpRequest(null);
        }

        synchronized (mCheckAliveTasks) {
            ArrayList<AliveTask> removedEvents = new ArrayList<>();
            for (AliveTask ref : mCheckAliveTasks.keySet()) {
                if (ref.handler == connector) {
                    removedEvents.add(ref);
                }
            }
            for (AliveTask ref : removedEvents) {
                Thread itsthread = mCheckAliveTasks.get(ref);
                // Only alive tasks whose thread is still running are cancelled. Map entries are
                // left in place.
                if (itsthread != null && itsthread.isAlive()) {
                    ref.cancelled = true;
                    ref.handler.cancelHttpRequest(null);
                }
            }
        }
    }

}
