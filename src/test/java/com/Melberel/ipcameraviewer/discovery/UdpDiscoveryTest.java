package com.Melberel.ipcameraviewer.discovery;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Melberel.ipcameraviewer.model.DiscoveredDevice;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpDiscoveryTest {
    private final List<DiscoveredDevice> found = new ArrayList<>();

    /** Hands a received datagram to the discovery the way its receive loop does. */
    private boolean receive(UdpDiscovery discovery, String header, String body) {
        byte[] data = (header + body + "\r\n").getBytes(ISO_8859_1);
        return discovery.processPacket(EnViewerUtil.stringToHex(new String(data, ISO_8859_1)),
                new DatagramPacket(data, data.length));
    }

    @Test
    public void replyFieldsReachTheListener() {
        UdpDiscovery discovery = new UdpDiscovery(null);
        discovery.setListener(found::add, true);

        assertTrue(receive(discovery, "SN\u0001\u0012\u0034\u0000", "model=EDS1130,name=\"Garage\","
                + "ipaddr=192.0.2.10,appport=9090,UID=ABCD123,rtspport=554,audioport=2000,"
                + "macaddr=AA:BB:CC:00:11:22,storageport=9000"));

        assertEquals(1, found.size());
        DiscoveredDevice device = found.get(0);
        assertEquals(Arrays.asList("EDS1130", "Garage", "192.0.2.10", "ABCD123", "aa:bb:cc:00:11:22",
                        "554", "2000", "9000"),
                Arrays.asList(device.model, device.name, device.host, device.uid, device.mac,
                        device.rtspPort, device.controlPort, device.mediaPort));
    }

    @Test
    public void otherPacketsAndStoppedScansReportNothing() {
        UdpDiscovery discovery = new UdpDiscovery(null);
        discovery.setListener(found::add, true);

        assertFalse(receive(discovery, "SN\u0000\u0012\u0034\u0000", "model=EDS1130"));
        discovery.stopDiscovery();
        assertTrue(receive(discovery, "SN\u0001\u0012\u0034\u0000", "model=EDS1130"));
        assertTrue(found.isEmpty());
    }
}
