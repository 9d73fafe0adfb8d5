/*
 * Holds a device's fixed identity and address strings, set once by one of two protected
 * constructors.
 */
package app.connector;

public class DeviceInfo {
    /**
     * The id-only form leaves name, uid, host and aport null.
     */
    protected DeviceInfo(String id) {
        this.id = id;
        uid = null;
        host = null;
        name = null;
        aport = null;
    }
    /**
     * Parameter names differ from the fields: mac fills uid, ip fills host and pnPort fills aport.
     */
    protected DeviceInfo(String mac, String ip, String pnPort, String DeviceId, String DeviceName) {
        uid = mac;
        id = DeviceId;
        host = ip;
        name = DeviceName;
        aport = pnPort;
    }
    public final String id;
    public final String name;
    public final String uid;
    public final String host;
    public final String aport;
}
