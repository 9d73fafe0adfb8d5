/*
 * Connects an app to network devices over HTTP, either directly through a host and port or through
 * UID tunnels run by one static tunnel center (mTunnelCenter). Connectors are built by reflection
 * from a single registered subclass. They are kept in registrationMap by device id and in uidMap
 * by UID; a UID maps to one connector or to a list of connectors that share alive status. Each
 * request is an ApiRequest that requestProc queues and a looper thread dispatches: every alive
 * check gets its own thread, and all other requests run one at a time on a worker thread through
 * handleHttpEvent, which calls prepare, sends the HTTP command with retries, calls post and posts
 * the result to the caller's Handler. Login validation can start three probe threads (UID tunnel,
 * UID DDNS or direct access, custom DDNS); the first one to get a login result wins.
 * registerSubclass must run before any request, and releaseAll tears down the threads, maps and
 * tunnel center.
 */
package app.connector;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import app.logging.FileLogger;
import org.json.JSONObject;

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

    /**
     * Debug switches set by setDebug. DEBUG_TX also logs request bodies and DEBUG_RX also logs
     * response bodies, both to FileLogger and to the per-request trace kept in mEventLog.
     */
    static boolean DEBUG_RX;
    static boolean DEBUG_TX;
    static boolean DEBUG;

    protected static final boolean CONTENTIONAL_CONNECTION = true;

    public static final String LOGIN = "Login";
    public static final String PROBE = "Probe";
    /**
     * Tags of alive-check requests. The proc handler runs each request carrying one of these tags
     * on a thread of its own, and the worker thread skips them when it scans procEventQueue.
     * Several methods compare against the same text written as literals.
     */
    protected static final String CHECKALIVE = "CheckAlive";
    protected static final String CHECKALIVELIST = "CheckAliveList";
    /**
     * Set by configConnectionType. mIpDnsOnly makes both UID-based validation threads finish at
     * once, leaving only the custom DDNS probe. mTunnelOnly makes the custom DDNS thread and the
     * UID DDNS/direct-access thread do nothing, and stops list results from installing a direct
     * access host.
     */
    protected static boolean mIpDnsOnly = false;
    protected static boolean mTunnelOnly = false;
    private static final String LOCAL_HOST = "127.0.0.1";

    public enum LinkType {
        IP_DNS, UID, UID_IP, UID_DDNS, UID_LAN
    }

    /// model checkAlive results
    public enum AliveStatus {
        /**
         * RESTRICTED takes the place of ONLINE wherever isNatCompatible reports true for the
         * connector's NAT type. UNKNOWN means no result yet and is usually turned into ERROR
         * before it is reported.
         */
        UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE
    }

    /**
     * Derived from the stored Login result by getLoginMode: "OK" gives ADMIN, "GUEST" gives GUEST,
     * "ERROR" gives ERROR, and anything else, null included, gives UNKNOWN.
     */
    public enum LoginMode {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN
    }

    // holder of the current login mode
    private static class LoginModeHolder {
        /**
         * The holder is both the monitor and the mutable cell. Every read and write of a
         * connector's login mode synchronizes on this object, so threads see a consistent value.
         */
        public LoginMode loginMode = LoginMode.UNKNOWN;

        public LoginModeHolder() {}
    }


    // device register service
    private static PJTunnelCenter mTunnelCenter;

    /**
     * Device id to connector. Holds every live connector, including dummy ones keyed "dummy",
     * "dummy-1" and so on. Access synchronizes on the map itself.
     */
    private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<>();
    /**
     * UID to either a single HttpConnectorBase or an ArrayList of them when several device ids
     * share one UID. Every reader must test instanceof before casting. Promotion to a list happens
     * in insertConnectorToUidmap, and demotion back to a single value happens in
     * removeConnectorInUidmap.
     */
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
    private static ApiRequest currentProcEvent = null;

    // task work callback
    private static Handler procEventCallback = null;

    // task event queue
    private static ArrayList<ApiRequest> procEventQueue = new ArrayList<>();


    /**
     * Worker thread that drains non-alive-check requests from procEventQueue one at a time. The
     * proc handler starts a new one only when none exists or the last one has finished.
     */
    private static Thread currentProcTask = null;

    /**
     * Result record of mapPort. kind is the device port, payload the caller's object, flags are
     * passed through untouched, and message holds the reachable URL for that port.
     */
    public static class PortMapping {
        public final Object payload;
        public final int kind;
        public final int flags;
        public String message;
        /**
         * message starts null here; the post step of the queued mapPort request fills it from the
         * host URLs after the tunnel is set up.
         */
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

    /**
     * Pending alive checks. Single checks are keyed by connector and list checks by UID string;
     * the value is the caller's Endpoint. A post step compares the stored Endpoint with its own
     * key: a different or missing value means a newer check or a cancel replaced it, and the
     * request is marked switched.
     */
    private static HashMap<Object, Endpoint> mCheckAliveDeviceMap = new HashMap<>();
    /**
     * Alive-check request to the thread that runs it. Entries are added by the proc handler and
     * pruned of dead threads only once there are more than 10.
     */
    private static HashMap<ApiRequest, Thread> mCheckAliveTasks = new HashMap<>();

    /**
     * mProfileChangeListener receives login results and every alive result.
     * mDeviceCheckAliveListener receives updates for switched checks and the entry table built by
     * refreshAliveList.
     */
    private static ConnectionListener mProfileChangeListener = null;
    private static HostListener mDeviceCheckAliveListener = null;
    private static PJTunnelCenter.DeviceListListener mCheckAliveListResultHandler = null;
    private static OnSubclassReleaseListener mSubclassReleaseHandler = null;
    /**
     * Installed on the transfer agent of each non-SSL connector. Built once by
     * prepareTunnelHandlers and delegates to the tunnel center.
     */
    private static TransferAgent.Encryptor myEncryptionHandler = null;

    // applies tunnel center results to all connectors of the reported UID
    private static PJTunnelCenter.TunnelListener mTunnelResultHandler = new PJTunnelCenter.TunnelListener() {
        @Override
        public void onAliveChecked(String uid, PJTunnelCenter.ResultCode status, int natType, int code, String message) {
            HttpConnectorBase[] connectors = getConnectorsByUid(uid);
            if (connectors == null) {
                return;
            }
            for (HttpConnectorBase connector : connectors) {
                connector.mNatType = natType;
            }
            switch (status) {
                case DEVICE_ALIVE_ONLINE:
                    // An online device is reported RESTRICTED when the tunnel center reports its
                    // NAT type as compatible, otherwise ONLINE.
                    if (mTunnelCenter.isNatCompatible(natType)) {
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
                // Any other result code counts as ERROR for all connectors of the UID.
                default:
                    for (HttpConnectorBase connector : connectors) {
                        connector.mAliveStatus = AliveStatus.ERROR;
                    }
                    break;
            }
        }

        @Override
        public void onTunnelResult(String uid, int kind, PJTunnelCenter.ResultCode status, int flags, int errorCode, String lanHost) {
            HttpConnectorBase[] connectors = getConnectorsByUid(uid);
            if (connectors == null) {
                return;
            }
            switch (status) {
                case IGNORED:
                    for (HttpConnectorBase connector : connectors) {
                        connector.mLanHost = lanHost;
                    }
                    break;
                case BROKEN:
                    for (HttpConnectorBase connector : connectors) {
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

    /**
     * Class name set once by _registerSubclass. While it is null, most entry points log an error
     * and refuse to run, and createConnector cannot build instances.
     */
    private static String mSubclassName = null;
    /**
     * The first getDummyInstance call only sets this flag; later calls also prune connectors that
     * TransferAgent.isUnused reports.
     */
    private static boolean hasDummy = false;
    /**
     * Set by setAllRejected. While true, handleHttpEvent skips prepare and the send loop, so
     * requests end with resultOk false unless prepare had already set it.
     */
    private static boolean allrejected = false;
    private static int MAX_RETUNNEL_TIMES = 20;

    /**
     * Called once at the end of a full release, before the registered subclass name is cleared.
     */
    public interface OnSubclassReleaseListener {
        void onSubclassRelease();
    }

    /* attributes */
    protected String mUserName;
    protected String mPassword;


    /**
     * mPrivilege, mMacAddress, mModelName and mToken start null and are filled from a successful
     * Login response by the Login parser in initMethodMap.
     */
    protected String mPrivilege = null;

    protected String mUID;
    protected String mMacAddress = null;
    protected String mModelName = null;
    protected String mToken = null;
    protected String mID = null;
    protected String mName = null;
    protected String mDDNS;
    protected HostUrls2 mHostUrls; // urls for http service ready to use

    /**
     * Direct access settings come from DEVICE_ALIVE_DIRECT_ONLY list results: the device IP, the
     * device API port chosen for it, and a map from device port to external port. They are dropped
     * when validation ends without a usable tunnel or when resetConnection runs.
     */
    protected String mDirectAccessHost = null;
    protected HashMap<Integer, Integer> mPortmap = null;
    protected int mDirectAccessPort = -1;

    /**
     * API port taken from DeviceInfo.aport or derived from the host URL. 9091 marks an SSL API.
     */
    protected int mHostPort;

    protected LinkType mLinkType;
    protected boolean localOnly = false;

    /**
     * Per-connector transfer agent. It performs the HTTP exchange and stores each command's result
     * and response data, which the login-mode checks read back.
     */
    protected TransferAgent mTxAgent;

    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    /**
     * Set only by onTunnelResult on IGNORED and cleared at the start of every command tunnel
     * attempt and by stopTunnel.
     */
    protected String mLanHost;
    protected int mNatType = -1;
    protected int mErrorCode = -1;
    protected String mErrorMsg = null;
    protected int tunnelTurn = 0;

    /**
     * Set by removeDevice. isAlive then returns false, so handleHttpEvent abandons queued and
     * running requests for this connector.
     */
    private boolean isRemoved = false;
    /**
     * Makes validateSSLType run only on the first validateApiHost call that needs a check.
     */
    private boolean initSSLType = false;
    /**
     * Validation threads from the last validateApiHostSynchronously run. The next run joins all of
     * them first, because they share apiValidated, probeCancelled and dummyAgent.
     */
    private Thread[] mLoginThreads = {null, null, null};
    /**
     * Set by whichever validation thread first completes a usable login or tunnel; the polling
     * loop in validateApiHostSynchronously stops as soon as it sees it.
     */
    private boolean apiValidated = false;
    private boolean isDdnsSenaoAlias = false;
    /**
     * Transfer agent of the temporary dummy connector used by the custom DDNS thread. The UID
     * threads remove its Login request once they win, to stop that probe.
     */
    private TransferAgent dummyAgent = null;
    /**
     * Set by the first validation thread that succeeds. probeDdns returns false if it finds the
     * flag set after its login request, so slower probes do not overwrite the winner's URL and
     * login mode.
     */
    private boolean probeCancelled = false;
    private final LoginModeHolder mLoginMode = new LoginModeHolder();
    /**
     * Preformatted login body. When set, it replaces the body built from mUserName and mPassword
     * in alive checks, probes and relogin. Cleared by login and by a forced clearLoginResult.
     */
    private String mLoginRequestCache = null;
    /**
     * Reentry guard for the Login parser on this connector; it is released in a finally block or
     * on every early return.
     */
    private boolean isLogin = false;

    /**
     * super class constructor
     *   set up device and account information for future use
     *
     * @param initInfo contains DDNS/UID/alias information
     * @param account contains account information
     */
    protected HttpConnectorBase(DeviceInfo initInfo, Credentials account) {
        // Null uid, id and name become empty strings, so later code can call equals and isEmpty
        // without null checks.
        mUID = (initInfo.uid != null)?initInfo.uid:"";
        mDDNS = HostUrls2.parseDdnsUrl(initInfo.host);
        // createHostUrls is a subclass method but runs here, during base construction, before any
        // subclass field initializers have run.
        mHostUrls = createHostUrls(mDDNS);
        mUserName = (account != null && account.username != null)?account.username:"";
        mPassword = (account != null && account.password != null)?account.password:"";
        // The link type starts as UID only for a valid UID; everything else starts as IP_DNS.
        mLinkType = PJTunnelCenter.isValidUid(mUID) ? LinkType.UID : LinkType.IP_DNS;
        mID = (initInfo.id != null)?initInfo.id:"";
        mName = (initInfo.name != null)?initInfo.name:"";

        int port = -1;
        // A missing or non-numeric aport leaves port at -1, so the port parsed from the host URL
        // is used. For example, aport "8443" sets mHostPort to 8443, and if the URL had no port
        // and there is no UID, the URL set adopts 8443 as its API port too.
        try {
            port = Integer.parseInt(initInfo.aport);
        }
        catch(Exception e) {
        }
        if (port <= 0) {
            mHostPort = mHostUrls.apiPort;
        }
        else {
            mHostPort = port;
            // Only a connector without a UID pushes the configured port into its host URLs; UID
            // connectors get their API URL from tunnels or probes later.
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

        // SSL API connectors get no encryptor; all others encrypt payloads through the tunnel
        // center.
        mTxAgent = TransferAgent.create(this, mHostUrls);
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
        // Only one subclass per process. A repeat registration of the same class returns false
        // quietly, and a different class is logged as an error. Either way registerSubclass skips
        // its setup.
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

    /**
     * Forced cancel of every alive check, whatever the caller.
     */
    protected static void cancelAliveChecks() {
        cancelAliveChecks(null, true);
    }

    // cancelAliveChecks
    //    1. drop pending check alive request devices (without handler or for the current callback)
    //    2. mark enqueued check alive tasks as switched
    //    3. not forced: only switch running check alive tasks
    //       forced: cancel running check alive tasks and pending tunnel checks, then sleep 100ms
    private static void cancelAliveChecks(Handler from, boolean bywait) {
        // Pending endpoints and the check listener are dropped only for a global cancel (from
        // null) or when the caller owns the current callback.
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
            // Queued checks are marked switched, not cancelled: they still run, but
            // handleHttpEvent will not post their results to the callback.
            for (ApiRequest ref: procEventQueue) {
                if (ref.tag.equals(CHECKALIVELIST) || ref.tag.equals(CHECKALIVE)) {
                    ref.switched = true;
                }
            }
        }

        // Non-forced path: running checks of the owning caller are only switched, so they finish
        // their work but report through the listener instead of the callback.
        if (!bywait) {
            if (from == null || from == procEventCallback) {
                if (DEBUG) {
                    FileLogger.debug(TAG, "switch alive checks...");
                }
                synchronized (mCheckAliveTasks) {
                    for (ApiRequest aliveTask : mCheckAliveTasks.keySet()) {
                        aliveTask.switched = true;
                    }
                }
            }
            return;
        }

        // Forced path: running checks are both switched and cancelled, and their in-flight HTTP
        // requests are dropped so their threads stop waiting.
        synchronized (mCheckAliveTasks) {
            for (ApiRequest aliveTask : mCheckAliveTasks.keySet()) {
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


        try {
            Thread.sleep(100);
        }
        catch (Exception e) {
            FileLogger.logException(TAG, e);
        }
    }

    protected static void cancelAliveChecksBackground() {
        // Does nothing before the proc thread has set workOn or after a release. Otherwise it does
        // a forced cancel and tells the check listener to reset.
        if (!workOn) {
            return;
        }
        cancelAliveChecks();
        if (mDeviceCheckAliveListener != null ) {
            mDeviceCheckAliveListener.onReset();
        }
    }

    /**
     * Cancels ordinary requests of one callback Handler, or of every caller when from is null.
     * Queued matches are removed and flagged; the running one is flagged and its HTTP request
     * dropped. Alive checks are left to cancelAliveChecks.
     */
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
            ArrayList<ApiRequest> removedEvents = new ArrayList<>();
            for (ApiRequest ref: procEventQueue) {
                if (ref.tag.equals(CHECKALIVE) || ref.tag.equals(CHECKALIVELIST)) {
                    continue;
                }
                // Callbacks are held weakly. A Handler that has been collected reads as null, so
                // with a non-null from its requests are kept, while a null from removes them.
                WeakReference<Handler> hwr = ref.callback;
                Handler cb = (hwr != null) ? hwr.get() : null;
                if (cb == from || from == null) {
                    removedEvents.add(ref);
                }
            }
            if (DEBUG) {
                FileLogger.debug(TAG, "cancel all procs: remove " + removedEvents.size());
            }

            for (ApiRequest ref: removedEvents) {
                ref.cancelled = true;
                procEventQueue.remove(ref);
            }
        }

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

        // Ownership of result delivery is released only when the canceller owned it.
        if (from == procEventCallback || from == null) {
            procEventCallback = null;
        }
    }

    /**
     * Cancels requests of one callback id. Only the current owner Handler may do this. Matching
     * queued requests stay in the queue but are flagged, so handleHttpEvent later drops them and
     * calls procOnCancelled; the running one is flagged unless already cancelled.
     */
    private static void cancelAllProcs(Handler from, int id) {
        if (from == null) {
            if (DEBUG) {
                FileLogger.warn(TAG, "cannot cancel procs without handler.");
            }
            return;
        }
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

        ArrayList<ApiRequest> removedEvents = new ArrayList<>();
        synchronized (procEventQueue) {
            for (ApiRequest ref: procEventQueue) {
                if (ref.callback != null && ref.callback.get() == from && ref.callbackId == id) {
                    removedEvents.add(ref);
                }
            }
        }

        for (ApiRequest ref: removedEvents) {
            ref.cancelled = true;
            if (ref.handler != null) {
                ref.handler.cancelHttpRequest(null);
            }
        }

        if (currentProcEvent != null) {
            WeakReference<Handler> hwr = currentProcEvent.callback;
            Handler cb = (hwr != null) ? hwr.get() : null;
            if (cb == from && currentProcEvent.callbackId == id && !currentProcEvent.cancelled) {
                currentProcEvent.cancelled = true;
                if (currentProcEvent.handler != null) {
                    currentProcEvent.handler.cancelHttpRequest(null);
                }
            }
        }

        // Reached only when from equals procEventCallback, so clearing it releases the caller's
        // ownership.
        procEventCallback = null;
    }

    /**
     * Drops everything that targets one connector: queued requests whose handler is the connector,
     * including alive checks, are removed without being flagged; the running request is cancelled;
     * and live alive-check threads for it are cancelled with their HTTP requests dropped.
     */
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
            ArrayList<ApiRequest> removedEvents = new ArrayList<>();
            for (ApiRequest ref: procEventQueue) {
                if (ref.handler == connector) {
                    removedEvents.add(ref);
                }
            }
            for (ApiRequest ref: removedEvents) {
                procEventQueue.remove(ref);
            }
        }
        if (currentProcEvent != null && currentProcEvent.handler == connector) {
            currentProcEvent.cancelled = true;
            currentProcEvent.handler.cancelHttpRequest(null);
        }

        synchronized (mCheckAliveTasks) {
            ArrayList<ApiRequest> removedEvents = new ArrayList<>();
            for (ApiRequest ref : mCheckAliveTasks.keySet()) {
                if (ref.handler == connector) {
                    removedEvents.add(ref);
                }
            }
            for (ApiRequest ref : removedEvents) {
                Thread itsthread = mCheckAliveTasks.get(ref);
                if (itsthread != null && itsthread.isAlive()) {
                    ref.cancelled = true;
                    ref.handler.cancelHttpRequest(null);
                }
            }
        }
    }

    /**
     * Starts one alive check for several UID devices. endpoints[i] must pair with uids[i], and
     * endpoints needs at least uids.length entries. Returns false when no subclass is registered,
     * an array is null, any UID is invalid, or queuing fails; otherwise results arrive later as a
     * Pair message on handler with what set to startId.
     */
    protected static boolean checkAliveList(Endpoint[] endpoints, String[] uids, Handler handler, int startId)
    {
        if (mSubclassName == null)
        {
            FileLogger.error(TAG, "ERROR no subclass registration!");
            return false;
        }

        if (endpoints == null || uids == null)
        {
            if (DEBUG) FileLogger.error(TAG, "ERROR cannot process with null data!");
            return false;
        }

        // sanity check before starting request
        if (DEBUG) FileLogger.debug(TAG, "send request to check alive list " + uids[0] + "... (" + uids.length + "):");

        for (String uid : uids)
        {
            if (uid == null || !PJTunnelCenter.isValidUid(uid))
            {
                if (DEBUG) FileLogger.error(TAG, "invalid UID " + uid + " in device list, op aborted.");
                return false;
            }
        }

        // now start it
        synchronized (mCheckAliveDeviceMap)
        {
            // Pending entries are keyed by UID. A later list check for the same UID overwrites the
            // Endpoint, and the first request then reads the newer one.
            for (int i = 0; i < uids.length; i ++)
                mCheckAliveDeviceMap.put(uids[i], endpoints[i]);
        }

        // Handler is null, so handleHttpEvent sends no HTTP here; prepare starts the tunnel center
        // list check and post turns connector state into results. retry true gives a try count of
        // 3.
        ApiRequest apiRequest = new ApiRequest("CheckAliveList", null, null, true, handler, startId, null, null, uids)
        {
            @Override
            public Object post()
            {
                // post takes the pending Endpoints back out. A missing entry means
                // cancelAliveChecks cleared it or another request already consumed it, which marks
                // this request switched.
                String[] uids = (String[])key;
                Endpoint[] endpoints = new Endpoint[uids.length];

                synchronized (mCheckAliveDeviceMap)
                {
                    for (int i = 0; i < uids.length; i ++)
                    {
                        endpoints[i] = mCheckAliveDeviceMap.remove(uids[i]);

                        if (endpoints[i] == null)
                            switched = true;
                    }
                }

                if (cancelled)
                {
                    if (DEBUG) FileLogger.error(TAG, "ERROR check alive list key is already removed!");
                    resultOk = false;
                    return null;
                }

                ArrayList<ConnectorStatus> connectors = new ArrayList<>();
                HashMap<String, Integer> map = new HashMap<>();

                // map keeps the first index of each UID, so duplicates are processed once. For
                // uids [A, B, A] the map holds A→0 and B→1; at i = 2 the offset 0 differs from 2,
                // the sync block is skipped, and the status of A's first connector is reported
                // again.
                for (int i=0; i < uids.length; i ++)
                {
                    if (!map.containsKey(uids[i]))
                        map.put(uids[i], i);
                }

                for (int i=0; i < uids.length; i ++)
                {
                    // A UID without a registered connector reports UNKNOWN with a null connector,
                    // which keeps the result arrays aligned with uids.
                    HttpConnectorBase[] clist = getConnectorsByUid(uids[i]);
                    if (clist == null)
                    {
                        if (DEBUG) FileLogger.debug(TAG, uids[i] + " [" + i + "] alive status unknown");
                        connectors.add(new ConnectorStatus(null, AliveStatus.UNKNOWN));
                        continue;
                    }

                    // is there any devices picked for the same UID?
                    // --> if yes, pick the 1st instance to check and
                    //     sync the result to the rests.
                    HttpConnectorBase cb = clist[0];
                    int offset = map.get(uids[i]);

                    if (offset == i)
                    {
                        // if here - check the 1st connector and sync result to the rests
                        if (cb.mAliveStatus == AliveStatus.UNKNOWN)
                            cb.mAliveStatus = AliveStatus.ERROR;

                        LoginMode expectedLoginMode;

                        if (cb.mAliveStatus == AliveStatus.ERROR)
                        {
                            synchronized (cb.mLoginMode)
                            {
                                cb.mLoginMode.loginMode = syncLoginStatus(cb.mTxAgent);
                                expectedLoginMode = cb.mLoginMode.loginMode;
                            }

                            if (expectedLoginMode != LoginMode.UNKNOWN)
                            {
                                cb.mAliveStatus = mTunnelCenter.isNatCompatible(cb.mNatType)? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                            }
                            else if (cb.mLinkType != LinkType.IP_DNS)
                                cb.resetLinkType();
                            else
                                cb.mAliveStatus = AliveStatus.OFFLINE;
                        }
                        else
                            synchronized (cb.mLoginMode) { expectedLoginMode = cb.mLoginMode.loginMode; }

                        // A switched request never reaches its callback, so each connector update
                        // goes to the check listener here instead.
                        if (switched && mDeviceCheckAliveListener != null)
                            mDeviceCheckAliveListener.onUpdate(cb);

                        // The other connectors for the same UID copy the first one's status. When
                        // their login mode differs, the first connector's Login response data is
                        // copied into their agent and its mode adopted; a resulting UNKNOWN mode
                        // resets their link type.
                        for (int j=1; j < clist.length; j ++)
                        {
                            // if here, synchronize alive status to UID connectors
                            HttpConnectorBase cx = clist[j];

                            synchronized (cx.mLoginMode)
                            {
                                cx.mAliveStatus = cb.mAliveStatus;

                                if (cx.mLoginMode.loginMode != expectedLoginMode)
                                {
                                    cx.mTxAgent.setResponseData("Login", "LoginResult", cb.mTxAgent.getResponseData("Login"));
                                    cx.mLoginMode.loginMode = expectedLoginMode;
                                }

                                // reset link type and login
                                if (cx.mLoginMode.loginMode == LoginMode.UNKNOWN)
                                    cx.resetLinkType();
                            }

                            if (switched && mDeviceCheckAliveListener != null)
                                mDeviceCheckAliveListener.onUpdate(cx);
                        }
                    }

                    connectors.add(new ConnectorStatus(cb, cb.mAliveStatus));

                    if (DEBUG) FileLogger.debug(TAG, cb.mUID + " [" + i + "] alive status: " + getAliveStatusString(cb.mAliveStatus));
                }

                // Switched results are not delivered by handleHttpEvent, so post stops here.
                if (switched)
                    return null;

                AliveStatus[] aliveStatus = null;

                if (connectors.size() > 0)
                {
                    resultOk = true;
                    aliveStatus = new AliveStatus[connectors.size()];

                    for (int i=0; i < connectors.size(); i ++)
                        aliveStatus[i] = connectors.get(i).status;
                }

                // The result is Pair(endpoints, statuses), with statuses aligned to uids. statuses
                // is null and resultOk unchanged only when uids was empty.
                return new Pair(endpoints, aliveStatus);
            }

            @Override
            public void prepare()
            {
                // Runs on the alive-check thread before any HTTP step. A cancel before this point
                // ends the request with no result.
                String[] uids = (String[])key;

                if (cancelled)
                {
                    if (DEBUG) FileLogger.error(TAG, "ERROR before check alive list key is already removed!");
                    alldone = true;
                    resultOk = false;
                    return;
                }

                for (String u : uids)
                {
                    // clear login results of logged-in connectors before the check
                    HttpConnectorBase[] clist = HttpConnectorBase.getConnectorsByUid(u);
                    if (clist != null)
                    {
                        for (HttpConnectorBase cb : clist)
                        {
                            if (cb.isLoggedIn(false))
                                cb.clearLoginResult(false);
                        }
                    }
                }

                // Results reach connectors through mCheckAliveListResultHandler. alldone and
                // resultOk are set whatever checkDeviceAliveList returns, which skips the send
                // loop; post recomputes resultOk.
                checkDeviceAliveList(this, uids);
                resultOk = true;
                alldone = true;
            }

            @Override
            public void procOnCancelled()
            {
                // cancelled, remove pending map entries
                String[] uids = (String[])key;
                // Cancelled: drop the pending entries so isDeviceChecking stops reporting these
                // endpoints.
                Endpoint[] endpoints = new Endpoint[uids.length];

                synchronized (mCheckAliveDeviceMap)
                {
                    for (int i = 0; i < uids.length; i++)
                        endpoints[i] = mCheckAliveDeviceMap.remove(uids[i]);
                }

                // Only a switched request notifies the listener of each connector, because a
                // non-switched caller learns of the cancel through its own flow.
                if (!switched)
                    return;

                // cancelled after a switch, notify the listener of every connector
                ArrayList<HttpConnectorBase> clist = new ArrayList<>();

                for (String uid : uids)
                {
                    HttpConnectorBase[] cblist = getConnectorsByUid(uid);
                    if (cblist == null)
                    {
                        if (DEBUG) FileLogger.error(TAG, "ERROR cannot find connector for " + uid + " in check alive list cancelled!");
                        continue;
                    }

                    for (HttpConnectorBase cb : cblist)
                        clist.add(cb);
                }

                for (HttpConnectorBase cb : clist)
                {
                    if (mDeviceCheckAliveListener != null)
                        mDeviceCheckAliveListener.onUpdate(cb);
                }
            }

            @Override
            public void procOnPaused()
            {
                // Waits in 100 ms steps until the pause is lifted or the system shuts down; an
                // interrupt ends the wait early.
                do
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        FileLogger.logException(TAG, e);
                        break;
                    }

                } while (paused && workOn);
            }
        };

        // If queuing fails, the pending entries are removed again, so isDeviceChecking does not
        // report a check that will never run.
        if (!requestProc(apiRequest))
        {
            synchronized (mCheckAliveDeviceMap)
            {
                for (String u : uids)
                    mCheckAliveDeviceMap.remove(u);
            }

            return false;
        }

        return true;
    }

    /**
     * Submits the list to the tunnel center and retries every 300 ms while it is refused, until it
     * is accepted, the request is cancelled or the tunnel center stops. A cancel while the center
     * is still active withdraws the list request.
     */
    private static boolean checkDeviceAliveList(ApiRequest apiRequest, String[] uids)
    {
        if (mSubclassName == null)
        {
            FileLogger.error(TAG, "ERROR no subclass registration!");
            return false;
        }

        boolean success = false;

        do
        {
            if (mTunnelCenter.checkDeviceListAlive(uids, mCheckAliveListResultHandler))
            {
                success = true;
                break;
            }

            if (apiRequest.isCancelled() || !isTunnelCenterAlive())
            {
                success = false;
                break;
            }

            try
            {
                Thread.sleep(300);

            } catch (Exception e) {
                FileLogger.logException(TAG, e);
                success = false;
                break;
            }

        } while (!apiRequest.isCancelled() && isTunnelCenterAlive());

        if (apiRequest.isCancelled() && isTunnelCenterAlive())
            mTunnelCenter.cancelListRequest(uids);

        return success;
    }

    /**
     * Returns a snapshot array, so callers can loop over it without holding the uidMap lock.
     * Returns null for an invalid UID or one with no connector.
     */
    private static HttpConnectorBase[] getConnectorsByUid(String uid)
    {
        if (!PJTunnelCenter.isValidUid(uid))
            return null;

        synchronized (uidMap)
        {
            Object o = uidMap.get(uid);
            if (o == null)
                return null;

            else if (o instanceof HttpConnectorBase)
                return new HttpConnectorBase[]{(HttpConnectorBase)o};

            else
            {
                int index=0;
                ArrayList<HttpConnectorBase> alist = (ArrayList<HttpConnectorBase>)o;
                HttpConnectorBase[] cblist = new HttpConnectorBase[alist.size()];

                for (HttpConnectorBase cb : alist)
                    cblist[index++] = cb;

                return cblist;
            }
        }
    }

    /**
     * Resets only idle connectors that hold a login result (ADMIN, GUEST or ERROR) and have no
     * active tunnel; connectors mid-request, tunnelled, or never logged in are left alone.
     */
    protected static void clearAllConnections()
    {
        synchronized (registrationMap)
        {
            for (HttpConnectorBase cb : registrationMap.values())
            {
                if (cb.isRequesting())
                    continue;

                // connectors with an active tunnel, or neither logged in nor in login error, are kept
                if ((mTunnelCenter != null && mTunnelCenter.isTunnelActive(cb.mUID)) || (!isLoggedIn(cb.mLoginMode.loginMode) && !isLoginError(cb.mLoginMode.loginMode)))
                    continue;

                cb.resetConnection();
            }
        }
    }

    // force: also drops the cached login request and clears even while a request is in progress
    private final boolean clearLoginResult(boolean force)
    {
        // The mode is reset even when the method then returns false.
        synchronized (mLoginMode)
        {
            mLoginMode.loginMode = LoginMode.UNKNOWN;
        }

        // Non-forced calls refuse while the agent is mid-request, so the Login command state is
        // not reset under a running command.
        if (!force && mTxAgent.isRequesting())
        {
            FileLogger.info(TAG, "cannot clear login result, " + mTxAgent.getCurrentCommand() + " in progress...");
            return false;
        }

        // Only a forced clear also drops the cached login body, so the next login builds it from
        // the user name and password.
        if (force)
            mLoginRequestCache = null;

        mTxAgent.resetCommand("Login", true);
        return true;
    }

    public static void closeTunnels()
    {
        // release all tunnels
        if (mTunnelCenter != null && mTunnelCenter.isActive())
            mTunnelCenter.stopTunnels();
    }

    /**
     * sio switches to tunnel-only and phe to IP/DNS-only; both flags affect only validations that
     * start afterwards.
     */
    protected static void configConnectionType(boolean sio, boolean phe)
    {
        mTunnelOnly = sio;
        mIpDnsOnly = phe;
    }

    /**
     * Builds a connector of the registered subclass by reflection. The subclass must have a public
     * (DeviceInfo, Credentials) constructor; a missing class, a missing constructor or a
     * constructor exception is logged and yields null.
     */
    private static HttpConnectorBase createConnector(DeviceInfo di, Credentials credential)
    {
        if (DEBUG) FileLogger.debug(TAG, "create connector of " + mSubclassName + " for " + di.uid + " (" + di.aport + ")");

        Class c;

        try
        {
            c = Class.forName(mSubclassName);

        } catch (ClassNotFoundException e) {
            FileLogger.logException(TAG, e);
            return null;
        }

        try
        {
            // now create an instance of subclass
            Constructor con = c.getConstructor(new Class[]{DeviceInfo.class, Credentials.class});
            return (HttpConnectorBase)con.newInstance(di, credential);

        } catch (Exception e) {
            FileLogger.logException(TAG, e);
            return null;
        }
    }

    public static String getAliveStatusString(AliveStatus as)
    {
        String s = "";
        switch (as)
        {
            case UNKNOWN:
                s = "UNKNOWN";
                break;
            case ERROR:
                s = "ERROR";
                break;
            case OFFLINE:
                s = "OFFLINE";
                break;
            case RESTRICTED:
                s = "RESTRICTED";
                break;
            case ONLINE:
                s = "ONLINE";
                break;
        }

        return s;
    }

    /**
     * Finds the registered alive-check request that covers this connector, or null when no
     * alive-check thread is running at all. List checks match only UIDs that isVendorDevice
     * accepts; single checks match by handler identity. Entries whose threads have ended can still
     * match.
     */
    private static ApiRequest getCheckAliveRequest(HttpConnectorBase cb)
    {
        if (!isAliveChecking())
            return null;

        boolean vendorDevice = PJTunnelCenter.isVendorDevice(cb.mUID);

        synchronized (mCheckAliveTasks)
        {
            for (ApiRequest request : mCheckAliveTasks.keySet())
            {
                if (request.tag.equals("CheckAliveList"))
                {
                    if (!vendorDevice)
                        continue;

                    for (String uid : (String[]) request.key)
                    {
                        if (cb.mUID.equals(uid))
                            return request;
                    }
                }

                // found it
                else if (request.handler == cb)
                    return request;
            }
        }

        return null;
    }

    protected static String getDateString(int year, int month, int day)
    {
        // A month or day below 10 gets a leading zero, so every part after the year is two digits;
        // month 3 gives "03".
        String monthText = month >= 10? "" + month : "0" + month;
        return "" + year + monthText + (day >= 10? "" + day : "0" + day);
    }

    public static int getDeviceCheckListLimit()
    {
        return 5;
    }

    /**
     * Creates an unregistered-device connector for probes. The key is the first free name in
     * "dummy", "dummy-1", "dummy-2" and so on. multiPort picks port 9091, which the constructor
     * turns into an SSL API, otherwise 9090.
     */
    protected static HttpConnectorBase getDummyInstance(boolean multiPort)
    {
        if (DEBUG) FileLogger.info(TAG, "create dummy connector");

        String name;

        // generate a key first
        int index = 0;

        synchronized (registrationMap)
        {
            do
            {
                name = "dummy" + (index == 0? "" : "-" + index);
                if (registrationMap.get(name) == null)
                    break;

                index++;

            } while (true);
        }

        HttpConnectorBase cb = createConnector(new DeviceInfo(null, null, "" + (multiPort? 9091 : 9090), name, null), null);
        synchronized (registrationMap)
        {
            registrationMap.put(cb.mID, cb);
        }

        // The first dummy only sets the flag. From the second on, every connector
        // TransferAgent.isUnused reports is removed from registrationMap.
        if (!hasDummy)
            hasDummy = true;

        else
        {
            synchronized (registrationMap)
            {
                ArrayList<HttpConnectorBase> list = new ArrayList<>();

                for (HttpConnectorBase connector : registrationMap.values())
                {
                    if (TransferAgent.isUnused(connector))
                        list.add(connector);
                }

                for (HttpConnectorBase connector : list)
                    registrationMap.values().remove(connector);
            }
        }

        return cb;
    }

    /**
     * Joins every stored request trace, separated by a blank line; returns an empty string when
     * there are none.
     */
    public static String getEventLog()
    {
        String eventStr = null;
        for (String s : mEventLog)
        {
            if (eventStr == null)
                eventStr = s;
            else
                eventStr += "\n" + "\n" + s;
        }

        return eventStr == null? "" : eventStr;
    }

    /**
     * Each trace starts with "start <tag> at <time>", so the prefix selects one request tag. Tag
     * "CheckAlive" matches "start CheckAlive at ..." but not "start CheckAliveList at ...",
     * because " at " must follow the tag directly.
     */
    public static String getEventLogByTag(String type)
    {
        String eventStr = null;
        for (String s : mEventLog)
        {
            if (s.startsWith("start " + type + " at "))
            {
                if (eventStr == null)
                    eventStr = s;
                else
                    eventStr += "\n" + "\n" + s;
            }
        }

        return eventStr == null? "" : eventStr;
    }

    /**
     * Looks up or creates a connector from a device id alone, with no credentials.
     */
    protected static HttpConnectorBase getInstance(String devid)
    {
        DeviceInfo di = new DeviceInfo(devid);
        return getInstance(di, null);
    }

    /**
     * Get-or-create keyed by di.id. A new connector needs a valid UID or a non-empty host plus a
     * profile that Credentials.isValidProfile accepts, and is also indexed by UID when it has one.
     * An existing one is updated in place when the UID, host, port, credentials or name differ.
     */
    protected static HttpConnectorBase getInstance(DeviceInfo di, Credentials credential)
    {
        if (di == null || di.id == null || di.id.isEmpty())
        {
            if (DEBUG) FileLogger.error(TAG, "cannot register HttpConnectorBase with empty key (" + (di == null? "null" : di.name) + ")!");
            return null;
        }

        boolean p2p = PJTunnelCenter.isValidUid(di.uid);
        String new_url = HostUrls2.parseDdnsUrl(di.host);
        HttpConnectorBase cb;

        synchronized (registrationMap)
        {
            cb = registrationMap.get(di.id);
        }

        if (cb == null)
        {
            if ((!p2p && new_url.isEmpty()))
            {
                if (DEBUG) FileLogger.error(TAG, "cannot register with empty profile!");
                return null;
            }

            // make sure the connection profile is valid
            if (!Credentials.isValidProfile(credential))
            {
                if (DEBUG) FileLogger.info(TAG, "no creation of connector with invalid profile.");
                return null;
            }

            FileLogger.debug(TAG, "create instance for " + di.uid);
            cb = createConnector(di, credential);
            if (cb == null)
            {
                if (DEBUG) FileLogger.error(TAG, "fail to create instance of HttpConnectorBase (" + di.name + ")!");
                return null;
            }

            // put HttpConnectorBase instance to map, key = device id
            synchronized (registrationMap)
            {
                registrationMap.put(di.id, cb);
            }

            // also put it to uid map, accordingly
            if (p2p) insertConnectorToUidmap(cb, false);
        }

        else
        {
            if (DEBUG) FileLogger.info(TAG, "registered connector key=" + di.id + " found.");

            // if some of the items has changed, we must update the connector accordingly
            boolean changed=false;

            // check UID
            if (di.uid != null && !di.uid.isEmpty() && !cb.mUID.equals(di.uid))
            {
                if (DEBUG) FileLogger.warn(TAG, "connector (" + cb.mUID + ") query with mismatched UID (" + di.uid + ")");

                changed = true;
            }

            int port=0;
            try { port = Integer.parseInt(di.aport); } catch (Exception ignored) {}
            String connector_url = cb.mDDNS.endsWith("/")? cb.mDDNS.substring(0, cb.mDDNS.length() - 1) : cb.mDDNS;

            // check host addr
            if ((di.host != null && !di.host.isEmpty() && !connector_url.equals(di.host)) ||
                (port > 0 && cb.mHostPort != port))
            {
                if (DEBUG) FileLogger.warn(TAG, "connector (" + cb.mDDNS + ":" +cb.mHostPort + ") query with mismatched host (" + di.host + ":" + di.aport + ")");
                changed = true;
            }

            // reconnectDevice re-registers the connector under a new UID and refreshes the profile
            // when anything it tracks changed.
            if (changed)
            {
                // host or uid mismatched, update them
                cb.reconnectDevice(di.uid, di.host, di.aport);
            }

            // update login credential
            if (credential != null && credential.username != null && credential.password != null &&
                cb.updateLoginProfile(credential.username, credential.password, true))
                if (DEBUG) FileLogger.info(TAG, "login profile changed, re-login later... (" + credential.username + ",***)");

            // update device name
            if (di.name != null && !cb.mName.equals(di.name))
            {
                if (DEBUG) FileLogger.info(TAG, "device name changed, update it now... (" + di.name + ")");
                cb.mName = di.name;
            }
        }

        return cb;
    }

    private static LoginMode getLoginMode(String result) {
        if (result == null) {
            return LoginMode.UNKNOWN;
        }
        if (result.equals("OK")) {
            return LoginMode.ADMIN;
        }
        if (result.equals("GUEST")) {
            return LoginMode.GUEST;
        }
        if (result.equals("ERROR")) {
            return LoginMode.ERROR;
        }
        return LoginMode.UNKNOWN;
    }

    public static String getLoginModeString(LoginMode mode) {
        switch (mode) {
            case ERROR:
                return "ERROR";
            case GUEST:
                return "GUEST";
            case ADMIN:
                return "ADMIN";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                return "";
        }
    }

    public static String[] getRegisteredIdList() {
        // Returns a snapshot copy taken under the map lock, so later registrations do not change
        // it.
        synchronized(registrationMap) {
            Set<String> keys = registrationMap.keySet();
            String[] ids = new String[keys.size()];
            int idx = 0;
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String id = it.next();
                ids[idx++] = id;
            }
            return ids;
        }
    }

    public static String[] getRegisteredUidList() {
        synchronized(uidMap) {
            Set<String> keys = uidMap.keySet();
            String[] uids = new String[keys.size()];
            int idx = 0;
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String id = it.next();
                uids[idx++] = id;
            }
            return uids;
        }
    }

    public static String getTunnelVersion() {
        if (mTunnelCenter == null)
            return "";
        return mTunnelCenter.getVersion();
    }

    /**
     * Runs one request to completion on the calling thread and returns resultOk. Order: remove it
     * from the queue, redo the whole run while paused, prepare, send with up to tryTime attempts,
     * post, then deliver post's object as a Message (what = callbackId) to the weakly held
     * callback unless switched. A plain cancel ends in procOnCancelled. Every path that leaves
     * after logging appends the trace to mEventLog.
     */
    private static boolean handleHttpEvent(ApiRequest apcall) {
        if (workOn == false) {
            return false;
        }

        if (DEBUG) FileLogger.debug("HttpConnectorBase", "handle http event: " + (apcall.handler == null ? "null" : apcall.handler.getDeviceId()));

        // msgLog collects this run's trace and ends up as one mEventLog entry; its "start <tag>
        // at" prefix is what getEventLogByTag matches.
        String msgLog = "start " + apcall.tag + " at " + new java.util.Date(System.currentTimeMillis());

        // Without this removal the worker thread, which always picks the first non-alive request
        // in the queue, would run the same request again.
        synchronized(procEventQueue) {
            procEventQueue.remove(apcall);
        }

        DeviceApi handler = apcall.handler;
        // The outer loop repeats only while the request stays paused. refreshDeviceProfile pauses
        // a check by setting cancelled and paused together; procOnPaused waits here, and resetting
        // the flags lets the check start again instead of being dropped.
        for ( ; workOn == true; ) {
            if (apcall.isPaused()) {
                String tmpmsg = "paused event " + apcall.tag + " for " + (handler != null ? handler.getDeviceId() : "(unknown)");
                msgLog += "\n" + tmpmsg;
                if (DEBUG) FileLogger.info("HttpConnectorBase", tmpmsg);
                apcall.procOnPaused();
                apcall.alldone = false;
                apcall.resultOk = false;
                apcall.cancelled = false;
            }

            // A removed connector or an inactive tunnel center ends the request with no post and
            // no procOnCancelled.
            if (handler != null && !handler.isDeviceAlive()) {
                String tmpmsg = "handle HTTP event: " + apcall.tag + " for " + handler.getDeviceId() + " but not alive!";
                msgLog += "\n" + tmpmsg;
                if (DEBUG) FileLogger.error("HttpConnectorBase", tmpmsg);
                synchronized (mEventLog) { mEventLog.add(msgLog); }
                return false;
            }

            if (apcall.isCancelled()) {
                if (apcall.isPaused()) {
                    // paused, we keep this task
                    if (!apcall.isPaused()) break;
                    continue;
                } else {
                    // canceled, we just jump
                    String tmpmsg = "HTTP event " + apcall.tag + "is canceled";
                    if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg);
                    msgLog += "\n" + tmpmsg;
                    apcall.procOnCancelled();
                    synchronized (mEventLog) { mEventLog.add(msgLog); }
                    return false; // bypass the cancelled
                }
            }

            try {
                {
                    String tmpmsg = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag());
                    if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg);
                    msgLog += "\n" + tmpmsg;

                    String reqstr;
                    if (DEBUG_TX) {
                        reqstr = apcall.request == null ? "(null)" : "\n" + apcall.request;
                        tmpmsg = "request: " + reqstr;
                        FileLogger.debug("HttpConnectorBase", tmpmsg);
                        msgLog += "\n" + tmpmsg;
                    }
                }

                // While all requests are rejected, prepare is skipped and the send loop below
                // breaks at once.
                if (allrejected == false) {
                    String tmpmsg = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag() + " prepare now...");
                    if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg);
                    msgLog += "\n" + tmpmsg;
                    apcall.prepare();
                }

                int ntry = 0;
                // If prepare set alldone, its resultOk is kept; otherwise resultOk starts false
                // and only an "OK" reply sets it.
                if (!apcall.alldone) apcall.resultOk = false;
                for ( ; workOn; ) {
                    if (handler != null && !handler.isDeviceAlive()) break;
                    if (allrejected || apcall.isCancelled()) break;
                    if (apcall.alldone) break;
                    if (handler != null) {
                        // send request
                        String tmpmsg = "HTTP event " + apcall.tag + " for " + handler.getDeviceTag() + " ("+ntry+") ...";
                        if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg);
                        msgLog += "\n" + tmpmsg;

                        if (TransferAgent.useFakeResponse == false) {
                            String agent = handler.getHostUrls().getApiUrl();
                            if (agent == null || agent.length() == 0) {
                                // With no API URL, a single-try request gives up at once.
                                // Otherwise it waits 300 ms per pass: with tryTime 3, ntry goes 1,
                                // 2, 3 and it stops after the third wait, about 900 ms.
                                if (apcall.tryTime <= 1) break;
                                String tmpmsg2 = "HTTP event " + apcall.tag + " for " + handler.getDeviceTag() + " ("+ntry+") has no agent/host, retry later...";
                                if (DEBUG) FileLogger.warn("HttpConnectorBase", tmpmsg2);
                                msgLog += "\n" + tmpmsg2;
                                ntry++;
                                try {
                                    Thread.sleep(300);
                                } catch (Exception e) {
                                    if (DEBUG) FileLogger.logException("HttpConnectorBase", e);
                                    msgLog += "\n" + e.toString();
                                    break;
                                }
                                if (ntry >= apcall.tryTime) break;
                                continue;
                            } else {
                                String tmpmsg2 = "HTTP event " + apcall.tag + " for " + handler.getDeviceTag() + " ("+ntry+") host: " + agent;
                                if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg2);
                                msgLog += "\n" + tmpmsg2;
                            }
                        }

                        // Alive checks are sent as the Login command, so the check is a login
                        // attempt whose stored Login result later feeds syncLoginStatus in post.
                        String apicmd = apcall.tag.equals("CheckAlive") ? "Login" : apcall.tag;

                        try {
                            // For this class waitForHttpResponse calls the agent's cancel and
                            // stopHttpRequest calls its handleResponse; the same send, cancel,
                            // handleResponse order appears in probeDdns and relogin.
                            if (handler.sendHttpRequest(apcall.requestType, apicmd, apcall.path, apcall.request, apcall.sockTimeout, apcall.connTimeout, apcall.waittimeout)) {
                                handler.waitForHttpResponse(apicmd);
                            } else {
                                if (DEBUG) msgLog += "\nHTTP event " +apcall.tag + " for " + handler.getDeviceTag() + " HTTP request failed!";
                            }
                            handler.stopHttpRequest(apicmd);
                        } catch (Exception ee) {
                            if (DEBUG) FileLogger.logException("HttpConnectorBase", ee);
                            msgLog += "\n" + ee.toString();
                        }
                        if (!workOn) break;
                        if (!handler.isDeviceAlive()) break;
                        if (allrejected || apcall.isCancelled()) break;

                        {
                            String httpResult = handler.getHttpResult(apicmd);
                            String tmpmsg3 = "HTTP event " + apcall.tag + " for " + handler.getDeviceTag() + " result: " + httpResult;
                            if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg3);
                            msgLog += "\n" + tmpmsg3;
                            if (DEBUG_RX) {
                                String resData = handler.getHttpResponseData();
                                tmpmsg3 = "HTTP event " + apcall.tag + " response: " + (resData == null ? "(null)" : "\n" + resData);
                                FileLogger.debug("HttpConnectorBase", tmpmsg3);
                                msgLog += "\n" + tmpmsg3;
                            }

                            // "OK" ends with success. Any result containing "ERROR" ends without
                            // retry. Other results, such as an empty string, fall through to the
                            // login-error handling and retry.
                            if (httpResult.equals("OK")) {
                                apcall.resultOk = true;
                                break;
                            } else if (httpResult.contains("ERROR")) {
                                break;
                            }
                        }

                        // On a login error onLoginError may revalidate and log in again; the loop
                        // stops if the error is still there afterwards.
                        if (apcall.errorHandler != null) {
                            if (apcall.errorHandler.isLoginError(true)) {
                                if (DEBUG) msgLog += "\nHTTP event " + apcall.tag + " onLoginError";
                                apcall.errorHandler.onLoginError(apcall, false);
                            }
                            if (!workOn) break;
                            if (!handler.isDeviceAlive() || apcall.isCancelled() || apcall.errorHandler.isLoginError(false)) break;
                        }
                        if (apcall.tryTime < 1) break;
                        if (DEBUG) msgLog += "\nHTTP event " + apcall.tag + " going retry (" + ntry + ")";
                    } else {
                        if (apcall.tryTime <= 1) break;
                        String tmpmsg2 = "HTTP event " + apcall.tag + " has no HTTP handler, op aborted.";
                        if (DEBUG) FileLogger.warn("HttpConnectorBase", tmpmsg2);
                        msgLog += "\n" + tmpmsg2;
                        break;
                    }
                    // With retry true tryTime is 3, so at most three sends are made.
                    ntry++;
                    if (ntry >= apcall.tryTime || !workOn) break;
                }
            } catch (Exception e) {
                if (DEBUG) FileLogger.logException("HttpConnectorBase", e);
                msgLog += "\n" + e.toString();
            }
            if (!apcall.isPaused()) {
                break;
            }
        }

        // These snapshots decide both post and delivery; flags that change during post do not
        // alter that decision.
        boolean isPaused = apcall.isPaused();
        boolean isCanceled = apcall.isCancelled();
        // post runs for a live device unless the request was cancelled. A paused request still
        // runs post even when it is also marked cancelled.
        if ((handler == null || handler.isDeviceAlive()) && (isCanceled == false || isPaused)) {
            if (workOn) {
                try {
                    msgLog += "\nHTTP event " + apcall.tag + " post()...";
                    Object obj = apcall.post();

                    // A non-rooted request whose callback is no longer the current owner, or when
                    // ownership was released, is switched, so its result is dropped. For example,
                    // if screen A queues a request and screen B then queues one, B becomes owner
                    // and A's result is not sent.
                    if (apcall.rooted == false) {
                        if (apcall.callback.get() != HttpConnectorBase.procEventCallback || HttpConnectorBase.procEventCallback == null)
                            apcall.switched = true;
                    }

                    if ((handler == null || handler.isDeviceAlive()) && (isCanceled == false || isPaused) && workOn) {
                        if (apcall.switched) {
                            String tmpmsg3 = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + " cannot send back message: " + apcall.callbackId;
                            if (DEBUG) FileLogger.info("HttpConnectorBase", tmpmsg3);
                            msgLog += "\n" + tmpmsg3;
                        } else if (apcall.callback != null) {
                            String tmpmsg3 = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + " sends back message: " + apcall.callbackId;
                            if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg3);
                            msgLog += "\n" + tmpmsg3;

                            // The Message carries what = callbackId and obj = post's return value.
                            // A Handler that has been collected gets nothing, and nothing is
                            // logged.
                            Message msg = new Message();
                            msg.what = apcall.callbackId;
                            msg.obj = obj;
                            Handler hdl = apcall.callback.get();
                            if (hdl != null && hdl.sendMessage(msg) == false) {
                                String tmpmsg4 = "ERROR send message for " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + " failed!";
                                FileLogger.error("HttpConnectorBase", tmpmsg4);
                                msgLog += "\n" + tmpmsg4;
                            }
                        }
                    }
                } catch (Exception ee) {
                    if (DEBUG) FileLogger.logException("HttpConnectorBase", ee);
                    msgLog += "\n" + ee.toString();
                    try {
                        if ((handler == null || handler.isDeviceAlive()) && (isCanceled == false || isPaused) && workOn) {
                            if (apcall.switched) {
                                String tmpmsg3 = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + " cannot send back exception message: " + apcall.callbackId;
                                if (DEBUG) FileLogger.info("HttpConnectorBase", tmpmsg3);
                                msgLog += "\n" + tmpmsg3;
                            } else if (apcall.callback != null) {
                                String tmpmsg3 = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + " sends exception message: " + apcall.callbackId;
                                if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg3);
                                msgLog += "\n" + tmpmsg3;

                                // When post throws, the receiver still gets a Message with the
                                // same what and a null obj, so a waiting caller is released.
                                Message msg = new Message();
                                msg.what = apcall.callbackId;
                                msg.obj = null;
                                Handler hdl = apcall.callback.get();
                                if (hdl != null && hdl.sendMessage(msg) == false) {
                                    String tmpmsg4 = "ERROR send exception message for " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + " failed!";
                                    FileLogger.error("HttpConnectorBase", tmpmsg4);
                                    msgLog += "\n" + tmpmsg4;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        if (DEBUG) FileLogger.logException("HttpConnectorBase", ex);
                        msgLog += "\n" + ex.toString();
                    }
                }
            }
        }

        // A plain cancel (not paused) gets its cleanup hook after post was skipped.
        if (isCanceled == true && isPaused == false) {
            apcall.procOnCancelled();
        }

        String tmpmsg;
        if (isCanceled == true && isPaused == false) {
            tmpmsg = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + (workOn ? " canceled" : " quited");
        } else {
            tmpmsg = "HTTP event: " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + (apcall.resultOk ? " done." : " failed.");
        }
        if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg);
        msgLog += "\n" + tmpmsg;

        // Trimming example: LOG_CHECK_SIZE is 101000. When the list reaches 101001 entries, nDel =
        // 101001 − 100000 + 1000 = 2001 oldest entries are removed, leaving 99000.
        final int LOG_MAX_SIZE = 100000;
        final int LOG_KEEP_SIZE = LOG_MAX_SIZE;
        final int LOG_CHECK_SIZE = LOG_KEEP_SIZE + 1000;
        synchronized (mEventLog) {
            mEventLog.add(msgLog);
            if (mEventLog.size() > LOG_CHECK_SIZE) {
                int nDel = mEventLog.size() - LOG_KEEP_SIZE + 1000;
                if (DEBUG) FileLogger.debug("HttpConnectorBase", "delete " + nDel + " old log messages...");
                for (int ii=0; ii<nDel; ii++) {
                    mEventLog.remove(0);
                }
            }
        }
        return apcall.resultOk;
    }

    /**
     * Builds the response parsers for Probe and Login, then adds or replaces entries from the
     * subclass map, and installs the result globally through TransferAgent.setParsers; the
     * subclass can therefore override either built-in parser.
     */
    private static void initMethodMap(HashMap<String, TransferAgent.ParseMethod> listener) {
        if (DEBUG) FileLogger.debug("HttpConnectorBase", "init method map now...");

        HashMap<String, TransferAgent.ParseMethod> methodMap = new HashMap<>();

        methodMap.put("Probe", new TransferAgent.ParseMethod("Probe", "ProbeResult") {
            @Override
            public Object postMethod(String cmd, TransferAgent txAgent) {
                // A parser handles only its own command; any other command gets null.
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

        // Login parser: stores the parsed result, and on "OK" or "GUEST" pulls the device profile
        // from the JSON reply into the connector, registering a newly learned UID and reconnecting
        // when anything changed.
        methodMap.put("Login", new TransferAgent.ParseMethod("Login", "LoginResult") {
            @Override
            public Object postMethod(String cmd, TransferAgent txAgent) {
                if (!cmd.equals(mCommand)) {
                    if (DEBUG) FileLogger.error("HttpConnectorBase", "cannot do post method of " + mResultTag + " in command " + mCommand);
                    return null;
                }

                HttpConnectorBase mHttpConnector = txAgent.getService();
                // A second Login parse for the same connector while one is running returns null at
                // once.
                if (mHttpConnector.isLogin) {
                    if (DEBUG) FileLogger.warn("HttpConnectorBase", mHttpConnector.getDeviceId() + " continues login (" + mHttpConnector.getLinkTypeString() + "), new op aborted.");
                    return null;
                }
                else mHttpConnector.isLogin = true;

                if (DEBUG) FileLogger.debug("HttpConnectorBase", mHttpConnector.getDeviceId() + " goes login result with type " + mHttpConnector.getLinkTypeString());

                txAgent.setResult(mCommand, parseResponseResult(txAgent));
                String result = txAgent.getResult(mCommand);
                if (result.equals("OK") || result.equals("GUEST")) {
                    // Dummy connectors exist only to test reachability, so their profile is never
                    // updated.
                    if (isDummy(mHttpConnector)) { //dummy device
                        mHttpConnector.isLogin = false;
                        return null;
                    }

                    try {
                        String uid = null;
                        boolean updated = false;

                        // The UID is read from "UidInfo", or from "UID" when that is empty. It is
                        // adopted only when the connector has none, and is then also added to
                        // uidMap.
                        uid = txAgent.getJsonString("UidInfo");
                        if (uid == null || uid.length() == 0)  //for backward compatible
                            uid = txAgent.getJsonString("UID");
                        if (!PJTunnelCenter.isBlankUid(uid) && mHttpConnector.mUID.isEmpty()) { //assign if no UID
                            mHttpConnector.mUID = uid;
                            insertConnectorToUidmap(mHttpConnector, false);
                            updated = true;
                        }
                        if (!uid.isEmpty() && !mHttpConnector.mUID.isEmpty() && !uid.equals(mHttpConnector.mUID))
                            if (DEBUG) FileLogger.error("HttpConnectorBase", "ERROR UID mismatch: " + mHttpConnector.mUID + " (" + uid + ")");

                        String privilege = txAgent.getJsonString("Privilege");
                        String macAddr = txAgent.getJsonString("MacAddress");
                        String modelName = txAgent.getJsonString("ModelName");
                        String token = txAgent.getJsonString("Token");

                        // Each profile field is taken when it is unset or reported with a
                        // different value. A changed MAC address counts as an update even when the
                        // new value is null; the other fields count only when non-null.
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
                        if (mHttpConnector.mToken == null || (token != null && !token.equals(mHttpConnector.mToken))) {
                            if (DEBUG) FileLogger.debug("HttpConnectorBase", "get token from LOGIN: " + token);
                            mHttpConnector.mToken = token;
                            if (token != null) updated = true;
                            // A new token also resets the agent with that token.
                            txAgent.reset(token); //update token
                        }
                        // The listener can also ask for a reconnect by returning true; its
                        // exceptions are logged and do not stop the parse.
                        if (mProfileChangeListener != null) {
                            boolean ret;
                            if (DEBUG) FileLogger.info("HttpConnectorBase", "update profile for " + uid);
                            try {
                                ret = mProfileChangeListener.onLoginResult(mHttpConnector.mTxAgent, mHttpConnector);
                                if (!updated) updated = ret;
                            }
                            catch (Exception e) {
                                FileLogger.logException("HttpConnectorBase", e);
                            }
                        }
                        else if (DEBUG) FileLogger.info("HttpConnectorBase", "profile change listener is null (" + uid + "), ignore login result.");
                        // reconnectDevice() only acts for a valid UID, where it refreshes the
                        // profile and re-registers the connector.
                        if (updated) mHttpConnector.reconnectDevice();
                    }
                    finally {
                        // The finally block releases the reentry guard even if reading the reply
                        // throws.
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
            for (String command : listener.keySet())
                methodMap.put(command, listener.get(command));
        }


        TransferAgent.setParsers(methodMap);
    }

    /**
     * Adds the connector under its UID, promoting a single entry to a list on the second
     * connector. With syncStatus the connector also takes alive status, NAT type and link type
     * from the first connector, or gets UNKNOWN, -1 and UID when it is the first. Adding the same
     * connector twice puts it in the list twice.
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
        return (mode == LoginMode.ADMIN || mode == LoginMode.GUEST);
    }

    private static boolean isLoginError(LoginMode mode) {
        return (mode == LoginMode.ERROR);
    }

    /**
     * Runs once, while no proc thread exists. It recreates the tunnel center from dId when
     * positive, otherwise from aesKey, installs the tunnel disconnect listener, and starts the
     * looper thread that owns mProcHandler.
     */
    private static void prepareProcHandler(int dId, String aesKey) {
        if (null == mHandlerThread) {
            allrejected = false;

            if (DEBUG) FileLogger.debug("HttpConnectorBase", "init tunnel API now...");

            PJTunnelCenter.destroy();
            if (dId > 0) mTunnelCenter = PJTunnelCenter.getInstance(dId);
            else {
                if (aesKey == null) {
                    if (DEBUG) FileLogger.error("HttpConnectorBase", "illegal AES key " + dId + ": " + aesKey);
                }
                else mTunnelCenter = PJTunnelCenter.getInstance(aesKey);
            }
            // On a tunnel shutdown, every connector of the UID gets removeTunnel with the local
            // port; only UID-linked ones act on it.
            mTunnelCenter.setDisconnectListener(new PJTunnelCenter.DisconnectListener() {
                @Override
                public void onDisconnected(String UID, int localPort) {
                    if (!workOn || uidMap.isEmpty()) return;

                    if (!isValidUid(UID)) {
                        if (DEBUG) FileLogger.error("HttpConnectorBase", "invalid UID " + UID + " found in tunnel shutdown event!");
                        return;
                    }

                    Object ret = null;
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

            // The looper thread sets workOn and creates mProcHandler on its own looper.
            // requestProc waits in 100 ms steps until that handler exists.
            mHandlerThread = new Thread() {
                @Override
                public void run() {
                    workOn = true;

                    FileLogger.debug("HttpConnectorBase", "start HTTP event thread...");
                    Looper.prepare();
                    // Each message carries one queued request. Every alive check starts a new
                    // thread; any other request only makes sure the worker thread is running,
                    // since the worker finds requests by scanning the queue.
                    mProcHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            ApiRequest alTask = (ApiRequest)msg.obj;
                            boolean isAliveCheck = (alTask.tag.equals("CheckAlive") ||
                                    alTask.tag.equals("CheckAliveList")
                            );

                            if (!workOn) return;

                            synchronized (mCheckAliveTasks) {
                                // Dead alive-check entries are pruned only once more than 10 are
                                // registered.
                                if (mCheckAliveTasks.size() > 10) {
                                    Thread task;
                                    ArrayList<ApiRequest> al = new ArrayList<>();
                                    for (ApiRequest at : mCheckAliveTasks.keySet()) {
                                        task = mCheckAliveTasks.get(at);
                                        if (null == task || !task.isAlive()) //remove dead task
                                            al.add(at);
                                    }
                                    for (ApiRequest at : al)
                                        mCheckAliveTasks.remove(at);
                                }
                            }

                            if (isAliveCheck) {
                                Thread aliveThread = new Thread(new Runnable() {
                                    ApiRequest tmpTask = alTask;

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
                                        ApiRequest task;

                                        // Drains the queue in insertion order, skipping alive
                                        // checks, and exits when no ordinary request is left.
                                        // currentProcEvent lets cancelAllProcs reach the running
                                        // request.
                                        while (workOn) {
                                            task = null;
                                            synchronized (procEventQueue) {
                                                for (ApiRequest tmpTask : procEventQueue) {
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

                                        currentProcEvent = null;
                                    }
                                });
                                currentProcTask.start();
                            }
                            super.handleMessage(msg);
                        }
                    };
                    // Saved so quitLooper can stop this thread's message loop during release.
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
     * Parses "device:external" pairs separated by commas. "80:8080,443:8443" gives {80→8080,
     * 443→8443}. A pair without a colon, such as "22", is logged and skipped; non-numeric parts
     * are logged and skipped.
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
        // Every dummy connector id starts with "dummy", so any id with that prefix is treated as a
        // dummy.
        return id.startsWith("dummy");
    }

    /**
     * True while any alive-check thread is still running.
     */
    public static boolean isAliveChecking() {
        synchronized (mCheckAliveTasks) {
            for (ApiRequest aliveTask : mCheckAliveTasks.keySet()) {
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
        // A connector that has no status yet counts as being checked. Otherwise it needs a live
        // thread for its own single check, or for a list check that includes its valid UID.
        if (dev.mAliveStatus == AliveStatus.UNKNOWN)
            return true;

        boolean isUid = PJTunnelCenter.isValidUid(dev.mUID);

        synchronized (mCheckAliveTasks) {
            for (ApiRequest aliveTask : mCheckAliveTasks.keySet()) {
                Thread task = mCheckAliveTasks.get(aliveTask);

                if (null == task) continue;
                if (!task.isAlive()) continue;

                if (aliveTask.tag.equals("CheckAliveList")) {
                    if (isUid) {
                        for (String uid : (String[])aliveTask.key)
                            if (uid.equals(dev.mUID)) return true;
                    }
                    continue;
                }

                if (aliveTask.handler == dev) return true;
            }
        }

        return false;
    }

    /**
     * True if the endpoint is pending (same object or same label) or any registered alive task
     * covers it: a list task through endpoint.detail as a UID, or a single task through the device
     * id matching endpoint.label. Task thread liveness is not checked here.
     */
    public static boolean isDeviceChecking(Endpoint endpoint) {
        synchronized (mCheckAliveDeviceMap) {
            for (Endpoint aliveDev : mCheckAliveDeviceMap.values())
                if (aliveDev == endpoint || aliveDev.label.equals(endpoint.label)) return true;
        }
        synchronized (mCheckAliveTasks) {
            for (ApiRequest aliveTask : mCheckAliveTasks.keySet()) {
                if (aliveTask.tag.equals("CheckAliveList")) {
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
        return HttpConnector != null && isDummyId(HttpConnector.mID);
    }

    public static boolean isSenaoUid(String UID) {
        return PJTunnelCenter.isVendorDevice(UID);
    }

    public static boolean isValidUid(String UID) {
        return PJTunnelCenter.isValidUid(UID);
    }

    public static boolean isTunnelRelayed(String UID, int port) {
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

    /**
     * For ordinary tags, true when a queued request has the tag and the caller is the current
     * owner, is null, or owns that request as a rooted one. For alive-check tags, any registered
     * alive task with the tag also counts, whatever its callback or thread state.
     */
    public static boolean isEventQueued(Handler callback, String eventTag) {
        boolean queued = false;

        if (eventTag.equals("CheckAliveList") || eventTag.equals("CheckAlive"))
            queued = true;

        synchronized (procEventQueue) {
            for (ApiRequest task : procEventQueue) {
                if (task.tag.equals(eventTag)) {
                    if (callback == procEventCallback || callback == null ||
                            (task.callback != null && task.callback.get() != null &&
                                    task.callback.get() == callback && task.rooted)) return true;
                }
            }
        }

        if (queued) {
            synchronized (mCheckAliveTasks) {
                for (ApiRequest task : mCheckAliveTasks.keySet()) {
                    if (task.tag.equals(eventTag)) return true;
                }
            }
        }

        return false;
    }

  /**
   * Builds the shared encryptor and the list-check result handler once; release clears only the
   * list handler, so the next registration rebuilds it.
   */
  private static void prepareTunnelHandlers() {
    if (myEncryptionHandler == null) {
      myEncryptionHandler = new TransferAgent.Encryptor() {
        @Override
        public String encrypt(final String rawData) {
          if (rawData == null) {
            return null;
          } else if (mTunnelCenter != null && mTunnelCenter.isActive()) {
            return mTunnelCenter.encryptString(rawData);
          } else {
            // With no active tunnel center both directions return an empty string instead of the
            // data.
            return "";
          }
        }
        @Override
        public String decrypt(final String rawData) {
          if (rawData == null) {
            return null;
          } else if (mTunnelCenter != null && mTunnelCenter.isActive()) {
            return mTunnelCenter.decryptString(rawData);
          } else {
            return "";
          }
        }
      };
    }

    if (mCheckAliveListResultHandler == null) {
      mCheckAliveListResultHandler = new PJTunnelCenter.DeviceListListener() {

        @Override
        public void onListChecked(final String[] deviceUid, final PJTunnelCenter.ResultCode[] deviceStatus, final int[] natType, final String[] devIpAddress, final String[] serverIpPort) {
          // Result of a tunnel center list check. The arrays are aligned by index: status, NAT
          // type, device IP and port-map text for deviceUid[i]; a null deviceUid drops the whole
          // result.
          if ( deviceUid == null ) {
            if ( DEBUG ) FileLogger.error("HttpConnectorBase", "illegal check alive callback!");
            return;
          }
          // Duplicate UIDs are handled once, at their first index.
          final HashMap<String, Integer> uidSet = new HashMap<String, Integer>();
          for ( int i = 0; i < deviceUid.length; i++ ) {
            if ( !uidSet.containsKey(deviceUid[i]) ) {
              uidSet.put(deviceUid[i], i);
            }
          }
          for ( int i = 0; i < deviceUid.length; i++ ) {
            if ( uidSet.get(deviceUid[i]).intValue() != i ) {
              if ( DEBUG ) FileLogger.debug("HttpConnectorBase", "duplicated mapping in alive list [" + i + "] for " + deviceUid[i] + ", op aborted.");
              continue;
            }
            final PJTunnelCenter.ResultCode discoveryResult;
            // A missing status counts as UNKNOWN, and an UNKNOWN status gives NAT type -1.
            if ( deviceStatus != null && deviceStatus.length > i ) {
              discoveryResult = deviceStatus[i];
            } else {
              discoveryResult = PJTunnelCenter.ResultCode.UNKNOWN;
            }
            final Object connector;
            synchronized ( uidMap ) {
              connector = uidMap.get(deviceUid[i]);
            }
            if ( connector == null ) {
              FileLogger.error("HttpConnectorBase", deviceUid[i] + " is dead!");
              continue;
            }
            final ArrayList<HttpConnectorBase> connList;
            if ( connector instanceof HttpConnectorBase ) {
              connList = new ArrayList<HttpConnectorBase>();
              connList.add((HttpConnectorBase)connector);
            } else {
              connList = (ArrayList<HttpConnectorBase>)connector;
            }
            final int devNatType = discoveryResult == PJTunnelCenter.ResultCode.UNKNOWN ? -1 : natType[i];
            // The first connector's previous direct host is kept before the reset, to tell whether
            // this UID was already on direct access.
            final String prevDirectHost = connList.get(0).mDirectAccessHost;
            // Every connector of the UID loses its direct host and port map entries and takes the
            // new NAT type before the case is handled.
            for ( HttpConnectorBase conn : connList ) {
              conn.mDirectAccessHost = null;
              if ( conn.mPortmap != null ) {
                conn.mPortmap.clear();
              } else {
                conn.mPortmap = new HashMap<Integer, Integer>();
              }
              conn.mNatType = devNatType;
            }
            final HttpConnectorBase proto = connList.get(0);
            switch ( discoveryResult ) {
              case DEVICE_ALIVE_DIRECT_ONLY:
                final boolean isDDNS;
                if (DEBUG) FileLogger.debug("HttpConnectorBase", "set direct access host IP and port map for " + proto.getDeviceUid() + "...");
                // When a device already on direct access reports a new IP, logged-in connectors
                // lose their login result, forcing a fresh login against the new address.
                isDDNS = (proto.mLinkType == LinkType.UID_DDNS && prevDirectHost != null);
                if ( devIpAddress != null && devIpAddress[i] != null && devIpAddress[i].length() > 0 ) {
                  if ( isDDNS && proto.isLoggedIn(false) ) {
                    proto.clearLoginResult(false);
                  }
                  if ( serverIpPort != null && serverIpPort[i] != null ) {
                    // The port map text is parsed for the first connector and copied entry by
                    // entry into each other connector's own map.
                    proto.mPortmap = HttpConnectorBase.parsePortPairs(serverIpPort[i]);
                  } else {
                    proto.mPortmap = null;
                  }
                  for(int j = 1; j < connList.size(); j++) {
                    final HttpConnectorBase conn = connList.get(j);
                    if ( isDDNS && conn.isLoggedIn(false) ) {
                      conn.clearLoginResult(false);
                    }
                    if ( proto.mPortmap == null ) {
                      conn.mPortmap = null;
                    } else {
                      if ( conn.mPortmap == null ) {
                        conn.mPortmap = new HashMap<Integer, Integer>();
                      } else {
                        conn.mPortmap.clear();
                      }
                      for ( Integer port : proto.mPortmap.keySet() ) {
                        try {
                          conn.mPortmap.put(port.intValue(), proto.mPortmap.get(port).intValue());
                        } catch (Exception e) {
                          // entries without a mapped port are skipped
                        }
                      }
                    }
                  }
                }
                if ( proto.mPortmap != null && ! proto.mPortmap.isEmpty() ) {
                  // externalPort[j] is the mapped external port for default listen port j, or -1
                  // when unmapped.
                  final int[] listenPort = proto.mHostUrls.getDefaultPortList();
                  final int[] externalPort = new int[listenPort.length];
                  for(int j = 0; j < listenPort.length; j++) {
                    final Integer mapping;
                    if ( listenPort[j] > 0 ) {
                      final int listen = listenPort[j];
                      mapping = proto.mPortmap.get(listen);
                    } else {
                      mapping = null;
                    }
                    if ( mapping != null && mapping.intValue() > 0 ) {
                      externalPort[j] = mapping.intValue();
                    } else {
                      externalPort[j] = -1;
                    }
                  }
                  final int listenCount = proto.mPortmap.keySet().size();
                  final int[] scanPorts = new int[listenCount];
                  int index = 0;
                  for (Integer port : proto.mPortmap.keySet()) {
                    scanPorts[index++] = port.intValue();
                  }
                  if (devIpAddress[i] != null && ! mTunnelOnly) {
                    Integer mapping = null;
                    int schedulePort = -1;
                    final boolean isSslApi = proto.mHostUrls.isSslApi;
                    // The API port is 9091 for SSL, otherwise 9090. Without a mapping for it, 9090
                    // is tried, then the first mapped port that isPortListed rejects. For example,
                    // an SSL device with map {9090→19090} uses 9090; one with map {8000→18000} and
                    // no API mapping uses 8000.
                    schedulePort = isSslApi ? 9091 : 9090;
                    if ( ! proto.isLoggedIn(false) ) {
                      proto.mLinkType = LinkType.UID_DDNS;
                    }
                    proto.mDirectAccessHost = devIpAddress[i];
                    mapping = proto.mPortmap.get(schedulePort);
                    if ( mapping == null || mapping.intValue() <= 0 ) {
                      if ( DEBUG ) FileLogger.warn("HttpConnectorBase", "cannot get mapped port for " + schedulePort + ", try alt...");
                      int altPort = -1;
                      if ( schedulePort != 9090 ) {
                        altPort = 9090;
                        mapping = proto.mPortmap.get(altPort);
                        if ( mapping == null || mapping.intValue() <= 0 ) {
                          altPort = -1;
                        }
                      }
                      if ( altPort <= 0 ) {
                        if ( DEBUG ) FileLogger.warn("HttpConnectorBase", "still cannot get mapped port for 9090, try to guess...");
                        for ( int j = 0; j < scanPorts.length; j++ ) {
                          if ( ! proto.mHostUrls.isPortListed(scanPorts[j]) ) {
                            schedulePort = scanPorts[j];
                            if ( DEBUG ) FileLogger.warn("HttpConnectorBase", "guess mapped port is " + schedulePort + "...");
                            mapping = proto.mPortmap.get(schedulePort);
                            altPort = schedulePort;
                            break;
                          }
                        }
                      }
                      // schedulePort is -1 when no usable port was found, and the URLs are then
                      // left alone.
                      schedulePort = altPort;
                    }
                    proto.mDirectAccessPort = schedulePort;
                    if ( schedulePort > 0 ) {
                      if ( ! proto.isLoggedIn(false) ) {
                        // Only connectors not logged in get new URLs, so an active session keeps
                        // the URL it logged in through. The API URL becomes "<protocol>://<device
                        // IP>:<mapped port>/".
                        proto.mHostUrls.setApiUrl(proto.mHostUrls.getProtocol(schedulePort) + "://" + devIpAddress[i] + ":"
                            + mapping + "/");
                        for (int j = 0; j < listenPort.length; j++) {
                          if (listenPort[j] != 9091 && listenPort[j] != 9090) {
                            if (externalPort[j] > 0) {
                              proto.mHostUrls.setUrl(listenPort[j], proto.mHostUrls.getProtocol(listenPort[j]) + "://"
                                  + devIpAddress[i] + ":" + externalPort[j]);
                            } else {
                              proto.mHostUrls.setUrl(listenPort[j], null);
                            }
                          }
                        }
                      }
                      // The other connectors share the same host and port and the first
                      // connector's map object; the logged-out ones copy its URLs.
                      for (int j = 1; j < connList.size(); j++) {
                        final HttpConnectorBase conn = connList.get(j);
                        conn.mDirectAccessHost = proto.mDirectAccessHost;
                        conn.mDirectAccessPort = proto.mDirectAccessPort;
                        conn.mPortmap = proto.mPortmap;
                        if (!conn.isLoggedIn(false)) {
                          conn.mLinkType = LinkType.UID_DDNS;
                          conn.mHostUrls.setApiUrl(proto.mHostUrls.getApiUrl());
                          for (int k = 0; k < listenPort.length; k++) {
                            if (listenPort[k] != schedulePort) {
                              if (externalPort[k] > 0) {
                                conn.mHostUrls.setUrl(listenPort[k], proto.mHostUrls.getUrl(listenPort[k]));
                              } else {
                                conn.mHostUrls.setUrl(listenPort[k], null);
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
                // A device reachable only directly is still reported ONLINE or RESTRICTED.
                proto.mAliveStatus = mTunnelCenter.isNatCompatible(proto.mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                for(int j = 1; j < connList.size(); j++) {
                  connList.get(j).mAliveStatus = proto.mAliveStatus;
                }
                break;
              case DEVICE_ALIVE_ONLINE:
                proto.mAliveStatus = mTunnelCenter.isNatCompatible(proto.mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                for(int j = 1; j < connList.size(); j++) {
                  connList.get(j).mAliveStatus = proto.mAliveStatus;
                }
                break;
              case DEVICE_NOTALIVE:
                proto.mAliveStatus = AliveStatus.OFFLINE;
                for(int j = 1; j < connList.size(); j++) {
                  connList.get(j).mAliveStatus = AliveStatus.OFFLINE;
                }
                break;
              // Any other status counts as ERROR and clears every connector's login result, so the
              // next request logs in again.
              default:
                proto.mAliveStatus = AliveStatus.ERROR;
                if ( DEBUG ) FileLogger.debug("HttpConnectorBase", deviceUid[i] + " reset login mode and result.");
                proto.clearLoginResult(false);
                for(int j = 1; j < connList.size(); j++) {
                  final HttpConnectorBase conn = connList.get(j);
                  conn.clearLoginResult(false);
                  conn.mAliveStatus = AliveStatus.ERROR;
                }
                break;
            }
            // The profile listener hears about every connector of the UID, whatever the case.
            for ( HttpConnectorBase conn : connList ) {
              if ( mProfileChangeListener != null ) {
                mProfileChangeListener.onCheckAliveResult(conn);
              }
            }
          }
        }
      };
    }
  }

  /**
   * Points the agent's host URLs at ddnsUrl and tries Login up to three times. A login or login
   * error keeps the new URL and mode and returns true. Running out of tries or a task cancel
   * restores the URL, Login result, mode and SSL flag and returns false. Returns true at once
   * under fake responses.
   */
  private boolean probeDdns(final TransferAgent agent, final String ddnsUrl, final int portSched, final ApiRequest task) {
    // do login and wait for result
    if ( TransferAgent.useFakeResponse ) {
      return true;
    }
    if ( DEBUG ) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS (" + ddnsUrl + ":" + portSched + ") now...");
    final HttpConnectorBase conn = agent.getService();
    final HostUrls2 hostUrls = conn.mHostUrls;
    final String bak = hostUrls.getApiUrl();
    final String bakRespData = agent.getResult("Login");
    final LoginMode loginModeBak;
    synchronized ( conn.mLoginMode ) {
      loginModeBak = conn.mLoginMode.loginMode;
    }
    final boolean isSslApiBak = hostUrls.isSslApi;
    final String baseUrl;
    final boolean usingSSL;
    // A URL with its own port is used as given, and SSL follows an https scheme. Otherwise host
    // and portSched are combined with the protocol for that port; with portSched 9091 SSL is set.
    if ( HostUrls2.parseUrlPort(ddnsUrl, -1) > 0 ) {
      baseUrl = ddnsUrl;
      hostUrls.initApiUrl(ddnsUrl);
      usingSSL = baseUrl.startsWith("https://");
    } else {
      final String host = HostUrls2.parseUrlHost(ddnsUrl);
      baseUrl = hostUrls.getProtocol(portSched) + "://" + host + ":" + portSched + "/";
      hostUrls.initApiUrl(baseUrl);
      usingSSL = (portSched == 9091);
    }
    hostUrls.isSslApi = usingSSL;
    if ( DEBUG ) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS URL=" + hostUrls.getApiUrl());
    conn.clearLoginResult(false);
    boolean loginOK = false;
    for ( int i = 0; i < 3; i++ ) {
      if ( DEBUG ) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsUrl + " (" + i + ")");
      final String loginRequest;
      // A cached login body takes precedence; otherwise JSON is built with backslashes and quotes
      // escaped.
      if ( mLoginRequestCache != null ) {
        loginRequest = mLoginRequestCache;
      } else {
        loginRequest = "{\n"
            + "  \"AdminUsername\" : \""
            + String.valueOf(mUserName).replace("\\", "\\\\").replace("\"", "\\\"")
            + "\",\n "
            + "\"AdminPassword\" : \""
            + String.valueOf(mPassword).replace("\\", "\\\\").replace("\"", "\\\"") + "\" \n}";
      }
      if (agent.sendRequest(null, "Login", "json/", loginRequest, task.sockTimeout, task.connTimeout, task.waittimeout)) {
        agent.cancel("Login");
      }
      agent.handleResponse("Login");
      if ( DEBUG ) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsUrl + " (" + i + ") login " + (task.isCancelled() || probeCancelled ? "canceled." : "done."));
      // A task cancel leaves the loop and restores the backups below. When another probe already
      // won, this returns false at once and the backups are not restored on this path.
      if ( task.isCancelled() ) {
        break;
      } else if ( probeCancelled ) {
        return false;
      }
      final LoginMode result = syncLoginStatus(agent);
      if ( DEBUG ) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsUrl + " (" + i + ") login result: " + getLoginModeString(result));
      // A login error also ends the probe as success, because the host answered.
      if ( isLoggedIn(result) || isLoginError(result) ) {
        synchronized ( conn.mLoginMode ) {
          conn.mLoginMode.loginMode = result;
          loginOK = true;
        }
        break;
      }
    }
    if ( ! loginOK ) {
      hostUrls.initApiUrl(bak);
      agent.setResult("Login", bakRespData);
      synchronized ( conn.mLoginMode ) {
        conn.mLoginMode.loginMode = loginModeBak;
      }
      hostUrls.isSslApi = isSslApiBak;
      return false;
    } else {
      return true;
    }
  }

  /**
   * Sends one Probe through a fresh dummy connector with encryption off and returns the raw
   * response data; the dummy is released before returning.
   */
  protected static String probeIpAddress(final String ipAddr) {
    final HttpConnectorBase conn = getDummyInstance(false);
    conn.mTxAgent.setEncryptor(null);
    conn.getHostUrls().setApiUrl(ipAddr);
    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "probe IP address: " + ipAddr + " => " + conn.getHostUrls().getApiUrl());
    }
    if ( conn.mTxAgent.sendRequest(null, "Probe", "", null, -1, -1, -1) ) {
      conn.mTxAgent.cancel("Probe");
    }
    conn.mTxAgent.handleResponse("Probe");
    final String resp = conn.mTxAgent.getResponseData("Probe");
    if ( DEBUG ) FileLogger.debug("HttpConnectorBase", "probe IP address: " + ipAddr + " result: " + resp);
    releaseInstance(conn);
    return resp;
  }

  private static void quitLooper() {
    myLooper.quit();
  }

    /**
     * Reads the "LoginResult" field of the JSON response instead of the stored Login result that
     * syncLoginStatus uses.
     */
    private static LoginMode resyncLoginStatus(TransferAgent tx) {
        String network = tx.getJsonString("LoginResult");
        if (DEBUG) FileLogger.debug(TAG, "resync login status: get response: " + network);
        return getLoginMode(network);
	}

    /**
     * Setup order: claim the subclass slot, store listeners, start the proc thread and tunnel
     * center, install parsers, build tunnel handlers. A repeat call changes nothing. This form
     * builds the tunnel center from requestCode.
     */
    protected static void registerSubclass(
            Class subclass, HashMap<String, TransferAgent.ParseMethod> pmMap, ConnectionListener hcl, OnSubclassReleaseListener rl, int requestCode) {
        if (!_registerSubclass(subclass)) return;

		mSubclassReleaseHandler = rl;
        mProfileChangeListener = hcl;
        prepareProcHandler(requestCode, null);
        prepareHttpHandlers(pmMap);
        prepareTunnelHandlers();
    }
    /**
     * Same setup, but the tunnel center is built from the string argument.
     */
    protected static void registerSubclass(
            Class subclass, HashMap<String, TransferAgent.ParseMethod> pmMap, ConnectionListener hcl, OnSubclassReleaseListener rl, String TAG) {
        if (!_registerSubclass(subclass)) return;

		mSubclassReleaseHandler = rl;
        mProfileChangeListener = hcl;
        prepareProcHandler(0, TAG);
        prepareHttpHandlers(pmMap);
        prepareTunnelHandlers();
    }

	/**
	 * Releases every registered connector with cleanup, so the last release tears down the threads
	 * and tunnel center; with none registered the teardown runs directly.
	 */
	protected static void releaseAll() {
		if (!workOn) return;
        
        ArrayList<HttpConnectorBase> set = new ArrayList<HttpConnectorBase>();
        synchronized (registrationMap) { for (HttpConnectorBase connector : registrationMap.values()) { set.add(connector); }; }
        if (set.size() > 0)
        	 for (HttpConnectorBase connector : set) { releaseInstance(connector, true); }
        else releaseInstance(null, true);
        
		TransferAgent.cleanup();
    }

	protected static void releaseInstance(HttpConnectorBase connector) { releaseInstance(connector, false); }
	/**
	 * Per connector: drop its agent requests, stop its API tunnel, release its agent and
	 * unregister it. Full teardown runs only when cleanupRequested is true and no connector
	 * remains.
	 */
	private static void releaseInstance(HttpConnectorBase connector, boolean cleanupRequested) {
        if (connector != null) {
			if (DEBUG) FileLogger.debug(TAG, "release connector now..." + connector.mID + " (" + registrationMap.size() + ")");

            connector.mTxAgent.removeRequest(null);
			connector.stopTunnel();

			connector.mTxAgent.release();
            if (PJTunnelCenter.isValidUid(connector.mUID)) removeConnectorInUidmap(connector);

	        synchronized (registrationMap) {
	            registrationMap.remove(connector.mID);
	            if (registrationMap.size() > 0) return;
            }
        }

        if (!cleanupRequested) return;
		if (!workOn) {
			if (DEBUG) { FileLogger.debug(TAG, "already released."); }
            return;
        }

        // Clearing workOn first makes every isCancelled() true, so running requests and wait loops
        // end before the worker thread is joined.
        workOn = false;

        if (DEBUG) { FileLogger.debug(TAG, "release all now..."); }
        synchronized (procEventQueue) {
            procEventQueue.clear();
        }

        if (currentProcTask != null) {
            if (currentProcTask.isAlive()) try { currentProcTask.join(); } catch (Exception e) { FileLogger.logException(TAG, e); }
            currentProcTask = null;

            FileLogger.debug(TAG, "release: proc thread joined.");
        }

        synchronized (mCheckAliveDeviceMap) { mCheckAliveDeviceMap.clear(); }

        synchronized (mCheckAliveTasks) { mCheckAliveTasks.clear(); }

        procEventCallback = null;
        currentProcEvent = null;
        mDeviceCheckAliveListener = null;

        // uidMap should be empty once every connector is released; leftovers are logged and
        // cleared.
        synchronized (uidMap) {
			if (uidMap.size() > 0) {
				FileLogger.error(TAG, "ERROR dirty data remains in UID map (" + uidMap.size() + ")!");
				for (String key : uidMap.keySet()) {
				    Object ob = uidMap.get(key);
				    if (ob instanceof HttpConnectorBase) {
				    	if (DEBUG) FileLogger.error(TAG, "remained UID: " + key + " " + ((HttpConnectorBase) ob).mID);
                    }
                    else {
                        if (ob != null) {
                            if (DEBUG) {
                                for (HttpConnectorBase conn : (ArrayList<HttpConnectorBase>) ob) {
                                    FileLogger.error(TAG, "remained UID: " + key + " " + conn.mID);
                                }
                            }
                        }
                        else if (DEBUG) FileLogger.error(TAG, "ERROR remained UID: " + key + " with null connector!");
                    }
                }
                uidMap.clear();
            }
        }

        if (mTunnelCenter != null) {
            mTunnelCenter.cancelPendingCheck();
            mTunnelCenter.release();
        }

        FileLogger.debug(TAG, "release looper now...");
        // The message loop is stopped before its thread is joined; otherwise the join would wait
        // forever.
        quitLooper();
        FileLogger.debug(TAG, "release: looper quited.");
        try { mHandlerThread.join(); } catch (Exception e) { FileLogger.logException(TAG, e); }
        FileLogger.debug(TAG, "release: handler thread joined.");

        mTunnelCenter = null;
        mHandlerThread = null;
        myLooper = null;
        mProcHandler = null;
		mCheckAliveListResultHandler = null;

        // The release listener runs before the subclass slot is cleared; a new registerSubclass
        // call can then start over.
        if (mSubclassReleaseHandler != null) mSubclassReleaseHandler.onSubclassRelease();
        mSubclassName = null;
        mSubclassReleaseHandler = null;
        mProfileChangeListener = null;

        synchronized (mEventLog) { mEventLog.clear(); }
        if (DEBUG) FileLogger.debug(TAG, "release all done.");
    }

    /**
     * Returns 0 when a single entry was removed, the remaining list size otherwise, and -1 when
     * the UID was not registered. A single entry is removed whichever connector it holds. Removing
     * b from [a, b, c] returns 2; removing c from [a, c] stores a alone and returns 1.
     */
    private static int removeConnectorInUidmap(HttpConnectorBase connector) {
        synchronized (uidMap) {
            Object ob = uidMap.get(connector.mUID);
            if (ob == null) {
                FileLogger.error(TAG, "should have registered UID " + connector.mUID + ", what's wrong?");
            }
            else {
                if (ob instanceof HttpConnectorBase) {
                    uidMap.remove(connector.mUID);
                    return 0;
                }

                ArrayList<HttpConnectorBase> set = (ArrayList<HttpConnectorBase>) ob;
                set.remove(connector);

                if (set.size() == 1) {
                    uidMap.remove(connector.mUID);
                    uidMap.put(connector.mUID, set.get(0));
                }

                return set.size();
            }

            return -1;
        }
    }

	protected static HttpConnectorBase removeDevice(String instanceId) {
		// Resolves the id through getInstance; returns null when it cannot be resolved.
		HttpConnectorBase connector = getInstance(instanceId);
		if (connector == null) {
			if (DEBUG) FileLogger.error(TAG, "ERROR remove connector with empty ID!");
			return null;
		}

		removeDevice(connector);
		return connector;
	}

	protected static void removeDevice(HttpConnectorBase connector) {
		if (DEBUG) FileLogger.debug(TAG, "remove connector of " + connector.getDeviceName());
		// Marking the connector removed first makes isAlive false, so requests already running for
		// it stop at their next check.
		connector.isRemoved = true;
		cancelAllProcs(connector);
		releaseInstance(connector, false);
	}

    /**
     * The argument is the local port reported by the disconnect listener. Only UID-linked
     * connectors clear their login and pass the port to onTunnelShutdown.
     */
    private void removeTunnel(int reason) {
        if (mLinkType != LinkType.UID) {
            if (DEBUG) FileLogger.warn(TAG, "get tunnel disconnected event in direct network...?");
            return;
        }
        clearLoginResult(false);
        onTunnelShutdown(reason);
    }

    private void resetLinkType() {
        // Only UID_IP changes: to UID_DDNS when a direct host is known, else to UID. Every other
        // link type stays.
        if (mLinkType == LinkType.UID_IP) mLinkType = mDirectAccessHost == null ? LinkType.UID : LinkType.UID_DDNS;
    }

    public static boolean resetLocalNatType() {
        if (mTunnelCenter == null) return false;
        mTunnelCenter.resetNatType();
        return true;
    }

    /**
     * Clears login and alive state after a profile change. Any alive check for this connector is
     * paused during the change and resumed afterwards, so it reruns with the new profile.
     */
    private void refreshDeviceProfile(boolean viaUid) {
        if (DEBUG) FileLogger.debug(TAG, "update device profile...");

        // a direct-access connector reached through its UID switches to UID_IP
        boolean switchToUid = viaUid && mLinkType == LinkType.IP_DNS;
        ApiRequest checkRequest = switchToUid ? null : getCheckAliveRequest(this);
        if (checkRequest != null) {
            if (DEBUG) FileLogger.debug(TAG, "pause alive check now...");
            // Setting cancelled and paused together stops the current attempt; handleHttpEvent
            // then waits in procOnPaused and restarts the request once paused is cleared.
            checkRequest.cancelled = true;
            checkRequest.paused = true;
            if (PJTunnelCenter.isValidUid(mUID)) mTunnelCenter.isRequestFor(mUID);
        }
        if (switchToUid) mLinkType = LinkType.UID_IP;

        clearLoginResult(false);
        mAliveStatus = AliveStatus.UNKNOWN;
        mNatType = -1;
        // With syncStatus, insertConnectorToUidmap sets the link type: UID when this is the UID's
        // first connector, otherwise the first connector's type. Without viaUid the connector
        // falls back to IP_DNS.
        if (viaUid) insertConnectorToUidmap(this, true);
        else if (mLinkType != LinkType.IP_DNS) mLinkType = LinkType.IP_DNS;

        if (checkRequest != null) {
            if (DEBUG) FileLogger.debug(TAG, "restart alive check now...");
            checkRequest.paused = false;
        }
    }

    /**
     * Answers a list of endpoints at once from cached status, while keeping running checks.
     * Endpoints in a running list check get UNKNOWN, others their cached status, unknown labels
     * ERROR. The table goes to the listener through onEntries. Returns true when at least one
     * endpoint matched a connector.
     */
    protected static boolean refreshAliveList(HostListener dcl, Handler tag, Endpoint[] nodes) {
        if (!workOn) return false;

        if (registrationMap.isEmpty()) {
            if (DEBUG) { FileLogger.warn(TAG, "alive list check: not ready yet."); }
            return false;
        }

		// A non-forced cancel switches running checks instead of stopping them, so their later
		// results reach the new listener.
		cancelAliveChecks(null, false);
		mDeviceCheckAliveListener = dcl;

		HashMap<String, ArrayList<Endpoint>> existentDevices = new HashMap<String, ArrayList<Endpoint>>();
		HashMap<Endpoint, HttpConnectorBase> awaitingDevices = new HashMap<Endpoint, HttpConnectorBase>();
		HashMap<HttpConnectorBase, Thread> runningTasks = new HashMap<HttpConnectorBase, Thread>();

		// Only endpoints whose detail is a valid UID are grouped, since only list checks match by
		// UID.
		for (Endpoint node : nodes) {
			if (PJTunnelCenter.isValidUid(node.detail)) {
				ArrayList<Endpoint> eps = existentDevices.get(node.detail);
				if (eps == null) {
					eps = new ArrayList<Endpoint>();
					existentDevices.put(node.detail, eps);
				}
				eps.add(node);
			}
		}

		boolean adjunct = true;
		synchronized (mCheckAliveTasks) {
			Thread activeTask;
			for (ApiRequest evt : mCheckAliveTasks.keySet()) {
                activeTask = mCheckAliveTasks.get(evt);
				if (evt.tag.equals("CheckAliveList")) {
					boolean running = activeTask != null && activeTask.isAlive();

					for (String detail : (String[]) evt.key) {
						ArrayList<Endpoint> eps = null;
						for (String s : existentDevices.keySet()) {
							if (s.equals(detail)) {
								eps = existentDevices.get(s);
								break;
							}
						}

						if (eps == null) continue;
						for (Endpoint ep : eps) {
							HttpConnectorBase connector = null;
							synchronized (registrationMap) { connector = registrationMap.get(ep.label); }
							if (connector != null) {
								// An endpoint covered by a running list check shows UNKNOWN until
								// that check reports; a finished one shows the connector's cached
								// status.
								ep.dispatch(running ? AliveStatus.UNKNOWN : connector.mAliveStatus);
								awaitingDevices.put(ep, connector);
                                if (adjunct) adjunct = false;
							}
						}
					}
				}
                else {
					// Single alive checks still running are indexed by connector for the pass
					// below.
					if (activeTask != null && activeTask.isAlive()) runningTasks.put((HttpConnectorBase) evt.handler, activeTask);
				}
			}

            for (Endpoint ep : nodes) {
				if (awaitingDevices.containsKey(ep)) continue;

                HttpConnectorBase connector = null;
                synchronized (registrationMap) { connector = registrationMap.get(ep.label); }
                if (connector == null) {
                        if (DEBUG) { FileLogger.error(TAG, "check alive list quick: get invalid device GUID=" + ep.label + "!"); }
                    ep.dispatch(AliveStatus.ERROR);
                    awaitingDevices.put(ep, null);
                }
                else {
                    if (adjunct) adjunct = false;

                    activeTask = runningTasks.get(connector);
                    AliveStatus stat;
                    if (activeTask == null || !activeTask.isAlive()) {
                        stat = connector.mAliveStatus;
                        // Cached UNKNOWN is reported as ERROR unless a single check is still
                        // running, which reports UNKNOWN.
                        if (stat == AliveStatus.UNKNOWN) stat = AliveStatus.ERROR;
                    }
                    else stat = AliveStatus.UNKNOWN;
                    ep.dispatch(stat);
                    awaitingDevices.put(ep, connector);
                }
            }

			if (DEBUG) FileLogger.debug(TAG, "check awaiting in progress: " + awaitingDevices.size());
		}

		if (mDeviceCheckAliveListener != null) mDeviceCheckAliveListener.onEntries(awaitingDevices);
        return !adjunct;
    }

    /**
     * Queues a request and wakes the proc handler. Needs the proc thread, waits in 100 ms steps
     * for its handler, and rejects a request whose connector is not registered. The last
     * non-rooted caller with a Handler becomes the owner that receives results.
     */
    protected static boolean requestProc(ApiRequest evt) {
		if (mHandlerThread == null) { FileLogger.error(TAG, "request HTTP event before init!"); return false; }

        Message msg = new Message();
        msg.what = 0;
        msg.obj = evt;

        while (mProcHandler == null) {
            FileLogger.info(TAG, "wait for handler ready...");
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                FileLogger.logException(TAG, e);
                return false;
            }
            if (!workOn || evt.isCancelled()) return false;
        }

        if (evt.handler != null) {
            String deviceId = evt.handler.getDeviceId();
            HttpConnectorBase connector = null;
            synchronized (registrationMap) { connector = registrationMap.get(deviceId); }
            if (connector == null) {
                FileLogger.error(TAG, "ERROR connector " + evt.handler.getDeviceTag() + " is unregistered!");
                return false;
            }
        }

        synchronized (procEventQueue) {
        	Handler dstHandler = evt.callback == null ? null : evt.callback.get();
        	// Handing ownership to the newest caller turns earlier callers' pending requests into
        	// switched ones when they finish, so their results are dropped.
        	if (!evt.rooted && dstHandler != null && procEventCallback != dstHandler) {
        	    if (DEBUG) { FileLogger.debug(TAG, "set up proc event callback..."); }
				procEventCallback = dstHandler;
			}

            procEventQueue.add(evt);
        }

        // If the message cannot be sent, the request is taken off the queue again and false is
        // returned.
        if (!mProcHandler.sendMessage(msg)) {
            FileLogger.error(TAG, "ERROR in proc send message " + evt.tag);
            synchronized (procEventQueue) {
                procEventQueue.remove(evt);
                return false;
            }
        }

        return true;
    }

    /**
     * Queues a request for command cgi; connector is both its device and its login-error handler.
     * Returns whether queuing worked; the result message holds FlaggedValue(key, success), or a
     * Boolean when obj is null.
     */
    protected static boolean requestSimpleProc(HttpConnectorBase connector, String cgi, String param, String TAG, final Handler caller, int requestCode,  Object obj) {
		connector.mTxAgent.resetCommand(cgi, false);

		return requestProc(new ApiRequest(cgi, param, TAG, true, caller, requestCode, connector, connector, obj) {
			@Override
			public final void prepare() {
				// A verified host without a login skips the send. A failed check tries
				// onLoginError with validation skipped, and skips the send if that fails too. A
				// skipped send always reports failure.
				if (handler.verifyApiHost(this, false, true)) { if (!handler.isDeviceLoggedIn(false)) alldone = true; }
				else if (errorHandler == null || !errorHandler.onLoginError(this, true)) alldone = true;
				if (alldone) resultOk = false;
			}

			@Override
			public final Object post() {
				return key != null ? new FlaggedValue(key, resultOk) : resultOk;
			}
		});
	}

    /**
     * Like requestSimpleProc, but the result is the agent's parsed result object: null on failure
     * when obj is null, or Pair(obj, result object) even on failure.
     */
    protected static boolean requestGeneralProc(HttpConnectorBase connector, String cgi, String param, String TAG, final Handler caller, int requestCode,  Object obj) {
        connector.mTxAgent.resetCommand(cgi, false);

        return requestProc(new ApiRequest(cgi, param, TAG, true, caller, requestCode, connector, connector, obj) {
            @Override
            public final void prepare() {
                // The same host and login gate as requestSimpleProc, but a skipped send keeps
                // resultOk as it was.
                if (handler.verifyApiHost(this, false, true)) { if (!handler.isDeviceLoggedIn(false)) alldone = true; }
                else if (errorHandler == null || !errorHandler.onLoginError(this, true)) alldone = true;
            }

            @Override
            public final Object post() {
                return key == null ? (resultOk ? handler.getHttpResultObject() : null) : new Pair(key, handler.getHttpResultObject());
            }
        });
    }

	/**
	 * Does nothing when the state is unchanged. Rejecting cancels running alive checks, pending
	 * tunnel checks and the current request; queued ones are not flagged, but handleHttpEvent
	 * skips their prepare and send while rejecting, so they finish without success.
	 */
	protected static void setAllRejected(boolean reject) {
		if (allrejected == reject) return;

		allrejected = reject;

		if (reject) {
			synchronized (mCheckAliveTasks) {
				for (ApiRequest evt : mCheckAliveTasks.keySet()) {
					evt.cancelled = true;
					if (evt.handler != null) evt.handler.cancelHttpRequest(null);
				}
			}
			if (mTunnelCenter != null) mTunnelCenter.cancelPendingCheck();

			if (currentProcEvent != null) {
				currentProcEvent.cancelled = true;
				if (currentProcEvent.handler != null) currentProcEvent.handler.cancelHttpRequest(null);
			}
		}
	}

  protected static void setDefaultWaitTimeout(int sec_timeout) {
    // Seconds become milliseconds; zero or negative gives 5000 ms. For example, 7 gives 7000.
    HttpTransferAgent.defaultTimeoutMs = (sec_timeout > 0) ? sec_timeout * 1000 : 5000;
  }

  /**
   * Sets the debug flags here and in the host URL and tunnel classes, then logs two resource
   * strings and the tunnel version when a Context is given.
   */
  protected static void setDebug(Context context, boolean debug, boolean bTxReq, boolean bRxRsp) {
    DEBUG = debug;
    DEBUG_TX = bTxReq;
    DEBUG_RX = bRxRsp;
    HostUrls2.DEBUG = debug;
    PJTunnelCenter.debug = debug;
    if (DEBUG && context != null) {
      try {
        FileLogger.debug("HttpConnectorBase", context.getResources().getString(ResourceIds.layoutPrimary) + " debug on, version "
                          + context.getResources().getString(ResourceIds.layoutSecondary) + "tunnel version " + getTunnelVersion());
      } catch (Exception e) {
        FileLogger.logException("HttpConnectorBase", e);
      }
    }
  }

  /**
   * Also passes a debug level to the tunnel center.
   */
  protected static void setDebug(Context context, boolean debug, boolean bTxReq, boolean bRxRsp, int tunnel_debug_level) {
    setDebug(context, debug, bTxReq, bRxRsp);
    PJTunnelCenter.setDebugLevel(tunnel_debug_level);
  }

  protected static boolean setRelayService(String relayId, String relayHost, String relayPort) {
    if (mTunnelCenter == null) {
      return false;
    }

    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "set Relay: " + relayId + " (" + relayHost + ":" + relayPort + ")");
    }
    return PJTunnelCenter.setRelayConfig(relayId, relayHost, relayPort);
  }

  protected static void setUserAgent(String agent) {
    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "set User-Agent: " + agent);
    }
    TransferAgent.userAgent = agent;
  }

  /**
   * Opens the UID tunnel and writes the URLs into hostUrls2 when given, else into mHostUrls.
   * UNKNOWN results are retried every 300 ms until cancel or shutdown. A cancel, or a login
   * already made by another validation thread, withdraws the tunnel request and returns CANCELLED.
   */
  private PJTunnelCenter.ResultCode setupCommandTunnel(final ApiRequest task, HostUrls2 hostUrls2) {
    boolean bSSL = mHostUrls.isSslApi();
    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "setup command tunnel now (" + mUID + ")...SSLOn=" + bSSL);
    }
    // Cleared so the IGNORED branch uses only the LAN host reported by this attempt's
    // onTunnelResult callback.
    mLanHost = null;
    PJTunnelCenter.ResultCode result;
    int [] portList = mHostUrls.getDefaultPortList();
    mErrorCode = -1;
    mErrorMsg = null;

    do {
      result = mTunnelCenter.startTunnel(mUID, portList, mTunnelResultHandler);
      if (result != PJTunnelCenter.ResultCode.UNKNOWN) {
        break;
      } else if (task.isCancelled() || !isTunnelCenterAlive()) {
        break;
      }
      try {
        Thread.sleep(300);
      } catch (Exception e) {
        FileLogger.logException("HttpConnectorBase", e);
        break;
      }
    } while (!task.isCancelled() && isTunnelCenterAlive());
    if (task.isCancelled()) {
      if (isTunnelCenterAlive()) {
        mTunnelCenter.cancelRequest(mUID, PJTunnelCenter.RequestType.CONNECTION);
      }
      result = PJTunnelCenter.ResultCode.CANCELLED;
    }

    LoginMode loginMode = LoginMode.UNKNOWN;
    synchronized(mLoginMode) {
      loginMode = mLoginMode.loginMode;
    }
    // Another validation thread already logged in, so this tunnel is not needed.
    if (loginMode != LoginMode.UNKNOWN) {
      if (DEBUG) {
        FileLogger.debug("HttpConnectorBase", "Login already done, tunneling aborted.");
      }
      mTunnelCenter.cancelRequest(mUID, PJTunnelCenter.RequestType.CONNECTION);
      result = PJTunnelCenter.ResultCode.CANCELLED;
    }

    // handle tunnel result
    if (result == PJTunnelCenter.ResultCode.CONNECTED) {
      if (DEBUG) {
        FileLogger.debug("HttpConnectorBase", "UID tunnel (" + mUID + ") connected.");
      }
      int nTunnelPort;
      int nDefaultApiPort = (mHostUrls.apiPort > 0) ? mHostUrls.apiPort : 9090;
      if (hostUrls2 == null) {
        nTunnelPort = mTunnelCenter.getMappedPort(mUID, nDefaultApiPort);
        if (nTunnelPort > 0) {
          mHostUrls.setApiUrl(mHostUrls.getProtocol(nDefaultApiPort) + "://127.0.0.1:" + nTunnelPort + "/");
        }
        if (DEBUG) {
          FileLogger.debug("HttpConnectorBase", "connected " + getDeviceName() + " API host=" + mHostUrls.getApiUrl());
        }
        // Each other default port gets its own tunnelled URL, or null when the tunnel did not map
        // it.
        for (int i = 0; i < portList.length; ++i) {
          if (portList[i] == nDefaultApiPort) {
            continue;
          }
          nTunnelPort = mTunnelCenter.getMappedPort(mUID, portList[i]);
          if (nTunnelPort > 0) {
            mHostUrls.setUrl(portList[i], mHostUrls.getProtocol(portList[i]) + "://127.0.0.1:" + nTunnelPort);
          } else {
            mHostUrls.setUrl(portList[i], null);
          }
        }
      } else {
        nTunnelPort = mTunnelCenter.getMappedPort(mUID, nDefaultApiPort);
        if (nTunnelPort > 0) {
          hostUrls2.setApiUrl(hostUrls2.getProtocol(nDefaultApiPort) + "://127.0.0.1:" + nTunnelPort + "/");
        }
        if (DEBUG) {
          FileLogger.debug("HttpConnectorBase", "connected API host=" + hostUrls2.getApiUrl());
        }
        for (int i = 0; i < portList.length; ++i) {
          if (portList[i] == nDefaultApiPort) {
            continue;
          }
          nTunnelPort = mTunnelCenter.getMappedPort(mUID, portList[i]);
          if (nTunnelPort > 0) {
            hostUrls2.setUrl(portList[i], hostUrls2.getProtocol(portList[i]) + "://127.0.0.1:" + nTunnelPort);
          } else {
            hostUrls2.setUrl(portList[i], null);
          }
        }
      }
    } else if (result == PJTunnelCenter.ResultCode.IGNORED) {
      if (DEBUG) {
        FileLogger.debug("HttpConnectorBase", "UID tunnel (" + mUID + ") ignored.");
      }
      // IGNORED means the device is on the LAN: URLs point at the reported LAN host on the real
      // ports, 9091 for the API when SSL, else 9090.
      int nLanApiPort = mHostUrls.isSslApi ? 9091 : 9090;
      if (hostUrls2 == null) {
        mHostUrls.setApiUrl(mHostUrls.getProtocol(nLanApiPort) + "://" + mLanHost + ":" + nLanApiPort + "/");
        for (int i = 0; i < portList.length; ++i) {
          if (portList[i] == nLanApiPort) {
            continue;
          }
          mHostUrls.setUrl(portList[i], mHostUrls.getProtocol(portList[i]) + "://" + mLanHost + ":" + portList[i] + "/");
        }
        if (DEBUG) {
          FileLogger.debug("HttpConnectorBase", "ignored " + getDeviceName() + " API host=" + mHostUrls.getApiUrl());
        }
      } else {
        hostUrls2.setApiUrl(hostUrls2.getProtocol(nLanApiPort) + "://" + mLanHost + ":" + nLanApiPort + "/");
        for (int i = 0; i < portList.length; ++i) {
          if (portList[i] == nLanApiPort) {
            continue;
          }
          hostUrls2.setUrl(portList[i], hostUrls2.getProtocol(portList[i]) + "://" + mLanHost + ":" + portList[i] + "/");
        }
        if (DEBUG) {
          FileLogger.debug("HttpConnectorBase", "ignored " + getDeviceName() + " API host=" + hostUrls2.getApiUrl());
        }
      }
    }
    return result;
  }

  /**
   * Opens tunnels for portList on a UID link and rewrites those URLs. Non-UID links and invalid
   * UIDs return true without doing anything.
   */
  private boolean setupTunnel(int [] portList, final ApiRequest task) {
    if (mLinkType != LinkType.UID) {
      return true;
    } else if (!PJTunnelCenter.isValidUid(mUID)) {
      return true;
    }

    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "setup tunnel now (" + mUID + ")...");
    }
    PJTunnelCenter.ResultCode result;

    do {
      result = mTunnelCenter.startTunnel(mUID, portList, null);
      if (result != PJTunnelCenter.ResultCode.UNKNOWN) {
        break;
      } else if (task.isCancelled() || !isTunnelCenterAlive()) {
        break;
      }
      try {
        Thread.sleep(300);
      } catch (Exception e) {
        FileLogger.logException("HttpConnectorBase", e);
        break;
      }
    } while (!task.isCancelled() && isTunnelCenterAlive());
    if (task.isCancelled()) {
      if (isTunnelCenterAlive()) {
        mTunnelCenter.cancelRequest(mUID, PJTunnelCenter.RequestType.CONNECTION); // cancel tunnel when cancelled
      }
    }

    if (result == PJTunnelCenter.ResultCode.CONNECTED) {
      if (mLinkType != LinkType.UID && DEBUG) {
        FileLogger.error("HttpConnectorBase", "ERROR link type (" + getLinkTypeString() + ") mismatched when tunneling " + portList[0] + " for " + mUID);
      }
      int tunnelingPort;
      for (int nPort : portList) {
        tunnelingPort = mTunnelCenter.getMappedPort(mUID, nPort);
        if (DEBUG) {
          FileLogger.debug("HttpConnectorBase", "set url (" + nPort + "): tunneling port=" + tunnelingPort);
        }
        if (tunnelingPort > 0) {
          mHostUrls.setUrl(nPort, mHostUrls.getProtocol(nPort) + "://127.0.0.1:" + tunnelingPort);
        } else {
          mHostUrls.setUrl(nPort, null);
        }
      }
      return true;
    } else if (result == PJTunnelCenter.ResultCode.IGNORED) {
      if (mLinkType != LinkType.UID_LAN && DEBUG) {
        FileLogger.error("HttpConnectorBase", "ERROR link type (" + getLinkTypeString() + ") mismatched when tunneling " + portList[0] + " for " + mUID);
      }
      // IGNORED points every port at the LAN host on the same port number.
      for (int nPort : portList) {
        mHostUrls.setUrl(nPort, mHostUrls.getProtocol(nPort) + "://" + mLanHost + ":" + nPort);
      }
      return true;
    } else {
      if (DEBUG) {
        FileLogger.error("HttpConnectorBase", "ERROR link type (" + getLinkTypeString() + ") mismatched when " + mUID + " tunneling " + portList[0]);
      }
    }
    // Only UNKNOWN and BROKEN count as failure; CANCELLED and other results return true.
    return !(result == PJTunnelCenter.ResultCode.UNKNOWN || result == PJTunnelCenter.ResultCode.BROKEN);
  }

  protected static void setDeviceCheckAliveListener(HostListener clientListener) {
    mDeviceCheckAliveListener = clientListener;
  }

  /**
   * Switches this caller's alive checks without stopping them, then cancels its ordinary requests.
   */
  protected static void stopRequests(Handler handler) {
    cancelAliveChecks(handler, false);
    cancelAllProcs(handler);
  }

  /**
   * Cancels only requests with the given callback id, and only for the current owner Handler.
   */
  protected static void stopRequests(Handler handler, int processorId) {
    cancelAllProcs(handler, processorId);
  }

  private static LoginMode syncLoginStatus(TransferAgent agent) {
    // Reads the stored Login result; resyncLoginStatus reads the JSON field instead.
    String response = agent.getResult("Login");
    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "sync login status res=" + response);
    }
    return getLoginMode(response);
  }

  private void updateUrlsByDirectAccess() {
    // Needs a direct host, a port and a port map; otherwise the URLs are left alone.
    if (mDirectAccessHost == null) { // direct access is not set
      return;
    } else if (mDirectAccessPort <= 0) {
      return;
    } else if (mPortmap == null) {
      return;
    }
    int nLocalPort = -1;
    int[] ports = mHostUrls.getDefaultPortList();
    for (int i = 0; i < ports.length; ++i) {
      if (ports[i] == 9091 || ports[i] == 9090) { // skip HTTP & HTTPS
        continue;
      }
      try {
        // mPortmap.get returns null for an unmapped port, and unboxing it into an int throws a
        // NullPointerException; the catch then sets that URL to null.
        nLocalPort = mPortmap.get(ports[i]);
        if (nLocalPort > 0) {
          mHostUrls.setUrl(ports[i], mHostUrls.getProtocol(ports[i]) + "://" + mDirectAccessHost + ":" + nLocalPort);
        } else {
          mHostUrls.setUrl(ports[i], null);
        }
        if (DEBUG) {
          FileLogger.debug("HttpConnectorBase", "set port mapping: " + ports[i] + " >> " + nLocalPort);
        }
      } catch (Exception e) {
        mHostUrls.setUrl(ports[i], null);
      }
    }
  }

  /**
   * Races up to three login paths and waits for a winner, all done, or cancel. Returns true when
   * the caller should not send Login itself: a login result exists, or no tunnel URL was gained.
   * Returns false when tunnel URLs were installed and Login still has to be sent.
   */
  private boolean validateApiHostSynchronously(final ApiRequest task) {
    // Earlier threads are joined first, because they share apiValidated, probeCancelled and
    // dummyAgent with the new ones.
    for (Thread loginThread : mLoginThreads) { // wait for previous login threads
      if (loginThread != null && loginThread.isAlive()) {
        if (DEBUG) {
          FileLogger.debug("HttpConnectorBase", "waiting for previous login thread done...");
        }
        try {
          loginThread.join();
        } catch (Exception e) {
          FileLogger.logException("HttpConnectorBase", e);
          return false;
        }
        if (task.isCancelled()) {
          return false;
        }
      }
    }

    HostUrls2 hostUrls = mHostUrls;
    // Thread 1 writes its tunnel URLs into this separate set, and mHostUrls changes only when they
    // are copied at the end.
    HostUrls2 hostUrls_UID = createHostUrls(null);
    boolean [] doneFlags = { false, false, false };
    probeCancelled = false;
    apiValidated = false;

    // When the DDNS ends with a fixed alias suffix, the custom DDNS thread is skipped and the UID
    // DDNS thread probes mDDNS itself.
    isDdnsSenaoAlias = mDDNS.toLowerCase().endsWith(".vendorddns.example");
    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "start validating API host...");
    }
    // Slot 0 probes the UID DDNS or direct access host on mTxAgent, slot 1 opens the UID tunnel,
    // and slot 2 probes the custom DDNS through a dummy connector. A null slot counts as already
    // done.
    mLoginThreads[0] = validateApiHostSynchronouslyByUid(task, null, doneFlags);
    mLoginThreads[1] = validateApiHostSynchronouslyByUid(task, hostUrls_UID, doneFlags);
    mLoginThreads[2] = validateApiHostSynchronouslyByDdns(task, doneFlags);
    for (int i = 0; i < mLoginThreads.length; ++i) {
      if (mLoginThreads[i] == null) {
        doneFlags[i] = true;
        continue;
      } else {
        try {
          if (DEBUG) {
            FileLogger.debug("HttpConnectorBase", "start login thread [" + i + "]...");
          }
          mLoginThreads[i].start();
        } catch (Exception e) {
          FileLogger.logException("HttpConnectorBase", e);
          doneFlags[i] = true;
        }
      }
    }

    // Polls every 300 ms. The threads are not stopped when this loop exits; the next validation
    // joins them.
    while (!task.isCancelled()) {
      try {
        Thread.sleep(300);
      } catch (Exception e) {
        FileLogger.logException("HttpConnectorBase", e);
        break;
      }
      if (apiValidated) {
        break;
      } else if (doneFlags[0] && doneFlags[1] && doneFlags[2]) {
        break;
      }
    }
    if (task.isCancelled()) {
      return false;
    }

    boolean isFailed = false;
    if (isLoggedIn(false) || isLoginError(false)) {
      if (DEBUG) {
        FileLogger.debug("HttpConnectorBase", "login " + (isLoginError(false) ? "failed" : "passed") + ", type=" + getLinkTypeString());
      }
      isFailed = true;
    } else {
      if (DEBUG) {
        FileLogger.debug("HttpConnectorBase", "tunneling done with API URL=" + hostUrls_UID.apiHost + ":" + hostUrls_UID.apiPort + "/");
      }
      // The tunnel gave an API host, so its URLs replace the current ones and the caller sends
      // Login through them.
      if (hostUrls_UID.apiHost != null && !hostUrls_UID.apiHost.isEmpty()) {
        for (int nPort : hostUrls_UID.getDefaultPortList()) {
          hostUrls.setUrl(nPort, hostUrls_UID.getUrl(nPort));
        }
        hostUrls.setApiUrl(hostUrls_UID.apiHost + ":" + hostUrls_UID.apiPort + "/");
      } else {
        isFailed = true;
      }
    }

    // Bad direct access settings are dropped unless the connector is already using UID_DDNS.
    if (isFailed && mLinkType != LinkType.UID_DDNS && mDirectAccessHost != null) { // direct access not working
      if (DEBUG) {
        FileLogger.debug("HttpConnectorBase", "direct access not work (" + mUID + "), remove settings...");
      }
      mDirectAccessHost = null; // remove bad direct access settings
      mDirectAccessPort = -1;
      mPortmap = null;
    }
    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "validating API host done.");
    }
    return isFailed;
  }

  /**
   * Builds the custom DDNS probe thread. Returns null, marking slot 2 done, when the alias applies
   * or the flag array is too short.
   */
  private Thread validateApiHostSynchronouslyByDdns(final ApiRequest task, final boolean [] doneFlags) {
    if (doneFlags.length <= 2) {
      return null;
    } else if (isDdnsSenaoAlias) {
      if (DEBUG) {
          FileLogger.debug("HttpConnectorBase", "no custom DDNS/IP, skip login [3].");
      }
      doneFlags[2] = true;
      return null;
    }

    try {
      return new Thread() {
        @Override
        public void run() {
          if (!mTunnelOnly) {
            if (task.isCancelled()) {
              doneFlags[2] = true;
              return;
            } else if (mDDNS.isEmpty()) {
              doneFlags[2] = true;
              return;
            }

            if (DEBUG) {
              FileLogger.debug("HttpConnectorBase", "start new DDNS probe (" + mDDNS + ":" + mHostPort + ")...");
            }
            // The dummy connector is SSL exactly when the configured port is 9091.
            boolean bDDNSSSL = (mHostPort == 9091);

            HttpConnectorBase connector_DDNS = getDummyInstance(bDDNSSSL);
            connector_DDNS.mDDNS = mDDNS;
            connector_DDNS.mHostPort = mHostPort;
            dummyAgent = connector_DDNS.mTxAgent;

            if (probeDdns(dummyAgent, mDDNS, mHostPort, task)) {
              if (!probeCancelled) {
                probeCancelled = true;
                if (DEBUG) {
                  FileLogger.debug("HttpConnectorBase", "complete new DDNS probe (" + mDDNS + ":" + mHostPort + ")... tunnel port="
                                    + mHostUrls.getApiPort(9090));
                }
                // The probe result is used only if the UID tunnel has not already mapped the API
                // port; then the link becomes UID_IP or IP_DNS and the tunnel is stopped.
                if (!(isValidUid(mUID) && mTunnelCenter.getMappedPort(mUID, mHostUrls.getApiPort(9090)) > 0)) {
                  mLinkType = (isValidUid(mUID)) ? LinkType.UID_IP : LinkType.IP_DNS;
                  mTxAgent.removeRequest("Login");
                  if (DEBUG) {
                    FileLogger.info("HttpConnectorBase", "UID tunneling (" + mUID + ") is canceling now.");
                  }
                  stopTunnel();
                  if (!task.isCancelled()) {
                    if (DEBUG) {
                      FileLogger.info("HttpConnectorBase", "new DDNS probe is done (" + mDDNS + ":" + mHostPort + ").");
                    }
                    // copy dummy instance values
                    HostUrls2 hostUrls = connector_DDNS.mHostUrls;
                    // The dummy's probed URL, Login response and login mode are copied into this
                    // connector.
                    mHostUrls.setApiUrl(hostUrls.apiHost + ":" + hostUrls.apiPort + "/");
                    mTxAgent.setResponseData("Login", "LoginResult", dummyAgent.getResponseData("Login"));

                    // copy login mode
                    synchronized(mLoginMode) {
                      mLoginMode.loginMode = connector_DDNS.mLoginMode.loginMode;
                    }
                    // built-in url(s) refers DDNS host, can be used now
                    apiValidated = true;
                  }
                }
              }
            }
            // The dummy agent is released whether or not the probe won.
            dummyAgent.release();
            dummyAgent = null;
          }
          doneFlags[2] = true;
        }
      };
    } catch (Exception e) {
      FileLogger.logException("HttpConnectorBase", e);
    }
    return null;
  }

	public abstract boolean checkAlive(Endpoint target,
					Handler handler, int timeout);
	/**
	 * Builds one of two validation threads. With resultUrls it opens the UID tunnel into that set
	 * and reports in results[1]. Without it, it probes the UID DDNS or direct access host and
	 * reports in results[0].
	 */
	private Thread validateApiHostSynchronouslyByUid
			(final ApiRequest request, final HostUrls2 resultUrls,
			final boolean[] results) {
		try {
			return new Thread() {
				@Override
				public void run() {
					if (resultUrls != null) {
						if (results.length < 2) {
							return;
						}
						if (mIpDnsOnly) {
							results[1] = true;
							return;
						}

						// if it is invalid UID, there is no need to do
						// tunneling
						if (!PJTunnelCenter.isValidUid(mUID)) {
							results[1] = true;
							return;
						}

						// wait for a short time before UID tunneling starts
						try {
							Thread.sleep(300);
						} catch (Exception e) {
							results[1] = true;
							return;
						}

						if (request.isCancelled()) {
							results[1] = true;
							return;
						}

						if (DEBUG) {
							FileLogger.debug("HttpConnectorBase",
									"start UID tunneling (" + mUID + ")...");
						}
						PJTunnelCenter.ResultCode res =
								setupCommandTunnel(request, resultUrls);
						LoginMode loginMode;
						synchronized (mLoginMode) {
							loginMode = mLoginMode.loginMode;
						}
						// Another thread already logged in, so the tunnel this thread opened is
						// stopped.
						boolean logined = loginMode != LoginMode.UNKNOWN;
						if (logined) {
							if (DEBUG) {
								FileLogger.info("HttpConnectorBase",
										"UID tunneling (" + mUID + ") cancelled.");
							}
							stopTunnel();
						} else {
							if (res == PJTunnelCenter.ResultCode.CONNECTED
								|| res == PJTunnelCenter.ResultCode.IGNORED) {
								// A tunnel or LAN result wins: the other probes are told to stop
								// and their pending Login requests are removed.
								if (!probeCancelled) {
									probeCancelled = true;
								}

								if (DEBUG) {
									FileLogger.info("HttpConnectorBase",
										"UID tunneling (" + mUID + ") done.");
								}

								// stop probing
								mTxAgent.removeRequest("Login");
								if (dummyAgent != null) {
									dummyAgent.removeRequest("Login");
								}

								if (request.isCancelled()) {
									// timeout or any reasons make the
									// request terminated
								} else {
									// CONNECTED gives a UID link, IGNORED a UID_LAN link.
									mLinkType = res ==
										PJTunnelCenter.ResultCode.CONNECTED ?
										LinkType.UID : LinkType.UID_LAN;
									apiValidated = true;
								}
							}
						}
						// update result status when UID tunneling finished
						results[1] = true;
					} else {
						if (mTunnelOnly) {
							results[0] = true;
							return;
						}

						if (mIpDnsOnly) {
							// fall through
						} else {
							if (request.isCancelled()) {
								results[0] = true;
								return;
							}

							if (DEBUG) {
								FileLogger.debug("HttpConnectorBase",
									"start " +
									(mDirectAccessHost == null ?
									"UID DDNS" : "direct access") +
									" probe (" + mUID + ")...");
							}
							String ddnsHost = "";
							// The direct access URL uses the mapped external port. With
							// mDirectAccessPort 9090 and map {9090→19090} it is
							// "<protocol>://<host>:19090/".
							if (mDirectAccessHost != null) {
								ddnsHost = mHostUrls.getProtocol(mDirectAccessPort) +
										"://" + mDirectAccessHost + ":" +
										mPortmap.get(mDirectAccessPort) + "/";
							} else {
								// Without direct access, only UIDs that isSenaoUid accepts get a
								// DDNS name derived from the UID.
								if (isSenaoUid(mUID)) {
									ddnsHost = mUID + ".deviceddns.example";
								}
							}
							boolean useUidDdns = !ddnsHost.isEmpty();
							// With the alias, or without a UID-based host, the configured DDNS is
							// probed instead.
							if (isDdnsSenaoAlias || !useUidDdns) {
								ddnsHost = mDDNS;
							}
							if (ddnsHost.isEmpty()) {
								results[0] = true;
								return;
							}

							// only ask to check whether it is responded
							if (probeDdns(mTxAgent, ddnsHost, mHostPort, request)) {
								probeCancelled = true;
								if (DEBUG) {
									FileLogger.info("HttpConnectorBase",
											(mDirectAccessHost == null ?
											"UID DDNS" : "direct access") +
											" is probed done (" + mUID + ").");
								}

								// stop probing
								if (dummyAgent != null) {
									dummyAgent.removeRequest("Login");
								}

								if (request.isCancelled()) {
									// do nothing
								} else {
									// A UID-based or alias host gives UID_DDNS; the configured
									// host gives UID_IP or IP_DNS.
									if (useUidDdns || isDdnsSenaoAlias) {
										mLinkType = LinkType.UID_DDNS;
									} else {
										mLinkType = (isValidUid(mUID) ?
												LinkType.UID_IP : LinkType.IP_DNS);
									}

									if (DEBUG) {
										FileLogger.info("HttpConnectorBase",
												"UID tunneling (" + mUID + ") is cancelled again.");
									}
									// cancel UID tunneling again
									stopTunnel();
									// Non-API URLs are rebuilt from the direct access port map.
									if (mDirectAccessHost != null) {
										updateUrlsByDirectAccess();
									}

									apiValidated = true;
								}
							}
						}
						// update result status when DDNS probing finished
						results[0] = true;
					}
				}
			};
		} catch (Exception e) {
			FileLogger.logException("HttpConnectorBase", e);
		}
		return null;
	}
	public static boolean validateLocalNatType(boolean sync) {
		return mTunnelCenter == null ? false : mTunnelCenter.checkNatType(sync);
	}
	private void validateSSLType(boolean devicePortOnly) {
		if (DEBUG) {
			FileLogger.info("HttpConnectorBase", "validate SSL type: API port=" +
					mHostUrls.getApiPort(-1) + "...");
		}
	}
	/**
	 * Drops the agent's queued request for the tag; callers pass null to drop any.
	 */
	@Override
	public void cancelHttpRequest(String tag) {
		mTxAgent.removeRequest(tag);
	}
	/**
	 * Quick alive check that reuses cached status when possible. Records the endpoint as pending,
	 * queues a CheckAlive request sent as Login, and returns whether the pending entry still
	 * exists after queuing.
	 */
	protected boolean checkAliveQuick(Endpoint key, Handler handler,
			int procRank) {
		if (!isAlive()) {
			return false;
		}

		if (DEBUG) {
			FileLogger.debug("HttpConnectorBase",
				"send request to quick check online..." + "("
					+ getDeviceName() + ")");
		}
		synchronized (mCheckAliveDeviceMap) {
			mCheckAliveDeviceMap.put(this, key);
		}

		if (!requestProc(new ApiRequest("CheckAlive", "json/",
				(mLoginRequestCache != null ? mLoginRequestCache :
				"{\n  \"AdminUsername\" : " + JSONObject.quote(mUserName)
				+ ",\n \"AdminPassword\" : " + JSONObject.quote(mPassword) + " \n}"
				), true, handler, procRank, null, this, key)
		{
			@Override
			public Object post() {
				// Status comes from the stored Login result: any known mode means reachable.
				// Without one, a non-IP_DNS link only resets its type and ends as ERROR, while
				// IP_DNS becomes OFFLINE.
				LoginMode loginMode;
				synchronized (mLoginMode) {
					mLoginMode.loginMode = syncLoginStatus(mTxAgent);
					loginMode = mLoginMode.loginMode;
				}

				if (DEBUG) {
					FileLogger.debug("HttpConnectorBase", mName + " login mode: "
							+ getLoginModeString(loginMode));
				}
				if (loginMode != LoginMode.UNKNOWN) {
					mAliveStatus = (mTunnelCenter.isNatCompatible(mNatType) ?
							AliveStatus.RESTRICTED : AliveStatus.ONLINE);
				} else {
					if (mLinkType != LinkType.IP_DNS) {
						resetLinkType();
					} else {
						mAliveStatus = AliveStatus.OFFLINE;
					}
				}
				if (mAliveStatus == AliveStatus.UNKNOWN) {
					mAliveStatus = AliveStatus.ERROR;
				}

				// An ERROR status with error code 418 is reported as OFFLINE.
				if (mAliveStatus == AliveStatus.ERROR &&
						mErrorCode == 418) {
					mAliveStatus = AliveStatus.OFFLINE;
				}
				if (mAliveStatus != AliveStatus.ERROR) {
					resultOk = true;
				}
				if (DEBUG) {
					FileLogger.debug("HttpConnectorBase",
							mUID +
							" alive status: " +
							getAliveStatusString(mAliveStatus));
				}

				// notify listener about the check alive result
				if (mProfileChangeListener != null) {
					mProfileChangeListener.onCheckAliveResult(HttpConnectorBase.this);
				}

				// A different or missing pending Endpoint means a newer check replaced this one,
				// so the result goes to the listener instead of the callback.
				Endpoint cur;
				synchronized (mCheckAliveDeviceMap) {
					cur = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if (cur == key) {
						mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
					}
				}
				if (cur != key) {
					if (DEBUG) {
						FileLogger.debug("HttpConnectorBase",
								mUID +
								" gets switched, alive status: " +
								getAliveStatusString(mAliveStatus));
					}
					switched = true;
				}
				if (switched && mDeviceCheckAliveListener != null) {
					mDeviceCheckAliveListener.onUpdate(HttpConnectorBase.this);
				}

				// return the connector itself with its alive status
				return key == null ? new ConnectorStatus
						(HttpConnectorBase.this, mAliveStatus)
						: new Pair(key, new ConnectorStatus
								(HttpConnectorBase.this, mAliveStatus));
			}
			@Override
			public void prepare() {
				if (cancelled) {
					if (DEBUG) {
						FileLogger.error("HttpConnectorBase",
								"ERROR before check alive quick key is "
								+ "already removed!");
					}
					alldone = true;
					resultOk = false;
					return;
				}
				if (DEBUG) {
					FileLogger.debug("HttpConnectorBase", "try verify API host for "
							+ mName + "...");
				}
				// verifyApiHost with doVerify false returns true for a cached status and skips the
				// send. Otherwise login and status are cleared, so the Login sent next decides.
				if (!(alldone = handler.verifyApiHost(this, false, false))) {
					clearLoginResult(false);
					mNatType = -1;
					mAliveStatus = AliveStatus.UNKNOWN;
				}
			}
			@Override
			public void procOnCancelled() {
				synchronized (mCheckAliveDeviceMap) {
					Endpoint cur = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if (cur == key) {
						mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
					}
				}
				if (switched && mDeviceCheckAliveListener != null) {
					mDeviceCheckAliveListener.onUpdate(HttpConnectorBase.this);
				}
			}
			@Override
			public void procOnPaused() {
				while (true) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						FileLogger.logException("HttpConnectorBase", e);
						break;
					}
					if (!paused || !workOn) {
						break;
					}
				}
			}
		})) {
			// Queuing failed, so the pending entry is removed again.
			synchronized (mCheckAliveDeviceMap) {
				mCheckAliveDeviceMap.remove(this);
			}
		}

		synchronized (mCheckAliveDeviceMap) {
			return mCheckAliveDeviceMap.containsKey(this);
		}
	}
	/**
	 * Full alive check. With skipUidProbe the request carries extra "SkipUID" and prepare probes
	 * only the configured DDNS; otherwise it runs the full host validation. Returns whether the
	 * pending entry still exists after queuing.
	 */
	protected boolean checkAliveWithExtra(Endpoint key, Handler handler,
			int procRank, final boolean skipUidProbe) {
		if (mSubclassName == null) {
			FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
			return false;
		} else {
			if (DEBUG) {
				FileLogger.debug("HttpConnectorBase",
					"send request to check alive..." + "("
						+ getDeviceName() + ")"
						+ (skipUidProbe ? " skip UID check" : ""));
			}
			synchronized (mCheckAliveDeviceMap) {
				mCheckAliveDeviceMap.put(this, key);
			}
			if (!requestProc(new ApiRequest("CheckAlive", "json/",
					(mLoginRequestCache != null ? mLoginRequestCache :
					"{\n  \"AdminUsername\" : " + JSONObject.quote(mUserName)
					+ ",\n \"AdminPassword\" : " + JSONObject.quote(mPassword) + " \n}"
					), true, handler, procRank, null, this, key,
					(skipUidProbe ? "SkipUID" : null))
			{
			@Override
			public Object post() {
				Endpoint cur;
				// The pending entry is removed only if it is still this request's own; a cancelled
				// request returns null.
				synchronized (mCheckAliveDeviceMap) {
					cur = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if (key == cur) {
						mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
					}
				}

				// return if it is cancelled
				if (cancelled) {
					if (DEBUG) {
						FileLogger.error("HttpConnectorBase",
								"check alive "
								+ getDeviceName()
								+ " already cancelled, post aborted.");
					}
					return null;
				}

				if (key != cur) {
					switched = true;
				}

				if (mAliveStatus == AliveStatus.UNKNOWN) {
					mAliveStatus = AliveStatus.ERROR;
				}
				// ERROR is re-derived from the stored Login result, as in the quick check; without
				// a tunnel center a login counts as ONLINE.
				if (mAliveStatus == AliveStatus.ERROR) {
					LoginMode loginMode;
					synchronized (mLoginMode) {
						mLoginMode.loginMode = syncLoginStatus(mTxAgent);
						loginMode = mLoginMode.loginMode;
					}

					if (DEBUG) {
						FileLogger.debug("HttpConnectorBase",
								mUID + " login mode: "
								+ getLoginModeString(loginMode));
					}
					if (loginMode != LoginMode.UNKNOWN) {
						mAliveStatus = (mTunnelCenter == null ? AliveStatus.ONLINE
								: (mTunnelCenter.isNatCompatible(mNatType) ?
								AliveStatus.RESTRICTED : AliveStatus.ONLINE));
					} else {
						if (mLinkType != LinkType.IP_DNS) {
							resetLinkType();
						} else {
							mAliveStatus = AliveStatus.OFFLINE;
						}
					}

					if (switched) {
						if (DEBUG) {
							FileLogger.debug("HttpConnectorBase",
									"switched device completes check for "
									+ handler.getDeviceTag());
						}
						if (mDeviceCheckAliveListener != null) {
							mDeviceCheckAliveListener.onUpdate(HttpConnectorBase.this);
						}
					}
				}
				if (DEBUG) {
					FileLogger.debug("HttpConnectorBase",
							mUID + " alive status: "
							+ getAliveStatusString(mAliveStatus));
				}
				new ArrayList<Integer>();
				if (mAliveStatus != AliveStatus.ERROR) {
					resultOk = true;
				}
				if (mProfileChangeListener != null) {
					mProfileChangeListener.onCheckAliveResult(HttpConnectorBase.this);
				}

				// return the connector itself with its alive status
				return key == null ? new ConnectorStatus
						(HttpConnectorBase.this, mAliveStatus)
						: new Pair(key, new ConnectorStatus
								(HttpConnectorBase.this, mAliveStatus));
			}
			@Override
			public void prepare() {
				if (cancelled) {
					if (DEBUG) {
						FileLogger.error("HttpConnectorBase",
								"ERROR before check alive key is already "
								+ "removed!");
					}
					alldone = true;
					resultOk = false;
					return;
				}

				// SkipUID path: the link falls back to UID_IP or IP_DNS, direct access is dropped,
				// and the configured DDNS is probed directly. A failed probe clears the login, and
				// no further send is made.
				boolean procSkipUidProbe = extra != null
						&& extra.equals("SkipUID");
				mAliveStatus = AliveStatus.UNKNOWN;
				mNatType = -1;
				if (procSkipUidProbe) {
					mLinkType = (isValidUid(mUID) ? LinkType.UID_IP
							: LinkType.IP_DNS);
					mDirectAccessHost = null;
					probeCancelled = false;
					if (!probeDdns(mTxAgent, mDDNS, mHostPort,
							this)) {
						clearLoginResult(false);
					}
					alldone = true;
				} else {
					// validateApiHost with mustCheckAlive true always runs a fresh validation.
					alldone = handler.verifyApiHost(this, true, true);
				}
			}
			@Override
			public void procOnCancelled() {
				// A request whose prepare already finished keeps its pending entry.
				if (alldone) {
					return;
				}
				synchronized (mCheckAliveDeviceMap) {
					Endpoint cur = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if (key == cur) {
						mCheckAliveDeviceMap.remove(HttpConnectorBase.this);
					}
				}
				if (DEBUG) {
					FileLogger.debug("HttpConnectorBase",
							"cancelled check for " + handler.getDeviceTag());
				}
				if (switched) {
					if (DEBUG) {
						FileLogger.debug("HttpConnectorBase",
								"switched device cancels check for "
								+ handler.getDeviceTag());
					}
					if (mDeviceCheckAliveListener != null) {
						mDeviceCheckAliveListener.onUpdate(HttpConnectorBase.this);
					}
				}
			}
			@Override
			public void procOnPaused() {
				while (true) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						FileLogger.logException("HttpConnectorBase", e);
						break;
					}
					if (!paused || !workOn) {
						break;
					}
				}
			}
			})) {
				synchronized (mCheckAliveDeviceMap) {
					mCheckAliveDeviceMap.remove(this);
				}
			}
			synchronized (mCheckAliveDeviceMap) {
				return mCheckAliveDeviceMap.containsKey(this);
			}
		}
	}

    /**
     * @return the unique device identification information
     */
    @Override
    public String getDeviceId() {
        return mID;
    }

    /**
     * @return the given device name when device information is available
     *      or either one of UID/DDNS information
     */
    public final String getDeviceName() {
        // The name wins, then the UID, then the DDNS; "(null)" when all are empty.
        if ( !mName.isEmpty() ) {
            return mName;
        }
        if ( !mUID.isEmpty() ) {
            return mUID;
        }
        return mDDNS.isEmpty() ? "(null)" : mDDNS;
    }

    /**
     * @return the short description of device information
     */
    public abstract DeviceInfo getDeviceProfile();

    /**
     * @return the short description of designated login profile
     */
    public abstract Credentials getLoginProfile();

    /**
     * update the device name
     * @param name Device name
     * @return True if updated is successful
     */
    protected boolean updateDeviceName(String name) {
        // Returns true for any non-empty name, even when it was already set.
        if ( name == null || name.isEmpty() ) {
            return false;
        }
        if ( !mName.equals(name) ) {
            mName = name;
        }
        return true;
    }

    /**
     * @return login mode from AP device
     */
    public LoginMode getLoginMode() {
        synchronized (mLoginMode) {
            return mLoginMode.loginMode;
        }
    }


    /**
     * update the user name and password
     * @param user Administrator login user name
     * @param pass Administrator login user password
     * @param forced True for log out tunnel before accessing the device
     * @return True if profile is updated
     */
    protected boolean updateLoginProfile(String user, String pass, boolean forced) {
        // Returns false for null or unchanged credentials. With forced, only the UID's API tunnel
        // is stopped and the login cleared, together with the cached login body.
        if ( user == null || pass == null ) {
            return false;
        }
        if ( mUserName.equals(user) && mPassword.equals(pass) ) {
            return false;
        }
        mUserName = user;
        mPassword = pass;
        if ( forced ) {
            if ( PJTunnelCenter.isValidUid(mUID) ) {
                int port = (mHostUrls.isSslApi) ? 9091 : 9090;
                if ( mTunnelCenter.getMappedPort(mUID, port) > 0 ) {
                    // Only the API tunnel of this UID is stopped.
                    mTunnelCenter.stopTunnel(mUID, port);
                }
            }
            clearLoginResult();
        }
        return true;
    }

    /**
     * @return the host URLs for HTTP connection
     */
    @Override
    public HostUrls2 getHostUrls() {
        return mHostUrls;
    }

    /**
     * @return the current alive status
     */
    public AliveStatus getAliveStatus() {
        return mAliveStatus;
    }

    /**
     * @return True if accessing with a device internet available
     */
    public final boolean isOnline() {
        // static check only (without checking login status!)
        return mAliveStatus == AliveStatus.ONLINE ||
                mAliveStatus == AliveStatus.RESTRICTED;
    }

    /**
     * @return connection mode (or DDNS information)
     */
    public final LinkType getLinkType() {
        return mLinkType;
    }

    /**
     * @return connection mode (or DDNS information)
     */
    public String getLinkTypeString() {
        // Maps the link type to a display label; UID_DDNS shows a direct-access label when a
        // direct host is set.
        switch( mLinkType ) {
            case IP_DNS:
                return "IP/DNS";
            case UID_IP:
                return "IP/DDNS(UID)";
            case UID:
                return "UID";
            case UID_LAN:
                return "UID(Local)";
            case UID_DDNS:
                if (mDirectAccessHost != null) {
                    return "UID(Direct Access)";
                } else {
                    return "UID.AcmeDDNS";
                }
            default:
                return "";
        }
    }

    /**
     * @return the UID information
     */
    public final String getDeviceUid() {
        return mUID;
    }

    /**
     * @return the model name
     */
    public final String getModelName() {
        return (mModelName == null) ? "" : mModelName;
    }

    /**
     * @return the device Token
     */
    public final String getToken() {
        return (mToken == null) ? "" : mToken;
    }

    /**
     * @return the device Name
     */
    @Override
    public String getDeviceTag() {
        return this.getDeviceName();
    }

    /**
     * @return True if the device connection is alive
     */
    @Override
    public boolean isDeviceAlive() {
        return this.isAlive();
    }

    /**
     * @return the request that is doing in HTTP thread
     */
    public String getCurrentRequestType() {
        TransferAgent tx = mTxAgent;
        // Empty when the agent is idle.
        return tx.isRequesting() ? tx.getCurrentCommand() : "";
    }


    /**
     * clear the login result to support re-login process
     */
    protected final boolean clearLoginResult() {
        return clearLoginResult(true);
    }

    /**
     * @return True if login to device (admin or sub-user)
     */
    public final boolean isLoggedIn(final boolean forced) {
        // With forced, the mode is first re-read from the stored Login result; only ADMIN and
        // GUEST count.
        synchronized (mLoginMode) {
            if (forced) {
                mLoginMode.loginMode = syncLoginStatus( mTxAgent );
            }
            return isLoggedIn(mLoginMode.loginMode);
        }
    }

    @Override
    public boolean isDeviceLoggedIn( boolean forced ) {
        return isLoggedIn(forced);
    }

    /**
     * @return True if the login mode reports an error
     */
    @Override
    public boolean isLoginError(final boolean forced) {
        // With forced, the mode is re-read from the "LoginResult" JSON field before the check.
        LoginMode mode;
        synchronized (mLoginMode) {
            if (forced) {
                mLoginMode.loginMode = resyncLoginStatus( mTxAgent );
            }
            mode = mLoginMode.loginMode;
        }
        if (DEBUG) {
            FileLogger.debug("HttpConnectorBase",
                    getDeviceName() + " (" + getDeviceId() + ")  isLoginError: login mode=" + getLoginModeString(mode));
        }
        return isLoginError(mode);
    }

    /**
     * Authentication interface (to device server API)
     * @param param parameter container as the user input
     */
    protected boolean login(
            final Object param, final String user, final String pass,
            Handler handler, int what) {
        // Queues a Login with the given account, not the stored one, and drops any cached body.
        // Returns false when no subclass is registered, the connector is not alive, or queuing
        // fails. The result message holds a Boolean, or Pair(param, Boolean).
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }

        if (!this.isAlive()) {
            return false;
        }

        if (DEBUG) {
            FileLogger.debug("HttpConnectorBase", "send request to login...(" + getDeviceName() + ')');
        }

        mLoginRequestCache = null;
        ApiRequest loginrequest = new ApiRequest(
                "Login", "json/",
                "{\n  \"AdminUsername\" : " + JSONObject.quote(user) + ",\n \"AdminPassword\" : " + JSONObject.quote(pass) + " \n}",
                true, handler, what, null, this, param
        ) {

            @Override
            public void prepare() {
                // check the device status whether ready to login
                if (HttpConnectorBase.this.validateApiHost(this, true)) {
                    alldone = true;
                    resultOk = HttpConnectorBase.this.isLoggedIn(false);
                }
            }

            @Override
            public Object post() {
                // The assignment re-reads the login result. On success the NAT type comes from the
                // tunnel center for valid UIDs (-1 otherwise) and sets ONLINE or RESTRICTED; on
                // failure the link type is reset.
                if (resultOk = isLoggedIn(true)) {
                    if (PJTunnelCenter.isValidUid(mUID)) {
                        mNatType = mTunnelCenter.getRemoteNatType(mUID);
                        if (DEBUG) {
                            FileLogger.debug("HttpConnectorBase", "NAT type:--------------- " + mNatType);
                        }
                    } else {
                        mNatType = -1;
                    }
                    mAliveStatus = (mTunnelCenter == null) ? AliveStatus.ONLINE :
                            mTunnelCenter.isNatCompatible(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;

                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", mUID + " alive status:------------- " + mAliveStatus);
                    }
                } else {
                    resetLinkType();
                }

                if (key == null) {
                    return resultOk;
                } else {
                    return new Pair(key, resultOk);
                }
            }
        };
        return requestProc(loginrequest);
    }

    /**
     * map a device port to a reachable host and report it to the listener
     * @param param the referenced object from the caller
     * @param flags running flags
     * @param port device port to be mapped
     * @param listener handler receiving the mapped host
     * @param what message code for the listener
     * @return True if the mapping is in progress or reported
     */
    protected boolean mapPort(final Object param, int flags, int port, Handler listener, int what) {
        // Reports a reachable URL for a device port as a delayed Message with obj Pair(param,
        // PortMapping). UID and UID_LAN links use an existing tunnel or LAN host at once, or queue
        // a tunnel setup. Direct links use the current URL. Returns false when nothing can be
        // reported or sent.
        if (mTunnelCenter == null) {
            return false;
        }
        final LinkType linkType = mLinkType;
        if (linkType != LinkType.IP_DNS && linkType != LinkType.UID_DDNS && linkType != LinkType.UID_IP) {
            if (!PJTunnelCenter.isValidUid(mUID)) {
                return false;
            }
            final LinkType currentType = mLinkType;
            if (currentType == LinkType.UID) {
                int localPort = mTunnelCenter.getMappedPort(mUID, port);
                if (localPort > 0) {
                    String localHost = "127.0.0.1:" + localPort;
                    String mapHost = mHostUrls.getProtocol(port) + "://" + localHost + "/";
                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "mapPort for " + mUID + " (" + port + "): maphost=" + mapHost);
                    }
                    if (listener != null) {
                        Message message = new Message();
                        message.what = what;
                        message.obj = new Pair(param, new PortMapping(port, param, flags, mapHost));
                        // Messages are posted with a 100 ms delay; a refused post returns false.
                        if (listener.sendMessageDelayed(message, 100L)) {
                            return true;
                        }
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "ERROR send message delayed for mapport!");
                        }
                    }
                    return false;
                }
            } else if (currentType == LinkType.UID_LAN) {
                if (!mHostUrls.isPortListed(port)) {
                    return false;
                }
                String lanHost = mLanHost;
                if (lanHost != null && lanHost.length() > 0) {
                    if (listener != null) {
                        String protocol = mHostUrls.getProtocol(port);
                        String localHost = mLanHost + ":" + port;
                        String mapHost = protocol + "://" + localHost + "/";
                        if (DEBUG) {
                            FileLogger.debug("HttpConnectorBase", "mapPort: maphost=" + mapHost);
                        }
                        Message message = new Message();
                        message.what = what;
                        message.obj = new Pair(param, new PortMapping(port, param, flags, mapHost));
                        if (listener.sendMessageDelayed(message, 100L)) {
                            return true;
                        }
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "ERROR send message delayed for mapport!");
                        }
                    }
                    return false;
                }
            }
            if (!mHostUrls.isPortListed(port)) {
                return false;
            }
            PortMapping mapping = new PortMapping(port, param, flags);
            // Tagged Login with no body and no retry, but prepare sets alldone, so no HTTP is
            // sent; the request only runs the tunnel setup on the worker thread.
            return requestProc(new ApiRequest("Login", "json/", null, false, listener, what, null, this, mapping) {

                @Override
                public void prepare() {
                    PortMapping mapping = (PortMapping) key;
                    if (mapping != null) {
                        int[] defaultPortList = handler.getHostUrls().getDefaultPortList();
                        int retries = 0;
                        // retry the tunnel setup a few times before giving up
                        while (!HttpConnectorBase.this.setupTunnel(defaultPortList, this)) {
                            try {
                                Thread.sleep(100L);
                                if (++retries > 3) {
                                    break;
                                }
                            } catch (Exception e) {
                                FileLogger.logException("HttpConnectorBase", e);
                                break;
                            }
                        }
                    }
                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "setup tunnel for " + mUID + ":" + mapping.kind + " done.");
                    }
                    resultOk = true;
                    alldone = true;
                }

                @Override
                public Object post() {
                    PortMapping mapping = (PortMapping) key;
                    if (mapping == null) {
                        return null;
                    }
                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "map port (" + mUID + ":" + mapping.kind + ")");
                    }
                    // The URL is read after setup and is null when the tunnel did not map the
                    // port; the result is Pair(payload, mapping), or the mapping alone.
                    mapping.message = handler.getHostUrls().getUrl(mapping.kind);
                    Object payload = mapping.payload;
                    return (payload != null) ? new Pair(payload, mapping) : mapping;
                }
            });
        }
        String url = mHostUrls.getUrl(port);
        if (url == null) {
            return false;
        }
        if (listener != null) {
            Message message = new Message();
            message.what = what;
            message.obj = new Pair(param, new PortMapping(port, param, flags, url));
            if (DEBUG) {
                FileLogger.debug("HttpConnectorBase", "mapPort: maphost=" + url);
            }
            if (!listener.sendMessageDelayed(message, 100L)) {
                if (DEBUG) {
                    FileLogger.error("HttpConnectorBase", "ERROR send message delayed for mapport!");
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * @return the mapped tunnel port for UID link, or -1 if not available
     */
    protected int getMappedPort(int port) {
        // Only UID links with a valid UID have tunnel ports; every other case gives -1.
        if (mLinkType == LinkType.UID && mTunnelCenter != null) {
            if (!PJTunnelCenter.isValidUid(mUID)) {
                return -1;
            }
            return mTunnelCenter.getMappedPort(mUID, port);
        }
        return -1;
    }

    @Override
    public boolean onLoginError(ApiRequest request, boolean skipValidation) {
        // Unless skipValidation, validateApiHost runs first, and a true result means no relogin. A
        // cancelled request also returns false; otherwise relogin decides.
        if (request != null && request.handler != null) {
            if (!skipValidation && validateApiHost(request, true) || request.isCancelled()) {
                return false;
            }
            return relogin(request);
        }
        return false;
    }

    protected boolean checkAliveWithExtra(final Endpoint endpoint, final String cachedLoginseq,
                                          final Handler listener, int what, boolean forceLogin) {
        // Stores the cached login body for later requests, then starts the full alive check.
        mLoginRequestCache = cachedLoginseq;
        return checkAliveWithExtra(endpoint, listener, what, forceLogin);
    }

    protected boolean validateApiHost( final ApiRequest request, final String cachedLoginseq, boolean login ) {
        // Stores the cached login body, then validates.
        mLoginRequestCache = cachedLoginseq;
        return validateApiHost(request, login);
    }


    /**
     * re-login authentication whenever timeout occurred
     */
    protected final boolean relogin(ApiRequest request) {
        // Clears and resends Login up to three times, stopping early on a login error or cancel.
        // On success it sets the NAT type and ONLINE or RESTRICTED. Returns the cached login state
        // when no attempt succeeded.
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }
        if (DEBUG) {
            FileLogger.debug("HttpConnectorBase", "start re-login now... " + mHostUrls.getApiUrl());
        }

        int numretries = 0;
        do {
            // abandon previous results without checking
            clearLoginResult(false);

            // login to gain the permission with admin account
            final TransferAgent tx = mTxAgent;
            String loginseq = (mLoginRequestCache == null) ?
                    "{\n  \"AdminUsername\" : " + JSONObject.quote(mUserName) + ",\n \"AdminPassword\" : " + JSONObject.quote(mPassword) + " \n}" :
                    mLoginRequestCache;

            if (tx.sendRequest(null, "Login", "json/", loginseq,
                    request.sockTimeout, request.connTimeout, request.waittimeout)) {
                tx.cancel( "Login" );
            }
            tx.handleResponse( "Login" );

            if (request.isCancelled()) {
                return false;
            }
            final boolean result = isLoggedIn(true);
            if (result) {
                if (mTunnelCenter != null) {
                    mNatType = mTunnelCenter.getRemoteNatType(mUID);
                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "mNatType: " + mNatType);
                    }
                    mAliveStatus = mTunnelCenter.isNatCompatible(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                } else {
                    mAliveStatus = AliveStatus.ONLINE;
                }
                if (DEBUG) {
                    FileLogger.debug("HttpConnectorBase", mUID + " NatDetect: " + mAliveStatus);
                }
                return true;
            }
        } while (!isLoginError(mLoginMode.loginMode) && ++numretries < 3);

        // final check of the cached login status
        return isLoggedIn(false);
    }

    @Override
    public boolean stopHttpRequest( String cgiCommand ) {
        // Processes the agent's response for the command, as handleHttpEvent expects after each
        // send.
        return mTxAgent.handleResponse(cgiCommand);
    }

    @Override
    public Object getHttpResultObject() {
        return mTxAgent.postResult;
    }

    @Override
    public String getHttpResponseData() {
        // Empty string when the current command has no response data.
        TransferAgent tx = mTxAgent;
        String response = tx.getResponseData( tx.getCurrentCommand() );
        return (response == null) ? "" : response;
    }

    @Override
    public String getHttpResult(String cgiCommand) {
        // Empty string when the command has no result, so callers can use equals without a null
        // check.
        String result = mTxAgent.getResult(cgiCommand);
        return (result == null) ? "" : result;
    }

    /**
     * send the API request to HTTP host
     * @return True if HTTP request executed
     */
    @Override
    public boolean sendHttpRequest(String cgiCommand, String address, String cgi,
            String postCommand, int sockTimeout, int connTimeout, int waittimeout) {
        // Passes every argument unchanged to the agent in the same order.
        return mTxAgent.sendRequest(cgiCommand, address, cgi, postCommand, sockTimeout, connTimeout, waittimeout);
    }

    /**
     * creates the host URL set for the given host
     * @param host the device host
     */
    protected abstract HostUrls2 createHostUrls(String host);

    /**
     * called when a tunnel of the device is shut down
     */
    protected abstract void onTunnelShutdown( int tunnelPort );

    /**
     * repair broken connection
     * @return True if re-connection is successful
     */
    protected boolean reconnectDevice() {
        // Only valid UIDs reconnect; the current UID and DDNS are reapplied with no port change.
        if ( PJTunnelCenter.isValidUid(mUID) ) {
            return reconnectDevice(mUID, mDDNS, null);
        }
        return false;
    }

    /**
     * repair broken connection
     * @param uid the UID parameter update
     * @param ddns the DDNS URL parameter update
     * @param port the DDNS port parameter update
     * @return True if re-connection is successful
     */
    protected boolean reconnectDevice(String uid, String ddns, String port) {
        // Applies a new UID, DDNS or port and refreshes the profile when something changed.
        // Returns false only when neither the given nor the current UID is valid and the host or
        // port is missing; otherwise true, even with no change.
        final boolean validuid = PJTunnelCenter.isValidUid( uid );
        final boolean uidnotempty = PJTunnelCenter.isValidUid(mUID);
        boolean changed = false;

        if (DEBUG) {
            FileLogger.debug("HttpConnectorBase", "update device profile for " + getDeviceName() + ": "
                    + uid + ", " + ddns + ":" + port);
        }

        String host = HostUrls2.parseDdnsUrl(ddns);
        int p;
        try {
            p = Integer.valueOf(port);
        } catch (Exception e) {
            p = -1;
        }
        if ( !validuid && !uidnotempty ) {
            if (host.isEmpty() || p <= 0) {
                // empty DDNS and UID does not trigger any update
                if ( DEBUG ) {
                    FileLogger.warn("HttpConnectorBase", "no update for invalid DDNS " + ddns + ":" + port + " with empty UID!");
                }
                return false;
            }
        }

        // A new UID unregisters the old one. The old API tunnel is stopped only when this was that
        // UID's only connector, and the LAN and direct hosts are cleared.
        if ( validuid && !mUID.equals(uid) ) {
            if ( uidnotempty ) {
                int mappingcode = removeConnectorInUidmap(this);
                int apiPort = (mHostUrls.isSslApi) ? 9091 : 9090;
                if( mTunnelCenter != null && mappingcode == 0 ) {
                    if ( mTunnelCenter.getMappedPort(mUID, apiPort) > 0 ) {
                        if ( DEBUG ) {
                            FileLogger.info("HttpConnectorBase", "remove tunnel: stop tunnels of " + mUID);
                        }

                        mTunnelCenter.stopTunnel(mUID, apiPort);
                    }
                }
            }
            mLanHost = null;
            mDirectAccessHost = null;
            mUID = uid;
            changed = true;
        }
        if ( !mDDNS.equals(host) ) {
            // A DDNS change forces a refresh only for IP_DNS connectors.
            changed = changed || mLinkType == LinkType.IP_DNS;
            mDDNS = host;
        }
        // A port change is applied only for IP_DNS connectors.
        if ( p > 0 && p != mHostUrls.getApiPort(-1) && mLinkType == LinkType.IP_DNS ) {
            mHostPort = p;
            mHostUrls.updateApiPort(p);
            changed = true;
        }
        if (changed) {
            // A valid UID re-registers the connector in uidMap and takes status from its peers.
            refreshDeviceProfile(validuid);
        }

        return true;
    }

    public final boolean hasValidDdns() {
        // True only with a positive port and a non-empty DDNS.
        return (mHostPort > 0 && !mDDNS.isEmpty());
    }

    public final boolean isAlive() {
        // Every connector, IP/DNS ones included, counts as dead while the tunnel center is missing
        // or inactive.
        if (mTunnelCenter == null || !mTunnelCenter.isActive()) {
            return false;
        }
        return !isRemoved;
    }


    public final boolean isSameProfile( String uid, String ddns ) {
        if (uid == null || uid.length() == 0 ) {
            String s = (mDDNS.endsWith("/")) ? mDDNS.substring(0, mDDNS.length() - 1) : mDDNS;
            String r = (ddns == null) ? null : (ddns.endsWith("/")) ? ddns.substring(0, ddns.length() - 1) : ddns;

            return r != null && r.equals(s);
        } else {
            // match by UID when given
            return uid.equals(mUID);
        }
    }

    /**
     * terminate all connections for the device
     */
    protected final void resetConnection() {
        // Clears login, resets the link type, stops the API tunnel for valid UIDs and drops direct
        // access settings.
        clearLoginResult(false);
        resetLinkType();

        if ( PJTunnelCenter.isValidUid(mUID) ) {
            stopTunnel();
        }
        if( mDirectAccessHost != null ) {
            mDirectAccessHost = null;
            mDirectAccessPort = -1;
            mPortmap = null;
        }
    }

    /**
     * stop the device connection
     */
    public final void stopTunnel() {
        // Stops only the API tunnel, 9091 for SSL else 9090, and clears the LAN host and error
        // message.
        if( mTunnelCenter != null ) {
            mTunnelCenter.stopTunnel(mUID, (mHostUrls.isSslApi) ? 9091 : 9090);
        }
        mLanHost = null;
        mErrorCode = 2;
        mErrorMsg = null;
    }

    /**
     * Returns true when no Login needs to be sent: the connector is already logged in, or the UID
     * validation ended with a result. Non-UID or localOnly connectors get IP-based URLs and false,
     * so the caller sends Login.
     */
    protected boolean validateApiHost(ApiRequest request, boolean mustCheckAlive) {
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }

        if (mustCheckAlive || !isLoggedIn(false)) {
            if (TransferAgent.useFakeResponse)
                return false;
            if (!initSSLType) {
                initSSLType = true;
                validateSSLType(false);
            }

            if (localOnly || PJTunnelCenter.isValidUid(mUID) == false) {
                mLinkType = PJTunnelCenter.isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                // re-validate host
                String apiUrl = mHostUrls.getApiUrl();
                // URLs are rebuilt from mDDNS only when the API URL is null, or empty without
                // localOnly.
                if (apiUrl == null || (!localOnly && apiUrl.isEmpty())) {
                    HostUrls2.ParsedUrl parsedUrl = HostUrls2.parseUrl(mDDNS, null, -1);
                    mHostUrls.initApiUrl(mDDNS);
                    if (mHostUrls.apiPort <= 0)
                        mHostUrls.apiPort = (mHostPort > 0) ? mHostPort : 9090;
                    if (mHostPort <= 0)
                        mHostPort = mHostUrls.apiPort;
                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "validateApiHost (" + request.tag + "): " + mHostUrls.apiHost + ":" + mHostUrls.apiPort + " (" + this.mHostPort + ")" + (mHostUrls.isSslApi ? " SSL" : ""));
                    }
                    for (int port : mHostUrls.getDefaultPortList()) {
                        // Other default ports point at the DDNS host on their own port number, so
                        // port 8080 becomes "<protocol>://<host>:8080/".
                        if (port > 0 && port != 9091 && port != 9090 && port != mHostUrls.apiPort && parsedUrl != null)
                            mHostUrls.setUrl(port, String.format(Locale.US, "%s://%s:%d/", mHostUrls.getProtocol(port), parsedUrl.host, port));
                    }
                    if (DEBUG)
                        FileLogger.debug("HttpConnectorBase", "validate API host IP-DDNS (" + mName + "): " + mHostUrls.getApiUrl());
                }
                return false;
            }
            else {
                clearLoginResult(false);
                // init API host
                mHostUrls.initApiUrl(mDDNS);
                if (mHostUrls.apiPort <= 0)
                    mHostUrls.apiPort = (mHostPort > 0) ? mHostPort : 9090;

                if (mHostPort <= 0)
                    mHostPort = mHostUrls.apiPort;

                if (DEBUG)
                    FileLogger.debug("HttpConnectorBase", "reset host for " + mDDNS + ":" + mHostPort);
                return validateApiHostSynchronously(request);
            }
        }
        else {
            String apiUrl = mHostUrls.getApiUrl();
            // we already logged in (do not switch UID to LAN/IP)
            if (getLinkType() == LinkType.UID && !apiUrl.contains("127.0.0.1")) {
                // should never be here, let's correct it now
                if (DEBUG)
                    FileLogger.info("HttpConnectorBase", getDeviceName() + " is logged in with IP/DNS in type UID, correct it now...");
                mLinkType = isSenaoUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
            }

            if (DEBUG)
                FileLogger.debug("HttpConnectorBase", "validate API host: already logged in (type=" + getLinkTypeString() + ") " + apiUrl + ".");
            return true;
        }
    }

    @Override
    public boolean verifyApiHost(ApiRequest apiRequest, boolean checkAlwaysOffline, boolean doVerify) {
        // doVerify runs the full validation. Otherwise a cached status returns true. Non-UID
        // connectors get IP-based URLs and false, and non-UID links false. A UID link asks the
        // tunnel center for an online check, retried every 300 ms, and returns true for ONLINE or
        // RESTRICTED.
        if (doVerify) {
            return validateApiHost(apiRequest, checkAlwaysOffline);
        }
        if (TransferAgent.useFakeResponse)
            return true;
        // check login first
        if (!checkAlwaysOffline) {
            if (isLoggedIn(false)) {
                String apiUrl = mHostUrls.getApiUrl();
                if (getLinkType() == LinkType.UID && !apiUrl.contains("127.0.0.1")) {
                    if (DEBUG)
                        FileLogger.info("HttpConnectorBase", getDeviceName() + " is logged in with IP/DNS (" + apiUrl + ") in type UID, correct it now...");
                    mLinkType = isSenaoUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                }
                mAliveStatus = (mTunnelCenter != null && mTunnelCenter.isNatCompatible(mNatType)) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
            }

            if (this.mAliveStatus != AliveStatus.UNKNOWN) {
                if (DEBUG)
                    FileLogger.debug("HttpConnectorBase", "verify API host: alive status=" + getAliveStatusString(mAliveStatus));

                return true;
            }
        }

        if (!PJTunnelCenter.isValidUid(mUID)) {
            // try to identify API's host
            if (mLinkType != LinkType.IP_DNS)
                mLinkType = LinkType.IP_DNS;
            if (DEBUG)
                FileLogger.debug("HttpConnectorBase", "verify with IP-DNS host: " + mDDNS + " (" + mHostPort + ")");

            HostUrls2.ParsedUrl parsedUrl = HostUrls2.parseUrl(mDDNS, null, -1);

            mHostUrls.initApiUrl(mDDNS);
            // update apiPort now for DDNS with port
            if (mHostUrls.apiPort <= 0)
                mHostUrls.apiPort = mHostPort > 0 ? mHostPort : (parsedUrl == null ? 9090 : (parsedUrl.port > 0 ? parsedUrl.port : 9090));
            if (mHostPort <= 0)
                mHostPort = mHostUrls.apiPort;
            // SSL follows port 9091 exactly.
            mHostUrls.isSslApi = mHostPort == 9091;
            int[] list = mHostUrls.getDefaultPortList();
            for (int i = 0; i < list.length; i++) {
                if (list[i] > 0 && list[i] != 9091 && list[i] != 9090 && list[i] != mHostUrls.apiPort && parsedUrl != null)
                    mHostUrls.setUrl(list[i], String.format(Locale.US, "%s://%s:%d", mHostUrls.getProtocol(list[i]), parsedUrl.host, list[i]));
            }

            if (DEBUG) {
                FileLogger.debug("HttpConnectorBase", "update IP-DNS host: " + mHostUrls.getApiUrl());
            }
            return false;
        }

        if (mLinkType != LinkType.UID) {
            if (DEBUG)
                FileLogger.debug("HttpConnectorBase", "skip verify host without tunnel.");
            return false;
        }

        mErrorCode = -1;
        mErrorMsg = null;
        // retry the tunnel request until it is accepted, cancelled or the tunnel center stops
        while (!mTunnelCenter.checkDeviceAlive(mUID, mHostUrls.isSslApi ? 9091 : 9090, mTunnelResultHandler)
                && !apiRequest.isCancelled() && isTunnelCenterAlive()) {
            try {
                Thread.sleep(300L);
            } catch (Exception e) {
                FileLogger.logException("HttpConnectorBase", e);
                break;
            }
            if (apiRequest.isCancelled() || !isTunnelCenterAlive())
                break;
        }
        if (apiRequest.isCancelled() && isTunnelCenterAlive())
            mTunnelCenter.cancelRequest(mUID, PJTunnelCenter.RequestType.DEVICE_ONLINE);

        // When no status came back from the check, the result is ERROR.
        if (mAliveStatus == AliveStatus.UNKNOWN)
            mAliveStatus = AliveStatus.ERROR;

        return mAliveStatus == AliveStatus.ONLINE || mAliveStatus == AliveStatus.RESTRICTED;
    }

    @Override
    public void waitForHttpResponse(String request) {
        // Calls the agent's cancel for the command, as handleHttpEvent expects after each send.
        mTxAgent.cancel(request);
    }

    /**
     * Two-value result carried in Message.obj, usually the caller's key with the result.
     */
    public static final class Pair
    {
        public final Object first;
        public final Object second;

        public Pair(Object a, Object b) {
            this.first = a;
            this.second = b;
        }
    }

    /**
     * Caller's key with a success flag, used by requestSimpleProc.
     */
    public static final class FlaggedValue
    {
        public final Object value;
        public final boolean enabled;

        public FlaggedValue(Object object, boolean flag) {
            this.value = object;
            this.enabled = flag;
        }
    }

    /**
     * Connector with its alive status at the time of the result; connector is null for
     * unregistered UIDs.
     */
    public static class ConnectorStatus
    {
        public final HttpConnectorBase connector;
        public final AliveStatus status;

        public ConnectorStatus(HttpConnectorBase connector, AliveStatus status) {
            this.connector = connector;
            this.status = status;
        }
    }

    /**
     * One queued operation. The worker or an alive-check thread calls prepare, the send loop and
     * post, and the fields below steer that run. Callers and cancel methods change its flags from
     * other threads.
     */
    public static class ApiRequest
    {
        public final String path;
        public final String request;
        public final String tag;
        public final String requestType;
        public final boolean rooted;

        /**
         * Used as Message.what for the result, so callers can tell requests apart.
         */
        public final int callbackId;
        /**
         * Send attempts: 3 with retry, 1 without. Values below 1 allow one pass.
         */
        public final int tryTime;
        public final int waittimeout;

        public final int connTimeout;
        public final int sockTimeout;
        /**
         * The Handler is held weakly, so a queued request does not keep a finished caller alive;
         * collected handlers get no result.
         */
        public final WeakReference<Handler> callback;
        /**
         * Caller's object echoed in the result and used as the pending-map key by alive checks.
         */
        public final Object key;
        public String extra;
        public final DeviceApi handler;
        public final LoginErrorListener errorHandler;
        /**
         * Set when the result must not reach the callback; post still runs.
         */
        public boolean switched;
        public boolean paused;
        public boolean resultOk;
        /**
         * Set by prepare to skip the send loop and keep its own resultOk.
         */
        public boolean alldone;

        /**
         * Requests stop at their next check; only paused requests are reset and rerun.
         */
        public boolean cancelled;
        /**
         * The url parameter becomes path, and requestType, extra and rooted default to null, null
         * and false.
         */
        public ApiRequest(String tag, String url, String request, Handler callback, int callbackId, LoginErrorListener errorHandler, DeviceApi handler, Object key, int queryTries, int sockTimeouts, int connTimeouts) {
            this(null, tag, url, request, callback, callbackId, errorHandler, handler, key, null, queryTries, sockTimeouts, connTimeouts, -1, false);
        }
        public ApiRequest(String tag, String url, String request, Handler callback, int callbackId, LoginErrorListener errorHandler, DeviceApi handler, Object key, int queryTries, int sockTimeouts, int connTimeouts, int waittimeout) {
            this(null, tag, url, request, callback, callbackId, errorHandler, handler, key, null, queryTries, sockTimeouts, connTimeouts, waittimeout, false);
        }
        public ApiRequest(String requestType, String tag, String url, String request, Handler callback, int callbackId, LoginErrorListener errorHandler, DeviceApi handler, Object key, String extra, int queryTries, int sockTimeouts, int connTimeouts, int waittimeout, boolean rooted) {
            this.callback = new WeakReference<>(callback);
            this.callbackId = callbackId;
            this.switched = false;
            this.paused = false;
            this.resultOk = false;
            this.alldone = false;
            this.cancelled = false;
            this.tag = tag;
            this.path = url;
            this.request = request;
            this.requestType = requestType;
            this.tryTime = queryTries;
            this.errorHandler = errorHandler;
            this.handler = handler;
            this.key = key;
            this.extra = extra;
            this.waittimeout = waittimeout;
            this.sockTimeout = sockTimeouts;
            this.connTimeout = connTimeouts;
            this.rooted = rooted;
        }
        public ApiRequest(String requestType, String tag, String url, String request, boolean retry, Handler callback, int callbackId, LoginErrorListener errorHandler, DeviceApi handler, Object key) {
            // retry gives 3 tries, otherwise 1; -1 timeouts leave the agent's defaults in place.
            this(requestType, tag, url, request, callback, callbackId, errorHandler, handler, key, null, retry ? 3 : 1, -1, -1, -1, false);
        }
        public ApiRequest(String tag, String url, String request, boolean retry, Handler callback, int callbackId, LoginErrorListener errorHandler, DeviceApi handler, Object key) {
            this(null, tag, url, request, callback, callbackId, errorHandler, handler, key, null, retry ? 3 : 1, -1, -1, -1, false);
        }
        public ApiRequest(String tag, String url, String request, boolean retry, Handler callback, int callbackId, LoginErrorListener errorHandler, DeviceApi handler, Object key, String extra) {
            this(null, tag, url, request, callback, callbackId, errorHandler, handler, key, extra, retry ? 3 : 1, -1, -1, -1, false);
        }

        public final boolean isCancelled() {
            // A global shutdown counts as cancelled for every request.
            return !workOn || this.cancelled;
        }
        public final boolean isPaused() {
            return this.paused;
        }
        public void procOnCancelled() {
        }
        public void procOnPaused() {
            // The default hook lifts the pause at once, so the base loop resumes immediately.
            this.paused = false;
        }
        public void prepare() {
            // do nothing
        }
        public Object post() {
            // Default post returns null, which is sent to the callback as obj.
            return null;
        }
    }
}
