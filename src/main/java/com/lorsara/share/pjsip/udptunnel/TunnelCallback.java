/*
 * Wraps a native callback object held as a raw pointer and routes each callback method to the
 * native side. The public constructor creates the native object, marks it as owned, and links this
 * Java object to it through director_connect, so native code can call back into Java. Each method
 * checks the runtime class. A plain TunnelCallback calls the ordinary native method. When a
 * subclass calls super, the method goes to the SwigExplicit variant instead, which runs the base
 * handler rather than dispatching back into the override.
 */
package com.lorsara.share.pjsip.udptunnel;

/**
 * Director class of the tunnel library: the native side calls these methods back, through
 * udptunnelJNI's SwigDirector upcalls, with the results of alive checks and tunnels. A subclass
 * overrides them; the base methods run the library's own handlers.
 */
public class TunnelCallback {
  /**
   * Address of the native object; 0 stands for none, which getCPtr also returns for a null
   * wrapper.
   */
  private transient long swigCPtr;
  /**
   * Tells whether this wrapper owns the native object; the public constructor sets it to true.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing native pointer without registering with the native side, unlike the public
   * constructor.
   */
  protected TunnelCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives the pointer to pass to JNI calls, mapping a null wrapper to 0.
   */
  protected static long getCPtr(TunnelCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public TunnelCallback() {
    this(udptunnelJNI.new_TunnelCallback(), true);
    // Must come after the this(...) call, because it passes swigCPtr and swigCMemOwn, which are
    // set only there.
    udptunnelJNI.TunnelCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onDeviceChecked(String uid, boolean result, int errorcode, String errmsg) {
    if (getClass() == TunnelCallback.class) udptunnelJNI.TunnelCallback_onDeviceChecked(swigCPtr, this, uid, result, errorcode, errmsg);
    else udptunnelJNI.TunnelCallback_onDeviceCheckedSwigExplicitTunnelCallback(swigCPtr, this, uid, result, errorcode, errmsg);
  }

  public void onDeviceListChecked(int errorcode, int[] result, int[] nattypes, String[] alts, String[] errmsgs, String[] uidsChecked, String[] tasks) {
    if (getClass() == TunnelCallback.class) udptunnelJNI.TunnelCallback_onDeviceListChecked(swigCPtr, this, errorcode, result, nattypes, alts, errmsgs, uidsChecked, tasks);
    else udptunnelJNI.TunnelCallback_onDeviceListCheckedSwigExplicitTunnelCallback(swigCPtr, this, errorcode, result, nattypes, alts, errmsgs, uidsChecked, tasks);
  }

  public void onTunnelListChecked(int[] result, String[] uids) {
    if (getClass() == TunnelCallback.class) udptunnelJNI.TunnelCallback_onTunnelListChecked(swigCPtr, this, result, uids);
    else udptunnelJNI.TunnelCallback_onTunnelListCheckedSwigExplicitTunnelCallback(swigCPtr, this, result, uids);
  }

  public void onTunnelConnected(String uid, int port, int mapport, boolean hasTurn) {
    if (getClass() == TunnelCallback.class) udptunnelJNI.TunnelCallback_onTunnelConnected(swigCPtr, this, uid, port, mapport, hasTurn);
    else udptunnelJNI.TunnelCallback_onTunnelConnectedSwigExplicitTunnelCallback(swigCPtr, this, uid, port, mapport, hasTurn);
  }

  public void onTunnelDisconnected(String uid, int port) {
    if (getClass() == TunnelCallback.class) udptunnelJNI.TunnelCallback_onTunnelDisconnected(swigCPtr, this, uid, port);
    else udptunnelJNI.TunnelCallback_onTunnelDisconnectedSwigExplicitTunnelCallback(swigCPtr, this, uid, port);
  }

  public void onTunnelBroken(String uid, int port, int errorcode, String errmsg) {
    if (getClass() == TunnelCallback.class) udptunnelJNI.TunnelCallback_onTunnelBroken(swigCPtr, this, uid, port, errorcode, errmsg);
    else udptunnelJNI.TunnelCallback_onTunnelBrokenSwigExplicitTunnelCallback(swigCPtr, this, uid, port, errorcode, errmsg);
  }

  public void onTunnelIgnored(String uid, int port, int errorcode, String errmsg) {
    if (getClass() == TunnelCallback.class) udptunnelJNI.TunnelCallback_onTunnelIgnored(swigCPtr, this, uid, port, errorcode, errmsg);
    else udptunnelJNI.TunnelCallback_onTunnelIgnoredSwigExplicitTunnelCallback(swigCPtr, this, uid, port, errorcode, errmsg);
  }
}
