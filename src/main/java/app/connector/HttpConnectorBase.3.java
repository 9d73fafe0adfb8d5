package app.connector;

import android.os.Handler;
import android.os.Message;
import app.logging.FileLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Static registries and one shared event processor for all connectors. Request state lives in each
 * ApiRequest, and the per-call log is appended to mEventLog.
 */
public abstract class HttpConnectorBase implements DeviceApi, LoginErrorListener {
    static boolean DEBUG;
    static boolean DEBUG_RX;
    static boolean DEBUG_TX;
    private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();
    private static HashMap<String, Object> uidMap = new HashMap<String, Object>();

    private static boolean workOn = false;

    private static Handler procEventCallback = null;
    private static ArrayList<ApiRequest> procEventQueue = new ArrayList<ApiRequest>();
    private static ArrayList<String> mEventLog = new ArrayList<String>();

    public enum LoginMode {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN
    }

    /**
     * Maps a login reply string to a mode. "OK" means ADMIN, and null or unknown text gives
     * UNKNOWN.
     */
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

    /**
     * Copies the keys under the map lock, so callers can iterate the array without holding it.
     */
    public static String[] getRegisteredIdList() {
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

    private static TunnelCenter mTunnelCenter = null;
    /**
     * Returns an empty string until a tunnel center is set.
     */
    public static String getTunnelVersion() {
        if (mTunnelCenter == null)
            return "";
        return mTunnelCenter.getVersion();
    }

    private static boolean allrejected = false;

    private static boolean handleHttpEvent(ApiRequest apcall) {
        // When work is off, the request is left in the queue untouched and no log entry is made.
        if (workOn == false) {
            return false;
        }

        if (DEBUG) FileLogger.debug("HttpConnectorBase", "handle http event: " + (apcall.handler == null ? "null" : apcall.handler.getDeviceId()));

        String msgLog = "start " + apcall.tag + " at " + new java.util.Date(System.currentTimeMillis());

        // Removed from the pending queue before it is processed, under the queue's own lock.
        synchronized(procEventQueue) {
            procEventQueue.remove(apcall);
        }

        DeviceApi handler = apcall.handler;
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

            // A dead device ends processing with false. post() is not called and no reply is sent.
            if (handler != null && !handler.isDeviceAlive()) {
                String tmpmsg = "handle HTTP event: " + apcall.tag + " for " + handler.getDeviceId() + " but not alive!";
                msgLog += "\n" + tmpmsg;
                if (DEBUG) FileLogger.error("HttpConnectorBase", tmpmsg);
                mEventLog.add(msgLog);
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
                    mEventLog.add(msgLog);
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

                // When allrejected is set, prepare() is skipped, and the send loop below breaks at
                // once.
                if (allrejected == false) {
                    String tmpmsg = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag() + " prepare now...");
                    if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg);
                    msgLog += "\n" + tmpmsg;
                    apcall.prepare();
                }

                int ntry = 0;
                // A request already marked alldone keeps its earlier result. Otherwise resultOk
                // starts false, and only an "OK" reply sets it.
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
                                // With only one try allowed, a missing host ends the attempt at
                                // once, without waiting.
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
                                // A missing host uses up a try and waits 300 ms. With tryTime 3
                                // that is three waits, about 900 ms, before giving up. continue
                                // skips the ntry++ at the loop bottom, so each pass counts once.
                                if (ntry >= apcall.tryTime) break;
                                continue;
                            } else {
                                String tmpmsg2 = "HTTP event " + apcall.tag + " for " + handler.getDeviceTag() + " ("+ntry+") host: " + agent;
                                if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg2);
                                msgLog += "\n" + tmpmsg2;
                            }
                        }

                        // CheckAlive goes out as a Login command. Result lookup and
                        // stopHttpRequest use the same apicmd, so they must stay keyed the same
                        // way.
                        String apicmd = apcall.tag.equals("CheckAlive") ? "Login" : apcall.tag;

                        try {
                            if (handler.sendHttpRequest(apcall.requestType, apicmd, apcall.path, apcall.request, apcall.sockTimeout, apcall.connTimeout, apcall.waittimeout)) {
                                handler.waitForHttpResponse(apicmd);
                            } else {
                                if (DEBUG) msgLog += "\nHTTP event " +apcall.tag + " for " + handler.getDeviceTag() + " HTTP request failed!";
                            }
                            // Runs whether or not the send succeeded, so each started request is
                            // stopped before its result is read.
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

                            // Only an exact "OK" counts as success. Any result containing "ERROR"
                            // stops retrying without success. Other results go on to login-error
                            // handling and a retry.
                            if (httpResult.equals("OK")) {
                                apcall.resultOk = true;
                                break;
                            } else if (httpResult.contains("ERROR")) {
                                break;
                            }
                        }

                        if (apcall.errorHandler != null) {
                            if (apcall.errorHandler.isLoginError(true)) {
                                if (DEBUG) msgLog += "\nHTTP event " + apcall.tag + " onLoginError";
                                apcall.errorHandler.onLoginError(apcall, false);
                            }
                            if (!workOn) break;
                            // Retrying stops if the login error is still reported after
                            // onLoginError has run.
                            if (!handler.isDeviceAlive() || apcall.isCancelled() || apcall.errorHandler.isLoginError(false)) break;
                        }
                        // tryTime 0 and tryTime 1 both give exactly one send. tryTime 0 breaks
                        // here, and tryTime 1 breaks after ntry++.
                        if (apcall.tryTime < 1) break;
                        if (DEBUG) msgLog += "\nHTTP event " + apcall.tag + " going retry (" + ntry + ")";
                    } else {
                        // With no handler the loop always ends here. The warning is logged only
                        // when more than one try was allowed.
                        if (apcall.tryTime <= 1) break;
                        String tmpmsg2 = "HTTP event " + apcall.tag + " has no HTTP handler, op aborted.";
                        if (DEBUG) FileLogger.warn("HttpConnectorBase", tmpmsg2);
                        msgLog += "\n" + tmpmsg2;
                        break;
                    }
                    ntry++;
                    if (ntry >= apcall.tryTime || !workOn) break;
                }
            } catch (Exception e) {
                if (DEBUG) FileLogger.logException("HttpConnectorBase", e);
                msgLog += "\n" + e.toString();
            }
            // The whole send cycle repeats only while the request is paused. Otherwise it runs
            // once.
            if (!apcall.isPaused()) {
                break;
            }
        }

        boolean isPaused = apcall.isPaused();
        boolean isCanceled = apcall.isCancelled();
        // Cancelled-but-paused counts as not cancelled here, so post() still runs for it.
        if ((handler == null || handler.isDeviceAlive()) && (isCanceled == false || isPaused)) {
            if (workOn) {
                try {
                    msgLog += "\nHTTP event " + apcall.tag + " post()...";
                    Object obj = apcall.post();

                    // A request that is not rooted loses its reply once the shared
                    // procEventCallback is null or no longer the Handler it was queued with.
                    // switched then blocks delivery below.
                    if (apcall.rooted == false) {
                        if (apcall.callback.get() != HttpConnectorBase.procEventCallback || HttpConnectorBase.procEventCallback == null)
                            apcall.switched = true;
                    }

                    // Re-checked after post(), because post() can take time and the device,
                    // cancellation or workOn may change meanwhile.
                    if ((handler == null || handler.isDeviceAlive()) && (isCanceled == false || isPaused) && workOn) {
                        if (apcall.switched) {
                            String tmpmsg3 = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + " cannot send back message: " + apcall.callbackId;
                            if (DEBUG) FileLogger.info("HttpConnectorBase", tmpmsg3);
                            msgLog += "\n" + tmpmsg3;
                        } else if (apcall.callback != null) {
                            String tmpmsg3 = "HTTP event " + apcall.tag + (handler == null ? "" : " for " + handler.getDeviceTag()) + " sends back message: " + apcall.callbackId;
                            if (DEBUG) FileLogger.debug("HttpConnectorBase", tmpmsg3);
                            msgLog += "\n" + tmpmsg3;

                            Message msg = new Message();
                            msg.what = apcall.callbackId;
                            msg.obj = obj;
                            Handler hdl = apcall.callback.get();
                            // If the callback reference no longer holds a Handler, the reply is
                            // dropped without logging.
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

                                Message msg = new Message();
                                msg.what = apcall.callbackId;
                                // On an exception the receiver gets the same what code with a null
                                // obj. A null payload is how failure shows.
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
                        msgLog += "\n" + ee.toString();
                    }
                }
            }
        }

        // Only a real cancellation, not a pause, calls procOnCancelled here. The early return for
        // cancellation above calls it on its own path, so each path calls it once.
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

        mEventLog.add(msgLog);
        final int LOG_MAX_SIZE = 100000;
        final int LOG_KEEP_SIZE = LOG_MAX_SIZE;
        final int LOG_CHECK_SIZE = LOG_KEEP_SIZE + 1000;
        if (mEventLog.size() > LOG_CHECK_SIZE) {
            // Trims in batches rather than one entry per call. At 101001 entries, nDel is 101001 -
            // 100000 + 1000 = 2001, leaving 99000, so the next trim comes only after another 2001
            // events.
            int nDel = mEventLog.size() - LOG_KEEP_SIZE + 1000;
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "delete " + nDel + " old log messages...");
            for (int ii=0; ii<nDel; ii++) {
                mEventLog.remove(0);
            }
        }
        return apcall.resultOk;
    }

}
