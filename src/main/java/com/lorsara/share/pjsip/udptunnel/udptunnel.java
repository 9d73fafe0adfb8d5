package com.lorsara.share.pjsip.udptunnel;

import android.util.Log;
import android.util.SparseIntArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Pattern;

//wrapper class for static udptunnelJNI methods
public final class udptunnel {
	///<summary>use this target to make callback from udptunnelJNI</summary>
	private static TunnelCallback targetCallback = null;
	
	/**
	 * isInited is set once the library loads and is never cleared. deinitTunnel only sets
	 * isDeinited, so after it the wrappers gated on isInited still call native code. Only the AES
	 * key and crypto methods check isDeinited. A later initTunnel clears isDeinited again.
	 */
	private static boolean isInited = false, isDeinited = false;
	private static Pattern nonalphanumpatt = null;
	
	private static final String LIBNAME = "udptunnel";
	///<summary>maximum count of ports of a tunnel</summary>
	private static final int MAX_PORTS_PER_TUNNEL = 16; 
	private static final boolean DEBUG = true;
	///<summary>maximum count of devices to query whether they are alive in checking device list</summary>
	private static final int MAX_DEVICES_PER_CHECK = 12;
	/**
	 * These limits are only reported to callers. checkDeviceListAlive and startTunnel do not cap
	 * list lengths themselves.
	 */
	public static int getMaxDeviceAliveListQuerySize(){ return MAX_DEVICES_PER_CHECK; }
	public static int getMaxPortSizePerTunnel(){ return MAX_PORTS_PER_TUNNEL; }
	private final static int UID_LENGTH = 7;

	public static boolean isValidUid(String uid){
		return isSenaoUid(uid);
	}
	
	/**
	 * A valid UID is exactly UID_LENGTH (7) ASCII letters or digits. For example "a1B2c3D" passes,
	 * while "a1-2c3D" and the 8-char "a1B2c3D4" fail, and null fails.
	 */
	public static boolean isSenaoUid(String uid){
		return (uid == null || uid.length() != UID_LENGTH || !isAlphanum(uid)) ? false : true;
	}

	private static boolean isAlphanum(String uid) {
		// The pattern is compiled on first use and reused. A match on any character outside
		// [a-zA-Z0-9] rejects the UID.
		if (nonalphanumpatt == null)
			nonalphanumpatt = Pattern.compile("[^a-zA-Z0-9]");
		return nonalphanumpatt.matcher(uid).find() ? false : true;
	}

	public static String getLibraryName(){
		return LIBNAME;
	}
	
	///<summary> initialize the library </summary>
	public static boolean initTunnel() {
		// The library must be loaded before udptunnelJNI is first used, because its static
		// initializer calls a native method.
		if (!init_lib())
			return false;
		return udptunnelJNI.initTunnel();
	}
	
	private static boolean init_lib(){
		// A repeat call skips System.loadLibrary and only clears isDeinited, so initTunnel can
		// follow deinitTunnel.
		if(isInited){
			isDeinited = false;
			return true;
		}
		try{
			System.loadLibrary(LIBNAME);
		}catch(UnsatisfiedLinkError e){
			e.printStackTrace();
			return false;
		}
		isDeinited = false;
		isInited = true;
		return true;
	}
	
	///<summary> deinitialize the library </summary>
	public static void deinitTunnel(){
		if(!isInited)
			return;
		isDeinited = true;

		//revoke the Java callback reference
		targetCallback = null;
		// targetCallback is already null here, so setTunnelCallback will accept a new callback
		// after the next initTunnel.
		udptunnelJNI.deinitTunnel();
	}
	
	///<summary> libudptunnel version name</summary>
	public static String getVersionName(){
		if(!isInited){
			Log.e(LIBNAME, "get version name: uninited!");
			return null;
		}
		return udptunnelJNI.getVersionName();
	}
	///<summary> libudptunnel version code</summary>
	public static long getVersionCode(){
		if(!isInited){
			Log.e(LIBNAME, "get version code: uninited!");
			return -1;
		}
		return udptunnelJNI.getVersionCode();
	}
	
	///<summary> set relay configuration </summary>
	public static boolean setRelayConfig(String host, String username, String password) {
		if(!isInited)
			return false;
		return udptunnelJNI.setRelayConfig(host, username, password);
	}
	
	///<summary> set the rendezvous (signal) server </summary>
	public static boolean setTunnelConfig(String host, int port) {
		if(!isInited)
			return false;
		return udptunnelJNI.setTunnelConfig(host, port);
	}
	
	///<summary> use this to receive callbacks of state changes </summary>
	public static boolean setTunnelCallback(TunnelCallback callback){
		if(!isInited)
			return false;
		// Only one callback can be registered. Replacing it requires deinitTunnel first.
		if(targetCallback != null)//a callback is already set
			return false;
		// The callback is stored only if the native side accepts it. The static field keeps the
		// object reachable from Java while native code may call into it.
		if(udptunnelJNI.setTunnelCallback(TunnelCallback.getCPtr(callback), callback)){
			targetCallback = callback;
			return true;
		}
		return false;
	}
	
	/**
	 * SOURCE retention means these annotations are dropped at compile time, so int values are not
	 * checked at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface TunnelStatus{}
	public static final int TUNNEL_UNKNOWN = -1, TUNNEL_ERROR=-2, TUNNEL_OFFLINE=0, TUNNEL_ONLINE=1;
	
	///<summary>check whether a tunnel of a local port is running for a device</summary>
	public static boolean checkTunnelAlive(String uid, int localPort){
		if(!isInited)
			return false;
		if (!isSenaoUid(uid))
			return false;
		return udptunnelJNI.checkTunnelAlive(uid, localPort);
	}
	
	///<summary>check whether a device is alive</summary>
	public static boolean checkDeviceAlive(String uid){
		if(!isInited)
			return false;
		if (!isSenaoUid(uid))
			return false;
		return udptunnelJNI.checkDeviceAlive(uid);
	}
	
	///<summary> check whether the devices of a list of UIDs are alive; the UIDs are passed comma-separated </summary>
	public static boolean checkDeviceListAlive(String[] uids){
		if(!isInited)
			return false;
		if(uids == null)
			return false;
		// UIDs are joined with commas and no trailing separator, e.g. {"ABC1234","XYZ9876"}
		// becomes "ABC1234,XYZ9876" with count 2. One invalid UID rejects the whole list.
		String list = "";
		for(int i=0; i<uids.length; ++i)
		{
			if(!isSenaoUid(uids[i]))
				return false;
			if(i > 0)
				list += ",";
			list += uids[i];
		}
		// An empty array still reaches native code, with count 0 and an empty string.
		return udptunnelJNI.checkDeviceListAlive(uids.length,list);
	}
	
	///<summary> cancel a running device list check </summary>
	public static void cancelDeviceListCheck(){
		if(!isInited)
			return;
		udptunnelJNI.cancelDeviceListCheck();
	}

	///<summary>start tunneling</summary>
	public static boolean startTunnel(String uid, int[] ports, int mode, boolean useRelay) {
		if(!isInited)
			return false;
		if (!isSenaoUid(uid) || ports==null)
			return false;
		String list = "";
		for(int i=0; i<ports.length; ++i)
		{
			// Any port of zero or below rejects the whole call. No upper bound is checked here.
			if(ports[i] <= 0)
				return false;
			// For example {80, 8080} becomes "80,8080". An empty array passes an empty list.
			list += (i>0) ? ","+ports[i] : ""+ports[i];
		}
		return udptunnelJNI.startTunnel__SWIG_0(uid, list, mode, useRelay);
	}

	///<summary>start tunneling</summary>
	public static boolean startTunnel(String uid, int[] ports, int mode, boolean useRelay, boolean connect) {
		if(!isInited)
			return false;
		if (!isSenaoUid(uid) || ports==null)
			return false;
		String list = "";
		for(int i=0; i<ports.length; ++i)
		{
			if(ports[i] <= 0)
				return false;
			list += (i>0) ? ","+ports[i] : ""+ports[i];
		}
		return udptunnelJNI.startTunnel__SWIG_1(uid, list, mode, useRelay, connect);
	}
	
	///<summary>do the same task as startTunnel except allowing one to control pausing of connection attempt</summary>
	public static boolean startTunnelWithPause(String uid, int[] ports, int mode, boolean useRelay, boolean connect, int connectPause) {
		if(!isInited)
			return false;
		if (!isSenaoUid(uid) || ports==null)
			return false;
		String list = "";
		for(int i=0; i<ports.length; ++i)
		{
			if(ports[i] <= 0)
				return false;
			list += (i>0) ? ","+ports[i] : ""+ports[i];
		}
		return udptunnelJNI.startTunnelWithPause(uid, list, mode, useRelay, connect, connectPause, true);
	}

	///<summary> start a udp tunnel for a port </summary>
	public static boolean startUdpTunnel(String uid, int port, int mode, boolean setSocketOpt) {
		if(!isInited)
			return false;
		if (!isSenaoUid(uid))
			return false;
		// The port is not validated and is sent as a decimal string, e.g. 5000 becomes "5000".
		return udptunnelJNI.startUdpTunnel__SWIG_0(uid, ""+port, mode, setSocketOpt);
	}

	///<summary> start a udp tunnel for a port </summary>
	public static boolean startUdpTunnel(String uid, int port, int mode, boolean setSocketOpt, boolean detectNatType) {
		if(!isInited)
			return false;
		if (!isSenaoUid(uid))
			return false;
		return udptunnelJNI.startUdpTunnel__SWIG_1(uid, ""+port, mode, setSocketOpt, detectNatType);
	}

	///<summary>do the same task as startUdpTunnel except allowing one to control pausing of connection attempt</summary>
	public static boolean startUdpTunnelWithPause(String uid, int port, int mode, boolean setSocketOpt, boolean detectNatType, int connectPause) {
		if(!isInited)
			return false;
		if (!isSenaoUid(uid))
			return false;
		return udptunnelJNI.startUdpTunnelWithPause(uid, ""+port, mode, setSocketOpt, detectNatType, connectPause, true);
	}
	
	///<summary>set a tunnel to sleep or not</summary>
	public static boolean setTunnelSleep(String uid,int localPort,boolean sleep){
		if(!isInited)
			return false;
		if (!isSenaoUid(uid))
			return false;
		return udptunnelJNI.setTunnelSleep(uid,localPort,sleep);
	}
	
	///<summary>set all tunnels to sleep or not</summary>
	public static boolean setAllTunnelsSleep(boolean sleep){
		if(!isInited)
			return false;
		return udptunnelJNI.setAllTunnelsSleep(sleep);
	}
	
	///<summary>set keepalive mode for a tunnel</summary>
	public static boolean setTunnelKeepalive(String uid,int localPort,boolean keepalive){
		if(!isInited)
			return false;
		if (!isSenaoUid(uid))
			return false;
		return udptunnelJNI.setTunnelKeepalive(uid,localPort,keepalive);
	}
	

	///<summary>set debug level</summary>
	public static void setTunnelDebug(int level){
		if(!isInited)
			return;
		udptunnelJNI.setTunnelDebug(level);
	}

	///<summary>stop all tunnels</summary>
	public static void stopTunnels(boolean force) {
		if(!isInited)
			return;
		udptunnelJNI.stopTunnels(force);
	}
	
	///<summary>stop the tunnel of specified port</summary>
	public static boolean stopTunnel(String uid, int localPort) {
		if(!isInited)
			return false;
		if (!isSenaoUid(uid))
			return false;
		return udptunnelJNI.stopTunnel(uid, localPort);
	}

	///<summary>get the used listen port of given tunnel port</summary>
	public static int getTunnelLocalPort(String uid, int localPort){
		if(!isInited)
			return -1;
		if (!isSenaoUid(uid))
			return -1;
		return udptunnelJNI.getTunnelLocalPort(uid, localPort);
	}

	///<summary>return tunnel port pairs to be used locally (localport to inport); empty for no tunnels, null for error</summary>
	public static SparseIntArray getTunnelLocalPorts(String uid){
		if(!isInited)
			return null;
		if (!isSenaoUid(uid))
			return null;
		String plist = udptunnelJNI.getTunnelLocalPorts(uid);
		// A null from native means an error. An empty string means there are no tunnels and yields
		// an empty map.
		if(plist == null)
			return null;
		
		//portpairs = (int)localport : (int)inport ; separated by ;
		SparseIntArray portmap = new SparseIntArray();
		if(plist.isEmpty())
			return portmap;
		try
		{
			// For example "5000:80;5001:554" maps 5000 to 80 and 5001 to 554.
			for(String p : plist.split(";"))
			{
				// A pair without a colon, or with a non-numeric field, throws here. It is caught
				// below and the result becomes null.
				String[] ports = p.split(":");
				Integer localport = Integer.valueOf(ports[0]);
				Integer inport    = Integer.valueOf(ports[1]);
				if(localport==null || inport==null)
					continue;
				// If a local port appears twice, the later pair overwrites the earlier one.
				portmap.put( (int)localport, (int)inport);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A single malformed pair discards the whole map rather than returning the pairs read
			// so far.
			portmap = null;
		}
		return portmap;
	}
	
	///<summary>return whether a tunnel is relayed</summary>
	public static boolean isTunnelRelayed(String uid, int localPort){
		if(!isInited)
			return false;
		if (!isSenaoUid(uid))
			return false;
		return udptunnelJNI.isTunnelRelayed(uid, localPort);
	}
	
	///<summary>get local public ip for running network</summary>
	public static String getLocalPublicIp(boolean detect){
		// When not initialized this returns an empty string, not null.
		if(!isInited)
			return "";
		return udptunnelJNI.getLocalPublicIp(detect);
	}
	
	///<summary>get current remote device's public ip for running network</summary>
	public static String getRemotePublicIp(String uid){
		if(!isInited)
			return "";
		if (!isSenaoUid(uid))
			return "";
		return udptunnelJNI.getRemotPublicIp(uid);
	}
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface NatType{}

	///<summary> NAT type: -1 unknown NAT 0 Open/Public NAT 1 FullCone 2 Restricted 3 PortRestricted 4 Symmetric NAT 5 NAT is blocked </summary>
	public static final int NATTYPE_UNKNOWN = -1, NATTYPE_OPEN = 0, NATTYPE_FULLCONE = 1, NATTYPE_RESTRICTED = 2, NATTYPE_PORTRESTRICTED = 3,
				   NATTYPE_SYMMETRIC = 4, NATTYPE_SYMMETRICUDP = 3, NATTYPE_BLOCKED = 5;
	///<summary>get local's NAT type for running network</summary>
	public static int getLocalNatType(boolean detect){
		if(!isInited)
			return NATTYPE_UNKNOWN;
		return udptunnelJNI.getLocalNatType(detect);
	}
	
	///<summary> get current remote device's NAT type for running network </summary>
	public static int getRemoteNatType(String uid){
		if(!isInited)
			return NATTYPE_UNKNOWN;
		if (!isSenaoUid(uid))
			return NATTYPE_UNKNOWN;
		return udptunnelJNI.getRemoteNatType(uid);
	}
	
	///<summary> reset the local NAT type </summary>
	public static void resetLocalNatType(){
		if(!isInited)
			return;
		udptunnelJNI.resetLocalNatType();
	}
	
	///<summary> skip the initial local NAT checking </summary>
	public static void skipLocalNatTypeCheck(boolean skip){
		if(!isInited)
			return;
		udptunnelJNI.skipLocalNatTypeCheck(skip);
	}
	
	///<summary> set whether local tunnels are ignored </summary>
	public static void setLocalTunnelIgnore(boolean ignore){
		if(!isInited)
			return;
		udptunnelJNI.setLocalTunnelIgnore(ignore);
	}
	
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface AccessMode{}

	public static final int ACCESS_INVALID = -1, ACCESS_BLOCKED=-2, ACCESS_UNKNOWN=-3, ACCESS_OFFLINE=0, ACCESS_ONLINE=1, ACCESS_DIRECTONLY = 2, ACCESS_P2PDISABLED = 3;

	
	///<summary>set device's new aes key for remote accessing</summary>
	public static boolean setAppAesKey(String aes){
		// A null or empty key is rejected before reaching native code.
		if(!isInited || aes==null || aes.length()==0){
			Log.e(LIBNAME, "set key: uninited/illegal key!");
			return false;
		}
		if(isDeinited){
			Log.e(LIBNAME, "set key: deinited!");
			return false;
		}
		return udptunnelJNI.setAppAesKey(aes);
	}
	
	///<summary>set aes key type (must be positive)</summary>
	public static boolean setAppAesKeyType(int type){
		if(!isInited || type<=0){
			Log.e(LIBNAME, "set key type: uninited/illegal key!");
			return false;
		}
		if(isDeinited){
			Log.e(LIBNAME, "set key type: deinited!");
			return false;
		}
		return udptunnelJNI.setAppAesKeyType(type);
	}
	
	///<summary>encrypt a string via AES (with app key), return null if uninited or deinited, empty string if fails to encrypt</summary>
	public static String getEncryptedString(String src){
		if(!isInited || src==null){
			Log.e(LIBNAME, "enc: uninited/null str!");
			return null;
		}
		if(isDeinited){
			Log.e(LIBNAME, "enc: deinited!");
			return null;
		}
		// An empty source returns "" without calling native code, so "" can mean an empty input as
		// well as a failure.
		if(src.length()==0)
			return "";
		try{
			return udptunnelJNI.getEncryptedString(src);
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
	
	///<summary>decrypt a string via AES (with app key), return null if uninited or deinited, empty string if fails to decrypt</summary>
	public static String getDecryptedString(String src){
		if(!isInited || src==null){
			Log.e(LIBNAME, "dec: uninited/null str!");
			return null;
		}
		if(isDeinited){
			Log.e(LIBNAME, "dec: deinited!");
			return null;
		}
		if(src.length()==0)
			return "";
		try{
			// The native side returns bytes, which are decoded as UTF-8 here. Any exception,
			// including from a null byte array, yields "".
			byte[] input = udptunnelJNI.getDecryptedBytes(src);
			return new String(input, "UTF-8");
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
}
