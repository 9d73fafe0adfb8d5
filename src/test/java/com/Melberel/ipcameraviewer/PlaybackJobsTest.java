package com.Melberel.ipcameraviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.PlaybackClip;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.model.audioActive;
import com.Melberel.ipcameraviewer.service.FCMService;
import com.Melberel.ipcameraviewer.view.DayCellView;
import com.google.firebase.messaging.RemoteMessage;
import com.lorsara.util.mediaplayer3.SenaoSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Playback tab's jobs from the launcher: a camera stored by its UID, reached through the tunnel
 * stand-in at the camera stand-in (stubs/camera), whose SD card holds recordings of today and
 * yesterday (alarm clips at 08:30 and 08:45, a schedule clip at 09:15, each with a snapshot).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private CameraStandIn camera;
    private Process router;
    private ActivityController<MainPage> app;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn("admin", "secret");
    }

    @After
    public void quit() {
        if (app != null) app.pause().stop().destroy();
        DeviceDataHelper.close(); // as MainPage closes it, for the calendar opened alone
        camera.stop();
        if (router != null) router.destroy();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static Activity page() {
        return Group3.instance.getLocalActivityManager().getCurrentActivity();
    }

    /** From the launcher to the Playback tab, then a tap on one of its two storage buttons. */
    private Activity openStorage(int button) throws Exception {
        app = AndroidHost.startFromSplash();
        View tab = ((TabHost) app.get().findViewById(R.id.edit_item_tab_host)).getTabWidget().getChildTabViewAt(2);
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        page().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return page();
    }

    /** The camera, stored by its UID with this password and MAC (pushes name it by its MAC). */
    private void storeCamera(String password, String mac) throws Exception {
        Files.write(Paths.get(System.getenv("UDPTUNNEL_MAP")),
                ("STND001 9090:" + camera.port + ",8080:" + camera.port + ",9000:" + camera.port + "\n").getBytes());
        IpCamDevice device = new IpCamDevice();
        device.name = "Door";
        device.detail = "STND001";
        device.userName = "admin";
        device.password = password;
        device.macAddress = mac;
        DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertDevice(device);
    }

    /** SD card playback: the camera list, once the camera stored with this password shows online. */
    private ListView openCameras(String password) throws Exception {
        storeCamera(password, "");
        ListView cameras = ((PlaybackDeviceListActivity) openStorage(R.id.imageButtonPlaybackSD)).getListView();
        // the router group "Other", then the camera once its alive check is back
        waitFor("camera online", () -> cameras.getAdapter() != null && cameras.getAdapter().getCount() == 2
                && ((IpCamDevice) cameras.getAdapter().getItem(1)).status == BaseDevice.Status2.ONLINE);
        assertEquals("Door", ((IpCamDevice) cameras.getAdapter().getItem(1)).name);
        assertEquals(null, cameras.getAdapter().getView(1, null, cameras).findViewById(R.id.buttonDetail));
        // a tap on the group's header opens nothing
        shadowOf(cameras).performItemClick(0);
        assertTrue(page() instanceof PlaybackDeviceListActivity);
        return cameras;
    }

    /** A tap on the camera (a camera stored by its UID, as the add page stores one): its calendar. */
    private PlaybackActivity openCalendar() throws Exception {
        touch(openCameras("secret"), 1, 0);
        waitFor("calendar", () -> page() instanceof PlaybackActivity);
        return (PlaybackActivity) page();
    }

    /** The calendar's day cells as laid out, each with its date and its record mark. */
    private static List<DayCellView> cells(View view, List<DayCellView> found) {
        if (view instanceof DayCellView) found.add((DayCellView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            cells(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static boolean marked(DayCellView cell) {
        return ReflectionHelpers.getField(cell, "hasRecord");
    }

    /** A finger on a list's row, on its left part (away from the row's button), held for the given time. */
    static void touch(ListView list, int row, long holdMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list lays out its rows
        View view = list.getChildAt(row - list.getFirstVisiblePosition());
        float y = view.getTop() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        // the list clicks the row once the row has shown itself pressed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    /** A finger on the Detail button of a list's first row opens the settings page of the list's camera. */
    private static void detailOpensTheCamera(ListView list) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list lays out its rows
        View button = list.getChildAt(0).findViewById(R.id.buttonDetail);
        Rect at = new Rect(0, 0, button.getWidth(), button.getHeight());
        list.offsetDescendantRectToMyCoords(button, at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.centerX(), at.centerY(), 0));
        Intent settings = started(SettingDeviceActivity.class);
        assertEquals("Door", text(Robolectric.buildActivity(SettingDeviceActivity.class, settings).setup().get(), R.id.EditTextName));
    }

    /** Checks that today and yesterday (and no other day) are marked, then picks today. */
    private static void pickToday(PlaybackActivity calendar) {
        Calendar today = Calendar.getInstance();
        DayCellView todayCell = null;
        for (DayCellView cell : cells(calendar.findViewById(R.id.calendar_main), new ArrayList<>())) {
            Calendar day = (Calendar) cell.getDate().clone();
            if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
                todayCell = cell;
            day.add(Calendar.DATE, 1);
            boolean yesterday = day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
            assertEquals(cell.getDate().getTime().toString(), cell == todayCell || yesterday, marked(cell));
        }
        todayCell.performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Answers, as the user would (allow), the storage permission request of the screen that asked. */
    private static void allowStorage(Activity asker) {
        ShadowActivity.PermissionsRequest request = ((ShadowActivity) Shadow.extract(asker)).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The next screen the app starts of the given class (the permission prompt aside). */
    private static Intent started(Class<? extends Activity> screen) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null
                    && next[0].getComponent().getClassName().equals(screen.getName());
        });
        return next[0];
    }

    /** The day's alarm clips after a tap on Event. */
    /** The first tap asks for the storage permission, then plays the clip in a player with its surface. */
    private ActivityController<SenaoVideoPlayer> playFirstClip(ListView clips) throws Exception {
        touch(clips, 0, 0);
        allowStorage(app.get());
        ActivityController<SenaoVideoPlayer> controller = Robolectric.buildActivity(SenaoVideoPlayer.class, started(SenaoVideoPlayer.class));
        SenaoVideoPlayer player = controller.get();
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) player.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        controller.setup();
        // the platform hands the laid-out view its surface
        SenaoSurfaceView surface = player.findViewById(R.id.imageViewZoom);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 640, 480);
        }
        waitFor("playing", () -> player.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return controller;
    }

    private ListView openEvents(PlaybackActivity calendar) throws Exception {
        calendar.eventButton.performClick();
        waitFor("video list", () -> page() instanceof PlaybackVideoListActivity);
        ListView clips = ((PlaybackVideoListActivity) page()).getListView();
        waitFor("clips", () -> clips.getAdapter() != null);
        return clips;
    }

    @Test
    public void sdCardClipPlays() throws Exception {
        PlaybackActivity calendar = openCalendar();
        assertEquals("Door", text(calendar, R.id.TextView_Title));
        pickToday(calendar);
        // badges: two alarm clips, one schedule clip, three snapshots
        assertEquals("2", ReflectionHelpers.getField(calendar.eventBadge, "text"));
        assertEquals("1", ReflectionHelpers.getField(calendar.scheduleBadge, "text"));
        assertEquals("3", ReflectionHelpers.getField(calendar.snapshotBadge, "text"));

        ListView clips = openEvents(calendar);
        Calendar today = Calendar.getInstance();
        String day = String.format("%1$tY%1$tm%1$td", today);
        assertEquals("Event", text(page(), R.id.textViewTitle));
        assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DATE), text(page(), R.id.date));
        assertEquals(2, clips.getAdapter().getCount());
        View first = clips.getAdapter().getView(0, null, clips);
        assertEquals(day + "083000.avi", text(first, R.id.TextViewName));
        assertEquals("08:30", text(first, R.id.TextViewTime));
        assertEquals("08:45", text(clips.getAdapter().getView(1, null, clips), R.id.TextViewTime));

        ActivityController<SenaoVideoPlayer> controller = playFirstClip(clips);
        SenaoVideoPlayer player = controller.get();
        // the clip's 10 frames at 5 a second, played to the end, then the player closes
        assertEquals("00:02", text(player, R.id.tv_player_playering_duration));
        // the bar moves with the played time; dragged back to the start, the clip seeks there
        SeekBar bar = player.findViewById(R.id.sp_player_playprogress);
        waitFor("progress", () -> bar.getProgress() == 1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(0);
        drag.onStopTrackingTouch(bar);
        assertEquals(0, bar.getProgress());
        waitFor("played to the end", player::isFinishing);
        controller.pause().stop().destroy();
    }

    @Test
    public void backClosesAClipLeftWithHomeAndReturnedTo() throws Exception {
        PlaybackActivity calendar = openCalendar();
        pickToday(calendar);
        ActivityController<SenaoVideoPlayer> controller = playFirstClip(openEvents(calendar));
        SenaoVideoPlayer player = controller.get();
        // Home: the player goes to the background with its state saved; then the user comes back to it
        controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        player.findViewById(R.id.buttonBack).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(application = Application.class)
    public void weekdayHeadersShowWhole() {
        // drawn for real, in a sandbox of its own, where the tunnel library that the app loads at
        // its start cannot load again (the other tests' sandbox holds it): so a plain application,
        // and the calendar as Group3 opens it for a camera's SD card
        IpCamDevice door = new IpCamDevice();
        door.name = "Door";
        DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertDevice(door);
        String guid = DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).getAllDevices().get(0).label;
        PlaybackActivity calendar = Robolectric.buildActivity(PlaybackActivity.class,
                new Intent().putExtra("type", "SDcard").putExtra("DeviceGuid", guid)).setup().get();
        // each header cell, drawn as laid out, shows its weekday whole: no letter on its edge columns
        ViewGroup week = (ViewGroup) ((ViewGroup) ((ViewGroup) calendar.findViewById(R.id.calendar_main)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < 7; i++) {
            View label = week.getChildAt(i);
            Bitmap shot = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
            label.draw(new Canvas(shot));
            for (int y = 0; y < shot.getHeight(); y++)
                assertEquals("header " + i, 0, Color.alpha(shot.getPixel(0, y)) + Color.alpha(shot.getPixel(shot.getWidth() - 1, y)));
        }
    }

    @Test
    public void longPressDownloadsAClip() throws Exception {
        PlaybackActivity calendar = openCalendar();
        pickToday(calendar);
        ListView clips = openEvents(calendar);
        touch(clips, 1, 1000); // a long press
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // once done, the dialog says so and its Cancel button becomes OK
        waitFor("downloaded", () -> progress.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString().equals("OK"));
        assertTrue(((TextView) progress.findViewById(android.R.id.message)).getText().toString().startsWith("Download complete."));

        String name = String.format("%1$tY%1$tm%1$td084500.avi", Calendar.getInstance());
        File clip = new File(android.os.Environment.getExternalStorageDirectory(), "EnViewer/Door/" + name);
        assertEquals("RIFF", new String(Files.readAllBytes(clip.toPath()), 0, 4));
        assertEquals(progress.getMax(), clip.length());
    }

    @Test
    public void snapshotDownloadsAndShows() throws Exception {
        PlaybackActivity calendar = openCalendar();
        pickToday(calendar);
        calendar.snapshotButton.performClick();
        waitFor("image list", () -> page() instanceof PlaybackImageListActivity);
        ListView images = ((PlaybackImageListActivity) page()).getListView();
        waitFor("images", () -> images.getAdapter() != null);
        assertEquals(2, images.getAdapter().getCount());
        String name = String.format("%1$tY%1$tm%1$td083000.jpg", Calendar.getInstance());
        assertEquals(name, text(images.getAdapter().getView(0, null, images), R.id.TextViewName));

        touch(images, 0, 0);
        allowStorage(app.get());
        Intent show = started(ShowSnapshotActivity.class);
        ShowSnapshotActivity snapshot = Robolectric.buildActivity(ShowSnapshotActivity.class, show).setup().get();
        assertEquals(name, text(snapshot, R.id.textDeviceTitle));
        File file = new File(show.getData().getPath());
        assertEquals("file://" + file.getPath(), shadowOf((WebView) snapshot.findViewById(R.id.webViewSnapshot)).getLastLoadedUrl());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        detailOpensTheCamera(images);
    }

    @Test
    public void routerFolderOpensItsCalendar() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        router = new ProcessBuilder("python3", "stubs/camera/camera.py", "--port", "" + port, "--user", "admin",
                "--password", "secret", "--folder", Files.createTempDirectory("router").toString(), "--udp-port", "0",
                "--uid", "RTR0002", "--router", "--camera", "Door,00:0c:43:00:00:11,9090,CAM0001", "--camera", "Yard,00:0c:43:00:00:12,9090,CAM0002")
                .redirectErrorStream(true).start();
        assertTrue(new BufferedReader(new InputStreamReader(router.getInputStream())).readLine().startsWith("ready"));
        Files.write(Paths.get(System.getenv("UDPTUNNEL_MAP")), ("RTR0002 9090:" + port + ",9000:" + port + "\n").getBytes());
        RouterDevice stored = new RouterDevice();
        stored.name = "Home";
        stored.detail = "RTR0002";
        stored.httpPort = "9090";
        stored.userName = "admin";
        stored.password = "secret";
        RouterDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertRouter(stored);

        ListView folders = ((PlaybackRouterListActivity) openStorage(R.id.imageButtonPlaybackRouter)).getListView();
        waitFor("folders", () -> folders.getAdapter().getCount() == 3);
        assertEquals("Door", ((audioActive) folders.getAdapter().getItem(1)).text);
        assertEquals("Yard", ((audioActive) folders.getAdapter().getItem(2)).text);
        // the router's header opens nothing, its folder its calendar
        shadowOf(folders).performItemClick(0);
        assertTrue(page() instanceof PlaybackRouterListActivity);
        shadowOf(folders).performItemClick(2);
        waitFor("calendar", () -> page() instanceof PlaybackActivity);
        PlaybackActivity calendar = (PlaybackActivity) page();
        assertEquals("Home", text(calendar, R.id.TextView_Title));
        pickToday(calendar);
        assertEquals("2", ReflectionHelpers.getField(calendar.eventBadge, "text"));
    }

    @Test
    public void backOnTheEventsThenScheduleListsTheScheduleClip() throws Exception {
        PlaybackActivity calendar = openCalendar();
        pickToday(calendar);
        openEvents(calendar);
        Activity events = page();
        events.findViewById(R.id.buttonBack).performClick();
        calendar.scheduleButton.performClick();
        waitFor("schedule list", () -> page() != events && ((PlaybackVideoListActivity) page()).getListView().getAdapter() != null);
        ListView clips = ((PlaybackVideoListActivity) page()).getListView();
        assertEquals("Schedule", text(page(), R.id.textViewTitle));
        assertEquals(1, clips.getAdapter().getCount());
        assertEquals("09:15", text(clips.getAdapter().getView(0, null, clips), R.id.TextViewTime));
        // the clip's address, under the list's folder, as a tap hands it to the player
        String day = String.format("%1$tY%1$tm%1$td", Calendar.getInstance());
        assertTrue(((PlaybackClip) clips.getAdapter().getItem(0)).path.endsWith(":" + camera.port + "/sd/" + day + "/schedule/" + day + "091500.avi"));
        detailOpensTheCamera(clips);
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void aPushedEventsClipPlaysAndItsDetailOpensTheCamera() throws Exception {
        storeCamera("secret", "000c43123456");
        ViewerConfig.setPushAlert(RuntimeEnvironment.getApplication(), true);
        app = AndroidHost.startFromSplash();
        Bundle push = new Bundle();
        push.putString("from", "1234567890");
        push.putString("event", String.format("{\"device\":{\"mac\":\"000C43123456\",\"name\":\"cam\"},\"actionType\":\"PLAYBACK\",\"eventType\":"
                + "\"MOTION\",\"eventTime\":\"%1$tY%1$tm%1$td083015\",\"storageType\":\"SDCard\"}", Calendar.getInstance()));
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(push));
        shadowOf((NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent main = started(MainPage.class);
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainPage.class, main).setup();
        // the event's list, opened on its own: its clip plays, its Detail opens the camera's settings
        Intent events = started(PlaybackVideoListActivity.class);
        PlaybackVideoListActivity list = Robolectric.buildActivity(PlaybackVideoListActivity.class, events).setup().get();
        ListView clips = list.getListView();
        waitFor("event clip", () -> clips.getAdapter() != null && clips.getAdapter().getCount() == 1);
        touch(clips, 0, 0);
        assertNull(((ShadowActivity) Shadow.extract(app.get())).getLastRequestedPermission()); // the list asks itself
        allowStorage(list);
        assertTrue(started(SenaoVideoPlayer.class).getStringExtra("path").endsWith("083000.avi"));
        detailOpensTheCamera(clips);
    }

    @Test
    public void wrongPasswordAsksForTheLoginThenPlaysBack() throws Exception {
        touch(openCameras("wrong"), 1, 0);
        waitFor("login asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditTextPW) != null);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Door", shadowOf(login).getTitle().toString());
        assertEquals("wrong", text(login.findViewById(android.R.id.content), R.id.EditTextPW));
        ((TextView) login.findViewById(R.id.EditTextPW)).setText("secret");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("calendar", () -> page() instanceof PlaybackActivity);
        // the camera is kept with the password that worked
        assertEquals("secret", DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).getAllDevices().get(0).password);
    }
}
