package app.connector;

import android.os.Handler;

import app.logging.FileLogger;

import java.lang.ref.WeakReference;
import java.util.Locale;

/*
 * Base class for HTTP connections to a device: API host validation, login checks,
 * tunnel-based verification, and the nested types used for link types, status and requests.
 */
public abstract class HttpConnectorBase implements DeviceApi, LoginErrorListener
{
    public enum LoginMode {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN
    }

    static boolean DEBUG;

    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE
    }
    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN
    }

    private static PJTunnelCenter mTunnelCenter;
    private static String mSubclassName = null;
    private static boolean workOn = false;
    /**
     * Mutable holder for a login mode, starting at UNKNOWN.
     */
    private static class LoginModeHolder
    {
        public LoginMode loginMode = LoginMode.UNKNOWN;

        public LoginModeHolder() {}
    };

    protected String mUID;
    protected String mDDNS;
    protected LinkType mLinkType;
    protected int mHostPort;
    protected HostUrls2 mHostUrls;
    protected TransferAgent mTxAgent;

    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    protected int mNatType = -1;
    protected int mErrorCode = -1;
    protected String mErrorMsg = null;
    protected String mName = null;
    protected boolean localOnly = false;
    private boolean initSSLType = false;


    /**
     * Returns true only when already logged in and no alive check is forced. Every IP/DNS path
     * returns false after refreshing the host, and the UID path returns the synchronous validation
     * result. No validation runs until a subclass name has been registered.
     */
    protected boolean validateApiHost(ApiRequest request, boolean mustCheckAlive) {
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }

        if (mustCheckAlive || !isLoggedIn(false)) {
            if (TransferAgent.useFake)
                return false;
            // Runs validateSSLType once per instance, on the first validation that reaches this
            // point.
            if (!initSSLType) {
                initSSLType = true;
                validateSSLType(false);
            }

            // A localOnly connector with a valid UID becomes UID_IP; a connector without a valid
            // UID becomes IP_DNS. Both skip the tunnel.
            if (localOnly || PJTunnelCenter.isValidUid(mUID) == false) {
                mLinkType = PJTunnelCenter.isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                // re-validate host
                String apiUrl = mHostUrls.getApiUrl();
                // Rebuilds only when no API URL exists, or when it is empty and the connector is
                // not localOnly.
                if (apiUrl == null || (!localOnly && apiUrl.isEmpty())) {
                    HostUrls2.ParsedUrl parsedUrl = HostUrls2.parseUrl(mDDNS, null, -1);
                    mHostUrls.initApiUrl(mDDNS);
                    // Keeps apiPort and mHostPort in step. For example, both unset gives 9090 for
                    // each, and mHostPort 8080 with no parsed port gives apiPort 8080.
                    if (mHostUrls.apiPort <= 0)
                        mHostUrls.apiPort = (mHostPort > 0) ? mHostPort : 9090;
                    if (mHostPort <= 0)
                        mHostPort = mHostUrls.apiPort;
                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "validateApiHost (" + request.tag + "): " + mHostUrls.apiHost + ":" + mHostUrls.apiPort + " (" + this.mHostPort + ")" + (mHostUrls.isSslApi ? " SSL" : ""));
                    }
                    // Adds a URL for each extra default port, but not for 9090, 9091 or the
                    // current API port, and only when mDDNS parsed.
                    for (int port : mHostUrls.getDefaultPortList()) {
                        if (port > 0 && port != 9091 && port != 9090 && port != mHostUrls.apiPort && parsedUrl != null)
                            mHostUrls.setUrl(port, String.format(Locale.US, "%s://%s:%d/", parsedUrl.protocol, parsedUrl.host, port));
                    }
                    if (DEBUG)
                        FileLogger.debug("HttpConnectorBase", "validate API host IP-DDNS (" + mName + "): " + mHostUrls.getApiUrl());
                }
                return false;
            }
            else {
                // A valid UID on a connector that is not localOnly drops the previous login result
                // before the host is reset.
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
        // Passes checkAlwaysOffline as mustCheckAlive.
        if (doVerify) {
            return validateApiHost(apiRequest, checkAlwaysOffline);
        }
        if (TransferAgent.useFake)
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
                // A logged-in device is RESTRICTED when the tunnel center reports its NAT type as
                // compatible, and ONLINE otherwise.
                mAliveStatus = (mTunnelCenter != null && mTunnelCenter.isNatCompatible(mNatType)) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
            }

            // Any known status returns true without probing, including ERROR and OFFLINE. Only
            // checkAlwaysOffline forces the checks below.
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
            // SSL is chosen only by port 9091. Any other port, including a parsed one, is plain.
            mHostUrls.isSslApi = mHostPort == 9091;
            int[] list = mHostUrls.getDefaultPortList();
            for (int i = 0; i < list.length; i++) {
                if (list[i] > 0 && list[i] != 9091 && list[i] != 9090 && list[i] != mHostUrls.apiPort && parsedUrl != null)
                    mHostUrls.setUrl(list[i], String.format(Locale.US, "%s://%s:%d", parsedUrl.protocol, parsedUrl.host, list[i]));
            }

            if (DEBUG) {
                FileLogger.debug("HttpConnectorBase", "update IP-DNS host: " + mHostUrls.getApiUrl());
            }
            return false;
        }

        // A valid UID that is not on a UID link is not verified through the tunnel.
        if (mLinkType != LinkType.UID) {
            if (DEBUG)
                FileLogger.debug("HttpConnectorBase", "skip verify host without tunnel.");
            return false;
        }

        // Clears the previous error before the tunnel attempt.
        mErrorCode = -1;
        mErrorMsg = null;
        // retry the tunnel request until it is accepted, cancelled or the tunnel center stops
        while (!mTunnelCenter.requestTunnel(mUID, mHostUrls.isSslApi ? 9091 : 9090, mTunnelResultHandler)
                && !apiRequest.isCancelled() && isTunnelCenterAlive()) {
            // Retries every 300 ms. Any exception from sleep, including interruption, ends the
            // loop.
            try {
                Thread.sleep(300L);
            } catch (Exception e) {
                FileLogger.logException("HttpConnectorBase", e);
                break;
            }
            if (apiRequest.isCancelled() || !isTunnelCenterAlive())
                break;
        }
        // A request cancelled while the tunnel center is alive still closes its tunnel request
        // with a DEVICE_ONLINE event.
        if (apiRequest.isCancelled() && isTunnelCenterAlive())
            mTunnelCenter.finishTunnelRequest(mUID, PJTunnelCenter.TunnelEvent.DEVICE_ONLINE);

        // If nothing set a status during the tunnel attempt, it becomes ERROR. A later call
        // without checkAlwaysOffline then returns true at the known-status check above.
        if (mAliveStatus == AliveStatus.UNKNOWN)
            mAliveStatus = AliveStatus.ERROR;

        // Only ONLINE and RESTRICTED count as a reachable host.
        return mAliveStatus == AliveStatus.ONLINE || mAliveStatus == AliveStatus.RESTRICTED;
    }

    @Override
    public void waitForHttpResponse(String request) {
        mTxAgent.cancel(request);
    }

    public static final class Pair
    {
        public final Object first;
        public final Object second;

        public Pair(Object a, Object b) {
            this.first = a;
            this.second = b;
        }
    }

    public static final class FlaggedValue
    {
        public final Object value;
        public final boolean enabled;

        public FlaggedValue(Object object, boolean flag) {
            this.value = object;
            this.enabled = flag;
        }
    }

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
     * Describes one API call with its retry count, timeouts and state flags. The callback Handler
     * is held weakly, so a collected Handler leaves callback.get() null.
     */
    public static class ApiRequest
    {
        public final String path;
        public final String request;
        public final String tag;
        public final String requestType;
        public final boolean rooted;

        public final int callbackId;
        public final int tryTime;
        public final int waittimeout;

        public final int connTimeout;
        public final int sockTimeout;
        public final WeakReference<Handler> callback;
        public final Object key;
        public String extra;
        public final DeviceApi handler;
        public final LoginErrorListener errorHandler;
        public boolean switched;
        public boolean paused;
        public boolean resultOk;
        public boolean alldone;

        public boolean cancelled;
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
            // retry means 3 tries and no retry means 1. Timeouts and wait stay at -1.
            this(requestType, tag, url, request, callback, callbackId, errorHandler, handler, key, null, retry ? 3 : 1, -1, -1, -1, false);
        }
        public ApiRequest(String tag, String url, String request, boolean retry, Handler callback, int callbackId, LoginErrorListener errorHandler, DeviceApi handler, Object key) {
            this(null, tag, url, request, callback, callbackId, errorHandler, handler, key, null, retry ? 3 : 1, -1, -1, -1, false);
        }
        public ApiRequest(String tag, String url, String request, boolean retry, Handler callback, int callbackId, LoginErrorListener errorHandler, DeviceApi handler, Object key, String extra) {
            this(null, tag, url, request, callback, callbackId, errorHandler, handler, key, extra, retry ? 3 : 1, -1, -1, -1, false);
        }

        /**
         * Clearing the shared workOn flag cancels every request at once, whatever its own flag
         * says.
         */
        public final boolean isCancelled() {
            return !workOn || this.cancelled;
        }
        public final boolean isPaused() {
            return this.paused;
        }
        public void procOnCancelled() {
        }
        /**
         * Handling a pause clears the flag, so isPaused() is false afterwards.
         */
        public void procOnPaused() {
            this.paused = false;
        }
        public void prepare() {
            // do nothing
        }
        public Object post() {
            return null;
        }
    }

    public static class PortMapping
    {
        public final Object payload;
        public final int kind;
        public final int flags;
        public String message;

        /**
         * kind holds the proto argument. message starts null.
         */
        PortMapping(int proto, Object items, int flags) {
            this.payload = items;
            this.kind = proto;
            this.flags = flags;
            this.message = null;
        }

        PortMapping(int proto, Object items, int flags, String result) {
            this.payload = items;
            this.kind = proto;
            this.flags = flags;
            this.message = result;
        }
    }

    public interface OnSubclassReleaseListener
    {
        void onSubclassRelease();
    }
}
