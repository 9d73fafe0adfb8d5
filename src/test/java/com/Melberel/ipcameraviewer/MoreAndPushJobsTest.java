/*
 * Drives the app through Robolectric and checks what a user sees: the language choice and guide
 * pages reached from the More list, Firebase push messages that become notifications and alarm
 * dialogs leading MainPage on to live view, playback or a player, launch extras that add a camera,
 * connectivity broadcasts that log cameras out and notify listeners, the quick-start prompt, and
 * the return from the background. The helpers share the app field: tapTab, page and openMoreRow
 * read the MainPage it holds, and mainPageFromAlarm replaces it. Started activities are taken from
 * Robolectric's queue with getNextStartedActivity, so each helper consumes the intent it returns,
 * and the caller builds that activity itself.
 */
package com.Melberel.ipcameraviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.service.FCMService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The More tab, push events, network changes and MainPage's launch extras, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class MoreAndPushJobsTest {
    /**
     * Stays null until a test starts a MainPage, which is why quit checks it first.
     */
    private ActivityController<MainPage> app;

    @After
    public void quit() {
        if (app != null) app.pause().stop().destroy();
    }

    private static void idle() {
        // Runs every task queued on the main thread; it is called after each step that posts work
        // so the assertions see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page on screen in the current tab. */
    private Activity page() {
        return ((ActivityGroup) app.get().getCurrentActivity()).getCurrentActivity();
    }

    /**
     * Uses the same tap as in the tabs test: DOWN then UP at (1,1). The index counts from the
     * left, and 4 is the More tab.
     */
    private Activity tapTab(int index) {
        View tab = ((TabHost) app.get().findViewById(R.id.edit_item_tab_host)).getTabWidget().getChildTabViewAt(index);
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        return page();
    }

    /** Taps a row of the More list and returns the screen it asks for. */
    private Intent openMoreRow(int position) {
        // Valid only while the current tab shows a MoreListActivity, that is, after tapTab(4).
        ListView list = ((MoreListActivity) page()).getListView();
        // performItemClick needs a row view; building it from the adapter without a convertView
        // supplies one even though the list was never laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The row starts its screen through the application, so the intent is read from the
        // application's shadow; Robolectric does not launch it, and callers build the activity
        // from it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Whether a list (each row as its adapter makes it) or a view shows the text. */
    private static boolean shows(View view, String text) {
        // A TextView matches only on exact content, and its subviews are not searched.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        // A ListView is searched through its adapter, building every row fresh, because an
        // unlaid-out list has no child rows to walk.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (shows(list.getAdapter().getView(i, null, list), text)) return true;
        }
        // Any other container, including a ListView whose adapter rows gave no match, is searched
        // child by child.
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheVersionAndTheChosenLanguageAppliesOnTheNextScreen() throws Exception {
        app = AndroidHost.startFromSplash();
        tapTab(4);
        // per language picked: About's language and tips labels, a tab's label, a row of the More list
        String[][] shown = {{"繁體中文", "顯示提示", "即時影像", "常見問題"}, {"简体中文", "显示提示", "实时画面", "常见问题"}};
        // Index pick - 2 pairs each locale with the same row of shown.
        Locale[] locales = {Locale.TAIWAN, Locale.CHINA};
        // Picks 2 and 3 are item positions in the language dialog. The Auto label is checked only
        // on the first pass, because by the second pass a language is already set.
        for (int pick = 2; pick <= 3; pick++) {
            Activity more = page();
            // Row 0 of the More list opens About.
            Intent intent = openMoreRow(0);
            // MainPage is paused while About is in front so that the later resume acts as a return
            // to it.
            app.pause();
            ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, intent).setup();
            AboutActivity a = about.get();
            assertEquals("V1.0.2012140", text(a, R.id.TextViewVersion));
            if (pick == 2) assertEquals("Auto", text(a, R.id.Language_setting));

            a.findViewById(R.id.language_button).performClick();
            // Choosing the item alone does not apply it; the positive button pressed next does.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // About's own labels change at once to the chosen language.
            assertEquals(shown[pick - 2][0], text(a, R.id.Language_setting));
            assertEquals(shown[pick - 2][1], text(a, R.id.TextViewDeviceName_4));

            // Back closes About; About is then torn down and MainPage resumes, as it would on
            // returning.
            a.findViewById(R.id.buttonBack).performClick();
            about.pause().stop().destroy();
            app.resume();
            idle();
            // The More tab now holds a new page instance, so the language change recreated the
            // tab's screen.
            assertNotSame(more, page());
            assertEquals(locales[pick - 2], page().getResources().getConfiguration().getLocales().get(0));
            // Both the tab bar and the More list show labels in the chosen language after the
            // return.
            assertEquals(true, shows(app.get().findViewById(android.R.id.tabs), shown[pick - 2][2]));
            assertEquals(true, shows(((MoreListActivity) page()).getListView(), shown[pick - 2][3]));
        }
    }

    @Test
    public void moreRowsOpenTheGuidePagesAndTheQuickStart() throws Exception {
        app = AndroidHost.startFromSplash();
        tapTab(4);
        // Titles for rows 2, 3 and 4 in that order; row 1, the quick start, is checked after the
        // loop.
        String[] titles = {"General", "FAQs", "End User License Agreement"};
        for (int row = 2; row <= 4; row++) {
            GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, openMoreRow(row)).setup().get();
            assertEquals(titles[row - 2], text(guide, R.id.textViewTitle));
            // Guide pages load HTML text through loadDataWithBaseURL, and that text is searched
            // for an h3 heading.
            String page = shadowOf((WebView) guide.findViewById(R.id.webViewGuide)).getLastLoadDataWithBaseURL().data;
            // Row 2's heading is the app name rather than its title, while rows 3 and 4 use their
            // titles.
            assertEquals(true, page.contains("<h3>" + (row == 2 ? "IP Camera Viewer" : titles[row - 2]) + "</h3>"));
        }
        GuideActivity quickStart = Robolectric.buildActivity(GuideActivity.class, openMoreRow(1)).setup().get();
        // The quick-start row loads an image asset by URL instead of HTML data; here it is the
        // English image.
        assertEquals("file:///android_asset/qsg/qsg_en.jpg",
                shadowOf((WebView) quickStart.findViewById(R.id.webViewGuide)).getLastLoadedUrl());
    }

    /** A camera the user has added: name, address, port, MAC as the camera reports it. */
    private static String storeCamera(String name, String mac) {
        // The default address and port for the push tests; the time-lapse test's expected URL is
        // built on this address.
        return storeCamera(name, mac, "192.0.2.20", 9090);
    }

    private static String storeCamera(String name, String mac, String address, int port) {
        Context context = RuntimeEnvironment.getApplication();
        IpCamDevice camera = new IpCamDevice();
        camera.name = name;
        camera.hostAddress = address;
        camera.httpPort = "" + port;
        camera.macAddress = mac;
        camera.userName = "admin";
        camera.password = "admin";
        DeviceDataHelper db = DeviceDataHelper.getInstance(context);
        db.insertDevice(camera);
        // Returns the label the database gives the row, which the tests use as the camera's guid.
        // The lookup uses the MAC exactly as stored, in lowercase without separators.
        return db.getDeviceByMac(mac).label;
    }

    /**
     * The camera's event arrives as Firebase hands it to the service; the user taps the
     * notification it posts, and the alarm dialog that opens is returned.
     */
    private AlertDialog pushAndTap(String event) throws Exception {
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        // The event key carries the JSON body, and its device MAC is matched against a stored
        // camera.
        data.putString("event", event);
        // Hands the Bundle to onMessageReceived as a RemoteMessage, so no real Firebase delivery
        // takes part; each call creates a new service.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first notification in the manager's list.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("enviewer_notifier", notification.getChannelId());
        // The title is the stored camera's name, not the name given in the event's device field.
        assertEquals("Front door", notification.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The third text line ends with the event time reformatted from the event's fourteen
        // digits into year/month/day and hours:minutes:seconds.
        assertEquals(true, lines[2].toString().endsWith(":2024/06/11 08:30:15"));
        // Sending the content intent stands for the user's tap, and idle lets the alarm dialog
        // appear.
        notification.contentIntent.send();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** MainPage as the alarm dialog's button opens it; returns the screen MainPage goes on to. */
    private Intent mainPageFromAlarm() {
        // The alarm button started MainPage through the application, and that intent is captured
        // here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), intent.getComponent().getClassName());
        // The first MainPage is torn down so that only the alarm's MainPage is live and app refers
        // to it for quit.
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainPage.class, intent).setup();
        // MainPage goes on to the target screen during setup; that next intent is what the caller
        // checks.
        return shadowOf((Activity) app.get()).getNextStartedActivity();
    }

    @Test
    public void pushForAStoredCameraOpensItsLiveViewFromTheNotification() throws Exception {
        String guid = storeCamera("Front door", "000c43123456");
        // Turns push alerts on in ViewerConfig before the app starts.
        ViewerConfig.setPushAlert(RuntimeEnvironment.getApplication(), true);
        app = AndroidHost.startFromSplash();

        // This event gives the MAC in uppercase with colons, yet it still matches the camera
        // stored in lowercase without separators.
        AlertDialog alarm = pushAndTap("{\"device\":{\"mac\":\"00:0C:43:12:34:56\",\"name\":\"cam\"},"
                + "\"actionType\":\"LIVE\",\"eventType\":\"MOTION\",\"eventTime\":\"20240611083015\"}");
        alarm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent live = mainPageFromAlarm();
        // A LIVE event leads to StreamViewActivity, with the camera's guid first in the list
        // extra.
        assertEquals(StreamViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(guid, live.getStringArrayListExtra("list").get(0));

        HttpConnector.removeDevice(guid); // no connector, as for a camera whose tunnel is not up
        StreamViewActivity view = Robolectric.buildActivity(StreamViewActivity.class, live).setup().get();
        idle();
        // With no connector, the view shows the connect error followed by code -901 and stays
        // open.
        assertEquals(view.getString(R.string.UIDConnectError) + " (-901)", text(view, R.id.textViewLoadingStatus));
        assertEquals(false, view.isFinishing());
        // Back is what makes the live view finish.
        view.onBackPressed();
        assertEquals(true, view.isFinishing());
    }

    @Test
    public void aNewPushWhileWatchingTheLiveViewClosesItForTheNewOne() throws Exception {
        String guid = storeCamera("Front door", "000c43123456");
        ViewerConfig.setPushAlert(RuntimeEnvironment.getApplication(), true);
        app = AndroidHost.startFromSplash();
        // This time the MAC has no colons; the same event is pushed twice.
        String event = "{\"device\":{\"mac\":\"000C43123456\",\"name\":\"cam\"},"
                + "\"actionType\":\"LIVE\",\"eventType\":\"MOTION\",\"eventTime\":\"20240611083015\"}";
        pushAndTap(event).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent live = mainPageFromAlarm();
        HttpConnector.removeDevice(guid);
        StreamViewActivity view = Robolectric.buildActivity(StreamViewActivity.class, live).setup().get();
        idle();

        // the next event's Live: the live view on screen goes back before MainPage opens again
        pushAndTap(event).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the second alarm's Live button reach the StreamViewActivity that is still
        // open.
        idle();
        assertEquals(true, view.isFinishing());
    }

    @Test
    public void playbackPushOpensTheCamerasRecordingsOfTheEventDay() throws Exception {
        String guid = storeCamera("Front door", "000c43123456");
        ViewerConfig.setPushAlert(RuntimeEnvironment.getApplication(), true);
        app = AndroidHost.startFromSplash();

        AlertDialog alarm = pushAndTap("{\"device\":{\"mac\":\"000C43123456\",\"name\":\"cam\"},"
                + "\"actionType\":\"PLAYBACK\",\"eventType\":\"MOTION\",\"eventTime\":\"20240611083015\","
                + "\"storageType\":\"SDCard\"}");
        // For a PLAYBACK event the neutral button, not the positive one, leads to playback.
        alarm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent playback = mainPageFromAlarm();
        assertEquals(PlaybackVideoListActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(guid, playback.getStringExtra("DeviceGuid"));
        assertEquals("20240611083015", playback.getStringExtra("EventTime"));
        assertEquals("SDCard", playback.getStringExtra("StorageType"));
        // Year, Month and Date are split from the first eight digits of EventTime as four, two and
        // two digits, each parsed as a number.
        assertEquals(2024, playback.getIntExtra("Year", 0));
        assertEquals(6, playback.getIntExtra("Month", 0));
        assertEquals(11, playback.getIntExtra("Date", 0));
        // IsFromPush tells the recordings list it was opened from an alarm.
        assertEquals(true, playback.getBooleanExtra("IsFromPush", false));
    }

    @Test
    public void timeLapsePushOpensItsRecordingInThePlayer() throws Exception {
        storeCamera("Front door", "000c43123456");
        ViewerConfig.setPushAlert(RuntimeEnvironment.getApplication(), true);
        app = AndroidHost.startFromSplash();

        AlertDialog alarm = pushAndTap("{\"device\":{\"mac\":\"000C43123456\",\"name\":\"cam\"},"
                + "\"actionType\":\"TIME_LAPSE_FINISH\",\"eventTime\":\"20240611083015\","
                + "\"path\":\"/sd/timelapse/20240611083015.avi\"}");
        alarm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent player = mainPageFromAlarm();
        // A TIME_LAPSE_FINISH event goes to the video player activity, with the recording's URL in
        // the path extra.
        assertEquals(SenaoVideoPlayer.class.getName(), player.getComponent().getClassName());
        // the camera's download port at its address
        assertEquals("http://192.0.2.20:9000/sd/timelapse/20240611083015.avi", player.getStringExtra("path"));
    }

    /** The launcher's start of the app, with the extras another app (Mesh) sends. */
    private static ActivityController<MainPage> startFromMesh(String name, String address, String uid) throws Exception {
        // The splash screen reads these extras: EventMesh flags the launch, and the rest supply
        // the camera's name, address, login and UID.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("EventMesh", true).putExtra("etName", name).putExtra("strIP", address)
                .putExtra("strUser", "admin").putExtra("strPassword", "secret").putExtra("strUID", uid);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        // The splash screen does not start MainPage during setup, so the started intent is polled
        // every 100 ms for up to 100 tries, about ten seconds; next stays null if nothing arrives.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        // MainPage is built from the splash screen's intent so that the launch extras reach it.
        ActivityController<MainPage> main = Robolectric.buildActivity(MainPage.class, next).setup();
        idle();
        return main;
    }

    @Test
    public void meshLaunchAddsItsCameraOnce() throws Exception {
        app = startFromMesh("Porch", "192.0.2.30", "");
        Context context = RuntimeEnvironment.getApplication();
        IpCamDevice added = DeviceDataHelper.getInstance(context).getAllDevices().get(0);
        assertEquals("Porch", added.name);
        assertEquals("192.0.2.30", added.hostAddress);
        // The launch gave no port, and 9090 is stored.
        assertEquals("9090", added.httpPort);
        assertEquals("admin", added.userName);
        assertEquals("secret", added.password);
        // The Live tab's device list shows the added camera by its name.
        assertEquals(true, shows(page().findViewById(R.id.list_device), "Porch"));

        app.pause().stop().destroy();
        // A second launch with the same extras still leaves one stored camera.
        app = startFromMesh("Porch", "192.0.2.30", "");
        assertEquals(1, DeviceDataHelper.getInstance(context).getAllDevices().size());
    }

    @Test
    public void aNetworkChangeDropsTheCameraLoginsAndTellsTheListeners() throws Exception {
        // the camera is reached by its address only: no UID tunnel leads to it
        Files.write(Paths.get(System.getenv("UDPTUNNEL_MAP")), new byte[0]);
        // A local server that accepts the admin/admin login; the finally block stops it even when
        // an assertion fails.
        CameraStandIn camera = new CameraStandIn("admin", "admin");
        try {
            Context context = RuntimeEnvironment.getApplication();
            String guid = storeCamera("Front door", "000c43123456", "127.0.0.1", camera.port);
            app = AndroidHost.startFromSplash();
            // the Live tab logs in to the camera as it checks it
            HttpConnector connector = null;
            // Polls every 50 ms for up to ten seconds, idling the looper each round, until the
            // camera's connector exists and reports a login; the assertion fails the test at
            // timeout.
            for (long end = System.currentTimeMillis() + 10000; connector == null || !connector.isLoggedIn(false); Thread.sleep(50)) {
                assertEquals(true, System.currentTimeMillis() < end);
                idle();
                connector = HttpConnector.getInstance(guid);
            }
            List<String> told = new ArrayList<>();
            // The listener is added after login, so only changes from here on are recorded.
            ConnectivityReceiver.addListener(new ConnectivityReceiver.NetworkListener() {
                public void onNetworkConnected() { told.add("connected"); }
                public void onNetworkDisconnected() { told.add("disconnected"); }
            });

            // the phone joins another Wi-Fi network
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            // A new BSSID and address make the broadcast describe a different network: listeners
            // hear connected, and the camera's login is dropped.
            shadowOf(wifi).setBSSID("02:00:00:00:01:02");
            shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.7.20"));
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertEquals(false, connector.isLoggedIn(false));
            assertEquals("[connected]", told.toString());

            // the network drops (told twice), then comes back: one drop is told once
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            // Two broadcasts while disconnected produce a single disconnected call, so a repeated
            // state is not reported twice.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            // Restoring the saved network info reports connected once more.
            shadowOf(manager).setActiveNetworkInfo(network);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertEquals("[connected, disconnected, connected]", told.toString());
        } finally {
            camera.stop();
        }
    }

    @Test
    public void laterStartsOfferTheQuickStartUntilTheUserTicksNotAgain() throws Exception {
        // Sets MainPage's static wizardShown before the start; the dialog that start then shows is
        // the tips offer.
        MainPage.wizardShown = true;
        app = AndroidHost.startFromSplash();
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking skip and then OK opens the guide and also records that tips stay off.
        tips.findViewById(R.id.skip).performClick();
        tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The guide is started without a URL extra.
        assertNull(guide.getStringExtra("URL"));

        app.pause().stop().destroy();
        // Clears the remembered dialog, so a null after the next start shows that none was opened.
        ShadowAlertDialog.reset();
        app = AndroidHost.startFromSplash();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // About's Show tips, turned on, brings them back at the next start
        tapTab(4);
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, openMoreRow(0)).setup();
        ToggleButton showTips = about.get().findViewById(R.id.switch_guide);
        // Show tips reads off because skip was ticked earlier.
        assertEquals(false, showTips.isChecked());
        // Turning it back on is saved before About and MainPage are torn down.
        showTips.performClick();
        about.pause().stop().destroy();
        app.pause().stop().destroy();
        app = AndroidHost.startFromSplash();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.go_quickstart_confirm),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void comingBackFromTheBackgroundReopensTheTabs() throws Exception {
        // a new process: no screen has asked to skip the next return (the JVM keeps the static)
        ReflectionHelpers.setStaticField(MyApplication.class, "launchSuppressed", false);
        app = AndroidHost.startFromSplash();
        Context context = RuntimeEnvironment.getApplication();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        // The process reads as cached while MainPage stops, so the app counts as having gone to
        // the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        app.pause().stop();
        // Set back to foreground before the restart, so the resume counts as a return from the
        // background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        app.restart().resume();
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), reopen.getComponent().getClassName());
        // The reopen intent carries FLAG_ACTIVITY_CLEAR_TOP among its flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, reopen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
