/*
 * Declares the native entry points of the udptunnel library and the static methods that native
 * code calls to reach Java callbacks. The udptunnel wrapper loads the library, checks its state
 * and arguments, then calls these methods, flattening port and UID lists into comma-separated
 * strings. A TunnelCallback is tied to a native object through the long pointer argument, created
 * and deleted with the new_ and delete_ entry points and bound through director_connect and
 * change_ownership. Native events come back through the SwigDirector methods, which forward to the
 * matching method of the given TunnelCallback. Class initialization itself runs a native call, so
 * the library must already be loaded when the class is first used.
 */
package com.lorsara.share.pjsip.udptunnel;

/**
 * Package-private, so only code in this package, such as the udptunnel wrapper, can call these
 * entry points; the wrapper loads the library in init_lib and then calls initTunnel here.
 */
final class udptunnelJNI {
  /**
   * Returns the address of a new native callback object as a long, which delete_TunnelCallback
   * takes back to free it.
   */
  public final static native long new_TunnelCallback();
  public final static native void delete_TunnelCallback(long jarg1);
  /**
   * Callback entry points take the native pointer first and the owning Java object second; each
   * event has a plain form and a SwigExplicitTunnelCallback form with the same arguments.
   */
  public final static native void TunnelCallback_onDeviceChecked(long jarg1, TunnelCallback jarg1_, String jarg2, boolean jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onDeviceCheckedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, boolean jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onDeviceListChecked(long jarg1, TunnelCallback jarg1_, int jarg2, int[] jarg3, int[] jarg4, String[] jarg5, String[] jarg6, String[] jarg7, String[] jarg8);
  public final static native void TunnelCallback_onDeviceListCheckedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, int jarg2, int[] jarg3, int[] jarg4, String[] jarg5, String[] jarg6, String[] jarg7, String[] jarg8);
  public final static native void TunnelCallback_onTunnelListChecked(long jarg1, TunnelCallback jarg1_, int[] jarg2, String[] jarg3);
  public final static native void TunnelCallback_onTunnelListCheckedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, int[] jarg2, String[] jarg3);
  public final static native void TunnelCallback_onTunnelConnected(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, boolean jarg5);
  public final static native void TunnelCallback_onTunnelConnectedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, boolean jarg5);
  public final static native void TunnelCallback_onTunnelDisconnected(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3);
  public final static native void TunnelCallback_onTunnelDisconnectedSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3);
  public final static native void TunnelCallback_onTunnelBroken(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onTunnelBrokenSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onTunnelIgnored(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native void TunnelCallback_onTunnelIgnoredSwigExplicitTunnelCallback(long jarg1, TunnelCallback jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  /**
   * Takes the Java object, its native pointer and two flags for memory ownership and for how the
   * native side refers to the Java object.
   */
  public final static native void TunnelCallback_director_connect(TunnelCallback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void TunnelCallback_change_ownership(TunnelCallback obj, long cptr, boolean take_or_release);
  public final static native boolean initTunnel();
  /**
   * The wrapper passes TunnelCallback.getCPtr(callback) with the object and keeps it in
   * targetCallback only when this returns true.
   */
  public final static native boolean setTunnelCallback(long jarg1, TunnelCallback jarg1_);
  /**
   * The wrapper clears its stored callback just before calling this.
   */
  public final static native void deinitTunnel();
  public final static native void resetLocalNatType();
  public final static native void setLocalTunnelIgnore(boolean jarg1);
  public final static native void skipLocalNatTypeCheck(boolean jarg1);
  public final static native long getVersionCode();
  public final static native String getVersionName();
  public final static native boolean isTunnelRelayed(String jarg1, int jarg2);
  public final static native boolean checkTunnelAlive(String jarg1, int jarg2);
  public final static native boolean checkDeviceAlive(String jarg1);
  /**
   * Takes the UID count and the joined list; for example {"abc1234","xyz7890"} arrives as 2 and
   * "abc1234,xyz7890".
   */
  public final static native boolean checkDeviceListAlive(int jarg1, String jarg2);
  public final static native void cancelDeviceListCheck();
  public final static native String getEncryptedString(String jarg1);
  /**
   * The wrapper decodes these bytes as UTF-8 and returns an empty string when decryption throws.
   */
  public final static native byte[] getDecryptedBytes(String jarg1);
  public final static native String getDecryptedString(String jarg1);
  /**
   * The port arrives as a decimal string; port 554 is passed as "554".
   */
  public final static native boolean startUdpTunnel__SWIG_0(String jarg1, String jarg2, int jarg3, boolean jarg4);
  public final static native boolean startUdpTunnel__SWIG_1(String jarg1, String jarg2, int jarg3, boolean jarg4, boolean jarg5);
  /**
   * The wrapper always passes true as the last argument.
   */
  public final static native boolean startUdpTunnelWithPause(String jarg1, String jarg2, int jarg3, boolean jarg4, boolean jarg5, int jarg6, boolean jarg7);
  public final static native int getTunnelLocalPort(String jarg1, int jarg2);
  public final static native String getTunnelLocalPorts(String jarg1);
  public final static native boolean setTunnelSleep(String jarg1, int jarg2, boolean jarg3);
  public final static native boolean setAllTunnelsSleep(boolean jarg1);
  public final static native boolean setTunnelKeepalive(String jarg1, int jarg2, boolean jarg3);
  public final static native boolean stopTunnel(String jarg1, int jarg2);
  public final static native void stopTunnels(boolean jarg1);
  /**
   * The port list arrives comma-separated, so {80, 554} becomes "80,554"; the wrapper refuses any
   * port at or below zero before calling.
   */
  public final static native boolean startTunnel__SWIG_0(String jarg1, String jarg2, int jarg3, boolean jarg4);
  public final static native boolean startTunnel__SWIG_1(String jarg1, String jarg2, int jarg3, boolean jarg4, boolean jarg5);
  public final static native boolean startTunnelWithPause(String jarg1, String jarg2, int jarg3, boolean jarg4, boolean jarg5, int jarg6, boolean jarg7);
  public final static native void setTunnelDebug(int jarg1);
  public final static native String getLocalPublicIp(boolean jarg1);
  public final static native String getRemotPublicIp(String jarg1);
  public final static native int getLocalNatType(boolean jarg1);
  public final static native int getRemoteNatType(String jarg1);
  public final static native boolean setAppAesKey(String jarg1);
  public final static native boolean setAppAesKeyType(int jarg1);
  public final static native boolean setRelayConfig(String jarg1, String jarg2, String jarg3);
  public final static native boolean setTunnelConfig(String jarg1, int jarg2);

  // upcalls from native code into the Java callback
  public static void SwigDirector_TunnelCallback_onDeviceChecked(TunnelCallback jself, String jarg1, boolean jarg2, int jarg3, String jarg4) {
    // Called from native code with the Java callback object; forwards the arguments in the same
    // order to its onDeviceChecked method.
    jself.onDeviceChecked(jarg1, jarg2, jarg3, jarg4);
  }
  /**
   * Passes the count and the four string arrays straight through, with no checks on the array
   * lengths.
   */
  public static void SwigDirector_TunnelCallback_onDeviceListChecked(TunnelCallback jself, int jarg1, int[] jarg2, int[] jarg3, String[] jarg4, String[] jarg5, String[] jarg6, String[] jarg7) {
    jself.onDeviceListChecked(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6, jarg7);
  }
  public static void SwigDirector_TunnelCallback_onTunnelListChecked(TunnelCallback jself, int[] jarg1, String[] jarg2) {
    jself.onTunnelListChecked(jarg1, jarg2);
  }
  /**
   * The four arguments reach onTunnelConnected unchanged, in the order the native side sends them.
   */
  public static void SwigDirector_TunnelCallback_onTunnelConnected(TunnelCallback jself, String jarg1, int jarg2, int jarg3, boolean jarg4) {
    jself.onTunnelConnected(jarg1, jarg2, jarg3, jarg4);
  }
  public static void SwigDirector_TunnelCallback_onTunnelDisconnected(TunnelCallback jself, String jarg1, int jarg2) {
    jself.onTunnelDisconnected(jarg1, jarg2);
  }
  /**
   * Same forwarding for broken tunnels; onTunnelIgnored below takes the same argument list.
   */
  public static void SwigDirector_TunnelCallback_onTunnelBroken(TunnelCallback jself, String jarg1, int jarg2, int jarg3, String jarg4) {
    jself.onTunnelBroken(jarg1, jarg2, jarg3, jarg4);
  }
  public static void SwigDirector_TunnelCallback_onTunnelIgnored(TunnelCallback jself, String jarg1, int jarg2, int jarg3, String jarg4) {
    jself.onTunnelIgnored(jarg1, jarg2, jarg3, jarg4);
  }

  private final static native void swig_module_init();
  static {
	  // Runs when the class is first initialized; it is native, so it throws UnsatisfiedLinkError
	  // if the library has not been loaded yet.
	  udptunnelJNI.swig_module_init();
  }
}
