/*
 * Drives the app's Live tab end to end under Robolectric: each test launches from the splash
 * screen, opens the device page and steps through its screens against a CameraStandIn or camera.py
 * router processes. Screens that the tab's group starts are caught as intents started for a
 * result, built from those intents, and given back their results by hand. The shared started field
 * ties each handBack to the latest started or follow call, so those calls must come in pairs.
 * waitFor polls in real time while idling the main looper, because logins, status checks and
 * playback finish on other threads. MediaFiles receives MediaStore inserts into a temporary
 * folder, so snapshots and recordings can be checked as files.
 */
package com.Melberel.ipcameraviewer;

import static com.Melberel.ipcameraviewer.PlaybackJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** The Live tab's jobs, from the launcher, against the camera stand-in (stubs/camera). */
@RunWith(RobolectricTestRunner.class)
public class LiveViewJobsTest {
    /**
     * Set by livePage; quit only tears the app down when a test got that far, so tests that fail
     * before launching still clean up the camera.
     */
    private ActivityController<MainPage> app;
    /**
     * Accepts the login admin/secret; store() saves its port, so every stored camera points at it.
     */
    private CameraStandIn camera;

    /**
     * Runs before each test so every test starts with an empty media folder, a registered
     * MediaStore provider, writable mounted storage and an empty tunnel map.
     */
    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn("admin", "secret");
        // Each test gets a new temporary folder, so row files from earlier tests cannot satisfy
        // written().
        MediaFiles.dir = Files.createTempDirectory("media").toFile();
        // types is static and outlives a test, so it is cleared here; rows is not reset, so row
        // ids keep rising across tests, which is harmless in a new folder.
        MediaFiles.types.clear();
        // Registers MediaFiles under MediaStore's authority, so the player's inserts into
        // MediaStore reach it.
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Truncates the file named by UDPTUNNEL_MAP, which routerStandIn appends to, so only this
        // test's routers are mapped; the variable must be set, or Paths.get fails before any test
        // runs.
        Files.write(Paths.get(System.getenv("UDPTUNNEL_MAP")), new byte[0]);
    }

    @After
    public void quit() {
        // Walks the launched app through pause, stop and destroy, in that lifecycle order.
        if (app != null) app.pause().stop().destroy();
        HttpConnector.releaseAll();
        camera.stop();
    }

    @Test
    public void addsACameraByAddress() throws Exception {
        // The add dialog's first item (index 0) leads to AddDeviceActivity, the same path the UID
        // test takes.
        DevicePageActivity page = livePage();
        page.findViewById(R.id.buttonAddDevice).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddDeviceActivity add = follow(AddDeviceActivity.class);
        type(add, R.id.EditTextName, "Porch");
        type(add, R.id.EditTextIP, "127.0.0.1");
        type(add, R.id.EditTextPort, "" + camera.port);
        type(add, R.id.EditTextUser, "admin");
        type(add, R.id.EditTextPW, "secret");
        add.findViewById(R.id.buttonDone).performClick();
        // Done is checked in the background, so the test waits until the screen finishes before
        // handing its result back.
        waitFor(add::isFinishing);
        handBack(add);

        // Checks the database as well as the list: the row must be stored, not only shown.
        List<IpCamDevice> stored = DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).getAllDevices();
        assertEquals(1, stored.size());
        assertEquals("Porch", stored.get(0).name);
        assertEquals("127.0.0.1", stored.get(0).hostAddress);
        assertEquals("" + camera.port, stored.get(0).httpPort);
        // Only the address was typed, so the UID held in detail must have been learned from the
        // camera during the add.
        assertEquals("STND001", stored.get(0).detail);
        // Row 0 of the camera list is the group's header, so the first camera is row 1.
        assertEquals("Porch", rowText(page, 1, R.id.toptext));
        assertEquals("127.0.0.1:" + camera.port, rowText(page, 1, R.id.bottomtext));
        // The list checks a camera after it is added; the touch only opens the live view once the
        // row is online.
        waitFor(() -> status(page, 1) == BaseDevice.Status2.ONLINE);
        touch(page.findViewById(R.id.list_device), 1, 0);
        // started asserts that the row's touch asked the tab's group for StreamViewActivity.
        started(StreamViewActivity.class);
    }

    @Test
    public void addsACameraByUidWithNoAddressAndNoPort() throws Exception {
        DevicePageActivity page = livePage();
        page.findViewById(R.id.buttonAddDevice).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddDeviceActivity add = follow(AddDeviceActivity.class);
        type(add, R.id.EditTextName, "Porch");
        type(add, R.id.EditTextUID, "STND001");
        // The port is cleared, so the camera is given by its UID alone.
        type(add, R.id.EditTextPort, "");
        type(add, R.id.EditTextUser, "admin");
        type(add, R.id.EditTextPW, "secret");
        add.findViewById(R.id.buttonDone).performClick();

        // No waitFor here: with no address to log in to, the add finishes within the click itself.
        assertTrue(add.isFinishing());
        // Result code 2 is what this path returns; handBack is skipped because the check reads the
        // database directly.
        assertEquals(2, shadowOf(add).getResultCode());
        List<IpCamDevice> stored = DeviceDataHelper.getInstance(page).getAllDevices();
        assertEquals(1, stored.size());
        assertEquals("STND001", stored.get(0).detail);
    }

    @Test
    public void aCameraDeletedBeforeItsLiveViewOpensClosesTheLiveView() throws Exception {
        store("Porch", "secret");
        DevicePageActivity page = livePage();
        waitFor(() -> status(page, 1) == BaseDevice.Status2.ONLINE);
        touch(page.findViewById(R.id.list_device), 1, 0);
        // Only built, not created, so the device can be deleted before the screen's create runs.
        ActivityController<StreamViewActivity> live = started(StreamViewActivity.class);
        DeviceDataHelper stored = DeviceDataHelper.getInstance(page);
        // Deletes by the label the database gave the only stored camera.
        stored.deleteDevice(stored.getAllDevices().get(0).label);
        assertTrue(live.create().get().isFinishing()); // finished in its create, Android starts it no further
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void playsAStoredCameraAndSavesASnapshotAndARecording() throws Exception {
        store("Porch", "secret");
        DevicePageActivity page = livePage();
        waitFor(() -> status(page, 1) == BaseDevice.Status2.ONLINE);
        pull(page.findViewById(R.id.swipe_device)); // the login has learned the camera's UID, by which the pull checks it
        waitFor(() -> status(page, 1) == BaseDevice.Status2.ONLINE);
        shadowOf((ListView) page.findViewById(R.id.list_device)).performItemClick(0); // the group's header
        // Tapping the header must not start any screen.
        assertNull(group().peekNextStartedActivityForResult());
        touch(page.findViewById(R.id.list_device), 1, 0);
        StreamViewActivity live = followStreamView();
        // Asks for the player of this screen's zoom view so the test can read whether it is
        // playing and streaming.
        SenaoMediaPlayer player = SenaoMediaPlayer.getInstance(live, live.findViewById(R.id.imageViewZoom), 4, false);
        waitFor(() -> player.isPlaying() && player.isStreaming());
        assertEquals("Porch", ((TextView) live.findViewById(R.id.TextViewDeviceName_1)).getText().toString());
        // The info text starts with the codec and frame size the camera sends.
        assertTrue(((TextView) live.findViewById(R.id.cam_stream_info_textview)).getText().toString().startsWith("MJPEG(640x360)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the video's window is set
        assertEquals(View.VISIBLE, live.findViewById(R.id.LayoutControlPanel).getVisibility()); // portrait
        // After each turn the screen must stay the same instance and keep playing; the control
        // panel is hidden only in landscape.
        for (String turn : new String[] {"+land", "+port"}) { // the same screen plays on through a turn
            RuntimeEnvironment.setQualifiers(turn);
            // Copies the configuration the new qualifiers produced and hands it to the same
            // controller, as a turn the screen handles itself would.
            Configuration turned = new Configuration(live.getApplication().getResources().getConfiguration());
            turned.setLocales(live.getResources().getConfiguration().getLocales()); // a turn keeps the app's language
            liveView.configurationChange(turned);
            giveSurface(live); // the view moved: a phone gives it a new surface
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(liveView.get() == live && player.isPlaying() && player.isStreaming());
            assertFalse(((TextView) live.findViewById(R.id.textViewQuality)).getText().toString().isBlank());
            assertEquals(turn.equals("+land") ? View.INVISIBLE : View.VISIBLE, live.findViewById(R.id.LayoutControlPanel).getVisibility());
            Rect video = new Rect(); // the video as it shows, 4:3, in the screen's free height
            live.findViewById(R.id.imageViewZoom).getGlobalVisibleRect(video);
            // Both sizes are 4:3: in landscape 411 high gives 411 × 4 / 3 = 548 wide, and in
            // portrait 320 wide gives 240 high.
            assertEquals(turn.equals("+land") ? "548x411" : "320x240", video.width() + "x" + video.height());
        }

        // The camera button saves a snapshot as image/jpeg through MediaFiles; waitFor stops once
        // its file exists.
        live.findViewById(R.id.buttonCamera).performClick();
        waitFor(() -> MediaFiles.written("image/jpeg") != null);
        live.findViewById(R.id.buttonRecord).performClick();
        // Records for half a second of real time, so frames from the stream reach the file before
        // the second tap stops it.
        Thread.sleep(500);
        live.findViewById(R.id.buttonRecord).performClick();
        // The recording is saved as video/avi; both files must also be non-empty, not just
        // created.
        waitFor(() -> MediaFiles.written("video/avi") != null);
        assertTrue(MediaFiles.written("image/jpeg").length() > 0);
        assertTrue(MediaFiles.written("video/avi").length() > 0);
        // Granted before the tap, so talking starts without a permission request.
        shadowOf(live.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        live.findViewById(R.id.buttonMic).performClick(); // talks; after the cooldown a tap can stop it
        // Three seconds of looper time run past the mic's cooldown, after which the button is both
        // selected and clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(live.findViewById(R.id.buttonMic).isSelected() && live.findViewById(R.id.buttonMic).isClickable());
        live.findViewById(R.id.buttonStreamViewClose).performClick();
        // Closes the live view and returns its result to the group, as leaving the screen would.
        handBack(live);
    }

    @Test
    public void aWrongPasswordAsksForLoginThenSavesTheRightOneAndPlays() throws Exception {
        // The camera is stored with a password it rejects, so opening the live view leads to the
        // login prompt.
        store("Porch", "wrong");
        DevicePageActivity page = livePage();
        waitFor(() -> status(page, 1) == BaseDevice.Status2.ONLINE);
        touch(page.findViewById(R.id.list_device), 1, 0);
        StreamViewActivity live = followStreamView();
        // the start's tips dialog is already up: wait for the one that asks for the login
        waitFor(() -> live.getString(R.string.require_login).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        // The loading line gives the reason while the login dialog is open.
        assertEquals(live.getString(R.string.login_fail_password_not_match),
                ((TextView) live.findViewById(R.id.textViewLoadingStatus)).getText().toString());
        ((EditText) login.findViewById(R.id.EditTextPW)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SenaoMediaPlayer player = SenaoMediaPlayer.getInstance(live, live.findViewById(R.id.imageViewZoom), 4, false);
        waitFor(() -> player.isPlaying() && player.isStreaming());
        live.findViewById(R.id.buttonStreamViewClose).performClick();
        handBack(live);

        // After the dialog logs in, the right password is written back to the stored camera and
        // the name stays the same.
        assertEquals("secret", DeviceDataHelper.getInstance(page).getAllDevices().get(0).password);
        assertEquals("Porch", rowText(page, 1, R.id.toptext));
    }

    @Test
    public void listeningPlaysEachSoundChunkWhole() throws Exception {
        // With a smaller minimum buffer than the chunk size, splitting a chunk would show as
        // writes of 320 bytes.
        ShadowAudioTrack.setMinBufferSize(320); // a phone whose smallest track buffer is below the camera's 640-byte chunks
        List<Integer> written = new CopyOnWriteArrayList<>();
        // Records the length of every write to any AudioTrack, from whichever thread the player
        // writes on.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        store("Porch", "secret");
        DevicePageActivity page = livePage();
        waitFor(() -> status(page, 1) == BaseDevice.Status2.ONLINE);
        touch(page.findViewById(R.id.list_device), 1, 0);
        StreamViewActivity live = followStreamView();
        SenaoMediaPlayer player = SenaoMediaPlayer.getInstance(live, live.findViewById(R.id.imageViewZoom), 4, false);
        waitFor(() -> player.isPlaying() && player.isStreaming());
        // Turns on listening; until then no sound is written.
        live.findViewById(R.id.ButtonVol_1).performClick();
        waitFor(() -> written.size() >= 2);
        // The first two writes must each be a whole 640-byte chunk, not two halves of 320.
        assertEquals(List.of(640, 640), written.subList(0, 2));
        live.findViewById(R.id.buttonStreamViewClose).performClick();
        handBack(live);
    }

    @Test
    public void editsACameraThenDeletesIt() throws Exception {
        store("Porch", "secret");
        DevicePageActivity page = livePage();
        ListView list = page.findViewById(R.id.list_device);
        // Builds a new row view for the first camera and taps its detail button; the adapter wires
        // that button when it builds the view.
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonDetail).performClick();
        SettingDeviceActivity edit = follow(SettingDeviceActivity.class);
        assertEquals("Porch", ((EditText) edit.findViewById(R.id.EditTextName)).getText().toString());
        type(edit, R.id.EditTextName, "Garage");
        edit.findViewById(R.id.buttonDone).performClick();
        // Saving is checked in the background, so the test waits for the screen to finish before
        // handing back.
        waitFor(edit::isFinishing);
        handBack(edit);
        assertEquals("Garage", rowText(page, 1, R.id.toptext));
        IpCamDevice stored = DeviceDataHelper.getInstance(page).getAllDevices().get(0);
        assertEquals("Garage", stored.name);
        // A rename keeps the UID the camera had.
        assertEquals("STND001", stored.detail);

        // Edit mode: touching a row now opens a popup with delete instead of the live view.
        page.findViewById(R.id.buttonEdit).performClick();
        touch(list, 1, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the delete's work on the main looper finish before counting the list.
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 0 means the header is gone too, not only the camera row.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, DeviceDataHelper.getInstance(page).getAllDevices().size());
        assertTrue(page.findViewById(R.id.swipe_device).isEnabled()); // out of edit mode, pull to refresh is back
    }

    @Test
    public void editingACameraToAnotherCamerasUidIsRefused() throws Exception {
        store("Porch", "secret");
        // A second camera that holds UID CAM0009 and has no address, inserted straight into the
        // database.
        IpCamDevice other = new IpCamDevice();
        other.name = "Door";
        other.detail = "CAM0009";
        DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertDevice(other);
        DevicePageActivity page = livePage();
        ListView list = page.findViewById(R.id.list_device);
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonDetail).performClick();
        SettingDeviceActivity edit = follow(SettingDeviceActivity.class);
        type(edit, R.id.EditTextUID, "CAM0009");
        edit.findViewById(R.id.buttonDone).performClick();

        assertEquals(edit.getString(R.string.ModifyDeviceError_DataExisted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        edit.findViewById(R.id.buttonDone).performClick(); // the same edit again, unchanged
        // A second Done with the same conflicting UID is refused again, so the screen stays open.
        assertTrue(!edit.isFinishing());
        // The refused UID never reaches the database.
        assertNotEquals("CAM0009", DeviceDataHelper.getInstance(page).getAllDevices().get(0).detail);
    }

    @Test
    public void aCameraEditsLoginThatEndsAfterATurnIsToldOnTheNewScreen() throws Exception {
        store("Porch", "secret");
        DevicePageActivity page = livePage();
        ListView list = page.findViewById(R.id.list_device);
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonDetail).performClick();
        // A controller rather than the activity, because the test recreates the screen below.
        ActivityController<SettingDeviceActivity> edit = started(SettingDeviceActivity.class).setup();
        // Accepts a connection but never writes a reply, so the login waits until the socket
        // closes.
        try (ServerSocket slow = new ServerSocket(0)) { // a camera slow to answer
            type(edit.get(), R.id.EditTextPort, "" + slow.getLocalPort());
            // With the UID cleared, Done has to log in to the camera to learn it.
            type(edit.get(), R.id.EditTextUID, "");
            edit.get().findViewById(R.id.buttonDone).performClick(); // logs in to learn the UID
            // Blocks until the edit's login connects, so the recreate below surely lands while
            // that login is still waiting.
            Socket login = slow.accept();
            edit.recreate(); // a turn before the reply
            // Closing with no reply ends the login with a failure that arrives after the screen
            // was rebuilt.
            login.close();
        }
        // edit.get() now returns the rebuilt screen; the failure must show as its dialog, and the
        // screen must not close.
        waitFor(() -> edit.get().getString(R.string.login_fail_password_not_match_uid).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(edit.get().isFinishing());
    }

    @Test
    public void aRecordingStopsByItselfWhenTheStorageIsAlmostFull() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 100, 100); // 4 GB, 400 KB free
        store("Porch", "secret");
        DevicePageActivity page = livePage();
        waitFor(() -> status(page, 1) == BaseDevice.Status2.ONLINE);
        touch(page.findViewById(R.id.list_device), 1, 0);
        StreamViewActivity live = followStreamView();
        SenaoMediaPlayer player = SenaoMediaPlayer.getInstance(live, live.findViewById(R.id.imageViewZoom), 4, false);
        waitFor(() -> player.isPlaying() && player.isStreaming());
        // Starting a recording with this little free space must stop by itself and warn.
        live.findViewById(R.id.buttonRecord).performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof TextView message
                && message.getText().toString().equals("Storage is full"));
        assertFalse(player.isRecording());
    }

    @Test
    public void addsARouterByUidAndListsItsCameras() throws Exception {
        // Each camera argument is a name, MAC address, port and UID, separated by commas, given to
        // camera.py as a --camera option.
        Process router = routerStandIn("RTR0001", "Hall,00:0c:43:aa:00:01,9091,CAM0001", "Yard,00:0c:43:aa:00:02,9092,CAM0002");
        try {
            DevicePageActivity page = livePage();
            // Adds the router by its UID only, so it is reached through the tunnel map entry
            // routerStandIn wrote.
            AddRouterActivity add = addRouterByUid(page, "Office", "RTR0001");
            handBack(add);
            ListView routers = page.findViewById(R.id.list_router);
            // The router list has no header, so the new router is item 0.
            waitFor(() -> ((BaseDevice) routers.getAdapter().getItem(0)).status == BaseDevice.Status2.ONLINE);
            assertEquals("Office", ((TextView) routers.getAdapter().getView(0, null, routers).findViewById(R.id.toptext)).getText().toString());

            // the camera page's search lists the router's cameras under it; both are joined
            page.findViewById(R.id.imageButtonSwitchToCamera).performClick();
            page.findViewById(R.id.buttonScan).performClick();
            ScanDeviceListActivity scan = follow(ScanDeviceListActivity.class);
            // At least three rows: the router's entry plus its two cameras, which are rows 1 and
            // 2.
            waitFor(() -> scan.getListAdapter().getCount() >= 3);
            // Selects both cameras; row 0 is left untouched.
            for (int i = 1; i < 3; i++) shadowOf(scan.getListView()).performItemClick(i);
            scan.findViewById(R.id.buttonJoinDevice).performClick();
            handBack(scan);
            // On the camera page, the router's name becomes the section header above its cameras.
            assertEquals("Office", rowText(page, 0, R.id.list_item_section_text));
            assertEquals("Hall", rowText(page, 1, R.id.toptext));
            assertEquals("Yard", rowText(page, 2, R.id.toptext));
            // A camera found behind a router is shown at a host built from the router's UID, with
            // that camera's own port.
            assertEquals("RTR0001.remote-access.example:9092", rowText(page, 2, R.id.bottomtext));

            // the router's page: its edit stores the new name and password
            page.findViewById(R.id.imageButtonSwitchToRouter).performClick();
            // Outside edit mode, touching a router opens its settings screen.
            touch(routers, 0, 0);
            SettingRouterActivity edit = follow(SettingRouterActivity.class);
            type(edit, R.id.EditTextName, "Barn");
            type(edit, R.id.EditTextPW, "secret2");
            edit.findViewById(R.id.buttonSettingSave).performClick();
            handBack(edit);
            RouterDevice stored = RouterDataHelper.getInstance(page).getAllRouters().get(0);
            // Both changes are checked in one assertion, as the stored router's name and password.
            assertEquals(List.of("Barn", "secret2"), List.of(stored.name, stored.password));
            assertEquals("Barn", ((TextView) routers.getAdapter().getView(0, null, routers).findViewById(R.id.toptext)).getText().toString());
        } finally {
            // Kills the python process even when an assertion fails, so it does not outlive the
            // test.
            router.destroy();
        }
    }

    @Test
    public void addsASecondRouterThenDeletesItThenAPullChecksTheFirstByItsAddress() throws Exception {
        // Office is both stored by this address and served on this port, so the port is picked
        // before the process starts.
        int port = freePort();
        Process office = routerStandIn(port, "RTR0001"), barn = routerStandIn("RTR0002");
        try {
            // Office is stored by address with an empty UID, so later checks can only reach it at
            // 127.0.0.1.
            storeRouter("Office", "127.0.0.1", "" + port, "");
            store("Porch", "secret");
            DevicePageActivity page = livePage();
            ListView routers = page.findViewById(R.id.list_router);
            handBack(addRouterByUid(page, "Barn", "RTR0002"));
            // Office, stored before launch, is item 0, and Barn, added now, is item 1.
            waitFor(() -> routerStatus(routers, 0) == BaseDevice.Status2.ONLINE && routerStatus(routers, 1) == BaseDevice.Status2.ONLINE);
            page.findViewById(R.id.buttonEdit).performClick();
            // Selects Barn for deletion.
            touch(routers, 1, 0);
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Only Office remains after the delete.
            assertEquals(1, routers.getAdapter().getCount());
            waitFor(() -> routerStatus(routers, 0) == BaseDevice.Status2.ONLINE); // the delete checks the other again
            waitFor(() -> status(page, 1) == BaseDevice.Status2.ONLINE); // and the cameras

            office.destroy();
            // Waits for the process to exit, so the pull's check cannot still reach it.
            office.waitFor();
            // A pull on the router list checks the remaining router again, by its address.
            pull(page.findViewById(R.id.swipe_router));
            waitFor(() -> routerStatus(routers, 0) == BaseDevice.Status2.OFFLINE);
        } finally {
            // destroy is called again here even though the test already ended office on its way,
            // so a failure earlier still ends both processes.
            office.destroy();
            barn.destroy();
        }
    }

    @Test
    public void addsARouterWhileAnotherIsSlowToAnswerThenAPullChecksBoth() throws Exception {
        Process barn = routerStandIn("RTR0002");
        // The socket accepts the check's connection but never answers, and try-with-resources
        // closes it if the test fails early.
        try (ServerSocket office = new ServerSocket(0)) { // takes the check's connection, never answers
            storeRouter("Office", "127.0.0.1", "" + office.getLocalPort(), "");
            DevicePageActivity page = livePage();
            AddRouterActivity add = addRouterByUid(page, "Barn", "RTR0002");
            ListView routers = page.findViewById(R.id.list_router);
            // While its check is still waiting, the stored router is HIDDEN rather than online or
            // offline.
            assertEquals(BaseDevice.Status2.HIDDEN, routerStatus(routers, 0));
            handBack(add); // while Office's check waits
            // Closing the socket ends Office's check without an answer, so Office becomes OFFLINE.
            office.close();
            waitFor(() -> routerStatus(routers, 0) == BaseDevice.Status2.OFFLINE && routerStatus(routers, 1) == BaseDevice.Status2.ONLINE);

            barn.destroy();
            barn.waitFor();
            // The pull checks both routers again; Barn, whose process is gone, becomes OFFLINE.
            pull(page.findViewById(R.id.swipe_router));
            waitFor(() -> routerStatus(routers, 1) == BaseDevice.Status2.OFFLINE);
        } finally {
            // Ends Barn's process whatever happened before.
            barn.destroy();
        }
    }

    /** From the launcher to the Live tab's device page. */
    private DevicePageActivity livePage() throws InterruptedException {
        // Starts the app from its splash screen and returns the controller for MainPage.
        app = AndroidHost.startFromSplash();
        // The Live tab is the tab host's first tab, index 0.
        View tab = ((TabHost) app.get().findViewById(R.id.edit_item_tab_host)).getTabWidget().getChildTabViewAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, which the tab's touch handling
        // turns into a click.
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every start request queued so far, so the next started() call sees only what the
        // Live tab asks for.
        while (group().getNextStartedActivityForResult() != null) {
            // what the start left behind (MainPage's own starts) is not the Live tab's
        }
        // MainPage's current activity is the tab's ActivityGroup, whose own current activity is
        // the device page.
        return (DevicePageActivity) ((ActivityGroup) app.get().getCurrentActivity()).getCurrentActivity();
    }

    /** The router page's add, by UID, with the stand-in's user and password, saved. */
    private AddRouterActivity addRouterByUid(DevicePageActivity page, String name, String uid) {
        page.findViewById(R.id.imageButtonSwitchToRouter).performClick();
        page.findViewById(R.id.buttonAddDevice).performClick();
        // The add dialog's first item opens AddRouterActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddRouterActivity add = follow(AddRouterActivity.class);
        // Switches the form to UID mode before the UID field is filled.
        add.findViewById(R.id.radioButtonUID).performClick();
        type(add, R.id.EditTextName, name);
        type(add, R.id.EditTextUID, uid);
        type(add, R.id.EditTextUser, "admin");
        type(add, R.id.EditTextPW, "secret");
        add.findViewById(R.id.buttonSettingSave).performClick();
        // Returned unfinished: callers decide when to hand the result back.
        return add;
    }

    /**
     * Set by each started() call and read by handBack, so a handBack returns its result against
     * the intent of the latest screen started.
     */
    private ShadowActivity.IntentForResult started;

    /** The screen the Live tab's group started for a result, built as Android would build it. */
    private <T extends Activity> ActivityController<T> started(Class<T> screen) {
        // Takes the oldest queued start; an assertion fails if it is not the expected screen.
        started = group().getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // Built with the group's own intent so the screen sees the extras the group passed it, but
        // not yet created.
        return Robolectric.buildActivity(screen, started.intent);
    }

    /**
     * Starts the screen and runs create, start and resume through setup before returning the
     * activity.
     */
    private <T extends Activity> T follow(Class<T> screen) {
        return started(screen).setup().get();
    }

    /** Hands a finished screen's result to the group that started it. */
    private void handBack(Activity screen) {
        // The result is routed to the group by the intent it started, carrying the code and data
        // the screen set.
        group().receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // Lets the group's handling of the result run on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kept so the turn test can send configuration changes to the same live view.
     */
    private ActivityController<StreamViewActivity> liveView;

    /** Opens the live view the device page started, with the GL version and surface a phone gives it. */
    private StreamViewActivity followStreamView() {
        // Sets the GL ES version before setup, so it is already in place when the screen's create
        // and start run.
        liveView = started(StreamViewActivity.class);
        ConfigurationInfo gles = new ConfigurationInfo();
        // ConfigurationInfo packs the GL ES major version in the upper 16 bits; this value reports
        // 2.0.
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) liveView.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        StreamViewActivity live = liveView.setup().get();
        // setup alone gives the texture view no surface, so one is given afterwards.
        giveSurface(live);
        return live;
    }

    /**
     * Also called after each turn, because the moved view needs a new surface before the player
     * can draw again.
     */
    private static void giveSurface(StreamViewActivity live) {
        SenaoTextureView view = live.findViewById(R.id.imageViewZoom);
        // Texture name 0 and a size of 640x480 are what the test hands the view's listener.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // Calls the view's own listener directly, as the system would when a surface becomes
        // available.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    }

    /** A camera stored on this phone before the app starts: the stand-in by its address. */
    private void store(String name, String password) {
        // No UID is set, so the app learns it from the camera when it logs in.
        IpCamDevice device = new IpCamDevice();
        device.name = name;
        device.hostAddress = "127.0.0.1";
        device.httpPort = "" + camera.port;
        device.userName = "admin";
        device.password = password;
        DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertDevice(device);
    }

    /** A router stored on this phone before the app starts, by its address and port or by its UID. */
    private static void storeRouter(String name, String address, String port, String uid) {
        RouterDevice router = new RouterDevice();
        router.name = name;
        router.hostAddress = address;
        router.httpPort = port;
        router.userName = "admin";
        router.password = "secret";
        router.detail = uid;
        RouterDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertRouter(router);
    }

    /** camera.py as a router with the given cameras behind it, reached by its UID through the tunnel stand-in. */
    private static Process routerStandIn(String uid, String... cameras) throws Exception {
        // A free port is chosen here, so the router is only meant to be reached through the tunnel
        // map.
        return routerStandIn(freePort(), uid, cameras);
    }

    /** The same on a given port, which also serves it by its address. */
    private static Process routerStandIn(int port, String uid, String... cameras) throws Exception {
        // stderr is merged into stdout, so the first line read is camera.py's first output of
        // either kind.
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/camera/camera.py", "--port", "" + port,
                "--user", "admin", "--password", "secret", "--folder", Files.createTempDirectory("router").toString(),
                "--udp-port", "0", "--uid", uid, "--router"));
        for (String camera : cameras) command.addAll(Arrays.asList("--camera", camera));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until camera.py prints its first line and fails unless that line starts with
        // ready; a process that exits with no output returns null there and fails the test.
        assertTrue(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().startsWith("ready"));
        // Appends one line per router, its UID then 9090: and its local port, to the map the setup
        // emptied.
        Files.write(Paths.get(System.getenv("UDPTUNNEL_MAP")), (uid + " 9090:" + port + "\n").getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return process;
    }

    /**
     * Binds port 0 to get a port the system picks, then closes the socket and returns that number
     * for the caller to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A pull on a list: the refresh layout, if enabled, hands it to the page's listener. */
    private static void pull(SwipeRefreshLayout swipe) {
        // A disabled layout would ignore a real pull, so the test fails instead of calling the
        // listener.
        assertTrue(swipe.isEnabled());
        // Reads SwipeRefreshLayout's private mListener field and calls onRefresh, which skips the
        // drag gesture but reaches the same page code.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    private static BaseDevice.Status2 routerStatus(ListView routers, int position) {
        // Item positions in the router list match rows, since that list has no header.
        return ((BaseDevice) routers.getAdapter().getItem(position)).status;
    }

    private static BaseDevice.Status2 status(DevicePageActivity page, int position) {
        // Position 0 is the group's header; cameras start at position 1.
        ListView list = page.findViewById(R.id.list_device);
        return ((BaseDevice) list.getAdapter().getItem(position)).status;
    }

    /** MediaStore as the player saves into it: each row's file in a folder. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Set fresh by each test's setup before any insert; row files are named by the row id
         * inside it.
         */
        static File dir;
        /**
         * Maps each inserted row's URI to the MIME type given at insert.
         */
        static final Map<Uri, String> types = new ConcurrentHashMap<>();
        static final AtomicLong rows = new AtomicLong(); // players save at once, each on its own thread

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Appends the next counter value to the table URI, so each insert gets its own id and
            // its own file.
            Uri row = ContentUris.withAppendedId(uri, rows.incrementAndGet());
            types.put(row, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // Registers an output stream supplier for the row, so the player's openOutputStream on
            // that URI writes to the row's file in dir.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    // The file is only created when the player opens the stream, so written() sees
                    // nothing until then.
                    return new FileOutputStream(new File(dir, row.getLastPathSegment()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return row;
        }
        /** The file saved under a type, or null. */
        static File written(String type) {
            // A row counts only once its file exists; with several rows of one type,
            // ConcurrentHashMap's order decides which is returned.
            for (Map.Entry<Uri, String> row : types.entrySet()) {
                File file = new File(dir, row.getKey().getLastPathSegment());
                if (type.equals(row.getValue()) && file.exists()) return file;
            }
            return null;
        }
        /**
         * Deletes the file but leaves the type entry; written() skips the row because the file no
         * longer exists.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return new File(dir, uri.getLastPathSegment()).delete() ? 1 : 0; }
        /**
         * No queries are answered; a caller that queries gets null.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static ShadowActivity group() {
        // Returns the Robolectric shadow of Group1.instance, whose queue of started-for-result
        // intents and receiveResult the helpers use.
        return Shadow.extract(Group1.instance);
    }

    /**
     * Sets the text directly, without focus or key events.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The text of a view in a row of the camera list as the list shows it. */
    private static String rowText(DevicePageActivity page, int position, int id) {
        // Builds a new row view each time, so the text is what the adapter would show now.
        ListView list = page.findViewById(R.id.list_device);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Checks first and idles only when not yet done, so a true condition returns without running
     * the looper.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds of wall time; each round runs pending main-looper
        // work so callbacks from other threads reach the UI.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            // Past the deadline the test fails with the message timed out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
