/*
 * Runs a repeating UDP broadcast discovery on a background thread. Each round binds a socket,
 * broadcasts a request made of a fixed hex prefix and a random two-byte id to the subnet broadcast
 * address taken from the WifiManager DHCP info, and then receives replies. Receiving stops when
 * nothing arrives within 2.5 s, when resetScan clears scanning, or when stopDiscovery closes the
 * socket. Replies that pass the signature check are parsed from key=value text into
 * DiscoveredDevice objects and passed to the listener. Between rounds the thread sleeps 300 ms
 * and, unless oneShot is set, calls the listener with null to mark the end of a round.
 */
package com.Melberel.ipcameraviewer.discovery;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.model.DiscoveredDevice;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class UdpDiscovery extends Thread {

    /**
     * While false, the appport field is never read and each device's port is left blank.
     */
    private static final boolean DEBUG = false;
    private WifiManager wifiManager = null;
    /**
     * Written by stopDiscovery from another thread and read by the loop, hence volatile.
     */
    private volatile boolean running;
    private DiscoveryListener listener = null;
    private boolean oneShot = false;
    private int scanCount = 0;
    /**
     * Keeps the receive loop going after each packet; resetScan clears it to end the round early.
     */
    private volatile boolean scanning = false;
    private final static int PORT_OUT = 10000;
    private final static int PORT_IN = 10000;
    private final static int RCV_TIMEOUT = 2500; // in ms
    private final static String LOG_TAG = "UdpDiscovery";
    private DatagramSocket socket = null;
    private String requestId = "";
    /**
     * Becomes true only after the current round's request has been sent; resetScan does nothing
     * before that.
     */
    private volatile boolean sendDone = false;

    public UdpDiscovery(WifiManager wifiMgr) {
        wifiManager = wifiMgr;
        running = true;
    }

    //assuming that valid response start with "534e 01"
    private boolean isValidResponse(final String responseData) {
        // Compared case-insensitively; a string shorter than the signature is rejected first, so
        // substring cannot go out of range.
        final String signature = "534E01";
        final int mustHeader = signature.length();
        if (responseData.length() < mustHeader)
            return false;

        return responseData.substring(0, signature.length()).compareToIgnoreCase(signature) == 0;
    }

    /**
     * Produces two random bytes as four hex digits, each byte padded to two: 10 and 171 give "0a"
     * + "ab" = "0aab".
     */
    private String generateRequestId() {
        Random rnd = new Random();
        String sHigh = Integer.toHexString(rnd.nextInt(256));
        if (sHigh.length() == 1)
            sHigh = "0" + sHigh;

        String sLow = Integer.toHexString(rnd.nextInt(256));
        if (sLow.length() == 1)
            sLow = "0" + sLow;

        return sHigh+sLow;
    }

    /**
     * Get subnet broadcast address
     */
    private InetAddress getBroadcastAddress() throws UnknownHostException {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null)
            return null;

        int netmask = dhcp.netmask; // in little endian hex format
        int ipaddr = dhcp.ipAddress;
        int bcast = ~netmask | (ipaddr & netmask);
        byte[] quads = new byte[4];
        for (int i=0; i<quads.length; i++) {
            quads[i] = (byte) ((bcast >> (i*8)) & 0xff);
        }
        InetAddress inetAddr = InetAddress.getByAddress(quads);
        return inetAddr;
    }

    private void handleResponse(final String data, DatagramPacket packet) {
        final String responseData = EnViewerUtil.stringToHex(data);
        processPacket(responseData, packet);
    }

    /**
     * Ends on a SocketTimeoutException when no packet arrives within RCV_TIMEOUT, or on a
     * SocketException when stopDiscovery closes the socket. It also ends after a packet once
     * running or scanning is false. Because receive blocks, a resetScan takes effect only after
     * the next packet or timeout.
     */
    private void receiveResponses(final DatagramSocket socket) throws IOException {
        if (socket.isClosed())
            return;

        byte[] buf = new byte[1024];

        FileLogger.debug(LOG_TAG, "===Scan Start===");
        try {
            do {
                if (!running)
                    break;

                // All packets share buf; each is fully handled before the next receive, so
                // overwriting it is harmless.
                DatagramPacket recvPkt = new DatagramPacket(buf, buf.length);
                socket.receive(recvPkt); // this will block until packet is received or timeout
                handleResponse(new String(recvPkt.getData(), 0, recvPkt.getLength()), recvPkt);
            }
            while (scanning);
        }
        catch (SocketTimeoutException ste) {
        }
        catch (SocketException se) {

        }
        FileLogger.debug(LOG_TAG, "===ScanEnd===");
    }

    //helper method to extract the wanted key/value pair.
    private String extractField(final String rawData, final String key) {
        // Looks for "key=" and returns "" when it is absent.
        if (rawData.indexOf(key) < 0)
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append(key).append("=");
        int ret = rawData.indexOf(sb.toString());
        if (ret < 0)
            return "";

        // The value starts after "key=" and runs to the next comma, or else the next space. A
        // value at the very end is kept only when fewer than 10 characters remain; quotes are
        // stripped. For "model=X1,name=\"cam\"" and key model: startIdx 6, comma at 8, so the
        // result is "X1".
        int startIdx = ret + key.length() + 1;
        int endIdx = -1;
        endIdx = rawData.indexOf(",", startIdx);

        if (endIdx <= 0) {
            endIdx = rawData.indexOf(" ", startIdx);
            if (endIdx <= 0) {
                if(rawData.length() - startIdx >= 10){
                    return "";
                }
                else {
                    endIdx = rawData.length();
                }
            }
        }
        return rawData.substring(startIdx, endIdx).replace("\"", "");
    }

    //Parse the response to device entry.
    private boolean parseResponse(String rawData, DatagramPacket packet) {
        String result =null;
        try {
            byte[] b  = new String(packet.getData(), 0, packet.getLength()).getBytes();
            String utf8bytes = new String(b, "UTF-8");
            if (utf8bytes.length() < 8)
                return false;
            result = utf8bytes.substring(6, utf8bytes.length() - 2);
        }
        catch (UnsupportedEncodingException e){
            FileLogger.logException(LOG_TAG, e);
            return false;
        }
        FileLogger.info(LOG_TAG, "parseResultData: " + result);

        String model = extractField(result, "model");
        String hostName= extractField(result, "name");
        String hostAddress = extractField(result, "ipaddr");
        String httpPort;
        if (DEBUG)
            httpPort= extractField(result, "appport");
        else {
            FileLogger.debug(LOG_TAG, "reset HTTP port of " + hostName);
            httpPort = "";
        }
        String uid = extractField(result, "UID");
        String rtspPort = extractField(result, "rtspport");
        String audioPort= extractField(result, "audioport");
        String mac = extractField(result, "macaddr").toLowerCase();
        String storagePort= extractField(result, "storageport");

        DiscoveredDevice device = new DiscoveredDevice();
        device.name = hostName;
        device.model = model;
        device.host = hostAddress;
        device.port = httpPort;
        device.mac = mac;
        device.uid = uid;
        // audioport is stored as controlPort and storageport as mediaPort.
        device.rtspPort = rtspPort;
        device.controlPort = audioPort;
        device.mediaPort = storagePort;

        // Devices parsed after stopDiscovery are dropped.
        if (listener != null && running)
            listener.onDeviceDiscovered(device);

        return true;
    }

    private void sendDiscoveryRequest(DatagramSocket socket) throws UnknownHostException {
        if (!running)
            return;

        requestId = generateRequestId();
        // The fixed prefix plus the 4-character request id, converted from hex text to raw
        // characters, one byte each, before sending.
        String reqData = "534e00"+ requestId;
        reqData = EnViewerUtil.hexToString(reqData);
        InetAddress inetAddr = getBroadcastAddress();
        // ISO-8859-1 maps each character to a single byte, so the byte count equals
        // reqData.length().
        DatagramPacket pkt = new DatagramPacket(reqData.getBytes(StandardCharsets.ISO_8859_1), reqData.length(), inetAddr, PORT_OUT);
        try {
            socket.send(pkt);
        }
        catch (Exception e){
            FileLogger.logException(LOG_TAG, e);
        }
    }

    /**
     * True only when the reply passes the signature check and is parsed.
     */
    boolean processPacket(final String response, DatagramPacket packet){
        if (!isValidResponse(response))
            return false;

        if (!parseResponse(response, packet))
            return false;
        return true;
    }

    /**
     * Bumped once per loop round, including rounds that failed or ended by stop.
     */
    public int getScanCount() {
        return scanCount;
    }

    /**
     * Acts only while running and after this round's request has gone out; it stops the receive
     * loop once the current receive returns.
     */
    public void resetScan() {
        if (!running)
            return;

        if (scanning) {
            if (sendDone) {
                FileLogger.debug(LOG_TAG, "reset scan now...");
                scanning = false;
            }
        }
    }

    public void setListener(DiscoveryListener listener, boolean oneShot) {
        this.listener = listener;
        this.oneShot = oneShot;
    }

    /**
     * Closing the socket makes a blocked receive throw SocketException, which receiveResponses
     * catches, so run sees running false and leaves.
     */
    public void stopDiscovery() {
        running = false;
        scanning = false;
        if (socket != null)
            socket.close();
    }

    @Override
    public void run() {
        while (running) {
            try {
                //send discovery
                sendDone = false;
                // The previous socket must be closed before binding port 10000 again. The system
                // property "udpdiscovery.localport" moves it off 10000 where a camera on the same
                // machine holds that port (0: any free port).
                if (socket != null){
                    // The previous round's socket holds the port, so it must be closed before
                    // binding again.
                    socket.close();
                }
                FileLogger.debug(LOG_TAG, "send discovery...");
                socket = new DatagramSocket(Integer.getInteger("udpdiscovery.localport", PORT_IN));
                socket.setBroadcast(true);
                socket.setSoTimeout(RCV_TIMEOUT);

                sendDiscoveryRequest(socket);
                // continue re-tests the while condition, which exits the loop.
                if(!running)continue;
                // Both flags are set only after the send, so a resetScan that arrives during
                // sending is ignored instead of cutting the coming receive short.
                scanning = true;
                sendDone = true;
                FileLogger.debug(LOG_TAG, "send discovery done");

                receiveResponses(socket);
                FileLogger.debug(LOG_TAG, "receive discovery done");

                //check if UDP is perform discovery
                if (!running) {
                    scanCount += 1;
                    break;
                }

                try {
                    Thread.sleep(300);
                }
                catch (Exception e2) {
                    FileLogger.logException(LOG_TAG, e2);
                    break;
                }
                // The null device marks the end of a round; in oneShot mode no such marker is
                // sent.
                if (listener != null && !oneShot)
                    listener.onDeviceDiscovered(null);
            }
            catch (IOException ioe) {
                FileLogger.logException(LOG_TAG, ioe);
                try {
                    Thread.sleep(300);
                }
                catch (InterruptedException ie) {
                    break;
                }
            }
            scanCount += 1;
        }

        // Runs once the loop ends by stop, interrupt or failed sleep, releasing the bound port.
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
