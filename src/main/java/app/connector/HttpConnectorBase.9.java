package app.connector;

import android.os.Handler;
import android.os.Message;
import app.logging.FileLogger;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * AP device connector class which contains the normal functions
 */
public abstract class HttpConnectorBase
        implements DeviceApi, LoginErrorListener
{
    static boolean DEBUG;

    //! registered subclass name (null when no subclass is registered)
    private static String mSubclassName = null;

    // device properties
    /*! connection alive status for the connector handler */
    public enum AliveStatus {
        UNKNOWN,    //!< unknown or not ready
        ERROR,      //!< error or never set
        OFFLINE,    //!< device offline
        RESTRICTED, //!< warning device
        ONLINE,     //!< connection is alive
    }
    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN; //!< default value

    /*! connection link type for the connector handler */
    public enum LinkType {
        IP_DNS,   //!< IP /DDNS Direct
        UID,      //!< UID with tunnel
        UID_IP,   //!< UID with DDNS
        UID_DDNS, //!< UID to Direct Access without tunnel
        UID_LAN,  //!< UID with LAN without tunnel
    }
    protected LinkType mLinkType;

    /*! login mode for the connector handler */
    public enum LoginMode {
        UNKNOWN,	//!< unknown or not ready
        ERROR,		//!< error or never set
        GUEST,		//!< successful login as a guest user
        ADMIN,  	//!< successful login as a administrator
    }

    public static final class Pair {
        public final Object first;  //!< the identical key, e.g. device ID
        public final Object second; //!< the second argument, e.g. result flag

        public Pair( Object key, Object info ) {
            first = key;
            second = info;
        }
    }

    public static class PortMapping {
        public final Object payload;    //!< the identical key, e.g. device ID
        public final int kind;          //!< port mapping target
        public final int flags;         //!< running flags
        public String message;          //!< buffered information (or result)
        /**
         * kind holds the device port, payload the caller's object and message the mapped URL,
         * which is null until it is set.
         */
        PortMapping( int port, Object info, int flg ) {
            payload = info;
            kind = port;
            flags = flg;
            message = null;
        }
        PortMapping(int port, Object info, int flg, String localhost) {
            payload = info;
            kind = port;
            flags = flg;
            message = localhost;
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
        // Fallback order is name, UID, DDNS, then the literal "(null)" when all are empty.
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
        if ( name == null || name.isEmpty() ) {
            return false;
        }
        // The result is true for any non-empty name, even when it equals the current one.
        if ( !mName.equals(name) ) {
            mName = name;
        }
        return true;
    }

    /**
     * @return login mode from AP device
     */
    public LoginMode getLoginMode() {
        // mLoginMode is the lock for reading and syncing the login mode; isLoggedIn and
        // isLoginError hold it the same way.
        synchronized (mLoginMode) {
            return mLoginMode.loginMode;
        }
    }

    //! current login mode
    private final LoginModeHolder mLoginMode = new LoginModeHolder();

    /**
     * update the user name and password
     * @param user Administrator login user name
     * @param pass Administrator login user password
     * @param forced True for log out tunnel before accessing the device
     * @return True if profile is updated
     */
    protected boolean updateLoginProfile(String user, String pass, boolean forced) {
        if ( user == null || pass == null ) {
            return false;
        }
        // Unchanged credentials return false, and a forced logout is skipped then too.
        if ( mUserName.equals(user) && mPassword.equals(pass) ) {
            return false;
        }
        mUserName = user;
        mPassword = pass;
        if ( forced ) {
            if ( PJTunnelCenter.isValidUid(mUID) ) {
                // The API port is 9091 for SSL APIs and 9090 otherwise, as in reconnectDevice and
                // stopTunnel.
                int port = (mHostUrls.isSslApi) ? 9091 : 9090;
                if ( mTunnelCenter.getMappedPort(mUID, port) > 0 ) {
                    // This calls stopTunnels() on the shared tunnel center, not stopTunnel for
                    // this UID.
                    mTunnelCenter.stopTunnels();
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
                // UID_DDNS is labelled direct access only while a direct-access host is set.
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
        // The agent is read once so both calls use the same instance.
        TransferAgent tx = mTxAgent;
        return tx.isRequesting() ? tx.getCurrentCommand() : "";
    }

    //! device profile information when available
    protected String mModelName = null; //!< device model (type) information
    protected String mToken = null;
    protected String mID = null; //!< device unique ID
    protected String mName = null; //!< the given name

    //! UID information
    protected String mUID; //!< the UID information
    /**
     * Static, so one tunnel center is shared by every connector. isAlive and mapPort fail while it
     * is null.
     */
    private static PJTunnelCenter mTunnelCenter; //!< PJTunnel controller

    // IPif profile
    protected String mLanHost; //!< Local host
    protected String mDirectAccessHost = null;
    protected HashMap<Integer, Integer> mPortmap = null;
    /**
     * -1 while no direct-access host is set.
     */
    protected int mDirectAccessPort = -1;


    //! network access and direct host information
    protected String mDDNS; //!< DDNS host URL
    protected int mHostPort; //!< DDNS mapped port
    protected HostUrls2 mHostUrls;

    //! login admin profile
    protected String mUserName;
    protected String mPassword;

    // HTTP access thread
    protected int mNatType = -1;
    protected TransferAgent mTxAgent;

    // error handling
    protected int mErrorCode = -1;
    protected String mErrorMsg = null;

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
        LoginMode mode;
        synchronized (mLoginMode) {
            if (forced) {
                // This uses resyncLoginStatus, while isLoggedIn(true) uses syncLoginStatus.
                // Logging happens after the lock is released.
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
        // Without a registered subclass name, login and re-login are refused.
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

        // Drop any cached login sequence so later re-logins rebuild the body from mUserName and
        // mPassword. This call itself sends the user and pass given here.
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
                // The assignment is intended: resultOk takes the forced login sync result.
                if (resultOk = isLoggedIn(true)) {
                    if (PJTunnelCenter.isTunnelUid(mUID)) {
                        mNatType = mTunnelCenter.getRemoteNatType(mUID);
                        if (DEBUG) {
                            FileLogger.debug("HttpConnectorBase", "NAT type:--------------- " + mNatType);
                        }
                    } else {
                        mNatType = -1;
                    }
                    // isNatCompatible true maps to RESTRICTED, which isOnline still counts as
                    // online. Without a tunnel center the device is ONLINE.
                    mAliveStatus = (mTunnelCenter == null) ? AliveStatus.ONLINE :
                            mTunnelCenter.isNatCompatible(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;

                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", mUID + " alive status:------------- " + mAliveStatus);
                    }
                } else {
                    resetLinkType();
                }

                // The result is a Boolean, or Pair(key, Boolean) when the caller supplied a key.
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
        if (mTunnelCenter == null) {
            return false;
        }
        final LinkType linkType = mLinkType;
        // Only UID and UID_LAN links take this branch; IP_DNS, UID_DDNS and UID_IP go straight to
        // the URL lookup below.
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
                    // A mapping found without a listener still returns false, because nothing was
                    // reported.
                    if (listener != null) {
                        Message message = new Message();
                        message.what = what;
                        message.obj = new Pair(param, new PortMapping(port, param, flags, mapHost));
                        // Android's sendMessageDelayed returns false when the handler's looper is
                        // exiting, so the mapping counts as failed then.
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
                // An empty or null LAN host also falls through to tunnel setup rather than
                // failing.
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
                                FileLogger.exception("HttpConnectorBase", e);
                                break;
                            }
                        }
                    }
                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "setup tunnel for " + mUID + ":" + mapping.kind + " done.");
                    }
                    // The request is marked done and successful whatever setupTunnel returned, and
                    // post() then reads whatever URL the host set yields for the port.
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
                    mapping.message = handler.getHostUrls().getUrl(mapping.kind);
                    Object payload = mapping.payload;
                    // The listener gets a Pair(payload, mapping) when the caller passed an object,
                    // otherwise the bare PortMapping, so it must handle both shapes.
                    return (payload != null) ? new Pair(payload, mapping) : mapping;
                }
            });
        }
        // A null URL means the host set has no mapping for this port.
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
        // A tunnel port is reported only for UID links with a valid UID; otherwise -1.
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
        if (request != null && request.handler != null) {
            // By operator precedence this reads (!skipValidation && validateApiHost(...)) ||
            // isCancelled(). Re-login runs only when the request is not cancelled and validation
            // was skipped or returned false.
            if (!skipValidation && validateApiHost(request, true) || request.isCancelled()) {
                return false;
            }
            return relogin(request);
        }
        return false;
    }

    protected boolean checkAliveWithExtra(final Endpoint endpoint, final String cachedLoginseq,
                                          final Handler listener, int what, boolean forceLogin) {
        mLoginRequestCache = cachedLoginseq;
        return checkAliveWithExtra(endpoint, listener, what, forceLogin);
    }

    protected boolean validateApiHost( final ApiRequest request, final String cachedLoginseq, boolean login ) {
        mLoginRequestCache = cachedLoginseq;
        return validateApiHost(request, login);
    }

    private String mLoginRequestCache = null;

    /**
     * re-login authentication whenever timeout occurred
     */
    protected final boolean relogin(ApiRequest request) {
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }
        if (DEBUG) {
            FileLogger.debug("HttpConnectorBase", "start re-login now... " + mHostUrls.getApiUrl());
        }

        int numretries = 0;
        // Up to three login attempts. The loop stops early once the login mode reports an error,
        // and returns true on the first successful sync.
        do {
            // abandon previous results without checking
            clearLoginResult(false);

            // login to gain the permission with admin account
            final TransferAgent tx = mTxAgent;
            // A sequence cached by checkAliveWithExtra or validateApiHost replaces the one built
            // from the stored credentials. It stays in use until login() clears it.
            String loginseq = (mLoginRequestCache == null) ?
                    "{\n  \"AdminUsername\" : " + JSONObject.quote(mUserName) + ",\n \"AdminPassword\" : " + JSONObject.quote(mPassword) + " \n}" :
                    mLoginRequestCache;

            // handleResponse runs whether or not the send succeeded. When it did, the "Login"
            // command is cancelled first.
            if (tx.sendRequest(null, "Login", "json/", loginseq,
                    request.sockTimeout, request.connTimeout, request.waittimeout)) {
                tx.cancel( "Login" );
            }
            tx.handleResponse( "Login" );

            // A cancelled request returns false without touching the alive status or NAT type.
            if (request.isCancelled()) {
                return false;
            }
            final boolean result = isLoggedIn(true);
            if (result) {
                // Unlike login(), the NAT type is queried for any UID here whenever a tunnel
                // center exists, not only for tunnel UIDs.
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
        return mTxAgent.handleResponse(cgiCommand);
    }

    @Override
    public Object getHttpResultObject() {
        return mTxAgent.postResult;
    }

    @Override
    public String getHttpResponseData() {
        TransferAgent tx = mTxAgent;
        String response = tx.getResponseData( tx.getCurrentCommand() );
        return (response == null) ? "" : response;
    }

    @Override
    public String getHttpResult(String cgiCommand) {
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
        if ( PJTunnelCenter.isValidUid(mUID) ) {
            return reconnectDevice(mUID, null, null);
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
            // A null or non-numeric port throws NumberFormatException and becomes -1, as in
            // reconnectDevice() without arguments.
            p = Integer.valueOf(port);
        } catch (Exception e) {
            p = -1;
        }
        // With neither the new nor the current UID valid, a DDNS host and a positive port are both
        // required; otherwise nothing changes and the result is false.
        if ( !validuid && !uidnotempty ) {
            if (host.isEmpty() || p <= 0) {
                // empty DDNS and UID does not trigger any update
                if ( DEBUG ) {
                    FileLogger.warn("HttpConnectorBase", "no update for invalid DDNS " + ddns + ":" + port + " with empty UID!");
                }
                return false;
            }
        }

        if ( validuid && !mUID.equals(uid) ) {
            if ( uidnotempty ) {
                // The API tunnel of the old UID is stopped only when removal from the UID map
                // returns 0 and the port is still mapped.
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
            // The LAN and direct-access hosts are cleared along with the UID change.
            mLanHost = null;
            mDirectAccessHost = null;
            mUID = uid;
            changed = true;
        }
        if ( !mDDNS.equals(host) ) {
            // A DDNS change alone triggers a refresh only for IP_DNS links.
            changed = changed || mLinkType == LinkType.IP_DNS;
            mDDNS = host;
        }
        // The API port is updated only for IP_DNS links and only for a positive port that differs
        // from the current one.
        if ( p > 0 && p != mHostUrls.getApiPort(-1) && mLinkType == LinkType.IP_DNS ) {
            mHostPort = p;
            mHostUrls.updateApiPort(p);
            changed = true;
        }
        if (changed) {
            refreshDeviceProfile(validuid);
        }

        // Past the guard the result is true even when nothing changed and no refresh ran.
        return true;
    }

    public final boolean hasValidDdns() {
        // Both a positive port and a non-empty DDNS host are needed.
        return (mHostPort > 0 && !mDDNS.isEmpty());
    }

    public final boolean isAlive() {
        // A missing or inactive tunnel center makes every connector report not alive.
        if (mTunnelCenter == null || !mTunnelCenter.isActive()) {
            return false;
        }
        return !isRemoved;
    }

    private boolean isRemoved = false;

    public final boolean isSameProfile( String uid, String ddns ) {
        if (uid == null || uid.length() == 0 ) {
            // Without a UID, DDNS hosts are compared ignoring one trailing slash, e.g. "host/"
            // matches "host". A null ddns never matches.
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
        // Login state and link type are reset first. The tunnel is stopped only for tunnel UIDs,
        // and the direct-access host, port and port map are cleared together.
        clearLoginResult(false);
        resetLinkType();

        if ( PJTunnelCenter.isTunnelUid(mUID) ) {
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
        if( mTunnelCenter != null ) {
            mTunnelCenter.stopTunnel(mUID, (mHostUrls.isSslApi) ? 9091 : 9090);
        }
        // With the LAN host cleared, a later UID_LAN mapPort falls through to tunnel setup.
        mLanHost = null;
        mErrorCode = 2;
        mErrorMsg = null;
    }
}
