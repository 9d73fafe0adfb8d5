package app.connector;

import android.os.Handler;
import app.logging.FileLogger;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public abstract class HttpConnectorBase implements DeviceApi, LoginErrorListener {
	public enum LinkType {
		IP_DNS,	// link to host via IP and/or DNS, including DDNS
		UID,	// link to host via UID
		UID_IP,
		UID_DDNS, // link to host via UID DDNS
		UID_LAN, // link to host via UID and in LAN
	}
	public enum LoginMode {
		UNKNOWN,
		ERROR,
		GUEST,
		ADMIN,
	}

	public static final class Pair {
		public final Object first;
		public final Object second;

		public Pair(Object f, Object s) {
			first = f;
			second = s;
		}
	}

	public static class ConnectorStatus {
		public final HttpConnectorBase connector;
		public final AliveStatus status;
		public ConnectorStatus(HttpConnectorBase c, AliveStatus s) {
			connector = c;
			status = s;
		}
	}

	public enum AliveStatus {
		UNKNOWN,
		ERROR,
		OFFLINE,
		RESTRICTED,
		ONLINE
	}

	static boolean DEBUG;

	private static PJTunnelCenter mTunnelCenter;

	protected static boolean mTunnelOnly;
	protected static boolean mIpDnsOnly;

	private static boolean workOn = false;
	private static HashMap<Object, Endpoint> mCheckAliveDeviceMap = new HashMap<Object, Endpoint>();
	private static ConnectionListener mProfileChangeListener = null;
	private static HostListener mDeviceCheckAliveListener = null;
	private static String mSubclassName = null;

	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	protected int mNatType = -1;
	protected int mErrorCode = -1;
	protected String mName = null;
	protected String mDirectAccessHost = null;
	protected HashMap<Integer, Integer> mPortmap = null;
	protected int mDirectAccessPort = -1;
	private boolean apiValidated = false;
	private boolean isDdnsSenaoAlias = false;
	private TransferAgent dummyAgent = null;
	private boolean probeCancelled = false;
	private final LoginModeHolder mLoginMode = new LoginModeHolder();
	private String mLoginRequestCache = null;

	protected String mUID;
	protected String mDDNS;
	protected HostUrls2 mHostUrls;
	protected String mUserName;
	protected String mPassword;
	protected LinkType mLinkType;
	protected int mHostPort;
	protected TransferAgent mTxAgent;

	public abstract boolean checkAlive(Endpoint target,
					Handler handler, int timeout);
	/**
	 * Builds an unstarted thread for one of two racing probes. With resultUrls set it runs the UID
	 * tunnel and flags results[1]; with null it probes DDNS or direct access and flags results[0].
	 * Each branch sets its own flag on every normal exit so a waiter can tell it has finished.
	 * Returns null only if creating the thread throws.
	 */
	private Thread validateApiHostSynchronouslyByUid
			(final ApiRequest request, final HostUrls2 resultUrls,
			final boolean[] results) {
		try {
			return new Thread() {
				@Override
				public void run() {
					if (resultUrls != null) {
						// The tunnel branch needs both slots. A shorter array ends the branch
						// without flagging anything.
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
							// An interrupt during this pause ends the branch as finished without
							// tunneling.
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
						// A login mode other than UNKNOWN means a login already succeeded while
						// the tunnel was being set up, so the tunnel is stopped and its result is
						// dropped.
						boolean logined = loginMode != LoginMode.UNKNOWN;
						if (logined) {
							if (DEBUG) {
								FileLogger.info("HttpConnectorBase",
										"UID tunneling (" + mUID + ") cancelled.");
							}
							stopTunnel();
						} else {
							// CONNECTED leads to LinkType.UID and IGNORED leads to UID_LAN.
							if (res == PJTunnelCenter.ResultCode.CONNECTED
								|| res == PJTunnelCenter.ResultCode.IGNORED) {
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

								// A cancelled request leaves mLinkType and apiValidated unchanged.
								if (request.isCancelled()) {
									// timeout or any reasons make the
									// request terminated
								} else {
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
						// In tunnel-only mode the probe branch does nothing but report that it has
						// finished.
						if (mTunnelOnly) {
							results[0] = true;
							return;
						}

						// In IP/DNS-only mode nothing is probed here, and the branch only flags
						// results[0].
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
							if (mDirectAccessHost != null) {
								ddnsHost = mHostUrls.getProtocol(mDirectAccessPort) +
										"://" + mDirectAccessHost + ":" +
										mPortmap.get(mDirectAccessPort) + "/";
							} else {
								if (isSenaoUid(mUID)) {
									ddnsHost = mUID + ".deviceddns.example";
								}
							}
							// Records whether a direct or UID-derived host was built before mDDNS
							// may replace it. This choice later selects UID_DDNS.
							boolean useUidDdns = !ddnsHost.isEmpty();
							if (isDdnsSenaoAlias || !useUidDdns) {
								ddnsHost = mDDNS;
							}
							// With no host to probe, the branch finishes without touching the link
							// type.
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
									// A UID-derived host or a DDNS alias gives UID_DDNS. A plain
									// mDDNS gives UID_IP if the UID is valid, otherwise IP_DNS.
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
	/**
	 * Returns false when no tunnel center exists.
	 */
	public static boolean validateLocalNatType(boolean sync) {
		return mTunnelCenter == null ? false : mTunnelCenter.checkNatType(sync);
	}
	private void validateSSLType(boolean devicePortOnly) {
		if (DEBUG) {
			FileLogger.info("HttpConnectorBase", "validate SSL type: API port=" +
					mHostUrls.getApiPort(-1) + "...");
		}
	}
	@Override
	public void cancelHttpRequest(String tag) {
		mTxAgent.removeRequest(tag);
	}
	/**
	 * Returns false without sending anything when the connector is not alive. The map holds one
	 * pending check per connector; a newer check overwrites the key, and the older check then
	 * treats itself as switched. Returns whether this connector still has a map entry after
	 * submission.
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

		// Uses the cached login body if one exists, otherwise builds the credentials as JSON.
		// JSONObject.quote escapes the quotes and backslashes in the values.
		if (!requestProc(new ApiRequest("CheckAlive", "json/",
				(mLoginRequestCache != null ? mLoginRequestCache :
				"{\n  \"AdminUsername\" : " + JSONObject.quote(mUserName)
				+ ",\n \"AdminPassword\" : " + JSONObject.quote(mPassword) + " \n}"
				), true, handler, procRank, null, this, key)
		{
			@Override
			public Object post() {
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
					// Any known login mode counts as alive. RESTRICTED is chosen when
					// isNatCompatible(mNatType) is true.
					mAliveStatus = (mTunnelCenter.isNatCompatible(mNatType) ?
							AliveStatus.RESTRICTED : AliveStatus.ONLINE);
				} else {
					// For links other than IP_DNS the link type is reset and the status is left
					// alone. If it is still UNKNOWN, it becomes ERROR below.
					if (mLinkType != LinkType.IP_DNS) {
						resetLinkType();
					} else {
						mAliveStatus = AliveStatus.OFFLINE;
					}
				}
				if (mAliveStatus == AliveStatus.UNKNOWN) {
					mAliveStatus = AliveStatus.ERROR;
				}

				// Error code 418 is reported as OFFLINE rather than ERROR.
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

				Endpoint cur;
				synchronized (mCheckAliveDeviceMap) {
					cur = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					// Entries are compared by identity, and only this check's own entry is
					// removed, so a newer check's entry survives.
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
				// A request cancelled before preparing is marked done and failed without verifying
				// the host.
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
				// A failed verification resets the login result, the NAT type and the status, so
				// post starts from UNKNOWN.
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
				// Polls every 100 ms until the request is resumed or workOn is cleared. An
				// interrupt also ends the wait.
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
			// A request that was not accepted must not leave a map entry behind.
			synchronized (mCheckAliveDeviceMap) {
				mCheckAliveDeviceMap.remove(this);
			}
		}

		synchronized (mCheckAliveDeviceMap) {
			return mCheckAliveDeviceMap.containsKey(this);
		}
	}
	protected boolean checkAliveWithExtra(Endpoint key, Handler handler,
			int procRank, final boolean skipUidProbe) {
		// A subclass must register its name first; otherwise no check is sent and false is
		// returned.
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
				synchronized (mCheckAliveDeviceMap) {
					cur = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if (key == cur) {
						mCheckAliveDeviceMap.remove(key);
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
				// The status is rebuilt from the login state only while it is still ERROR. Prepare
				// set it to UNKNOWN, and UNKNOWN was turned into ERROR just above.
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

				boolean procSkipUidProbe = extra != null
						&& extra.equals("SkipUID");
				// The status and NAT type are reset before probing, so an earlier result cannot
				// leak into this one.
				mAliveStatus = AliveStatus.UNKNOWN;
				mNatType = -1;
				// The skip path probes only mDDNS, clears any direct host and marks the request
				// done whatever the outcome. A failed probe clears the login result.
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
					alldone = handler.verifyApiHost(this, true, true);
				}
			}
			@Override
			public void procOnCancelled() {
				// A request that is already done has nothing left to clean up or report.
				if (alldone) {
					return;
				}
				synchronized (mCheckAliveDeviceMap) {
					Endpoint cur = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
					if (key == cur) {
						mCheckAliveDeviceMap.remove(key);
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
}
