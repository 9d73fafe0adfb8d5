package com.Melberel.ipcameraviewer.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.connector.HttpConnectorBase;

import com.Melberel.ipcameraviewer.CameraStandIn;

import com.Melberel.ipcameraviewer.connect.HttpConnector.CameraSettings;
import com.Melberel.ipcameraviewer.connect.HttpConnector.EventType;
import com.Melberel.ipcameraviewer.connect.HttpConnector.FileListInfo;
import com.Melberel.ipcameraviewer.connect.HttpConnector.MediaType;
import com.Melberel.ipcameraviewer.model.WifiNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {
    private CameraStandIn camera;
    /**
     * Replies are keyed by Message.what. A null obj is stored as the string null, so an empty
     * reply can still be asserted and is not confused with remove finding no entry.
     */
    private final HashMap<Integer, Object> replies = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.put(msg.what, msg.obj == null ? "null" : msg.obj);
        }
    };

    @Before
    public void startCamera() throws Exception {
        // The camera is built with the user name and password that connector logins must match; a
        // different password yields a login error.
        camera = new CameraStandIn("admin", "secret");
        HttpConnector.init();
    }

    @After
    public void stopCamera() {
        // Connectors are released first, while the camera they talk to is still running.
        HttpConnector.releaseAll();
        camera.stop();
    }

    /**
     * An empty first argument with a host:port address gives a direct link, whereas the tunnel
     * test passes a UID and an empty address; the port also goes in as a string.
     */
    private HttpConnector connector(String id, String password) {
        return HttpConnector.getInstance("", "127.0.0.1:" + camera.port, "admin", password, id, null,
                "Cam " + id, "" + camera.port, "EWS1025CAM", false);
    }

    /**
     * Polls for up to 20000 ms, idling the main looper each round so posted Messages reach
     * handleMessage and sleeping 20 ms between rounds; remove lets a later call wait on the same
     * code again.
     */
    private Object await(int what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !replies.containsKey(what); Thread.sleep(20)) {
            assertTrue("no reply " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies.remove(what);
    }

    @Test
    public void logsInAndReadsBackAChangedSetting() throws Exception {
        HttpConnector conn = connector("cam-1", "secret");
        // A true return only means the request started; the outcome is the Pair posted under code
        // 1, holding the connector and a Boolean.
        assertTrue(conn.login(handler, 1));
        HttpConnectorBase.Pair login = (HttpConnectorBase.Pair) await(1);
        assertEquals(conn, login.first);
        assertEquals(Boolean.TRUE, login.second);
        assertEquals(HttpConnectorBase.LoginMode.ADMIN, conn.getLoginMode());
        assertEquals("v3.1.2", conn.getFirmware());
        assertTrue(conn.hasMic());

        assertTrue(conn.getCameraSettings(null, handler, 2));
        CameraSettings settings = (CameraSettings) await(2);
        assertEquals(0, settings.mirror);
        // Every field is copied back except mirror, which goes from 0 to 3, so the second read
        // proves the write reached the camera.
        assertTrue(conn.setCameraSettings(null, new CameraSettings(settings.brightness, settings.contrast,
                settings.saturation, settings.sharpness, settings.flicker, 3, settings.daynight), handler, 3));
        assertEquals(Boolean.TRUE, await(3));
        assertTrue(conn.getCameraSettings(null, handler, 4));
        assertEquals(3, ((CameraSettings) await(4)).mirror);
    }

    @Test
    public void wrongPasswordIsALoginError() throws Exception {
        HttpConnector conn = connector("cam-2", "wrong");
        assertTrue(conn.login(handler, 1));
        // The request still starts, but the reply's Boolean is false and the login mode drops to
        // ERROR.
        assertEquals(Boolean.FALSE, ((HttpConnectorBase.Pair) await(1)).second);
        assertTrue(conn.isLoginError(false));
        assertEquals(HttpConnectorBase.LoginMode.ERROR, conn.getLoginMode());
        // a command first logs in again, fails the same way and reports no settings
        assertTrue(conn.getCameraSettings(null, handler, 2));
        assertEquals("null", await(2));
    }

    @Test
    public void listsTheFilesOfADay() throws Exception {
        HttpConnector conn = connector("cam-3", "secret");
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1 to give months 1 to 12.
        assertTrue(conn.getFileListByDate(conn, handler, 1, EventType.ALARM, MediaType.VIDEO,
                today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), ""));
        FileListInfo info = (FileListInfo) ((HttpConnectorBase.Pair) await(1)).second;
        assertNotNull(info);
        // The reply gives a base url and a path, and downloading their concatenation posts the
        // day's list as text under code 2.
        new HttpDownloader(info.url + info.path, null, null, null, handler, 2);
        String list = (String) ((HttpConnectorBase.Pair) await(2)).second;
        // Builds the eight-digit day as zero-padded year, month and day, the part of each file
        // name that follows the event folder.
        String day = String.format("%1$tY%1$tm%1$td", today);
        assertTrue(list, list.startsWith("alarm/" + day + "083000.avi "));
        // Two lines and no schedule entry show that the list is limited to the ALARM event type.
        assertEquals(2, list.split("\n").length);
        assertFalse(list.contains("schedule/"));
    }

    @Test
    public void reachesACameraByUidThroughTheTunnel() throws Exception {
        // the tunnel stand-in's map: device ports of UID STND001 stand at the camera's port here
        Files.write(Paths.get(System.getenv("UDPTUNNEL_MAP")),
                ("STND001 9090:" + camera.port + ",8080:" + camera.port + ",9000:" + camera.port + "\n").getBytes());
        // The UID is the first argument and the address is empty, so the link has to go through
        // the tunnel map written above.
        HttpConnector conn = HttpConnector.getInstance("STND001", "", "admin", "secret", "cam-4", null,
                "Cam 4", "", "EWS1025CAM", false);
        assertTrue(conn.login(handler, 1));
        assertEquals(Boolean.TRUE, ((HttpConnectorBase.Pair) await(1)).second);
        assertEquals(HttpConnectorBase.LinkType.UID, conn.getLinkType());
        // The API url carries the local port taken from the map rather than a camera address.
        assertTrue(conn.getHostUrls().getApiUrl().contains("127.0.0.1:" + camera.port));
        assertTrue(conn.getDeviceStatus(null, handler, 2));
        assertEquals("v3.1.2", ((HttpConnector.DeviceStatus) await(2)).fwversion);
    }

    @Test
    public void addingByAddressLogsInAndReadsTheUid() throws Exception {
        // Login_NoID is static and needs no connector; it replies with a String array holding a
        // status and the camera's UID.
        assertTrue(HttpConnector.Login_NoID("127.0.0.1", camera.port, "admin", "secret", handler, 1));
        String[] info = (String[]) await(1);
        assertEquals("OK", info[0]);
        assertEquals("STND001", info[1]);
    }

    @Test
    public void wizardListsTheNetworksTheCameraSees() throws Exception {
        // Also static and addressed by host and port, it replies with an array of WifiNetwork in
        // the order the camera lists them.
        assertTrue(HttpConnector.getWlanSiteSurvey("127.0.0.1", camera.port, handler, 1));
        WifiNetwork[] networks = (WifiNetwork[]) await(1);
        assertEquals(2, networks.length);
        assertEquals("HomeNet", networks[0].ssid);
        assertEquals(6, networks[0].channel);
    }
}
