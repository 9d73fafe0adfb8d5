/*
 * Drives the Settings tab end to end against a Python camera script, started for each test on a
 * free local port; a tunnel map file routes the stored camera's UID to that port. Each test starts
 * the script, stores one camera, launches the app from its splash screen, then reaches the
 * camera's function list through tapCamera and openedPages (or openCamera for both) and opens one
 * page by its row. Results are checked on screen through the group's current activity, and on the
 * camera through cameraHolds, which logs in over plain HTTP outside the app. The fields group,
 * functionList and guid are set by these helpers and read by later ones, so tapCamera has to run
 * before any page is opened or any backOnList check is made.
 */
package com.Melberel.ipcameraviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.a_2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Settings tab with one camera, added by its UID and reached through the tunnel stand-in
 * (stubs/camera stand-in): each page changes or reads what it is for on the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The free port picked in start; the camera script serves on it, and the tunnel map points all
     * three of the UID's ports at it.
     */
    private int port;
    /**
     * A temporary directory handed to every camera script this test starts, including restarts.
     */
    private String folder;
    /**
     * The running camera script; startCamera replaces it and stopCamera ends it.
     */
    private Process camera;
    private ActivityController<MainPage> app;
    /**
     * The Settings tab's activity group, set by tapCamera; pages open inside it, so openPage reads
     * its current activity.
     */
    private Group4 group;
    /**
     * Set by openedPages; backOnList reads its window to tell whether the list is showing again.
     */
    private SettingFunctionListActivity functionList;
    /**
     * The camera's label as read from its row in the list; used as the GUID for the firmware
     * screen and the editor intent.
     */
    private String guid;

    @Before
    public void start() throws Exception {
        // Binding port 0 makes the system pick a free port; the socket is closed at once so the
        // camera script can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        folder = Files.createTempDirectory("camera").toString();
        // The camera must be up before the app starts, so the first status check finds it online.
        startCamera("admin");
        // the tunnel reaches its API and snapshot ports here
        Files.write(Paths.get(System.getenv("UDPTUNNEL_MAP")),
                ("STND001 9090:" + port + ",8080:" + port + ",9000:" + port + "\n").getBytes());
        // The camera is stored before the app starts, so the device list the app loads already
        // holds it.
        IpCamDevice device = new IpCamDevice();
        device.name = "Door";
        // The detail carries the UID that the tunnel map line names.
        device.detail = "STND001";
        device.hostAddress = "";
        device.httpPort = "9090";
        device.userName = "admin";
        device.password = "admin";
        DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertDevice(device);
        // Started last, once the camera, the tunnel map and the stored device are all in place.
        app = AndroidHost.startFromSplash();
    }

    /**
     * As CameraStandIn, on this test's port, with an older firmware: below v3.1.0 the firmware
     * check needs no vendor host.
     */
    private void startCamera(String password, String... options) throws Exception {
        // Example: with port 54321 the script is told to listen on 54321 and to report firmware
        // v3.0.5, which the device information test checks on screen.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/camera/camera.py", "--port", "" + port,
                "--user", "admin", "--password", password, "--folder", folder, "--udp-port", "0", "--firmware", "v3.0.5"));
        // Extra flags go after the defaults, so a test can add a switch such as --expired without
        // restating the rest.
        command.addAll(List.of(options));
        // Merging stderr into stdout means a script that fails to start prints its error where the
        // ready check reads it.
        camera = new ProcessBuilder(command).redirectErrorStream(true).start();
        // readLine blocks until the script prints its first line; anything but a line starting
        // with "ready" fails the test before the app is involved.
        assertTrue(new BufferedReader(new InputStreamReader(camera.getInputStream())).readLine().startsWith("ready"));
    }

    private void stopCamera() throws InterruptedException {
        // waitFor makes sure the port is free again before a restart binds the same port.
        camera.destroy();
        camera.waitFor();
    }

    @After
    public void stop() throws InterruptedException {
        // The app goes down before the camera, so its background requests do not fail in the
        // middle of teardown.
        app.pause().stop().destroy();
        stopCamera();
        // The push token is static state; overwriting it keeps a token set by one test from
        // reaching the next.
        ViewerConfig.setToken("");
    }

    /**
     * Checks the condition, fails once 15 seconds of wall time have passed, and otherwise sleeps
     * 50 ms and moves the main looper's clock 50 ms forward. Moving the clock lets delayed posts
     * such as retries run, which a plain idle would skip; the limit allows roughly 300 rounds.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Settings tab; once the camera shows online, a tap on its row (login, firmware check). */
    private void tapCamera() throws InterruptedException {
        // Tab 3 is the Settings tab; a down and up pair dispatched on the tab view acts as a tap
        // on it.
        View tab = ((TabHost) app.get().findViewById(R.id.edit_item_tab_host)).getTabWidget().getChildTabViewAt(3);
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After the tab switch the tab host's current activity is the Settings group, and the
        // group's own current activity is the device list.
        group = (Group4) app.get().getCurrentActivity();
        ListView cameras = ((SettingDeviceListActivity) group.getCurrentActivity()).getListView();
        // The list holds two rows: a heading at 0 and the camera at 1. The tap waits until the
        // camera's row reports it online, since the login behind the tap needs a reachable camera.
        await("camera online", () -> cameras.getCount() == 2
                && ((IpCamDevice) cameras.getItemAtPosition(1)).status == BaseDevice.Status2.ONLINE);
        // Read before the tap so later tests can match the camera by the label the app gave it.
        guid = ((IpCamDevice) cameras.getItemAtPosition(1)).label;
        View row = cameras.getChildAt(1);
        // The touch lands at the vertical middle of the camera's row, 20 px in from the left edge.
        float y = row.getTop() + row.getHeight() / 2f;
        now = SystemClock.uptimeMillis();
        cameras.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        // The up event follows the down by only 100 ms, which keeps the gesture a tap rather than
        // a long press.
        cameras.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 20, y, 0));
    }

    /** The camera's pages, once the tap has opened them. */
    private ListView openedPages() throws InterruptedException {
        // The function list starts only after the login and firmware check that the tap sets off,
        // so this waits for it.
        await("function list", () -> group.getCurrentActivity() instanceof SettingFunctionListActivity);
        functionList = (SettingFunctionListActivity) group.getCurrentActivity();
        return functionList.getListView();
    }

    /**
     * Both steps in one call, for tests that need no dialog between the tap and the list.
     */
    private ListView openCamera() throws InterruptedException {
        tapCamera();
        return openedPages();
    }

    private Activity openPage(ListView pages, int row) {
        // The page is started inside the group, so after the looper idles the group's current
        // activity is the page just opened.
        shadowOf(pages).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        return group.getCurrentActivity();
    }

    /** the group shows the function list again */
    private boolean backOnList() {
        // The list's decor view has a parent only while the group shows the list's window. It
        // returns to the group once a page finishes, so this is how the tests see that a save
        // ended.
        return functionList.getWindow().getDecorView().getParent() != null;
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean checked(Activity page, int id) {
        return ((CompoundButton) page.findViewById(id)).isChecked();
    }

    /**
     * The credentials match what startCamera gives the script by default; a camera restarted with
     * another password makes this login fail.
     */
    private JSONObject login() throws Exception {
        return post("Login", null, "{\"AdminUsername\":\"admin\",\"AdminPassword\":\"admin\"}");
    }

    /** A command sent straight to the camera stand-in after a login of its own: its Data. */
    private Object cameraHolds(String command) throws Exception {
        // Every call logs in on its own, so the check does not depend on the app's session. Data
        // is returned untyped because some commands answer with an object and others with an
        // array.
        return post(command, login().getString("Token"), "{}").get("Data");
    }

    /**
     * Posts the body as UTF-8 to /json/<command> on the camera's port and parses the reply as
     * JSON. The Token header is set only when a token is given; the login itself sends none.
     */
    private JSONObject post(String command, String token, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/json/" + command).openConnection();
        conn.setDoOutput(true);
        if (token != null) conn.setRequestProperty("Token", token);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void tappingTheCameraListsItsSettingPages() throws Exception {
        // The title shows the stored camera's name, and the rows must follow the order of the
        // names array exactly.
        ListView pages = openCamera();

        assertEquals("Door", text(group.getCurrentActivity(), R.id.textViewTitle));
        int[] names = {R.string.setting_general, R.string.setting_recording, R.string.setting_notification,
                R.string.setting_device_information, R.string.setting_Time_Lapse, R.string.setting_Motion_Detection,
                R.string.setting_Privacy_Mask, R.string.setting_Gps_Settings, R.string.setting_Mobile_Controller};
        assertEquals(names.length, pages.getCount());
        for (int i = 0; i < names.length; i++) {
            // Each row is built from the adapter with no recycled view, so the check does not
            // depend on which rows a layout has made.
            View row = pages.getAdapter().getView(i, null, pages);
            assertEquals(group.getString(names[i]), ((TextView) row.findViewById(R.id.toptext)).getText().toString());
        }
    }

    @Test
    public void generalSettingsTurnTheMicOffAndFlipTheImage() throws Exception {
        ListView pages = openCamera();
        Activity page = openPage(pages, 0);
        // Waiting for the mic switch to be on tells the settings have come back from the camera,
        // which starts with its input enabled.
        await("settings loaded", () -> shown(page, R.id.buttonDone) && checked(page, R.id.switchMic));

        page.findViewById(R.id.switchMic).performClick();
        page.findViewById(R.id.SwitchFlip).performClick();
        // One Done sends both changes: the mic off and the image flipped.
        page.findViewById(R.id.buttonDone).performClick();
        await("saved", this::backOnList);

        // Only the input is turned off; the output must stay on, so the page has to send the
        // speaker state unchanged.
        JSONObject audio = (JSONObject) cameraHolds("GetAudioStreamSettings");
        assertFalse(audio.getBoolean("inputEnabled"));
        assertTrue(audio.getBoolean("outputEnabled"));
        assertEquals(2, ((JSONObject) cameraHolds("GetCameraSettings")).getInt("mirror"));
        // Opening the page a second time reloads from the camera, so the switches show what was
        // stored, not what was tapped.
        Activity again = openPage(pages, 0);
        await("settings reloaded", () -> shown(again, R.id.buttonDone));
        assertFalse(checked(again, R.id.switchMic));
        assertTrue(checked(again, R.id.SwitchSpeaker));
        assertTrue(checked(again, R.id.SwitchFlip));
        assertFalse(checked(again, R.id.switchMirror));
    }

    @Test
    public void recordingSettingsSwitchFromEventsToSchedule() throws Exception {
        Activity page = openPage(openCamera(), 1);
        await("settings loaded", () -> shown(page, R.id.buttonDone));
        // The camera starts out recording on events; one tap turns that off and another turns on
        // the schedule.
        assertTrue(checked(page, R.id.SwitchEvent));

        page.findViewById(R.id.SwitchEvent).performClick();
        page.findViewById(R.id.SwitchSchedule).performClick();
        page.findViewById(R.id.buttonDone).performClick();
        await("saved", this::backOnList);

        JSONObject recording = (JSONObject) cameraHolds("GetRecordingSettings");
        assertTrue(recording.getBoolean("scheduleOn"));
        assertFalse(recording.getBoolean("alarmOn"));
        // Motion detection is not touched on this page, so it must survive the save.
        assertTrue(recording.getBoolean("motionDetection"));
    }

    @Test
    public void notificationsRegisterThisPhoneUnderItsName() throws Exception {
        // what MainPage keeps from Play services (absent here): this phone's push token
        ViewerConfig.setToken("phone-token-1");
        // Makes Settings.canDrawOverlays report true for the page.
        ShadowSettings.setCanDrawOverlays(true);
        Activity page = openPage(openCamera(), 2);
        // The push switch is enabled only once the camera's list of phones has loaded.
        await("list loaded", () -> shown(page, R.id.buttonDone) && page.findViewById(R.id.switchPush).isEnabled());
        // The camera starts with no phones registered, so the switch starts off.
        assertFalse(checked(page, R.id.switchPush));

        ((EditText) page.findViewById(R.id.EditTextName)).setText("Kitchen");
        page.findViewById(R.id.switchPush).performClick();
        page.findViewById(R.id.buttonDone).performClick();
        await("saved", this::backOnList);

        // The first entry of the camera's phone list must carry the push token set above and the
        // name typed into the page.
        JSONObject phone = ((org.json.JSONArray) cameraHolds("GetMobileDeviceInformation")).getJSONObject(0);
        assertEquals("phone-token-1", phone.getString("token"));
        assertEquals("Kitchen", phone.getString("description"));
    }

    @Test
    public void deletingTheCameraAfterARestartTakesThisPhoneOffItsPushList() throws Exception {
        // the token as MainPage keeps it from Play services: in memory, and saved
        RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0).edit()
                .putString("registrationId", "phone-token-1").commit();
        // Runs the whole registration test first as the setup here, leaving this phone on the
        // camera's list under its saved token.
        notificationsRegisterThisPhoneUnderItsName();
        // a new process, whose Play services do not answer: the Live tab's delete
        app.pause().stop().destroy();
        // The in-memory token is cleared; only the saved preference still holds it, so the delete
        // has to find the token there.
        ViewerConfig.setToken("");
        app = AndroidHost.startFromSplash();
        // After a restart the launcher's current tab is the Live tab's group, whose current
        // activity is the device page.
        DevicePageActivity page = (DevicePageActivity) ((Group1) app.get().getCurrentActivity()).getCurrentActivity();
        ListView list = page.findViewById(R.id.list_device);
        page.findViewById(R.id.buttonEdit).performClick();
        // Row 1 is the camera; in edit mode tapping it opens a popup with a delete action, and the
        // confirm dialog follows.
        shadowOf(list).performItemClick(1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the list to become empty; by then the app must have asked the camera to drop
        // this phone, which the camera's empty list checks.
        await("deleted", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, ((org.json.JSONArray) cameraHolds("GetMobileDeviceInformation")).length());
    }

    @Test
    public void deviceInformationShowsWhatTheCameraReports() throws Exception {
        Activity page = openPage(openCamera(), 3);
        // The progress bar hides once the status reply is in; every field below is read after
        // that.
        await("status loaded", () -> !shown(page, R.id.progressBarLoading));

        JSONObject status = (JSONObject) cameraHolds("GetDeviceStatus");
        assertEquals("EWS1025CAM", text(page, R.id.mModel));
        assertEquals("v3.0.5", text(page, R.id.mFirmware_Version));
        // The IP and MAC on screen are compared with what the camera reports, not with fixed
        // values.
        assertEquals(status.getString("wanip"), text(page, R.id.mIpaddress));
        assertEquals(status.getString("wanmac"), text(page, R.id.mMacaddress));
        // The SSID block stays hidden for this camera.
        assertFalse(shown(page, R.id.ssid_layout));
    }

    @Test
    public void timeLapseStartsAndStops() throws Exception {
        ListView pages = openCamera();
        Activity page = openPage(pages, 4);
        await("ready", () -> shown(page, R.id.buttonDone));
        // With nothing running, the button offers Start.
        assertEquals(group.getString(R.string.setting_Time_Lapse_Start), text(page, R.id.buttonDone));

        page.findViewById(R.id.buttonDone).performClick();
        await("started", this::backOnList);
        // Right after the start the camera's time-lapse status reads ERROR_IN_PROCESSING, and the
        // page's status line reads processing when opened again.
        assertEquals("ERROR_IN_PROCESSING", ((JSONObject) cameraHolds("GetTimeLapseStatus")).getString("status"));

        Activity again = openPage(pages, 4);
        await("running", () -> shown(again, R.id.buttonDone));
        assertEquals(group.getString(R.string.setting_Time_Lapse_Processing), text(again, R.id.TextViewSettingStatusResult));
        // On the second visit the same button stops the run, and the status goes back to OK.
        again.findViewById(R.id.buttonDone).performClick();
        await("stopped", this::backOnList);
        assertEquals("OK", ((JSONObject) cameraHolds("GetTimeLapseStatus")).getString("status"));
    }

    @Test
    public void motionDetectionWatchesARegionAtItsSensitivity() throws Exception {
        Activity page = openPage(openCamera(), 5);
        // Both the snapshot (Done shown) and the regions' layout must be in before the switches
        // mean anything.
        await("snapshot and regions", () -> shown(page, R.id.buttonDone) && shown(page, R.id.mask_layout));
        assertFalse(checked(page, R.id.Switch_Red));

        page.findViewById(R.id.Switch_Red).performClick();
        SeekBar red = page.findViewById(R.id.seekBar_Red);
        red.setProgress(red.getMax()); // the far end: the least sensitive
        page.findViewById(R.id.buttonDone).performClick();
        await("saved", this::backOnList);

        // Only region 1 was turned on; its place and size stay at the camera's values, and region
        // 2 stays off.
        JSONObject motion = (JSONObject) cameraHolds("GetMotionDetectionSettings");
        assertTrue(motion.getBoolean("mask1_enable"));
        assertEquals(1, motion.getInt("mask1_sensitivity"));
        assertEquals(100, motion.getInt("mask1_x"));
        assertEquals(160, motion.getInt("mask1_width"));
        assertFalse(motion.getBoolean("mask2_enable"));
    }

    @Test
    public void motionDetectionDoneBeforeTheRegionsCameSavesNothing() throws Exception {
        // The login and the list are done before every command is rejected, so only the page's own
        // requests fail.
        ListView pages = openCamera();
        // the snapshot comes, but no command reaches the camera (as when the app drops its logins)
        HttpConnector.setAllRejected(true);
        try {
            // The try/finally resets the static rejection flag even when an assert fails, so later
            // tests reach the camera.
            Activity page = openPage(pages, 5);
            await("snapshot", () -> shown(page, R.id.buttonDone));
            // 20 rounds of 50 ms move the looper a full second on, time in which the regions would
            // have shown had any reply come.
            for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertFalse(shown(page, R.id.mask_layout));

            // Without the regions Done has to do nothing: the page stays open and no settings are
            // sent.
            page.findViewById(R.id.buttonDone).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(backOnList());
        } finally {
            HttpConnector.setAllRejected(false);
        }
        // The flag is off again here, and the camera still has region 1 disabled.
        assertFalse(((JSONObject) cameraHolds("GetMotionDetectionSettings")).getBoolean("mask1_enable"));
    }

    @Test
    public void privacyMaskCoversARegion() throws Exception {
        Activity page = openPage(openCamera(), 6);
        // The three regions are loaded when the crop view holds three block positions; index 2 is
        // the blue one.
        await("snapshot and regions", () -> shown(page, R.id.buttonDone)
                && ((CropImageView) page.findViewById(R.id.CropImageView)).getBlockPositions().size() == 3);
        assertFalse(checked(page, R.id.SwitchStatus));

        page.findViewById(R.id.SwitchStatus).performClick();
        page.findViewById(R.id.Switch_Blue).performClick();
        // drag the blue region 20 camera units to the right, from its middle
        CropImageView crop = page.findViewById(R.id.CropImageView);
        a_2 blue = crop.getBlockPositions().get(2);
        // The view fits an 800 by 450 frame with scale s, centred. Example: a 1600 by 900 view
        // gives s = min(2, 2) = 2, and if blue.a.x + blue.b/2 is 300 then x = 800 + (300 − 400)·2
        // = 600.
        float s = Math.min(crop.getWidth() / 800f, crop.getHeight() / 450f);
        float x = crop.getWidth() / 2f + (blue.a.x + blue.b / 2f - 400) * s;
        float y = crop.getHeight() / 2f + (blue.a.y + blue.c / 2f - 225) * s;
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving 20·s pixels on screen is 20 units in the 800-wide frame; with s = 2 that is 40
        // pixels.
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 20 * s, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 20 * s, y, 0));
        page.findViewById(R.id.buttonDone).performClick();
        await("saved", this::backOnList);

        // The mask switch, region 3 and its new horizontal place are all saved; region 1 stays
        // off.
        JSONObject privacy = (JSONObject) cameraHolds("GetPrivacyMaskSettings");
        assertTrue(privacy.getBoolean("maskenable"));
        assertTrue(privacy.getBoolean("mask3_enable"));
        assertEquals(320, privacy.getInt("mask3_x"));
        assertFalse(privacy.getBoolean("mask1_enable"));
    }

    @Test
    public void firmwareUpgradeScreenInstallsTheListedVersion() throws Exception {
        openCamera();
        // the vendor list's answer for this camera (its host is not reachable from a test), as
        // SettingDeviceList hands it to the upgrade screen
        HttpURLConnection list = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + "/ews/lastfwlist?device[0][type]=ap&device[0][sku]=FCC&device[0][ver]=v3.0.5&device[0][model]=EWS1025CAM")
                .openConnection();
        // The first argument passes true; the reply is parsed exactly as the app would parse its
        // own copy.
        EnViewerUtil.FirmwareInfo fwi = EnViewerUtil.parseFirmwareInfo(true,
                new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        Intent intent = new Intent(group, FirmwareUpgradeActivity.class).putExtra("version", fwi.version)
                .putExtra("releasedate", fwi.releaseDate).putExtra("changelog", fwi.changeLog)
                .putExtra("id", fwi.fwId).putExtra("guid", guid);
        // The screen is built directly from the intent the device list would send, instead of
        // through the list.
        FirmwareUpgradeActivity page = Robolectric.buildActivity(FirmwareUpgradeActivity.class, intent).setup().get();
        assertEquals("v3.2.0", text(page, R.id.TextVersion));
        assertEquals("Stability fixes", text(page, R.id.Textchangelog));

        page.findViewById(R.id.done).performClick();
        // Done starts the upgrade; once the loading layout shows, the camera already reports the
        // listed version.
        await("upgrading", () -> shown(page, R.id.loading_layout));
        assertEquals("v3.2.0", ((JSONObject) cameraHolds("GetDeviceStatus")).getString("fwversion"));
    }

    @Test
    public void cameraListHeaderOpensNothingAndDetailOpensTheCameraEditor() throws Exception {
        openCamera();
        // Goes back from the function list to the device list inside the same group.
        group.goBack();
        // The group's activity manager keeps the list under its class's simple name, so it can be
        // fetched even when no longer current.
        SettingDeviceListActivity list = (SettingDeviceListActivity) group.getLocalActivityManager()
                .getActivity(SettingDeviceListActivity.class.getSimpleName());
        ListView cameras = list.getListView();
        // Tapping row 0, the heading, must leave the list showing and open nothing.
        shadowOf(cameras).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getWindow().getDecorView().getParent() != null);

        View row = cameras.getAdapter().getView(1, null, cameras);
        row.findViewById(R.id.buttonDetail).performClick();
        // The detail button starts the editor outside the group, so its intent is taken from the
        // application's started activities.
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingDeviceActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(guid, edit.getStringExtra("DeviceGUID"));
    }

    @Test
    public void gpsSettingsWithoutPlayServicesWaitForATapOnTheMap() throws Exception {
        Activity page = openPage(openCamera(), 7);
        assertTrue(page instanceof GPSSettingsPageActivity);

        // no place name for the camera's position without the Geocoder service, no map to tap
        assertEquals("fails", text(page, R.id.TextView_Address));
        // With no address for the camera's position, Done stays disabled; Back is the only way
        // out.
        assertFalse(page.findViewById(R.id.buttonDone).isEnabled());
        page.findViewById(R.id.buttonBack).performClick();
        assertTrue(backOnList());
    }

    @Test
    public void mobileControllerWithoutPlayServicesKeepsTheCameraUncontrolled() throws Exception {
        // This page starts as its own activity outside the group, so it is built from the intent
        // the application recorded.
        openPage(openCamera(), 8);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MobileControllerPageActivity page = Robolectric.buildActivity(MobileControllerPageActivity.class, intent)
                .setup().get();
        assertEquals(page.getString(R.string.setting_Mobile_Controller_be_a_controller_text), text(page, R.id.describe));
        // The radius field starts at 50.0.
        assertEquals("50.0", text(page, R.id.radius));

        ((EditText) page.findViewById(R.id.radius)).setText("120");
        page.findViewById(R.id.button_tobe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the fence around the camera has the radius given; it is never added without Play services
        assertTrue(page.geofenceList.toString(), page.geofenceList.get(0).toString().contains(" 120m,"));
        // The camera's controller ID in a fresh login must be the same as before the tap.
        assertEquals("000000000000", login().getString("MobileControllerID"));
    }

    @Test
    public void mobileControllerWithAnEmptyRadiusKeepsTheCameraUncontrolled() throws Exception {
        openPage(openCamera(), 8);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MobileControllerPageActivity page = Robolectric.buildActivity(MobileControllerPageActivity.class, intent)
                .setup().get();

        ((EditText) page.findViewById(R.id.radius)).setText("");
        page.findViewById(R.id.button_tobe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty radius makes no fence at all, and the page stays open instead of finishing.
        assertTrue(page.geofenceList.isEmpty());
        assertFalse(page.isFinishing());
        // As with a valid radius, the camera's controller ID is left as it was.
        assertEquals("000000000000", login().getString("MobileControllerID"));
    }

    @Test
    public void wrongPasswordAsksForTheLoginAndThenOpensThePages() throws Exception {
        // Restarting the camera with another password makes the stored admin/admin login fail on
        // the tap.
        stopCamera();
        startCamera("secret");
        tapCamera();
        // after the progress dialog, a login dialog titled with the camera's name
        await("login asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Door".equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The dialog comes prefilled with the stored user name; only the password has to be typed.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("admin", ((EditText) login.findViewById(R.id.EditTextUser)).getText().toString());

        ((EditText) login.findViewById(R.id.EditTextPW)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Nine pages is the full list, as in the first test.
        assertEquals(9, openedPages().getCount());
        // The accepted password is written back to the stored camera under its GUID.
        assertEquals("secret", DeviceDataHelper.getInstance(group).getDevice(guid).password);
    }

    @Test
    public void expiredFirmwareShowsTheAlertAndNoPages() throws Exception {
        stopCamera();
        // The flag makes the camera script report expired firmware.
        startCamera("admin", "--expired");
        tapCamera();
        await("expired alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && StreamViewActivity.getFirmwareExpiredMessage(group).equals(
                        "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("Door", "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // After the alert no pages open; the group still shows the device list.
        assertTrue(group.getCurrentActivity() instanceof SettingDeviceListActivity);
    }

    @Test
    public void generalSettingsSaveAgainAfterAFailedSave() throws Exception {
        Activity page = openPage(openCamera(), 0);
        await("settings loaded", () -> shown(page, R.id.buttonDone) && checked(page, R.id.switchMic));
        page.findViewById(R.id.switchMic).performClick();
        // The camera is stopped after the change and before Done, so the save request fails.
        stopCamera();
        page.findViewById(R.id.buttonDone).performClick();
        await("save failed", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && page.getString(R.string.setting_failed).equals(
                        "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The failure dialog has to be dismissed before Done can be tapped again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The restart reuses the same port and folder, so the tunnel map still leads to the
        // camera.
        startCamera("admin");
        page.findViewById(R.id.buttonDone).performClick();
        await("saved", this::backOnList);
        // The second Done sends the same change, so the mic is off on the camera.
        assertFalse(((JSONObject) cameraHolds("GetAudioStreamSettings")).getBoolean("inputEnabled"));
    }

    @Test
    public void notificationsAskTheCameraAgainAfterAFailedLoad() throws Exception {
        ViewerConfig.setToken("phone-token-1");
        ListView pages = openCamera();
        // The camera goes down after the function list is open, so only the notification page's
        // request fails.
        stopCamera();
        Activity page = openPage(pages, 2);
        // two seconds without the camera: the list request fails and the page tries again
        for (int i = 0; i < 40; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // 40 rounds of 50 ms move the looper two seconds on; Done stays hidden while nothing has
        // loaded.
        assertFalse(shown(page, R.id.buttonDone));

        startCamera("admin");
        // The page is never reopened, so this passes only if it asks the camera again by itself.
        await("list loaded", () -> shown(page, R.id.buttonDone) && page.findViewById(R.id.switchPush).isEnabled());
    }

    @Test
    public void timeLapseStartedElsewhereMeanwhileOffersStop() throws Exception {
        Activity page = openPage(openCamera(), 4);
        await("ready", () -> shown(page, R.id.buttonDone));
        // another phone starts one while this page still offers Start
        post("SetTimeLapse", login().getString("Token"), "{\"ready\":true,\"resolution\":1,\"framerate\":5,"
                + "\"interval\":1,\"duration\":5}");

        // The page still offers Start, but the camera already runs a time lapse.
        page.findViewById(R.id.buttonDone).performClick();
        await("answered", () -> !shown(page, R.id.progressBarLoading));
        // The page answers with Stop on the same visible button and stays open instead of
        // returning to the list.
        assertEquals(group.getString(R.string.setting_Time_Lapse_Stop), text(page, R.id.buttonDone));
        assertTrue(shown(page, R.id.buttonDone));
        // No second start reaches the camera: the run started elsewhere keeps its status.
        assertEquals("ERROR_IN_PROCESSING", ((JSONObject) cameraHolds("GetTimeLapseStatus")).getString("status"));
    }
}
