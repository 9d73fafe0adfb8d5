/*
 * Wraps a native UDP tunnel library behind one process-wide instance that opens port tunnels to
 * devices and checks whether one device or a list of devices is alive. Each request method runs on
 * the caller's thread. It arms the single TunnelSession, fires a native request, then polls every
 * 300 ms until a library callback, routed through NativeCallback into the handle* methods, marks
 * the session done or cancelled. Results travel back through shared fields (states, errorCode,
 * mappedPort, errorMsg and the list arrays) that the handlers write and the request method reads
 * before it invokes the listener. An instance must exist, via init or getInstance, before
 * callbacks arrive, because NativeCallback dereferences it.
 */
package app.connector;

import app.logging.FileLogger;
import com.lorsara.share.pjsip.udptunnel.TunnelCallback;
import com.lorsara.share.pjsip.udptunnel.udptunnel;

class PJTunnelCenter {
    /**
     * Gates most verbose logging, but the init paths log some lines regardless of this flag.
     */
    static boolean debug = false;
    /**
     * The single instance, created lazily by init or getInstance and dropped only by destroy;
     * NativeCallback reaches every handler through it.
     */
    private static PJTunnelCenter instance = null;
    /**
     * -1 means no level was chosen; initWithKey turns that into 1, and setDebugLevel ignores
     * negative values so the field never returns to -1.
     */
    private static int debugLevel = -1;
    /**
     * firstTunnel stays true until the first connected callback and is reset by clearTunnels;
     * deinited is set when the library is torn down, stops every polling loop, and is cleared
     * again only by destroy.
     */
    private static boolean firstTunnel = true, deinited = false;
    public enum ResultCode {
        UNKNOWN,        ///< 0
        CANCELLED,      ///< 1
        BROKEN,         ///< 2
        IGNORED,        ///< 3
        CONNECTED,      ///< 4
        DISCONNECTED,   ///< 5
        DEVICE_NOTALIVE,///< 6
        DEVICE_ALIVE_ONLINE,    ///< 7
        DEVICE_ALIVE_DIRECT_ONLY///< 8
    }
    public enum RequestType {
        DUMMY,              ///< 0
        CONNECTION,         ///< 1
        DEVICE_ONLINE,      ///< 2
        DEVICELIST_ONLINE   ///< 3
    }

    /**
     * Both methods are called on the requesting thread, after its polling loop ends, with values
     * the callback handlers stored in the shared fields.
     */
    interface TunnelListener {
        void onTunnelResult(String uid, int port, ResultCode code, int mapport, int errcode, String errmsg);
        void onAliveChecked(String uid, ResultCode code, int natType, int errcode, String errmsg);
    }
    interface DeviceListListener {
        /**
         * Called when a device list check completes; the results correspond to uidsChecked.
         **/
        void onListChecked(String[] uidsChecked, ResultCode[] results, int[] natTypes, String[] errmsgs, String[] uidAlts);
    }

    /**
     * Called from handleDisconnected, which skips it once the library has been deinitialized.
     */
    interface DisconnectListener {
        void onDisconnected(String uid, int port);
    }

    /**
     * The single request slot shared by all request kinds. A begin call is refused only while a
     * request has started and not yet finished; every request method sets busy to true on its way
     * out, which frees the slot. Fields are overwritten by the next begin, not cleared, so
     * requestType and uids still describe the last request after it ends.
     */
    private class TunnelSession {
        private boolean started = false, busy = false;
        public String[] uids = null;
        public int[] ports = null;
        public RequestType requestType = RequestType.DUMMY;
        public TunnelListener listener;
        public DeviceListListener listCallback;
        public int retryCount = 0;
        public boolean cancelled = false, done = false;
        /**
         * Keeps the caller's ports array by reference; handlers and post-loop checks compare only
         * ports[0].
         */
        public boolean beginConnection(String uid, int[] ports, TunnelListener listener) {
            if (started && !busy) return false;

            busy = false;
            started = true;

            uids = new String[1];
            uids[0] = uid;

            this.ports = ports;

            requestType = RequestType.CONNECTION;
            this.listener = listener;
            retryCount = 0;
            cancelled = done = false;
            return true;
        }
        /**
         * Wraps the single uid and port in one-element arrays so handlers can use uids[0] and
         * ports[0] as for connections.
         */
        public boolean beginDeviceCheck(String uid, int port, TunnelListener listener) {
            if (started && !busy) return false;

            busy = false;
            started = true;

            uids = new String[1];
            uids[0] = uid;

            ports = new int[1];
            ports[0] = port;

            retryCount = 0;
            requestType = RequestType.DEVICE_ONLINE;
            this.listener = listener;
            cancelled = done = false;
            return true;
        }
        /**
         * Stores the caller's array itself, which is what cancelListRequest matches by identity;
         * ports is nulled because list checks use no port.
         */
        public boolean beginListCheck(String[] uids, DeviceListListener listener) {
            if (started && !busy) return false;

            busy = false;
            started = true;

            this.uids = uids;
            ports = null;

            retryCount = 0;
            requestType = RequestType.DEVICELIST_ONLINE;
            listCallback = listener;
            cancelled = done = false;
            return true;
        }

        /**
         * @return true if a connection request for this uid is in progress
         */
        boolean isConnectionFor(String uid) {
            // busy marks a finished request, so this returns true only while a connection request
            // is still in flight; once startTunnel has returned, even with CONNECTED, it returns
            // false.
            if (busy || cancelled || done || uids == null || uids.length < 1) {
                return false;
            } else if ((uids[0].equals(uid)
                    && requestType == RequestType.CONNECTION)) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Translates library callbacks into calls on the instance's handle* methods. Except for
     * disconnects, these only update the session flags and shared result fields; the polling
     * request thread does the listener calls.
     */
    private static class NativeCallback extends TunnelCallback {
        @Override
        public void onDeviceChecked(String uid, boolean result, int errorcode, String errmsg) {
            if (debug)
                FileLogger.debug("PJTunnelCenter", "onDeviceChecked: "+uid+(result? " OK": " failed")+" errorcode="+errorcode+" msg:" +errmsg);
            // The boolean result becomes a result code, so a device check never reports
            // DEVICE_ALIVE_DIRECT_ONLY through this path.
            instance.handleAliveDone(uid, result? ResultCode.DEVICE_ALIVE_ONLINE: ResultCode.DEVICE_NOTALIVE, errorcode, errmsg);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onDeviceListChecked(int errorcode, int[] result, int[] nattypes, String[] alts, String[] errmsgs, String[] uidsChecked, String[] tasks) {
            ResultCode[] codes = null;
            // len is taken from result alone; uidsChecked, the requested uids and the states array
            // must all match it for the results to be used.
            int len = 0;
            if (result != null && result.length > 0)
                len = result.length;

            if (debug)
                FileLogger.debug("PJTunnelCenter", "onDeviceListChecked: [" + instance.session.uids[0] + (len > 0 ? "...] OK" : "...] failed") + " errorcode=" + errorcode);

            if (len == 0 || uidsChecked.length != len || instance == null || instance.session.uids == null || instance.session.uids.length != len || instance.states == null || instance.states.length != len) {
                // An empty result passes the library's error code through. A length mismatch
                // reports error 1 instead. Either way uidResults falls back to the requested uids,
                // so if the session finishes, the listener sees those uids with states still
                // UNKNOWN.
                if (len == 0) {
                    instance.uidResults = instance.session.uids;
                    instance.handleAliveListDone(errorcode, null);
                    return;
                }
                FileLogger.error("PJTunnelCenter", "erroneous result of device list check : "+uidsChecked[0]);
                instance.uidResults = instance.session.uids;
                instance.handleAliveListDone(1, null);
                return;
            }

            codes = instance.states;
            // Each requested uid must appear somewhere in uidsChecked, though not necessarily at
            // the same index; a uid missing entirely ends the check with error 0x10 and no
            // results.
            for (int i = 0; i < instance.session.uids.length; i++) {
                if (!uidsChecked[i].equals(instance.session.uids[i])) {
                    int j = 0;
                    for (j = 0; j < uidsChecked.length; j++)
                        if (uidsChecked[j].equals(instance.session.uids[i]))
                            break;
                    if (j == uidsChecked.length) {
                        FileLogger.error("PJTunnelCenter", "no match found in device list result: UID="+instance.session.uids[i]);
                        instance.uidResults = instance.session.uids;
                        instance.handleAliveListDone(0x10, null);
                        return;
                    }
                }

                // Codes are written by index i from result[i], and uidResults is later set to
                // uidsChecked, so code i pairs with uidsChecked[i].
                try {
                    // map the native per-device status to a result code
                    switch (result[i]) {
                        case -2:
                        case -1:
                        case 0:
                            codes[i] = ResultCode.DEVICE_NOTALIVE;
                            break;
                        case 1:
                            codes[i] = ResultCode.DEVICE_ALIVE_ONLINE;
                            break;
                        case 2:
                            codes[i] = ResultCode.DEVICE_ALIVE_DIRECT_ONLY;
                            break;
                        default:
                            codes[i] = ResultCode.UNKNOWN;
                            break;
                    }
                } catch (Exception e) {
                    FileLogger.logException("PJTunnelCenter", e);
                    instance.uidResults = instance.session.uids;
                    instance.handleAliveListDone(errorcode, null);
                    return;
                }
            }
            // the result is filled
            instance.uids = alts;
            instance.msgs = errmsgs;
            instance.uidResults = uidsChecked;
            instance.mappings = nattypes;
            instance.handleAliveListDone(errorcode, codes);
        }

        @Override
        public void onTunnelBroken(String uid, int port, int errorcode, String errmsg) {
            if (debug)
                FileLogger.debug("PJTunnelCenter", "onTunnelBroken: "+uid+" port="+port+" errorcode="+errorcode+" msg:" +errmsg);
            instance.handleTunnelingDone(uid, port, ResultCode.BROKEN, 0, errorcode, errmsg);
        }

        @Override
        public void onTunnelConnected(String uid, int port, int mapport, boolean hasTurn) {
            if (debug)
                FileLogger.debug("PJTunnelCenter", "onTunnelConnected: "+uid+" port="+port+" mapport="+mapport+" hasTurn="+(hasTurn? "yes": "no"));
            // Marks that at least one tunnel has connected since the last clearTunnels.
            if (isFirstTunnel()) firstTunnel = false;
            // A connected tunnel carries no error, so the error fields become 0 and an empty
            // message.
            instance.handleTunnelingDone(uid, port, ResultCode.CONNECTED, mapport, 0, "");
        }

        @Override
        public void onTunnelIgnored(String uid, int port, int errorcode, String errmsg) {
            if (debug)
                FileLogger.debug("PJTunnelCenter", "onTunnelIgnored: "+uid+" port="+port+" errorcode="+errorcode+" msg:" +errmsg);
            instance.handleTunnelingDone(uid, port, ResultCode.IGNORED, 0, errorcode, errmsg);
        }
        @Override
        public void onTunnelDisconnected(String uid, int port) {
            if (debug)
                FileLogger.debug("PJTunnelCenter", "onTunnelDisconnected: "+uid+" port="+port);
            instance.handleDisconnected(uid, port);
        }
    }

    private NativeCallback callback = null;
    /**
     * uids holds the alternate uids from a list check, not the requested ones; uidResults holds
     * the uid order reported to the list listener; msgs holds per-device error messages.
     */
    private String[] uids, msgs, uidResults;
    /**
     * mappings holds per-device NAT types from a list check; mappedPort is the local port a
     * connect callback reported; errorCode and errorMsg hold the last native error.
     */
    private int mappings[], mappedPort, errorCode;
    private String errorMsg;
    /**
     * Per-request result array that handlers write and request methods read: one element for
     * single requests, one per uid for list checks.
     */
    private ResultCode[] states;
    private DisconnectListener disconnectListener = null;
    private TunnelSession session;
    /**
     * Host last accepted by setTunnelConfig; while it is still empty, ensureSignalConfig and
     * checkNatType fall back to the built-in default host.
     */
    private String signalHost = "";

    /**
     * Both constructors ignore the init result, so an instance exists even if the library failed
     * to initialize.
     */
    private PJTunnelCenter(int keyType, String host, int port) {
        session = new TunnelSession();
        initWithKeyType(keyType, host, port);
    }
    private PJTunnelCenter(String key, String host, int port) {
        session = new TunnelSession();
        initWithKey(key, host, port);
    }

    /**
     * Initializes the library, sets the key type, installs the shared callback and applies a fixed
     * debug level of 1, ignoring debugLevel. A null host selects the default host and port.
     * signalHost changes only if the library accepts the config, and a config failure does not
     * fail the init.
     */
    private boolean initWithKeyType(int keyType, String initHost, int initPort) {
        if (debug)
            FileLogger.debug("PJTunnelCenter", "init tunnel now...("+keyType+")");
        if (!udptunnel.initTunnel()) {
            FileLogger.error("PJTunnelCenter", "init tunnel failed!");
            return false;
        }

        if (!udptunnel.setAppAesKeyType(keyType)) {
            FileLogger.error("PJTunnelCenter", "init tunnel set key failed!");
            return false;
        }

        if (callback == null)
            callback = new NativeCallback();
        udptunnel.setTunnelCallback(callback);
        udptunnel.setTunnelDebug(1);
        if (initHost != null) {
            if (udptunnel.setTunnelConfig(initHost, initPort))
                signalHost = initHost;
        } else {
            initHost = "rendezvous.example";
            initPort = 443;
            if (udptunnel.setTunnelConfig(initHost, initPort))
                signalHost = initHost;
        }
        FileLogger.debug("PJTunnelCenter", "init tunnel done.");
        return true;
    }

    /**
     * Same sequence as initWithKeyType but with a key string, and it applies debugLevel,
     * defaulting it to 1 when unset.
     */
    private boolean initWithKey(String aesKey, String initHost, int initPort) {
        FileLogger.debug("PJTunnelCenter", "init tunnel now...");
        if (!udptunnel.initTunnel()) {
            FileLogger.error("PJTunnelCenter", "init tunnel failed!");
            return false;
        }

        if (!udptunnel.setAppAesKey(aesKey)) {
            FileLogger.error("PJTunnelCenter", "init tunnel set key failed!");
            return false;
        }

        if (callback == null)
            callback = new NativeCallback();
        udptunnel.setTunnelCallback(callback);
        if (debugLevel < 0) debugLevel = 1;
        udptunnel.setTunnelDebug(debugLevel);
        if (initHost != null) {
            if (udptunnel.setTunnelConfig(initHost, initPort))
                signalHost = initHost;
        } else {
            initHost = "rendezvous.example";
            initPort = 443;
            if (udptunnel.setTunnelConfig(initHost, initPort))
                signalHost = initHost;
        }
        FileLogger.debug("PJTunnelCenter", "init tunnel done.");
        return true;
    }

    /**
     * Every constant has a case; a null code throws NullPointerException from the switch.
     */
    public static String describe(ResultCode code) {
        switch (code) {
            case UNKNOWN:                   return "Unknown";
            case CANCELLED:                 return "Cancelled";
            case CONNECTED:                 return "Connected";
            case DISCONNECTED:              return "Disconnected";
            case BROKEN:                    return "Broken";
            case IGNORED:                   return "Ignored";
            case DEVICE_ALIVE_DIRECT_ONLY:  return "Device alive (directly accessible)";
            case DEVICE_ALIVE_ONLINE:       return "Device alive (online)";
            case DEVICE_NOTALIVE:           return "Device not alive";
            default:                        return "";
        }
    }

    /**
     * Runs a whole connection request on the calling thread and returns its final code. It invokes
     * the listener only when a callback finished the request; the early-return paths report
     * through the return value alone.
     */
    private ResultCode startTunnelRequest(String uid, int[] ports, TunnelListener listener, boolean useUdp) {
        if (deinited)
            return ResultCode.UNKNOWN;

        // A pending device or list check holds the session, so it is cancelled first and given 100
        // ms to wind down. Because requestType outlives its request, this pause also happens when
        // the last request was a finished check.
        if (cancelPendingCheck()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                FileLogger.logException("PJTunnelCenter", e);
            }
        }
        // Re-checked because the library may have been torn down during the pause.
        if (deinited)
            return ResultCode.UNKNOWN;

        if (TransferAgent.useFakeResponse)
            return ResultCode.UNKNOWN;

        // Refused while another request is still in flight in the shared session.
        if (!session.beginConnection(uid, ports, listener)) {
            if (debug) FileLogger.info("PJTunnelCenter", "init tunnel request failed.");
            return ResultCode.UNKNOWN;
        }

        if (debug) FileLogger.debug("PJTunnelCenter", "start tunnel uid="+uid+", port="+ports[0]);
        // Clears the shared result fields so values from an earlier request are never reported for
        // this one.
        states = new ResultCode[1];
        states[0] = ResultCode.UNKNOWN;
        mappedPort = 0;
        errorCode = 0;
        errorMsg = "";
        while (!deinited) {
            // A positive local port means the tunnel already exists, so CONNECTED is returned at
            // once without calling the listener.
            int mapped = udptunnel.getTunnelLocalPort(uid, ports[0]);
            if (mapped > 0) {
                if (debug) FileLogger.debug("PJTunnelCenter", "start tunnel already has mapped port "+mapped+" for "+uid+" port="+ports[0]);
                session.busy = true;
                return ResultCode.CONNECTED;
            }
            if (session.cancelled) {
                break;
            }
            // Vendor uids need a signal host; if ensureSignalConfig fails, nothing is sent this
            // round and the loop sleeps and tries again.
            if (udptunnel.isSenaoUid(uid)) {
                if (debug) FileLogger.info("PJTunnelCenter", "start tunnel in vendor mode ("+uid+").");
                if (ensureSignalConfig()) {
                    if (useUdp)
                        udptunnel.startUdpTunnelWithPause(uid, ports[0], 100, true, true, 800);
                    else
                        udptunnel.startTunnelWithPause(uid, ports, 100, true, true, 800);
                }
            } else {
                if (debug) FileLogger.info("PJTunnelCenter", "start tunnel in non-vendor mode ("+uid+").");
                udptunnel.startTunnel(uid, ports, 0, true);
            }

            // Checked again after the start call so a cancel that came in meanwhile skips the 300
            // ms wait.
            if (session.cancelled) break;

            try {
                Thread.sleep(300);
            } catch (Exception e) {
                FileLogger.logException("PJTunnelCenter", e);
                // An interrupted sleep leaves the loop without done, so the request ends as
                // UNKNOWN below.
                break;
            }
            // done is set by handleTunnelingDone when the library reports back; until then the
            // start call is repeated every 300 ms.
            if (session.done) break;
        }

        // The order matters: teardown wins over cancel, cancel wins over an unfinished request,
        // and only a done request that still matches this uid, port and type reaches the listener.
        if (deinited)
            return ResultCode.UNKNOWN;
        if (session.cancelled) {
            session.busy = true;
            return ResultCode.CANCELLED;
        }
        if (!session.done) {
            session.busy = true;
            return ResultCode.UNKNOWN;
        }
        if (session.uids == null || session.ports == null) {
            session.busy = true;
            return ResultCode.UNKNOWN;
        }
        if (!session.uids[0].equals(uid) || session.ports[0] != ports[0] || session.requestType != RequestType.CONNECTION) {
            FileLogger.error("PJTunnelCenter", "start tunnel turns to illegal request!");
            session.busy = true;
            return ResultCode.UNKNOWN;
        }

        if (debug) FileLogger.debug("PJTunnelCenter", "start tunnel done: uid="+uid+", port="+ports[0]);
        // The listener receives the code, port and error that handleTunnelingDone stored.
        if (session.listener != null)
            session.listener.onTunnelResult(uid, ports[0], states[0], mappedPort, errorCode, errorMsg);
        // Every exit after a successful begin sets busy, which frees the session for the next
        // request.
        session.busy = true;
        return states[0];
    }

    static boolean isFirstTunnel() {
        return firstTunnel;
    }

    /**
     * A uid made only of '0' characters counts as blank: "0000" returns true, "00A0" returns
     * false, and null also returns true.
     */
    static boolean isBlankUid(String uid) {
        if (uid == null) return true;
        for (int i = 0; i < uid.length(); i++) if (uid.charAt(i) != '0') return false;
        return true;
    }

    /**
     * Native error codes after which the alive handlers stop waiting for further results, and
     * after which a BROKEN tunnel ends its request at once.
     */
    private boolean isRetryableError(int errorcode) {
        return errorcode == 404 || errorcode == 418 || errorcode == 2 || errorcode == 7 || errorcode == 3 ||
                errorcode == 1 || errorcode == 6 || errorcode == 8 || errorcode == 9 || errorcode == 13;
    }

    static boolean isVendorDevice(String uid) {
        return udptunnel.isSenaoUid(uid);
    }

    /**
     * Blank uids are rejected before the library's own validation runs.
     */
    static boolean isValidUid(String uid) {
        if (isBlankUid(uid))
            return false;
        return udptunnel.isValidUid(uid);
    }

    /**
     * This falls back to the default host when none was recorded. It returns false if the default
     * cannot be set, after a short pause unless the session is already cancelled, and an interrupt
     * also marks the session cancelled.
     */
    private boolean ensureSignalConfig() {
        // Once a host is recorded here or at init, the default is not set again.
        if (signalHost.length() == 0) {
            if (!udptunnel.setTunnelConfig("rendezvous.example", 443)) {
                if (debug) FileLogger.info("PJTunnelCenter", "check alive fails to set tunnel config (rendezvous.example,443).");
                if (session.cancelled) return false;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    FileLogger.logException("PJTunnelCenter", e);
                    session.cancelled = true;
                    return false;
                }
                return false;
            }
            signalHost = "rendezvous.example";
        }
        return true;
    }
    /**
     * A callback either finishes the check or leaves it running so the polling loop sends another
     * check. For example, a non-retryable not-alive error on the first callback sets retryCount to
     * 1 and leaves done false; the third such callback sets done.
     */
    private void handleAliveDone(String uid, ResultCode code, int errorcode, String errmsg) {
        // Callbacks for another uid or request type, such as a late one from an earlier request,
        // are dropped without touching the shared fields.
        if (!session.uids[0].equals(uid) || session.requestType != RequestType.DEVICE_ONLINE) {
            FileLogger.error("PJTunnelCenter", "onCheckAliveDone: illegal callback!");
            return;
        }
        // retryCount counts callbacks, not sends, and the limit of 3 is checked only when the
        // device is not alive.
        session.retryCount++;
        states[0] = code;
        errorCode = errorcode;
        errorMsg = errmsg;
        if (code == ResultCode.DEVICE_ALIVE_ONLINE) {
            if (debug) FileLogger.debug("PJTunnelCenter", "onCheckAliveDone: device alive UID=" + uid + " done.");
        } else if (session.retryCount >= 3) {
            session.done = true;
            return;
        } else if (isRetryableError(errorcode)) {
            if (debug) FileLogger.debug("PJTunnelCenter", "onCheckAliveDone: UID=" + uid + " error (" + errorcode + ").");
        } else return;

        session.done = true;
    }
    /**
     * Same rule as handleAliveDone for list checks: any results finish it, and otherwise a
     * retryable error or the third callback does. States and output arrays are already filled by
     * onDeviceListChecked before this runs.
     */
    private void handleAliveListDone(int errorcode, ResultCode[] results) {
        if (session.requestType != RequestType.DEVICELIST_ONLINE) {
            FileLogger.error("PJTunnelCenter", "onCheckAliveListDone: illegal callback!");
            return;
        }
        session.retryCount++;
        errorCode = errorcode;
        if (results != null && results.length > 0) {
            if (debug) FileLogger.debug("PJTunnelCenter", "onCheckAliveListDone: (" + session.retryCount + ") done.");
        } else if (session.retryCount >= 3) {
            session.done = true;
            return;
        } else if (!isRetryableError(errorcode)) {
            return;
        }
        session.done = true;
    }
    private void handleDisconnected(String uid, int port) {
        // Disconnects that arrive after the library is deinitialized are not passed on.
        if (!isActive()) return;

        if (disconnectListener != null)
            disconnectListener.onDisconnected(uid, port);
    }
    /**
     * Stores each tunnel callback's outcome in the shared fields and decides whether the waiting
     * startTunnelRequest may stop. Callbacks whose uid, port or type differ from the current
     * session are ignored.
     */
    private void handleTunnelingDone(String uid, int port, ResultCode code, int mappedport, int errorcode, String errmsg) {
        if (session.requestType != RequestType.CONNECTION || !session.uids[0].equals(uid) || session.ports[0] != port) {
            FileLogger.error("PJTunnelCenter", "onTunnelingDone: illegal callback!");
            return;
        }
        session.retryCount++;
        if (debug) FileLogger.debug("PJTunnelCenter", "tunneling for "+uid+" port "+port+" retried "+session.retryCount+" result "+describe(code));
        states[0] = code;
        errorCode = errorcode;
        mappedPort = mappedport;
        errorMsg = errmsg;
        // Connected, disconnected and ignored are final outcomes, so the request finishes on the
        // first one.
        if (code == ResultCode.CONNECTED || code == ResultCode.DISCONNECTED || code == ResultCode.IGNORED) {
            if (debug) FileLogger.info("PJTunnelCenter", "onTunnelingDone: UID="+uid+" port:"+port+" mapping: "+mappedport);
            session.done = true;
        } else if (code == ResultCode.BROKEN && isRetryableError(errorcode)) {
            if (debug) FileLogger.info("PJTunnelCenter", "onTunnelingDone: broken UID="+uid+" port:"+port+" error: "+errorcode+" ("+errmsg+")");
            session.done = true;
        }

        // For example three BROKEN callbacks with a non-retryable code: the third reaches the
        // limit, sets done, and BROKEN is reported to the listener.
        if (!session.done && session.retryCount >= 3) {
            if (debug) FileLogger.info("PJTunnelCenter", "too many retries, op aborted.");
            session.done = true;
        }
    }

    /**
     * Drops the instance only after release or a final clearTunnels has deinitialized the library;
     * deinited is then cleared so the next init or getInstance builds a fresh instance.
     */
    static void destroy() {
        if (instance != null && deinited) {
            instance.clearTunnels(true);
            instance = null;
        }
        deinited = false;
    }

    /**
     * Stops all tunnels and resets firstTunnel. With final_ set, it also deinitializes the library
     * and sets deinited, which ends every polling loop and makes request methods return early.
     */
    private void clearTunnels(boolean final_) {
        FileLogger.info("PJTunnelCenter", "clear tunnels now...");

        udptunnel.stopTunnels(true);
        firstTunnel = true;

        if (final_) {
            FileLogger.info("PJTunnelCenter", "deinit tunnel library now...");
            udptunnel.deinitTunnel();
            deinited = true;
        }
    }
    /**
     * Tears the library down but keeps the instance until destroy is called.
     */
    void release() {
        FileLogger.error("PJTunnelCenter", "[PJTunnelCenter][Release()]");
        clearTunnels(true);
    }

    private boolean setAppKeyType(int keyType) {
        if (!udptunnel.setAppAesKeyType(keyType)) {
            FileLogger.error("PJTunnelCenter", "init tunnel set key failed!");
            return false;
        }
        return true;
    }

    private boolean setAppKey(String appKey) {
        if (!udptunnel.setAppAesKey(appKey)) {
            FileLogger.error("PJTunnelCenter", "init tunnel set key failed!");
            return false;
        }
        return true;
    }

    /**
     * The level is stored for later inits and applied to the library now only while an instance is
     * live.
     */
    static void setDebugLevel(int level) {
        if (level < 0) return;

        debugLevel = level;
        if (instance != null && !deinited)
            udptunnel.setTunnelDebug(level);
    }

    /**
     * Requires an instance so the library has been initialized before relay settings are sent.
     */
    static boolean setRelayConfig(String host, String user, String password) {
        if (instance == null) {
            FileLogger.error("PJTunnelCenter", "cannot set up relay before init.");
            return false;
        }
        return udptunnel.setRelayConfig(host, user, password);
    }

    /**
     * The first call builds the instance with this key and host. Later calls change the host only
     * when one is given, returning null if the library rejects it, and then replace the key; a key
     * failure is only logged and the instance is still returned.
     */
    static PJTunnelCenter init(String aesKey, String initHost, int initPort) {
        if (instance == null) {
            instance = new PJTunnelCenter(aesKey, initHost, initPort);
        } else {
            if (initHost != null) {
                if (!udptunnel.setTunnelConfig(initHost, initPort)) {
                    FileLogger.error("PJTunnelCenter", "set tunnel config (" + initHost + ":" + initPort + ") failed!");
                    return null;
                }
            }

            instance.setAppKey(aesKey);
        }
        return instance;
    }

    /**
     * On first creation this uses the default host and port, because a null host selects them.
     */
    static PJTunnelCenter getInstance(int keyType) {
        return getInstance(keyType, null, 0);
    }
    static PJTunnelCenter getInstance(int keyType, String initHost, int initPort) {
        if (instance == null) {
            instance = new PJTunnelCenter(keyType, initHost, initPort);
        } else {
            if (initHost != null) {
                if (!udptunnel.setTunnelConfig(initHost, initPort)) {
                    FileLogger.error("PJTunnelCenter", "set tunnel config (" + initHost + ":" + initPort + ") failed!");
                    return null;
                }
            }

            instance.setAppKeyType(keyType);
        }
        return instance;
    }
    /**
     * Delegates to init with a null host, so an existing instance keeps its host and only the key
     * changes.
     */
    static PJTunnelCenter getInstance(String aesKey) {
        return init(aesKey, null, 0);
    }

    /**
     * A positive value is a live local mapping, as the request loops treat it; the lookup is
     * logged at error level on every call.
     */
    int getMappedPort(String uid, int port) {
        int result = udptunnel.getTunnelLocalPort(uid, port);
        FileLogger.error("PJTunnelCenter", "get mapped port uid:"+uid+" port:"+port+" mapped to "+result);
        return result;
    }

    int getRemoteNatType(String uid) {
        return udptunnel.getRemoteNatType(uid);
    }

    String getVersion() {
        return udptunnel.getVersionName();
    }

    boolean isActive() {
        return !deinited;
    }

    /**
     * check if the NAT type of the remote side and local side is mutually accessible
     * @param remotentype   the NAT type of the remote side
     */
    boolean isNatCompatible(int remotentype) {
        // If either NAT type is unknown (negative), the pair counts as compatible when the other
        // is at least 4; otherwise their sum must exceed 6. For example remote 3 and local 4 give
        // 7, compatible; 3 and 3 give 6, not; -1 and 4 are compatible.
        int localnattype = udptunnel.getLocalNatType(false);
        if (remotentype < 0 || localnattype < 0) {
            return remotentype >= 4 || localnattype >= 4;
        }

        return remotentype + localnattype > 6;
    }

    /**
     * Returns true on every path; its effect is cancelling the current device or list check when
     * that check covers this uid.
     */
    boolean isRequestFor(String uid) {
        if (session.requestType == RequestType.DEVICE_ONLINE) {
            if (session.uids[0].equals(uid)) {
                return cancelPendingCheck();
            }
        } else if (session.requestType == RequestType.DEVICELIST_ONLINE) {
            for (int i = 0; i < session.uids.length; i++)
                if (session.uids[i].equals(uid)) {
                    return cancelPendingCheck();
                }
        }
        return true;
    }

    boolean isTunnelRelayed(String uid, int port) {
        return udptunnel.isTunnelRelayed(uid, port);
    }

    /**
     * Besides checking the library and uid, this reflects only the session, so it is true while a
     * connection request for the uid is still in flight.
     */
    boolean isTunnelActive(String uid) {
        if (!isActive()) return false;

        if (!isValidUid(uid)) return false;

        return session.isConnectionFor(uid);
    }

    void resetNatType() {
        udptunnel.resetLocalNatType();
    }

    void stopTunnels() {
        clearTunnels(false);
    }

    public void stopTunnel(String uid, int port) {
        udptunnel.stopTunnel(uid, port);
        // The in-flight connection request is cancelled whenever the uid matches, whatever the
        // port.
        if (session.uids != null && session.uids[0].equals(uid) && session.requestType == RequestType.CONNECTION)
            session.cancelled = true;
    }

    void setDisconnectListener(DisconnectListener listener) {
        disconnectListener = listener;
    }

    /**
     * Uses the default host if none is recorded, then treats a negative local NAT type as failure.
     */
    boolean checkNatType(boolean useTurn) {
        if (signalHost.isEmpty()) {
            if (!udptunnel.setTunnelConfig("rendezvous.example", 443)) {
                FileLogger.error("PJTunnelCenter", "fail to validate NAT type!");
                return false;
            }
            signalHost = "rendezvous.example";
        }

        return udptunnel.getLocalNatType(useTurn) >= 0;
    }

    /**
     * Returns true when the session's type is a device or list check, even if that check already
     * finished, and false for connections. Repeated calls send the native cancel only once,
     * because the cancelled flag is set.
     */
    boolean cancelPendingCheck() {
        if (TransferAgent.useFakeResponse) return true;

        if (session.requestType == RequestType.DEVICELIST_ONLINE) {
            if (!session.cancelled) {
                if (debug) FileLogger.info("PJTunnelCenter", "device list check cancels now...");
                udptunnel.cancelDeviceListCheck();
                session.cancelled = true;
            }
            return true;
        } else if (session.requestType == RequestType.DEVICE_ONLINE) {
            if (!session.cancelled) {
                // A single device check is stopped through the tunnel on port 9091, but only while
                // the session's uid and port have no local mapping.
                if (udptunnel.getTunnelLocalPort(session.uids[0], session.ports[0]) <= 0) {
                    if (debug) FileLogger.info("PJTunnelCenter", "device check for " + session.uids[0] + " cancels via 9091.");
                    udptunnel.stopTunnel(session.uids[0], 9091);
                }
                session.cancelled = true;
            }
            return true;
        }
        return false;
    }

    void cancelListRequest(String[] uids) {
        if (session.uids == null) return;
        // Matches only when the very array passed to checkDeviceListAlive is given, not an equal
        // copy.
        if (session.uids == uids) {
            session.cancelled = true;
        }
    }

    void cancelRequest(String uid, RequestType type) {
        // The uid matches by reference or by equals, so a null uid matches only a session whose
        // first uid is also null.
        if (session.uids != null && type == session.requestType && (session.uids[0] == uid || (uid != null && uid.equals(session.uids[0]))))
            session.cancelled = true;
    }

    ResultCode startTunnel(String uid, int[] ports, TunnelListener listener) {
        return startTunnelRequest(uid, ports, listener, false);
    }

    /**
     * Returns true when the check finished, was cancelled or found an existing mapping, and false
     * when it could not start, did not finish or no longer matches. A cancelled check returns true
     * without calling the listener.
     */
    boolean checkDeviceAlive(String uid, int port, TunnelListener listener) {
        if (!session.beginDeviceCheck(uid, port, listener)) {
            FileLogger.error("PJTunnelCenter", "check device alive: " + uid + " init failed!");
            return false;
        }

        if (TransferAgent.useFakeResponse) return false;
        if (debug) FileLogger.debug("PJTunnelCenter", "check alive uid="+uid+" ("+port+")");

        states = new ResultCode[1];
        states[0] = ResultCode.UNKNOWN;
        mappedPort = 0;
        errorCode = 0;
        errorMsg = "";
        while (true) {
            int mapped = udptunnel.getTunnelLocalPort(uid, port);
            // An existing mapping counts as alive, and the listener gets CONNECTED plus the remote
            // NAT type instead of waiting for a check callback.
            if (mapped > 0) {
                if (debug) FileLogger.debug("PJTunnelCenter", "check alive gets mapped command port "+mapped+" for "+uid+" alive check.");
                if (session.listener != null) {
                    states[0] = ResultCode.CONNECTED;
                    int natType = getRemoteNatType(uid);
                    session.listener.onAliveChecked(uid, states[0], natType, errorCode, errorMsg);
                }
                session.busy = true;
                return true;
            }
            // Non-vendor uids skip the signal-host requirement; for vendor uids a failed
            // ensureSignalConfig breaks the loop and the check ends as not done.
            if (!isVendorDevice(uid) || ensureSignalConfig()) {
                udptunnel.checkDeviceAlive(uid);
                if (session.cancelled || session.done) break;
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                    FileLogger.logException("PJTunnelCenter", e);
                    break;
                }
                // The loop repeats the check every 300 ms until a handler sets done, a cancel
                // arrives or the library is torn down.
                if (!deinited) continue;
            }
            break;
        }

        if (deinited) return false;

        if (session.cancelled) {
            session.busy = true;
            return true;
        }
        if (!session.done) {
            session.busy = true;
            return false;
        }
        if (!session.uids[0].equals(uid) || session.requestType != RequestType.DEVICE_ONLINE) {
            FileLogger.error("PJTunnelCenter", "check device alive turns to illegal request!");
            session.busy = true;
            return false;
        }
        // The NAT type is read only after the check is done, so the library has contacted the
        // device first.
        int natType = getRemoteNatType(uid);
        if (debug) FileLogger.debug("PJTunnelCenter", "check alive uid="+uid+" done.");
        if (session.listener != null)
            session.listener.onAliveChecked(uid, states[0], natType, errorCode, errorMsg);
        session.busy = true;
        return true;
    }

    /**
     * @return true if the check is done or cancelled; false if it failed
     */
    boolean checkDeviceListAlive(String[] uids, DeviceListListener listener) {
        if (!session.beginListCheck(uids, listener)) {
            FileLogger.error("PJTunnelCenter", "check list alive uid=" + uids[0] + "... (" + uids.length + ") init failed.");
            return false;
        }

        if (TransferAgent.useFakeResponse) return false;
        if (debug) FileLogger.debug("PJTunnelCenter", "check list alive uid=" + uids[0] + "... (" + uids.length + ")");

        // Output fields are nulled, so a check that finishes without results hands the listener
        // null arrays, apart from uidResults, which the callback refills, and states still
        // UNKNOWN.
        states = new ResultCode[uids.length];
        msgs = null;
        mappings = null;
        this.uids = null;
        uidResults = null;
        mappedPort = 0;
        errorCode = 0;
        errorMsg = "";
        for (int i=0; i<uids.length; i++)
            states[i] = ResultCode.UNKNOWN;
        // The check is re-sent every 300 ms only while a signal host is available; if none can be
        // set, the loop ends and the check fails as not done.
        while (ensureSignalConfig()) {
            udptunnel.checkDeviceListAlive(uids);
            if (session.cancelled || session.done) break;
            try {
                Thread.sleep(300);
            } catch (Exception e) {
                FileLogger.logException("PJTunnelCenter", e);
                break;
            }
            if (deinited) break;
        }

        if (deinited) return false;

        if (session.cancelled) {
            session.busy = true;
            return true;
        }
        if (!session.done) {
            session.busy = true;
            return false;
        }
        if (debug) FileLogger.debug("PJTunnelCenter", "check list alive uid="+uids[0]+"... done.");
        // The arrays follow the listener's order: checked uids, states, NAT types, messages and
        // then alternate uids.
        if (session.listCallback != null)
            session.listCallback.onListChecked(uidResults, states, mappings, msgs, this.uids);
        session.busy = true;
        return true;
    }

    /**
     * Null input returns null without calling the library.
     */
    String decryptString(String input) {
        if (input == null)
            return null;

        return udptunnel.getDecryptedString(input);
    }

    /**
     * Null input returns null without calling the library.
     */
    String encryptString(String input) {
        if (input == null)
            return null;

        return udptunnel.getEncryptedString(input);
    }
}
