/*
 * Drives the Group View tab from app launch under Robolectric, with three cameras, Door, Yard and
 * Hall, stored against one CameraStandIn before each test. openGroupsTab runs any saveView
 * runnables first, starts the app through AndroidHost.startFromSplash and taps the second tab.
 * Screens that the app starts are then built from parceled copies of their intents, and their
 * results go back through returnResult or pickCameras. startMultiView adds the GL and surface
 * support the host lacks and waits for the first two screens to play. The app and multi
 * controllers live in fields so that quit can tear them down before it stops the camera.
 */
package com.Melberel.ipcameraviewer;

import static com.Melberel.ipcameraviewer.PlaybackJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.ViewListDataHelper;
import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ListItem;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Group View tab: multi-views of cameras (stubs/camera stand-ins) made, opened, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class GroupViewJobsTest {
    /**
     * Index i in SURFACES, COVERS and NAMES belongs to the same screen, and playing passes that
     * same i to getInstance.
     */
    private static final int[] SURFACES = {R.id.SurfaceView_1, R.id.SurfaceView_2, R.id.SurfaceView_3, R.id.SurfaceView_4};
    private static final int[] COVERS = {R.id.ImageView_1, R.id.ImageView_2, R.id.ImageView_3, R.id.ImageView_4};
    private static final int[] NAMES = {R.id.TextViewDeviceName_1, R.id.TextViewDeviceName_2,
            R.id.TextViewDeviceName_3, R.id.TextViewDeviceName_4};
    private CameraStandIn camera;
    /**
     * Kept in fields so that quit can tear them down even when a test fails partway.
     */
    private ActivityController<MainPage> app;
    private ActivityController<MultiStreamViewActivity> multi;

    @Before
    public void storeCameras() throws Exception {
        // One camera process serves every stored camera; the cameras differ only by name.
        camera = new CameraStandIn("admin", "admin");
        for (String name : new String[] {"Door", "Yard", "Hall"}) store(name, camera.port);
    }

    /** Stores a camera as AddDeviceActivity stores one added by address, after the ones before it. */
    private static void store(String name, int port) throws InterruptedException {
        Thread.sleep(5);
        IpCamDevice device = new IpCamDevice();
        device.name = name;
        device.hostAddress = "127.0.0.1";
        device.httpPort = "" + port;
        device.userName = "admin";
        device.password = "admin";
        // Written straight into the device database before the app starts, so the tab lists it at
        // launch.
        DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertDevice(device);
    }

    @After
    public void quit() {
        // Each activity goes through pause, stop and destroy, the multi-view first since the app
        // started it.
        if (multi != null) multi.pause().stop().destroy();
        if (app != null) app.pause().stop().destroy();
        camera.stop();
    }

    @Test
    public void createsAViewOfPickedCameras() throws Exception {
        ViewListActivity list = openGroupsTab();
        list.findViewById(R.id.btnAddView).performClick();
        // Checks that btnAddView started the editor, then launches the editor.
        ViewEditActivity edit = start(ViewEditActivity.class);
        ((EditText) edit.findViewById(R.id.txtViewName)).setText("Front");
        pickCameras(edit, 0, 1, 2); // row 0: the header of cameras behind no router, which takes no pick
        // The editor's list holds the two picked cameras, in stored order.
        assertEquals(List.of("Door", "Yard"), rows((ListView) edit.findViewById(R.id.deviceListInView), R.id.toptext));

        edit.findViewById(R.id.btnSaveViewData).performClick();
        // The result reaches the list through MainPage, as for a page inside a tab; only after
        // that does the list show the new view.
        returnResult(edit);

        assertEquals(List.of("Front"), rows(list.getListView(), R.id.txtViewName));
        // The list's first item is the saved view's ItemNode, whose children name its cameras.
        assertEquals(List.of("Door", "Yard"), cameras((ItemNode) list.getListView().getAdapter().getItem(0)));
    }

    @Test
    public void theCameraPickerIgnoresAClickOnAGroupHeader() throws Exception {
        openGroupsTab().findViewById(R.id.btnAddView).performClick();
        ViewEditActivity edit = start(ViewEditActivity.class);
        edit.findViewById(R.id.btnSelDeviceIntoView).performClick();
        // The editor asked for a result, so its request is taken from the record of activities
        // started for a result.
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        SelectCamIntoView picker = Robolectric.buildActivity(SelectCamIntoView.class, parceled(request)).setup().get();
        ListView rows = picker.getListView();
        touch(rows, 1, 0); // Door
        // row 0, the group's header: a finger's tap goes to its text, but D-pad, keyboard and accessibility click the row
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        touch(rows, 2, 0); // Yard
        picker.findViewById(R.id.btnSelectDone).performClick();
        // Done finishes the picker with only Door and Yard; the header's click added nothing.
        assertTrue(picker.isFinishing());
        assertEquals(List.of("Door", "Yard"), cameras((ItemNode) shadowOf(picker).getResultIntent().getSerializableExtra("viewData")));
    }

    @Test
    public void editsAndDeletesAView() throws Exception {
        ViewListActivity list = openGroupsTab(saveView("Front", "Door", "Yard"));
        ListView rows = list.getListView();
        // The first row's btnViewDetail opens the editor on that view, filled with its name.
        rows.getChildAt(0).findViewById(R.id.btnViewDetail).performClick();
        ViewEditActivity edit = start(ViewEditActivity.class);
        EditText name = edit.findViewById(R.id.txtViewName);
        assertEquals("Front", name.getText().toString());
        name.setText("Gate");
        pickCameras(edit, 1, 3); // Door off, Hall on
        edit.findViewById(R.id.btnSaveViewData).performClick();
        returnResult(edit);
        assertEquals(List.of("Gate"), rows(rows, R.id.txtViewName));
        // Dropping Door and adding Hall leaves Yard first, then Hall.
        assertEquals(List.of("Yard", "Hall"), cameras((ItemNode) rows.getAdapter().getItem(0)));

        // In edit mode, a touched row is picked for deletion.
        list.findViewById(R.id.btnEditView).performClick();
        touch(rows, 0, 0);
        list.findViewById(R.id.btnDeleteView).performClick();
        // Deleting asks first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(), rows(rows, R.id.txtViewName));
        // The view is gone from the database as well as from the list.
        assertEquals(0, ViewListDataHelper.getInstance(RuntimeEnvironment.getApplication()).getViews().size());
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void opensAViewAndPlaysItsCameras() throws Exception {
        ViewListActivity list = openGroupsTab(saveView("Front", "Door", "Yard"));
        // A touch on the saved view's row starts the multi-view.
        touch(list.getListView(), 0, 0);
        MultiStreamViewActivity multi = startMultiView();
        assertEquals("Front", ((TextView) multi.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Door", ((TextView) multi.findViewById(NAMES[0])).getText().toString());
        assertEquals("Yard", ((TextView) multi.findViewById(NAMES[1])).getText().toString());
        assertTrue(playing(multi, 0) && playing(multi, 1));
        // the two empty screens keep their covers, without a name or a player
        for (int i = 2; i < 4; i++) {
            assertEquals(View.VISIBLE, multi.findViewById(COVERS[i]).getVisibility());
            assertEquals(View.GONE, multi.findViewById(NAMES[i]).getVisibility());
            assertFalse(playing(multi, i));
        }
        // Snapshot saves a picture of each playing camera, as the live view does
        LiveViewJobsTest.MediaFiles.dir = Files.createTempDirectory("media").toFile();
        LiveViewJobsTest.MediaFiles.types.clear();
        // Registers LiveViewJobsTest.MediaFiles under the MediaStore authority, so saved pictures
        // land in the temporary directory.
        Robolectric.setupContentProvider(LiveViewJobsTest.MediaFiles.class, MediaStore.AUTHORITY);
        // Granted up front, so the snapshot proceeds without asking.
        shadowOf(multi.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        multi.findViewById(R.id.buttonCamera).performClick();
        // Zero-length files don't count, so the wait ends only when both pictures have been
        // written.
        waitFor(() -> LiveViewJobsTest.MediaFiles.dir.listFiles(file -> file.length() > 0).length == 2); // one for each playing camera
    }

    @Test
    public void theSecondPageShowsTheFifthCamera() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort(); // no stand-in runs there
        }
        store("Gate", camera.port);
        // Shed, the fifth camera, points at the port where nothing listens, so connecting to it
        // fails.
        store("Shed", port);
        // Five cameras in one view: the first page holds four screens, so Shed lands on the first
        // screen of page two.
        touch(openGroupsTab(saveView("All", "Door", "Yard", "Hall", "Gate", "Shed")).getListView(), 0, 0);
        MultiStreamViewActivity multi = startMultiView();
        // Touching the panel's second child turns to the second page, as the asserts below show.
        View two = ((ViewGroup) multi.findViewById(R.id.linearLayoutPanel)).getChildAt(1);
        long now = SystemClock.uptimeMillis();
        two.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        two.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        TextView status = multi.findViewById(R.id.TextView_status_01);
        // Waits until the failed connection is reported in the first screen's status.
        waitFor(() -> status.getText().length() > 0);
        assertEquals("Shed", ((TextView) multi.findViewById(NAMES[0])).getText().toString());
        // The status reads the UIDConnectError string with 20 appended in parentheses.
        assertEquals(multi.getString(R.string.UIDConnectError) + " (20)", status.getText().toString());
        // Page two holds only one camera, so its second screen shows no name.
        assertEquals(View.GONE, multi.findViewById(NAMES[1]).getVisibility());
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void doubleTapShowsAScreenAloneAndTheGridAgain() throws Exception {
        MultiStreamViewActivity multi = openView();
        View yard = multi.findViewById(SURFACES[1]);
        View single = multi.findViewById(R.id.linearLayout_block_single);
        doubleTap(multi, yard);
        assertEquals(View.VISIBLE, single.getVisibility());
        assertTrue(yard.getHeight() > 0 && (yard.getWidth() == single.getWidth() || yard.getHeight() == single.getHeight())); // fills it
        assertEquals(View.GONE, multi.findViewById(R.id.linearLayout_multi).getVisibility());
        // Yard's own view moves into the single screen's layout, with no new view made.
        assertEquals(R.id.relativeLayout_screen_single, ((View) yard.getParent()).getId());
        assertEquals("Yard", ((TextView) multi.findViewById(R.id.TextViewDeviceName_full)).getText().toString());
        assertTrue(playing(multi, 1));

        // A double tap on the single block returns to the grid, and Yard's view goes back to its
        // second cell.
        doubleTap(multi, single);
        assertEquals(View.GONE, single.getVisibility());
        assertEquals(View.VISIBLE, multi.findViewById(R.id.linearLayout_multi).getVisibility());
        assertEquals(R.id.relativeLayout_screen_2, ((View) yard.getParent()).getId());
        assertTrue(playing(multi, 0) && playing(multi, 1));
        SenaoMediaPlayer door = SenaoMediaPlayer.getInstance(multi, multi.findViewById(SURFACES[0]), 0, false);
        // Door's frame count now must rise within waitFor's 20 seconds.
        long frames = door.getFrameNumber();
        waitFor(() -> door.getFrameNumber() > frames); // Door, paused while Yard was alone, takes new frames again
    }

    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void inLandscapeACameraFitsItsCellAndADoubleTapEnlargesIt() throws Exception {
        MultiStreamViewActivity multi = openView();
        View door = multi.findViewById(SURFACES[0]);
        // In landscape, height is the limit: Door may be no taller than the row holding block 1.
        assertTrue(door.getHeight() <= ((View) multi.findViewById(R.id.linearLayout_block_1).getParent()).getHeight()); // its row
        doubleTap(multi, door);
        assertEquals(R.id.relativeLayout_screen_single, ((View) door.getParent()).getId());
    }

    @Test
    public void listenAndTalkToTheSelectedCamera() throws Exception {
        MultiStreamViewActivity multi = openView();
        Button listen = multi.findViewById(R.id.ButtonVol_1);
        Button talk = multi.findViewById(R.id.buttonMic);
        // Both buttons accept clicks once the cameras play.
        assertTrue(listen.isClickable() && talk.isClickable());
        listen.performClick();
        // Listening turns on without any permission request.
        assertTrue(listen.isSelected());

        talk.performClick(); // asks for the microphone first
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(multi).getLastRequestedPermission().requestedPermissions));
        // the request cancelled: Android answers with empty arrays
        multi.onRequestPermissionsResult(100, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // With no grant, talk stays off.
        assertFalse(talk.isSelected());

        // Once the permission is held, a click turns talk on, with no request.
        shadowOf(multi.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        talk.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(talk.isSelected());
    }

    private MultiStreamViewActivity openView() throws Exception {
        touch(openGroupsTab(saveView("Front", "Door", "Yard")).getListView(), 0, 0);
        return startMultiView();
    }

    /** Two quick taps of a finger on the screen, at the middle of a view. */
    private static void doubleTap(Activity screen, View view) {
        int[] at = new int[2];
        // The view's middle in window coordinates, which the activity's dispatchTouchEvent takes.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each held 50 ms, all sharing the first down time; close enough
        // together for the screen to take them as a double tap, as the tests assert.
        for (long t : new long[] {now, now + 100}) {
            screen.dispatchTouchEvent(MotionEvent.obtain(now, t, MotionEvent.ACTION_DOWN, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(now, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Runs the main looper a second forward, so the work the taps posted, such as the switch
        // and its layout, takes effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Stores a view of the named cameras as ViewEditActivity saves a new one. */
    private static Runnable saveView(String name, String... cameras) {
        // Returned as a Runnable, so openGroupsTab can run it before the app starts.
        return () -> {
            Context context = RuntimeEnvironment.getApplication();
            ArrayList<ListItem> children = new ArrayList<>();
            // Only stored cameras named in cameras join, in the database's order, each by its
            // label as deviceId.
            for (IpCamDevice device : DeviceDataHelper.getInstance(context).getAllDevices()) {
                if (!List.of(cameras).contains(device.name)) continue;
                DeviceEntry entry = new DeviceEntry();
                entry.deviceId = device.label;
                children.add(entry);
            }
            ViewListDataHelper.getInstance(context).createView(name, children);
        };
    }

    /**
     * Launches the multi-view the list started, as a phone with GL ES 2 shows it: each laid-out
     * screen gets its surface; waits until the first two screens play their cameras (the host
     * draws no GL frames, so their covers stay up).
     */
    private MultiStreamViewActivity startMultiView() throws InterruptedException {
        multi = Robolectric.buildActivity(MultiStreamViewActivity.class, parceled(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        MultiStreamViewActivity activity = multi.get();
        // Reports GL ES 2.0 before setup, so the value is in place when the activity is created.
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        multi.setup();
        // Robolectric makes no surface texture, so each TextureView is given one, and its
        // listener, the renderer, is told it is ready at 640 by 480.
        for (int id : SURFACES) {
            SenaoTextureView view = activity.findViewById(id);
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        }
        waitFor(() -> playing(activity, 0) && playing(activity, 1));
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds, idling the main looper each round so posted work
        // runs; fails with timed out otherwise.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean playing(MultiStreamViewActivity activity, int screen) {
        SenaoMediaPlayer player = SenaoMediaPlayer.getInstance(activity, activity.findViewById(SURFACES[screen]), screen, false);
        // A null player, or one not both playing and streaming, counts as not playing.
        return player != null && player.isPlaying() && player.isStreaming();
    }

    /** From the launcher, a tap on the Group View tab; returns the view list it shows. */
    private ViewListActivity openGroupsTab(Runnable... stored) throws InterruptedException {
        // Stored views are written before the app starts, so the list reads them at launch.
        for (Runnable store : stored) store.run();
        app = AndroidHost.startFromSplash();
        MainPage main = app.get();
        // Tab 1 of the tab widget is Group View.
        View tab = ((TabHost) main.findViewById(R.id.edit_item_tab_host)).getTabWidget().getChildTabViewAt(1);
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // MainPage's current page is the tab's ActivityGroup, whose own current page is the view
        // list.
        return (ViewListActivity) ((ActivityGroup) main.getCurrentActivity()).getCurrentActivity();
    }

    /** Launches the screen the app last started, as Android does. */
    private static <T extends Activity> T start(Class<T> cls) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, parceled(started)).setup().get();
    }

    /**
     * Hands a finished screen's result back as Android does to a page inside a tab: MainPage gets
     * it for the page's group, the one that started the screen (request 1, ViewListActivity's).
     */
    private void returnResult(Activity finished) {
        // mEmbeddedID is the id under which MainPage keeps the group, which dispatchActivityResult
        // needs to route the result.
        String group = ReflectionHelpers.getField(((ActivityGroup) app.get().getCurrentActivity()), "mEmbeddedID");
        // Calls Activity's hidden dispatchActivityResult with request code 1, the finished
        // screen's result code and a parceled result; the null ComponentCaller and the
        // ACTIVITY_RESULT reason fill its remaining parameters.
        ReflectionHelpers.callInstanceMethod(app.get(), "dispatchActivityResult", from(String.class, group),
                from(int.class, 1), from(int.class, shadowOf(finished).getResultCode()),
                from(Intent.class, parceled(shadowOf(finished).getResultIntent())),
                from(ComponentCaller.class, null), from(String.class, "ACTIVITY_RESULT"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the view editor: Select cameras, tick the given rows of the picker, Done. */
    private void pickCameras(ViewEditActivity edit, int... rows) {
        edit.findViewById(R.id.btnSelDeviceIntoView).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        ActivityController<SelectCamIntoView> picker = Robolectric.buildActivity(SelectCamIntoView.class, parceled(request)).setup();
        // Given window focus, as a shown screen has, before its rows are touched.
        picker.windowFocusChanged(true);
        for (int row : rows) touch(picker.get().getListView(), row, 0);
        picker.get().findViewById(R.id.btnSelectDone).performClick();
        // The picker's result goes straight back to the editor under the request that started the
        // picker.
        shadowOf(edit).receiveResult(request, shadowOf(picker.get()).getResultCode(), parceled(shadowOf(picker.get()).getResultIntent()));
    }

    /** An intent as another screen receives it: its extras copied through a Parcel. */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Write, rewind, then read back, so Serializable extras such as viewData come back as new
        // objects, as another screen would receive them.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static List<String> cameras(ItemNode view) {
        List<String> names = new ArrayList<>();
        // Each child must be a DeviceEntry, and its deviceName gives the camera's name.
        for (ListItem camera : view.children) names.add(((DeviceEntry) camera).deviceName);
        return names;
    }

    private static List<String> rows(ListView list, int textId) {
        // Idles first so that pending list updates reach the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than taken from the ListView, so rows off
            // screen count too.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
