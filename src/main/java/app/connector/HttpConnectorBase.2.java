package app.connector;

import android.os.Handler;
import app.logging.FileLogger;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

// Base class of the HTTP connectors: registration, alive checks, login state and lookup by UID.
public abstract class HttpConnectorBase implements DeviceApi, LoginErrorListener
{
    protected String mID = null;
    protected String mUID, mDDNS, mName = null;
    protected LinkType mLinkType;
    protected TransferAgent mTxAgent;

    public enum LinkType
    {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN,
    }

    public enum LoginMode
    {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN,
    }

    public enum AliveStatus
    {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE,
    }

    public static final class Pair
    {
        public final Object first;
        public final Object second;

        public Pair(Object o1, Object o2)
        {
            first = o1;
            second = o2;
        }
    }

    public static class ConnectorStatus
    {
        public final HttpConnectorBase connector;
        public final AliveStatus status;

        public ConnectorStatus(HttpConnectorBase connector, AliveStatus status)
        {
            this.connector = connector;
            this.status = status;
        }
    }

    /**
     * Registers endpoints by UID and queues a single "CheckAliveList" request. Returns false when
     * nothing was queued. The request's key is the uids array, read back in post, prepare and
     * procOnCancelled.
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

        // One null or invalid UID aborts the whole list before anything is registered.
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
            // Endpoints are paired with UIDs by index, so endpoints needs at least uids.length
            // entries. For a repeated UID the later endpoint replaces the earlier one.
            for (int i = 0; i < uids.length; i ++)
                mCheckAliveDeviceMap.put(uids[i], endpoints[i]);
        }

        ApiRequest apiRequest = new ApiRequest("CheckAliveList", null, null, true, handler, startId, null, null, uids)
        {
            @Override
            public Object post()
            {
                String[] uids = (String[])key;
                Endpoint[] endpoints = new Endpoint[uids.length];

                synchronized (mCheckAliveDeviceMap)
                {
                    for (int i = 0; i < uids.length; i ++)
                    {
                        // Each UID is taken out of the pending map exactly once. A missing entry
                        // means a cancel or another request already took it, and that sets
                        // switched. With switched set, listeners are told about each connector and
                        // no result Pair is returned.
                        endpoints[i] = mCheckAliveDeviceMap.remove(uids[i]);

                        if (endpoints[i] == null)
                            switched = true;
                    }
                }

                // The pending entries are removed before this check, so a cancelled request still
                // clears its own map entries.
                if (cancelled)
                {
                    if (DEBUG) FileLogger.error(TAG, "ERROR check alive list key is already removed!");
                    resultOk = false;
                    return null;
                }

                ArrayList<ConnectorStatus> connectors = new ArrayList<>();
                HashMap<String, Integer> map = new HashMap<>();

                // Records the first index of each UID, so a UID repeated in the list is checked
                // only once.
                for (int i=0; i < uids.length; i ++)
                {
                    if (!map.containsKey(uids[i]))
                        map.put(uids[i], i);
                }

                for (int i=0; i < uids.length; i ++)
                {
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

                    // Only the first occurrence of a UID runs the check and copies the result to
                    // the other connectors sharing that UID. Later duplicates just report cb's
                    // status, which was already computed.
                    if (offset == i)
                    {
                        // if here - check the 1st connector and sync result to the rests
                        if (cb.mAliveStatus == AliveStatus.UNKNOWN)
                            cb.mAliveStatus = AliveStatus.ERROR;

                        LoginMode expectedLoginMode;

                        // UNKNOWN was turned into ERROR just above, so a connector never checked
                        // before also has its login state re-synced here.
                        if (cb.mAliveStatus == AliveStatus.ERROR)
                        {
                            synchronized (cb.mLoginMode)
                            {
                                cb.mLoginMode.loginMode = syncLoginStatus(cb.mTxAgent);
                                expectedLoginMode = cb.mLoginMode.loginMode;
                            }

                            // A known login mode gives RESTRICTED when the tunnel center finds the
                            // NAT type compatible, otherwise ONLINE. With an unknown login mode,
                            // only IP_DNS connectors are marked OFFLINE here; the other link types
                            // get resetLinkType instead.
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

                        if (switched && mDeviceCheckAliveListener != null)
                            mDeviceCheckAliveListener.onUpdate(cb);

                        // Other connectors of the same UID copy cb's alive status. If their login
                        // mode differs, they also copy cb's "Login" response data along with the
                        // mode.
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

                // When switched, nothing is returned and resultOk keeps whatever value it had.
                if (switched)
                    return null;

                AliveStatus[] aliveStatus = null;

                // connectors gets exactly one entry per UID, including the UNKNOWN placeholders,
                // so aliveStatus[i] lines up with uids[i] and endpoints[i]. An empty list leaves
                // aliveStatus null and resultOk untouched.
                if (connectors.size() > 0)
                {
                    resultOk = true;
                    aliveStatus = new AliveStatus[connectors.size()];

                    for (int i=0; i < connectors.size(); i ++)
                        aliveStatus[i] = connectors.get(i).status;
                }

                // first is the Endpoint array and second the AliveStatus array, both indexed like
                // uids.
                return new Pair(endpoints, aliveStatus);
            }

            @Override
            public void prepare()
            {
                String[] uids = (String[])key;

                if (cancelled)
                {
                    if (DEBUG) FileLogger.error(TAG, "ERROR before check alive list key is already removed!");
                    alldone = true;
                    resultOk = false;
                    return;
                }

                // This is a non-forced clear. A connector busy with a request keeps its login
                // response data, but its login mode is still set to UNKNOWN.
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

                // Blocks until the tunnel center accepts the list, the request is cancelled, or
                // the center stops. resultOk is set true whatever this returns.
                checkDeviceAliveList(this, uids);
                resultOk = true;
                alldone = true;
            }

            @Override
            public void procOnCancelled()
            {
                // cancelled, remove pending map entries
                String[] uids = (String[])key;
                Endpoint[] endpoints = new Endpoint[uids.length];

                synchronized (mCheckAliveDeviceMap)
                {
                    for (int i = 0; i < uids.length; i++)
                        endpoints[i] = mCheckAliveDeviceMap.remove(uids[i]);
                }

                // Listeners are notified on cancel only when switched is set.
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
                // Polls every 100 ms while paused and workOn. An interrupt or any other exception
                // ends the wait early.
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

        // If the request is not accepted, the entries put above are removed so no endpoints stay
        // pending.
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

    private static boolean checkDeviceAliveList(ApiRequest apiRequest, String[] uids)
    {
        if (mSubclassName == null)
        {
            FileLogger.error(TAG, "ERROR no subclass registration!");
            return false;
        }

        boolean success = false;

        // Retries every 300 ms until the tunnel center accepts the list. Gives up once the request
        // is cancelled or the tunnel center is no longer alive.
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

        // A cancelled request withdraws its UIDs from the tunnel center, but only while the center
        // is alive to take the call.
        if (apiRequest.isCancelled() && isTunnelCenterAlive())
            mTunnelCenter.cancelListRequest(uids);

        return success;
    }

    private static HttpConnectorBase[] getConnectorsByUid(String uid)
    {
        if (!PJTunnelCenter.isValidUid(uid))
            return null;

        synchronized (uidMap)
        {
            // uidMap holds a single connector for a UID, or an ArrayList when several share it. A
            // new array is returned so callers can iterate outside the lock.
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

                // Only connectors that are idle, logged in or in login error, and without an
                // active tunnel get here.
                cb.resetConnection();
            }
        }
    }

    // force: also drops the cached login request and clears even while a request is in progress
    private final boolean clearLoginResult(boolean force)
    {
        // The mode is reset before the busy check, so a false return still leaves the mode UNKNOWN
        // while the response data is kept.
        synchronized (mLoginMode)
        {
            mLoginMode.loginMode = LoginMode.UNKNOWN;
        }

        if (!force && mTxAgent.isBusy())
        {
            FileLogger.info(TAG, "cannot clear login result, " + mTxAgent.getCurrentRequest() + " in progress...");
            return false;
        }

        if (force)
            mLoginRequestCache = null;

        mTxAgent.clearResponseData("Login", true);
        return true;
    }

    public static void closeTunnels()
    {
        // release all tunnels
        if (mTunnelCenter != null && mTunnelCenter.isActive())
            mTunnelCenter.stopTunnels();
    }

    protected static void configConnectionType(boolean sio, boolean phe)
    {
        mTunnelOnly = sio;
        mIpDnsOnly = phe;
    }

    private static HttpConnectorBase createConnector(DeviceInfo di, Credentials credential)
    {
        if (DEBUG) FileLogger.debug(TAG, "create connector of " + mSubclassName + " for " + di.uid + " (" + di.aport + ")");

        Class c;

        try
        {
            // Needs mSubclassName set and a public (DeviceInfo, Credentials) constructor on that
            // class. Any reflection failure is logged and gives null.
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
        // as must not be null, since switching on a null enum throws NullPointerException.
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

    private static ApiRequest getCheckAliveRequest(HttpConnectorBase cb)
    {
        if (!isAliveChecking())
            return null;

        boolean vendorDevice = PJTunnelCenter.isVendorDevice(cb.mUID);

        synchronized (mCheckAliveTasks)
        {
            for (ApiRequest request : mCheckAliveTasks.keySet())
            {
                // List requests match a connector by UID only for vendor devices. Any other
                // request matches when its handler is the connector itself.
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
        // Month and day are padded to two digits but the year is not. Month 5 and day 7 append
        // "0507" after the year.
        String str = month >= 10? "" + month : "0" + month;
        return "" + year + str + (day >= 10? "" + day : "0" + day);
    }

    public static int getDeviceCheckListLimit()
    {
        return 5;
    }

    protected static HttpConnectorBase getDummyInstance(boolean multiPort)
    {
        if (DEBUG) FileLogger.info(TAG, "create dummy connector");

        String name;

        // generate a key first
        int index = 0;

        synchronized (registrationMap)
        {
            // Takes the first free key in the order "dummy", "dummy-1", "dummy-2" and so on.
            do
            {
                name = "dummy" + (index == 0? "" : "-" + index);
                if (registrationMap.get(name) == null)
                    break;

                index++;

            } while (true);
        }

        // Port 9091 for multiPort, otherwise 9090.
        HttpConnectorBase cb = createConnector(new DeviceInfo(null, null, "" + (multiPort? 9091 : 9090), name, null), null);
        synchronized (registrationMap)
        {
            registrationMap.put(cb.mID, cb);
        }

        // The first dummy only sets the flag. Each later one also removes from the registration
        // map every connector that TransferAgent.isUnused reports.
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

    public static String getEventLog()
    {
        String eventStr = null;
        // Entries are joined by a blank line; an empty log gives "".
        for (String s : mEventLog)
        {
            if (eventStr == null)
                eventStr = s;
            else
                eventStr += "\n" + "\n" + s;
        }

        return eventStr == null? "" : eventStr;
    }

    public static String getEventLogByTag(String type)
    {
        String eventStr = null;
        for (String s : mEventLog)
        {
            // Only entries beginning "start <type> at " are included.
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

    protected static HttpConnectorBase getInstance(String devid)
    {
        DeviceInfo di = new DeviceInfo(devid);
        return getInstance(di, null);
    }

    protected static HttpConnectorBase getInstance(DeviceInfo di, Credentials credential)
    {
        // The device id is the registration key; without it nothing is looked up or created.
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
            // A new connector needs a valid UID or a non-empty parsed DDNS host, plus a profile
            // accepted by Credentials.isValidProfile.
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
                // Keyed by device id. UID connectors are also added to uidMap below.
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
            // An unparseable port becomes 0, and 0 is never compared, so only a positive port can
            // count as a change.
            try { port = Integer.parseInt(di.aport); } catch (Exception ignored) {}
            // A trailing slash on the stored DDNS is ignored when comparing hosts.
            String connector_url = cb.mDDNS.endsWith("/")? cb.mDDNS.substring(0, cb.mDDNS.length() - 1) : cb.mDDNS;

            // check host addr
            if ((di.host != null && !di.host.isEmpty() && !connector_url.equals(di.host)) ||
                (port > 0 && cb.mHostPort != port))
            {
                if (DEBUG) FileLogger.warn(TAG, "connector (" + cb.mDDNS + ":" +cb.mHostPort + ") query with mismatched host (" + di.host + ":" + di.aport + ")");
                changed = true;
            }

            // A changed UID, host or port reconnects the existing connector in place; no new
            // instance is created.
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

    static boolean DEBUG = false;

    private final static String TAG = "HttpConnectorBase";
    protected static boolean mIpDnsOnly;
    protected static boolean mTunnelOnly;
    private static PJTunnelCenter mTunnelCenter;

    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    protected int mNatType = -1;
    private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<>();

    /**
     * Each value is either a single HttpConnectorBase or an ArrayList of them.
     */
    private static HashMap<String, Object> uidMap = new HashMap<>();
    private static boolean workOn = false;
    private static ArrayList<String> mEventLog = new ArrayList<>();
    private final LoginModeHolder mLoginMode = new LoginModeHolder();
    private String mLoginRequestCache = null;

    protected int mHostPort;
    /**
     * Endpoints pending per UID between checkAliveList and the request's post or cancel.
     */
    private static HashMap<Object, Endpoint> mCheckAliveDeviceMap = new HashMap<>();
    private static HashMap<ApiRequest, Thread> mCheckAliveTasks = new HashMap<>();

    private static HostListener mDeviceCheckAliveListener = null;
    private static PJTunnelCenter.DeviceListListener mCheckAliveListResultHandler = null;
    private static String mSubclassName = null;
    private static boolean hasDummy = false;

}
