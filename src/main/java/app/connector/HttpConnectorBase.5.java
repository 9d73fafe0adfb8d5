package app.connector;
import android.os.Looper;
import app.logging.FileLogger;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class HttpConnectorBase
  implements DeviceApi, LoginErrorListener
{
  static boolean DEBUG = false;
  /**
   * Maps a device UID to either one HttpConnectorBase or an ArrayList of them when several
   * connectors share a UID. Reads lock on the map itself.
   */
  private static HashMap<String, Object> uidMap = new HashMap<>();
  private static PJTunnelCenter mTunnelCenter;
  private static Looper myLooper = null;
  protected static boolean mTunnelOnly = false;
  protected String mUserName;
  protected String mPassword;
  private static ProfileChangeListener mProfileChangeListener = null;
  private static PJTunnelCenter.DeviceListListener mCheckAliveListResultHandler = null;
  protected String mDirectAccessHost = null;
  protected HashMap<Integer, Integer> mPortmap = null;
  /**
   * -1 means no direct-access port has been chosen.
   */
  protected int mDirectAccessPort = -1;
  private static TransferAgent.Encryptor myEncryptionHandler = null;
  protected TransferAgent mTxAgent;
  protected LinkType mLinkType;
  private boolean probeCancelled = false;
  /**
   * Reads and writes of loginMode synchronize on this holder.
   */
  private final LoginModeHolder mLoginMode = new LoginModeHolder();
  private String mLoginRequestCache = null;
  protected HostUrls2 mHostUrls;
  protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
  /**
   * -1 means the NAT type is unknown, which is also what an UNKNOWN discovery result sets.
   */
  protected int mNatType = -1;
  private static void prepareTunnelHandlers() {
    // Both handlers are created once and then reused.
    if (myEncryptionHandler == null) {
      myEncryptionHandler = new TransferAgent.Encryptor() {
        @Override
        public String encrypt(final String rawData) {
          // A null input gives null. With no active tunnel the result is an empty string, not the
          // input.
          if (rawData == null) {
            return null;
          } else if (mTunnelCenter != null && mTunnelCenter.isActive()) {
            return mTunnelCenter.encryptString(rawData);
          } else {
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
          if ( deviceUid == null ) {
            if ( DEBUG ) FileLogger.error("HttpConnectorBase", "illegal check alive callback!");
            return;
          }
          // Records the first index of each UID. Every UID is inserted, so the lookup below never
          // returns null.
          final HashMap<String, Integer> uidSet = new HashMap<String, Integer>();
          for ( int i = 0; i < deviceUid.length; i++ ) {
            if ( !uidSet.containsKey(deviceUid[i]) ) {
              uidSet.put(deviceUid[i], i);
            }
          }
          for ( int i = 0; i < deviceUid.length; i++ ) {
            // Only the first occurrence of a UID is applied. Later duplicates in the same callback
            // are skipped.
            if ( uidSet.get(deviceUid[i]).intValue() != i ) {
              if ( DEBUG ) FileLogger.debug("HttpConnectorBase", "duplicated mapping in alive list [" + i + "] for " + deviceUid[i] + ", op aborted.");
              continue;
            }
            final PJTunnelCenter.ResultCode discoveryResult;
            if ( deviceStatus != null && deviceStatus.length > i ) {
              discoveryResult = deviceStatus[i];
            } else {
              discoveryResult = PJTunnelCenter.ResultCode.UNKNOWN;
            }
            final Object connector;
            // The map is shared with other threads, so this lookup holds its lock.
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
            // natType[i] is read only when the result is known. Otherwise -1 is stored.
            final int devNatType = discoveryResult == PJTunnelCenter.ResultCode.UNKNOWN ? -1 : natType[i];
            // Clears every connector's direct host and port map first, so values from an earlier
            // check never outlive this result.
            for ( HttpConnectorBase conn : connList ) {
              conn.mDirectAccessHost = null;
              if ( conn.mPortmap != null ) {
                conn.mPortmap.clear();
              } else {
                conn.mPortmap = new HashMap<Integer, Integer>();
              }
              conn.mNatType = devNatType;
            }
            // The first connector is the template. The others copy its host, port, URLs and
            // status.
            final HttpConnectorBase proto = connList.get(0);
            switch ( discoveryResult ) {
              case DEVICE_ALIVE_DIRECT_ONLY:
                final boolean isDDNS;
                if (DEBUG) FileLogger.debug("HttpConnectorBase", "set direct access host IP and port map for " + proto.getDeviceUid() + "...");
                isDDNS = (proto.mLinkType == LinkType.UID_DDNS && proto.mDirectAccessHost != null);
                if ( devIpAddress != null && devIpAddress[i] != null && devIpAddress[i].length() > 0 ) {
                  if ( isDDNS && proto.isLoggedIn(false) ) {
                    proto.clearLoginResult(false);
                  }
                  if ( serverIpPort != null && serverIpPort[i] != null ) {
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
                  // externalPort[j] is the mapped port for listenPort[j], or -1 when the listen
                  // port is not positive or not mapped. For example, listen {80, 9090} with map
                  // {9090→18090} gives {-1, 18090}.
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
                  // Order follows HashMap key iteration, so the guess below has no fixed order.
                  for (Integer port : proto.mPortmap.keySet()) {
                    scanPorts[index++] = port.intValue();
                  }
                  if (devIpAddress[i] != null && ! mTunnelOnly) {
                    Integer mapping = null;
                    int schedulePort = -1;
                    final boolean isSslApi = proto.mHostUrls.isSslApi;
                    // The API listens on 9091 with SSL and on 9090 without it.
                    schedulePort = isSslApi ? 9091 : 9090;
                    if ( ! proto.isLoggedIn(false) ) {
                      proto.mLinkType = LinkType.UID_DDNS;
                    }
                    proto.mDirectAccessHost = devIpAddress[i];
                    mapping = proto.mPortmap.get(schedulePort);
                    // Fallback order: the SSL case tries 9090, then any mapped port that HostUrls
                    // does not list. If nothing is found, schedulePort ends at -1 and no URL is
                    // rewritten.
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
                      schedulePort = altPort;
                    }
                    proto.mDirectAccessPort = schedulePort;
                    if ( schedulePort > 0 ) {
                      // A logged-in connector keeps its current URLs, so an active session is not
                      // redirected.
                      if ( ! proto.isLoggedIn(false) ) {
                        proto.mHostUrls.setApiUrl(proto.mHostUrls.getProtocol(schedulePort) + "://" + devIpAddress[i] + ":"
                            + mapping + "/");
                        for (int j = 0; j < listenPort.length; j++) {
                          // API ports are skipped because setApiUrl above already covers them.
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
                      for (int j = 1; j < connList.size(); j++) {
                        final HttpConnectorBase conn = connList.get(j);
                        conn.mDirectAccessHost = proto.mDirectAccessHost;
                        conn.mDirectAccessPort = proto.mDirectAccessPort;
                        // The same map instance is shared with the template, not copied.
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
                // A NAT type reported as compatible gives RESTRICTED. Otherwise the status is
                // ONLINE.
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
              // Any other result marks every connector ERROR and drops its login state.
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
            // Every connector sharing the UID is reported, after its status has been set.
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
   * Tries to log in through ddnsUrl up to three times. On success the new API URL and login mode
   * stay. On failure or task cancellation, the API URL, stored Login response, login mode and SSL
   * flag are put back. With fake responses it returns true without any request.
   */
  private boolean probeDdns(final TransferAgent agent, final String ddnsUrl, final int portSched, final AliveTask task) {
    // do login and wait for result
    if ( TransferAgent.useFakeResponse ) {
      return true;
    }
    if ( DEBUG ) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS (" + ddnsUrl + ":" + portSched + ") now...");
    final HttpConnectorBase conn = agent.getService();
    final HostUrls2 hostUrls = conn.mHostUrls;
    final String bak = hostUrls.getApiUrl();
    // The earlier Login response is saved so a failed probe can restore it.
    final String bakRespData = agent.getResult("Login");
    final LoginMode loginModeBak;
    synchronized ( conn.mLoginMode ) {
      loginModeBak = conn.mLoginMode.loginMode;
    }
    final boolean isSslApiBak = hostUrls.isSslApi;
    final String baseUrl;
    final boolean usingSSL;
    // A URL with an explicit port is used as given, and SSL follows its scheme. Otherwise the URL
    // is built from the host and portSched, and only 9091 counts as SSL.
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
    // Clears the old result so syncLoginStatus reflects only this probe.
    conn.clearLoginResult(false);
    boolean loginOK = false;
    for ( int i = 0; i < 3; i++ ) {
      if ( DEBUG ) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsUrl + " (" + i + ")");
      final String loginRequest;
      if ( mLoginRequestCache != null ) {
        loginRequest = mLoginRequestCache;
      } else {
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled. For example, a"b becomes a\"b. A null name or password is sent as the text
        // null.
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
      // Task cancellation leaves the loop and goes through the restore path. probeCancelled
      // returns false at once.
      if ( task.isCancelled() ) {
        break;
      } else if ( probeCancelled ) {
        return false;
      }
      final LoginMode result = syncLoginStatus(agent);
      if ( DEBUG ) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ") probe DDNS " + ddnsUrl + " (" + i + ") login result: " + getLoginModeString(result));
      // A login error also ends the probe as reached, so the probed URL is kept along with the
      // error mode.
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

  protected static String probeIpAddress(final String ipAddr) {
    // Uses a pooled dummy connector with no encryptor, so the probe is sent without tunnel
    // encryption. The instance is released before returning.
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
    // The raw response data is returned as is and may be null when nothing arrived.
    final String resp = conn.mTxAgent.getResponseData("Probe");
    if ( DEBUG ) FileLogger.debug("HttpConnectorBase", "probe IP address: " + ipAddr + " result: " + resp);
    releaseInstance(conn);
    return resp;
  }

  private static void quitLooper() {
    myLooper.quit();
  }

  public static enum LoginMode {
    UNKNOWN, ERROR, GUEST, ADMIN
  }
  
  public static enum AliveStatus {
    UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE
  }

  public static enum LinkType {
    IP_DNS, UID, UID_IP, UID_DDNS, UID_LAN
  }

  public static class PortMapping {

    public final int kind;
    public final Object payload;
    public final int flags;
    public String message;

    PortMapping(final int kind, final Object payload, final int flags) {
      this.payload = payload;
      this.kind = kind;
      this.flags = flags;
      message = null;
    }

    PortMapping(final int kind, final Object payload, final int flags, final String message) {
      this.payload = payload;
      this.kind = kind;
      this.flags = flags;
      this.message = message;
    }
  }

  public static final class Pair {
    public final Object first;
    public final Object second;

    public Pair(final Object first, final Object second) {
      this.first = first;
      this.second = second;
    }
  }

  /**
   * Holds the login mode behind a lock object of its own, separate from the connector.
   */
  private static class LoginModeHolder {

    public LoginMode loginMode;

    public LoginModeHolder() {
      loginMode = LoginMode.UNKNOWN;
    }
  }

}
