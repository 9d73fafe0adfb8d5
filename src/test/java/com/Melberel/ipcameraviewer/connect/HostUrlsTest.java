/*
 * Checks the static helpers of HostUrls: reading the port from an RTSP address, using RTSP_PORT
 * when the address has none, and sorting port numbers into RTSP, API or unknown types.
 */
package com.Melberel.ipcameraviewer.connect;

import static org.junit.Assert.assertEquals;

import com.Melberel.ipcameraviewer.connect.HostUrls.PortType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostUrlsTest {
    @Test
    public void streamUrlGivesHostAndPortWithRtspDefault() {
        assertEquals(8554, HostUrls.parseRtspPort("rtsp://192.0.2.5:8554/stream1"));
        assertEquals(HostUrls.RTSP_PORT, HostUrls.parseRtspPort("rtsp://192.0.2.5/stream1"));
        assertEquals(PortType.PORT_RTSP, HostUrls.getPortType(5540));
        assertEquals(PortType.PORT_API, HostUrls.getPortType(9091));
        assertEquals(PortType.PORT_UNKNOWN, HostUrls.getPortType(80));
    }
}
