package app.connector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.logging.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class HttpConnectorBase implements DeviceApi, LoginErrorListener {
    static final String TAG = "HttpConnectorBase";
    static boolean DEBUG;

    /**
     * Keyed by connector mID. Every read and write here is done under a lock on this map.
     */
    private static HashMap<String, HttpConnectorBase> registrationMap = new HashMap<String, HttpConnectorBase>();

    // UID -> connector, or ArrayList of connectors sharing that UID
    private static HashMap<String, Object> uidMap = new HashMap<String, Object>();
    private static TunnelCenter mTunnelCenter;

    // ----------------------------------------------------------------------------------------------

	private static HashMap<Object, Endpoint> mCheckAliveDeviceMap = new HashMap<Object, Endpoint>();

	private static String mSubclassName = null;
	private static boolean allrejected = false;

    // ----------------------------------------------------------------------------------------------

    private static Handler mProcHandler = null;
	private static Looper myLooper = null;
	private static Thread mHandlerThread = null;

	private static boolean workOn = false;

	private static ApiRequest currentProcEvent = null;
	private static ArrayList<ApiRequest> procEventQueue = new ArrayList<ApiRequest>();

	private static Handler procEventCallback = null;
	private static ArrayList<String> mEventLog = new ArrayList<String>();

	private static Thread currentProcTask = null;

    private static HostListener mDeviceCheckAliveListener = null;
	private static TunnelCenter.DeviceListListener mCheckAliveListResultHandler = null;

	private static HashMap<ApiRequest, Thread> mCheckAliveTasks = new HashMap<ApiRequest, Thread>();

	private static ConnectionListener mProfileChangeListener = null;

	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	/**
	 * -1 means the NAT type is not yet known. refreshDeviceProfile resets it to this value.
	 */
	protected int mNatType = -1;
	protected String mID = null;
	protected String mDirectAccessHost = null;
	private boolean isRemoved = false;
	protected String mUID;
	protected LinkType mLinkType;
	protected TransferAgent mTxAgent;

    public static final class Pair {
        public final Object first;
        public final Object second;

        public Pair(Object f, Object s) {
            this.first = f;
            this.second = s;
        }
    }

    public static final class FlaggedValue {
        public final Object value;
        public final boolean enabled;

        public FlaggedValue(Object val, boolean flag) {
            this.value = val;
            this.enabled = flag;
        }
    }

	public enum AliveStatus { UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE }

    public enum LinkType { IP_DNS, UID, UID_IP, UID_DDNS, UID_LAN }

	public enum LoginMode { UNKNOWN, ERROR, GUEST, ADMIN };
	private static class LoginModeHolder {
	    public LoginMode loginMode = LoginMode.UNKNOWN;

	    public LoginModeHolder() {}
	}

    private static LoginMode resyncLoginStatus(TransferAgent tx) {
        String network = tx.getJsonString("LoginResult");
        if (DEBUG) FileLogger.debug(TAG, "resync login status: get response: " + network);
        return getLoginMode(network);
	}

    public interface OnSubclassReleaseListener {
        void onSubclassRelease();
    }
	private static OnSubclassReleaseListener mSubclassReleaseHandler = null;

    /**
     * Nothing is set up when _registerSubclass refuses the class. The proc handler is prepared
     * before the HTTP and tunnel handlers.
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
    protected static void registerSubclass(
            Class subclass, HashMap<String, TransferAgent.ParseMethod> pmMap, ConnectionListener hcl, OnSubclassReleaseListener rl, String TAG) {
        if (!_registerSubclass(subclass)) return;

		mSubclassReleaseHandler = rl;
        mProfileChangeListener = hcl;
        // This variant passes request code 0 and a TAG instead.
        prepareProcHandler(0, TAG);
        prepareHttpHandlers(pmMap);
        prepareTunnelHandlers();
    }

	protected static void releaseAll() {
		if (!workOn) return;
        
        ArrayList<HttpConnectorBase> set = new ArrayList<HttpConnectorBase>();
        // A snapshot is taken because releaseInstance removes entries from registrationMap.
        // Iterating the live map would throw ConcurrentModificationException.
        synchronized (registrationMap) { for (HttpConnectorBase connector : registrationMap.values()) { set.add(connector); }; }
        if (set.size() > 0)
        	 for (HttpConnectorBase connector : set) { releaseInstance(connector, true); }
        else releaseInstance(null, true);
        
		TransferAgent.cleanup();
    }

	protected static void releaseInstance(HttpConnectorBase connector) { releaseInstance(connector, false); }
	/**
	 * With a connector, only that connector is torn down. The shared state is torn down only when
	 * cleanupRequested is set and no registered connector remains.
	 */
	private static void releaseInstance(HttpConnectorBase connector, boolean cleanupRequested) {
        if (connector != null) {
			if (DEBUG) FileLogger.debug(TAG, "release connector now..." + connector.mID + " (" + registrationMap.size() + ")");

            // Pending requests are dropped before the tunnel stops and the agent is released.
            connector.mTxAgent.removeRequest(null);
			connector.stopTunnel();

			connector.mTxAgent.release();
            // Only connectors with a valid UID were put into uidMap.
            if (TunnelCenter.isValidUid(connector.mUID)) removeConnectorInUidmap(connector);

	        synchronized (registrationMap) {
	            registrationMap.remove(connector.mID);
	            // Other connectors still use the shared handler thread and tunnel center, so stop
	            // here.
	            if (registrationMap.size() > 0) return;
            }
        }

        // releaseAll passes null when nothing is registered, so the global teardown still runs.
        if (!cleanupRequested) return;
		if (!workOn) {
			if (DEBUG) { FileLogger.debug(TAG, "already released."); }
            return;
        }

        // Cleared first so requestProc's wait loop and refreshAliveList stop accepting work during
        // teardown.
        workOn = false;

        if (DEBUG) { FileLogger.debug(TAG, "release all now..."); }
        // The queue is emptied before the running task is joined, so only that task is waited for.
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

        // Every connector has been removed from the map by now, so any entry left is logged and
        // dropped.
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
        // The looper is quit before mHandlerThread is joined, because the join waits for that
        // thread to finish.
        quitLooper();
        FileLogger.debug(TAG, "release: looper quited.");
        try { mHandlerThread.join(); } catch (Exception e) { FileLogger.logException(TAG, e); }
        FileLogger.debug(TAG, "release: handler thread joined.");

        mTunnelCenter = null;
        mHandlerThread = null;
        myLooper = null;
        mProcHandler = null;
		mCheckAliveListResultHandler = null;

        // Called before the subclass state is nulled, so the listener still runs while it is set.
        if (mSubclassReleaseHandler != null) mSubclassReleaseHandler.onSubclassRelease();
        mSubclassName = null;
        mSubclassReleaseHandler = null;
        mTunnelResultHandler = null;
        mProfileChangeListener = null;

        mEventLog.clear();
        if (DEBUG) FileLogger.debug(TAG, "release all done.");
    }

    /**
     * Returns 0 when the UID held a single connector, the number left when it held a list, or -1
     * when the UID was never registered. A list that drops to one entry is stored back as the bare
     * connector. For example, removing one of two connectors stores the survivor directly and
     * returns 1.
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

	/**
	 * Returns null when no connector has that ID.
	 */
	protected static HttpConnectorBase removeDevice(String instanceId) {
		HttpConnectorBase connector = getInstance(instanceId);
		if (connector == null) {
			if (DEBUG) FileLogger.error(TAG, "ERROR remove connector with empty ID!");
			return null;
		}

		removeDevice(connector);
		return connector;
	}

	/**
	 * Marks the connector removed before cancelling its procs. It never triggers the global
	 * teardown.
	 */
	protected static void removeDevice(HttpConnectorBase connector) {
		if (DEBUG) FileLogger.debug(TAG, "remove connector of " + connector.getDeviceName());
		connector.isRemoved = true;
		cancelAllProcs(connector);
		releaseInstance(connector, false);
	}

    /**
     * Only UID links react to tunnel loss. Other link types log the event and ignore it.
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
        // UID_IP goes back to UID_DDNS when a direct host is known, otherwise to UID.
        if (mLinkType == LinkType.UID_IP) mLinkType = mDirectAccessHost == null ? LinkType.UID : LinkType.UID_DDNS;
    }

    /**
     * Returns false before the tunnel center exists.
     */
    public static boolean resetLocalNatType() {
        if (mTunnelCenter == null) return false;
        mTunnelCenter.resetNatType();
        return true;
    }

    /**
     * viaUid on an IP_DNS connector switches it to UID_IP without pausing any alive check.
     * Otherwise a running check is paused while the login, alive and NAT state is reset, then
     * resumed.
     */
    private void refreshDeviceProfile(boolean viaUid) {
        if (DEBUG) FileLogger.debug(TAG, "update device profile...");

        // a direct-access connector reached through its UID switches to UID_IP
        boolean switchToUid = viaUid && mLinkType == LinkType.IP_DNS;
        ApiRequest checkRequest = switchToUid ? null : getCheckAliveRequest(this);
        if (checkRequest != null) {
            if (DEBUG) FileLogger.debug(TAG, "pause alive check now...");
            checkRequest.cancelled = true;
            checkRequest.paused = true;
            if (TunnelCenter.isTunnelUid(mUID)) mTunnelCenter.cancelTunnelCheck(mUID);
        }
        if (switchToUid) mLinkType = LinkType.UID_IP;

        clearLoginResult(false);
        mAliveStatus = AliveStatus.UNKNOWN;
        mNatType = -1;
        // Re-registers the connector under its UID. Without a UID, the connector falls back to
        // IP_DNS.
        if (viaUid) insertConnectorToUidmap(this, true);
        else if (mLinkType != LinkType.IP_DNS) mLinkType = LinkType.IP_DNS;

        if (checkRequest != null) {
            if (DEBUG) FileLogger.debug(TAG, "restart alive check now...");
            checkRequest.paused = false;
        }
    }

    /**
     * Returns true when at least one endpoint matched a registered connector. Each endpoint is
     * dispatched UNKNOWN while a check for it is running, otherwise its last known status.
     */
    protected static boolean refreshAliveList(HostListener dcl, Handler tag, Endpoint[] nodes) {
        if (!workOn) return false;

        if (registrationMap.isEmpty()) {
            if (DEBUG) { FileLogger.warn(TAG, "alive list check: not ready yet."); }
            return false;
        }

		cancelAliveChecks(null, false);
		mDeviceCheckAliveListener = dcl;

		HashMap<String, ArrayList<Endpoint>> existentDevices = new HashMap<String, ArrayList<Endpoint>>();
		HashMap<Endpoint, HttpConnectorBase> awaitingDevices = new HashMap<Endpoint, HttpConnectorBase>();
		HashMap<HttpConnectorBase, Thread> runningTasks = new HashMap<HttpConnectorBase, Thread>();

		for (Endpoint node : nodes) {
			if (TunnelCenter.isTunnelUid(node.detail)) {
				ArrayList<Endpoint> eps = existentDevices.get(node.detail);
				if (eps == null) {
					eps = new ArrayList<Endpoint>();
					existentDevices.put(node.detail, eps);
				}
				eps.add(node);
			}
		}

		boolean adjunct = true;
		// The lock is held across both passes so the task set cannot change between them.
		synchronized (mCheckAliveTasks) {
			Thread activeTask;
			for (ApiRequest evt : mCheckAliveTasks.keySet()) {
                activeTask = mCheckAliveTasks.get(evt);
				// List checks carry their UIDs as a String[] key. Endpoints sharing one of those
				// tunnel UIDs are answered in this pass.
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
								ep.dispatch(running ? AliveStatus.UNKNOWN : connector.mAliveStatus);
								awaitingDevices.put(ep, connector);
                                if (adjunct) adjunct = false;
							}
						}
					}
				}
                else {
					// Single-device checks are recorded per connector for the second pass.
					if (activeTask != null && activeTask.isAlive()) runningTasks.put((HttpConnectorBase) evt.handler, activeTask);
				}
			}

            for (Endpoint ep : nodes) {
				// Skip endpoints already answered from a list check.
				if (awaitingDevices.containsKey(ep)) continue;

                HttpConnectorBase connector = null;
                synchronized (registrationMap) { connector = registrationMap.get(ep.label); }
                if (connector == null) {
                        if (DEBUG) { FileLogger.error(TAG, "check alive list quick: get invalid device GUID=" + ep.label + "!"); }
                    ep.dispatch(AliveStatus.ERROR);
                    // An unregistered label is still reported, as ERROR mapped to null.
                    awaitingDevices.put(ep, null);
                }
                else {
                    if (adjunct) adjunct = false;

                    activeTask = runningTasks.get(connector);
                    AliveStatus stat;
                    if (activeTask == null || !activeTask.isAlive()) {
                        stat = connector.mAliveStatus;
                        // When no check is running, UNKNOWN is reported as ERROR.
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
     * Returns false before init, after release, when the event is cancelled while waiting, or when
     * its connector is unregistered. Until the proc handler exists, it polls every 100 ms.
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
        	// Only a non-rooted event with a live callback replaces the shared proc callback.
        	if (!evt.rooted && dstHandler != null && procEventCallback != dstHandler) {
        	    if (DEBUG) { FileLogger.debug(TAG, "set up proc event callback..."); }
				procEventCallback = dstHandler;
			}

            // Queued before the message is sent so the handler can find the event. It is taken
            // back out if the send fails.
            procEventQueue.add(evt);
        }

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
     * The host is verified first. A verified host that is not logged in ends the request, and a
     * failed verify is handed to errorHandler, which may continue it. Any early end forces
     * resultOk to false.
     */
    protected static boolean requestSimpleProc(HttpConnectorBase connector, String cgi, String param, String TAG, final Handler caller, int requestCode,  Object obj) {
		connector.mTxAgent.resetCommand(cgi, false);

		return requestProc(new ApiRequest(cgi, param, TAG, true, caller, requestCode, connector, connector, obj) {
			@Override
			public final void prepare() {
				if (handler.verifyApiHost(this, false, true)) { if (!handler.isDeviceLoggedIn(false)) alldone = true; }
				else if (errorHandler == null || !errorHandler.onLoginError(this, true)) alldone = true;
				if (alldone) resultOk = false;
			}

			@Override
			public final Object post() {
				// The result is a FlaggedValue(key, resultOk) when a key is set, otherwise the
				// bare Boolean.
				return key != null ? new FlaggedValue(key, resultOk) : resultOk;
			}
		});
	}

    /**
     * Same gating as requestSimpleProc, but an early end leaves resultOk unchanged.
     */
    protected static boolean requestGeneralProc(HttpConnectorBase connector, String cgi, String param, String TAG, final Handler caller, int requestCode,  Object obj) {
        connector.mTxAgent.resetCommand(cgi, false);

        return requestProc(new ApiRequest(cgi, param, TAG, true, caller, requestCode, connector, connector, obj) {
            @Override
            public final void prepare() {
                if (handler.verifyApiHost(this, false, true)) { if (!handler.isDeviceLoggedIn(false)) alldone = true; }
                else if (errorHandler == null || !errorHandler.onLoginError(this, true)) alldone = true;
            }

            @Override
            public final Object post() {
                // Without a key, the result object is returned only when resultOk is true. With a
                // key, it is always paired, whatever resultOk is.
                return key == null ? (resultOk ? handler.getHttpResultObject() : null) : new Pair(key, handler.getHttpResultObject());
            }
        });
    }

	/**
	 * Repeating the current state does nothing. Turning rejection on cancels alive checks, the
	 * pending tunnel check and the current proc event. Turning it off resumes none of them.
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
}
