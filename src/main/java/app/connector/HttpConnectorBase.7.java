package app.connector;

import android.content.Context;
import android.os.Handler;
import app.logging.FileLogger;
import java.util.HashMap;

/**
 * Base for HTTP connectors that reach a device by UID tunnel, LAN, DDNS or plain IP/DNS host,
 * racing several login paths and keeping the first one that validates the API host.
 */
abstract public class HttpConnectorBase implements DeviceApi, LoginErrorListener {

  public enum LinkType {
    IP_DNS,     // IP Address or DNS
    UID,
    UID_IP,     // UID access by IP address
    UID_DDNS,   // UID access by DDNS
    UID_LAN
  }

  public enum LoginMode {
    UNKNOWN,    // login unknown
    ERROR,      // login error
    GUEST,      // login as guest
    ADMIN       // login as admin
  }
  
  static boolean DEBUG;
  static boolean DEBUG_TX;  // for debugging tx request
  static boolean DEBUG_RX;  // for debugging rx response

  private static HostListener mDeviceCheckAliveListener = null;
  private static PJTunnelCenter mTunnelCenter = null;
  protected static boolean mTunnelOnly;

  protected LinkType mLinkType;
  protected String mUID;
  protected String mLanHost;     // valid for LinkType.UID_LAN
  protected String mDDNS;        // DDNS host, for probing
  protected int mHostPort;       // HTTP or HTTPS port, for probing

  private boolean apiValidated = false;
  private boolean isDdnsSenaoAlias = false;  // host is an alias under the vendor DDNS domain
  private TransferAgent dummyAgent = null;
  private boolean probeCancelled = false;

  /**
   * Written by probe threads and read by the caller, so every access to loginMode locks on this
   * holder.
   */
  private final LoginModeHolder mLoginMode = new LoginModeHolder();

  protected HostUrls2 mHostUrls;
  protected String mDirectAccessHost = null;
  protected HashMap<Integer, Integer> mPortmap = null;
  protected int mDirectAccessPort = -1;
  protected int mErrorCode = -1;
  protected String mErrorMsg = null;
  protected TransferAgent mTxAgent;

  /**
   * Slots match doneFlags in validateApiHostSynchronously: [0] UID into mHostUrls, [1] UID into a
   * separate HostUrls2, [2] DDNS probe.
   */
  private Thread[] mLoginThreads = new Thread[] { null, null, null }; // login validation threads

  protected static void setDefaultWaitTimeout(int sec_timeout) {
    HttpTransferAgent.defaultTimeoutMs = (sec_timeout > 0) ? sec_timeout : 5000;
  }

  /**
   * Exceptions from the resource lookup are only logged, so turning debug on never fails the
   * caller.
   */
  protected static void setDebug(Context context, boolean debug, boolean bTxReq, boolean bRxRsp) {
    DEBUG = debug;
    DEBUG_TX = bTxReq;
    DEBUG_RX = bRxRsp;
    HostUrls2.DEBUG = debug;
    PJTunnelCenter.DEBUG = debug;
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
   * Sets the tunnel level after the shared flags, so a tunnel level passed here is the one left in
   * effect.
   */
  protected static void setDebug(Context context, boolean debug, boolean bTxReq, boolean bRxRsp, int tunnel_debug_level) {
    setDebug(context, debug, bTxReq, bRxRsp);
    PJTunnelCenter.setDebugLevel(tunnel_debug_level);
  }

  protected static boolean setRelayService(String relayId, String relayHost, String relayPort) {
    // No tunnel center has been created yet, so there is nothing to configure.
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

  private PJTunnelCenter.ResultCode setupCommandTunnel(final AliveTask task, HostUrls2 hostUrls2) {
    boolean bSSL = mHostUrls.isSslApi();
    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "setup command tunnel now (" + mUID + ")...SSLOn=" + bSSL);
    }
    // Cleared so that a LAN host from an earlier attempt is not reused.
    mLanHost = null;
    PJTunnelCenter.ResultCode result;
    int [] portList = mHostUrls.getDefaultPortList();
    mErrorCode = -1;
    mErrorMsg = null;

    // UNKNOWN means the tunnel is not ready yet: retry every 300 ms until another result,
    // cancellation or loss of the tunnel center.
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
    // Cancellation overrides whatever the loop returned, so callers see CANCELLED.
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
    // Another login path already settled the login, so this tunnel is no longer needed and is torn
    // down.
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
        // The API port was handled above; every other port gets its local mapping, or null when it
        // has none.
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
      // IGNORED means the device answered on the LAN, so the API is reached on mLanHost with its
      // own port, 9091 for SSL, else 9090.
      int nLanApiPort = mHostUrls.isSslApi ? 9091 : 9090;
      if (hostUrls2 == null) {
        mHostUrls.setApiUrl(mHostUrls.getProtocol(nLanApiPort) + "://" + mLanHost + ":" + nLanApiPort + "/");
        for (int i = 0; i < portList.length; ++i) {
          if (portList[i] == nLanApiPort) {
            continue;
          }
          mHostUrls.setUrl(portList[i], mHostUrls.getProtocol(portList[i]) + "://127.0.0.1:" + portList[i] + "/");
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
          hostUrls2.setUrl(portList[i], hostUrls2.getProtocol(portList[i]) + "://127.0.0.1:" + portList[i] + "/");
        }
        if (DEBUG) {
          FileLogger.debug("HttpConnectorBase", "ignored " + getDeviceName() + " API host=" + hostUrls2.getApiUrl());
        }
      }
    }
    return result;
  }

  private boolean setupTunnel(int [] portList, final AliveTask task) {
    // Non-UID link types and invalid UIDs need no tunnel and count as success.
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
      // Each requested port is rewritten to its local tunnel port; unmapped ports are cleared so
      // stale URLs are not used.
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
      for (int nPort : portList) {
        mHostUrls.setUrl(nPort, mHostUrls.getProtocol(nPort) + "://" + mLanHost + ":" + nPort);
      }
      return true;
    } else {
      if (DEBUG) {
        FileLogger.error("HttpConnectorBase", "ERROR link type (" + getLinkTypeString() + ") mismatched when " + mUID + " tunneling " + portList[0]);
      }
    }
    // Only UNKNOWN and BROKEN count as failure; CANCELLED and any other result return true.
    return !(result == PJTunnelCenter.ResultCode.UNKNOWN || result == PJTunnelCenter.ResultCode.BROKEN);
  }

  protected static void setDeviceCheckAliveListener(HostListener clientListener) {
    mDeviceCheckAliveListener = clientListener;
  }

  protected static void stopRequests(Handler handler) {
    cancelAliveChecks(handler, false);
    cancelAllProcs(handler);
  }

  protected static void stopRequests(Handler handler, int processorId) {
    cancelAllProcs(handler, processorId);
  }

  /**
   * Turns the stored "Login" response into a LoginMode.
   */
  private static LoginMode syncLoginStatus(TransferAgent agent) {
    String response = agent.getResult("Login");
    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "sync login status res=" + response);
    }
    return getLoginMode(response);
  }

  /**
   * Needs all three of host, port above 0 and port map; otherwise URLs are left unchanged.
   */
  private void updateUrlsByDirectAccess() {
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
      // The API ports 9090 and 9091 are not remapped here.
      if (ports[i] == 9091 || ports[i] == 9090) { // skip HTTP & HTTPS
        continue;
      }
      try {
        // A port missing from the map yields null, and unboxing it throws, which the catch turns
        // into a cleared URL.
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

  private boolean validateApiHostSynchronously(final AliveTask task) {
    // Earlier login threads are joined first so two sets of probes never write the same fields at
    // once.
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
    HostUrls2 hostUrls_UID = createHostUrls(null);
    boolean [] doneFlags = { false, false, false };
    probeCancelled = false;
    apiValidated = false;

    // mDDNS must be non-null here.
    isDdnsSenaoAlias = mDDNS.toLowerCase().endsWith(".vendorddns.example");
    if (DEBUG) {
      FileLogger.debug("HttpConnectorBase", "start validating API host...");
    }
    // All three probes share doneFlags; a null thread or a failed start counts as done so the wait
    // below can end.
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

    // Polls every 300 ms until a probe sets apiValidated, all three are done, or the task is
    // cancelled.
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
    // A cancelled task returns false before any settings are changed.
    if (task.isCancelled()) {
      return false;
    }

    // Returns true when login is already settled, passed or failed, or when tunneling produced no
    // API host; false after the tunnel URLs are copied into mHostUrls.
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
      if (hostUrls_UID.apiHost != null && !hostUrls_UID.apiHost.isEmpty()) {
        for (int nPort : hostUrls_UID.getDefaultPortList()) {
          hostUrls.setUrl(nPort, hostUrls_UID.getUrl(nPort));
        }
        hostUrls.setApiUrl(hostUrls_UID.apiHost + ":" + hostUrls_UID.apiPort + "/");
      } else {
        isFailed = true;
      }
    }

    // Direct access settings are dropped on that outcome unless the link type is UID_DDNS.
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
   * Returns an unstarted thread, or null when there is no third slot or the host is a vendor DDNS
   * alias; the caller starts it.
   */
  private Thread validateApiHostSynchronouslyByDdns(final AliveTask task, final boolean [] doneFlags) {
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
          // With mTunnelOnly the DDNS probe is skipped but the slot is still marked done.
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
            // Port 9091 is taken to mean SSL on the DDNS host.
            boolean bDDNSSSL = (mHostPort == 9091);

            HttpConnectorBase connector_DDNS = getDummyInstance(bDDNSSSL);
            connector_DDNS.mDDNS = mDDNS;
            connector_DDNS.mHostPort = mHostPort;
            dummyAgent = connector_DDNS.mTxAgent;

            if (probeDdns(dummyAgent, mDDNS, mHostPort, task)) {
              // probeCancelled lets only the first successful probe apply its results.
              if (!probeCancelled) {
                probeCancelled = true;
                if (DEBUG) {
                  FileLogger.debug("HttpConnectorBase", "complete new DDNS probe (" + mDDNS + ":" + mHostPort + ")... tunnel port="
                                    + mHostUrls.getApiPort(9090));
                }
                // A tunnel that already maps the API port keeps priority; the DDNS result is
                // applied only when no such mapping exists.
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
                    mHostUrls.setApiUrl(hostUrls.apiHost + ":" + hostUrls.apiPort + "/");
                    // The dummy's login response and mode are copied so later login checks see the
                    // DDNS result.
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
            // The dummy agent is released whether or not its result was applied.
            dummyAgent.release();
            dummyAgent = null;
          }
          // Always marked done, even on cancellation, so the waiting loop can finish.
          doneFlags[2] = true;
        }
      };
    } catch (Exception e) {
      FileLogger.logException("HttpConnectorBase", e);
    }
    return null;
  }
}
