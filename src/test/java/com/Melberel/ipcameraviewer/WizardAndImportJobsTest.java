/*
 * Exercises the setup wizard, the LAN scan, and sharing cameras by QR code, each driven from the
 * launcher or from a screen built straight from an intent. Camera scripts run as child processes:
 * for wizard tests on a random loopback address that the phone's Wi-Fi DHCP info makes the whole
 * network, and otherwise on free ports. Screens are followed the way Android would chain them:
 * open takes the intent a screen started and builds the next screen, handBack delivers a finished
 * screen's result to its starter, and click, type and answerOk act on views and dialogs, idling
 * the main looper where the app posts work. Results are checked on screen, in the stored device
 * list, and on the camera through ask.
 */
package com.Melberel.ipcameraviewer;

import static com.Melberel.ipcameraviewer.PlaybackJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.discovery.UdpDiscovery;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.CameraEntry;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.RouterDevice;

import androidx.fragment.app.Fragment;

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The setup wizard, the LAN scan and QR sharing, each from the launcher with the stand-in camera
 * (stubs/camera) where the app looks for it: the wizard's camera holds the camera's own ports
 * (discovery 10000, API 9090) on a loopback address of its own, which the phone's Wi-Fi DHCP info
 * makes the subnet discovery broadcasts to (the app takes the replies on a port of the system's
 * choosing, udpdiscovery.localport=0 in the pom, since the camera holds 10000 on this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class WizardAndImportJobsTest {
    /**
     * Every camera script started by standIn; quit destroys each of them after the test.
     */
    private final List<Process> standIns = new ArrayList<>();
    private ActivityController<MainPage> app;
    /**
     * The random loopback address chosen by cameraOnTheWifi; post and ask send their requests
     * there on port 9090.
     */
    private String cameraHost;

    @After
    public void quit() {
        // Destroying the app ends the tests that launched it; tests that built single screens
        // never started it and close the device database helper directly.
        if (app != null) app.pause().stop().destroy();
        else DeviceDataHelper.close();
        for (Process p : standIns) p.destroy();
    }

    @Test
    public void firstRunWizardFindsTheCameraOnTheLanAndStoresIt() throws Exception {
        cameraOnTheWifi();
        // With the flag false the launcher opens the wizard instead of going straight to the Live
        // tab.
        MainPage.wizardShown = false;
        app = AndroidHost.startFromSplash();
        // A snapshot of discovery threads taken before the wizard, so the threads the search
        // starts can be told apart later.
        Set<Thread> running = discoveries();

        WizardMainActivity wizard = open(app.get(), WizardMainActivity.class);
        // Three Next taps reach the wizard's last page, the only one where the LAN button shows.
        for (int page = 0; page < 3; page++) click(wizard, R.id.ButtonWizard_Next);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.ButtonWizard_Lan).getVisibility()); // the last page's
        click(wizard, R.id.ButtonWizard_Lan);
        WizardUdpSearchActivity search = open(wizard, WizardUdpSearchActivity.class);
        WizardUdpSearchResultActivity found = open(search, WizardUdpSearchResultActivity.class);
        // Passes once every discovery thread still alive was already in the snapshot, meaning the
        // search has ended its own.
        await("the search to stop its discovery", () -> running.containsAll(discoveries()));
        ListView list = found.findViewById(R.id.list);
        // A heading row and one camera row, the Garage camera the script announces.
        assertEquals(2, list.getCount());
        assertEquals("Garage", text(row(list, 1), R.id.toptext));
        touch(list, 0, 0); // the heading takes no touch
        touch(list, 1, 0);
        click(found, R.id.buttonJoinDevice);

        WizardAddDeviceActivity add = open(found, WizardAddDeviceActivity.class);
        // The add screen takes the chosen camera's UID from the search results.
        assertEquals("STND001", text(add.getWindow().getDecorView(), R.id.UniqueID));
        type(add, R.id.CameraName, "Garage door");
        type(add, R.id.UserName, "admin");
        type(add, R.id.PassWord, "admin");
        click(add, R.id.ButtonWizard_Next);
        assertEquals(add.getString(R.string.wizard_udp_add_finish), answerOk());
        // The add screen finishes with result code 2.
        assertEquals(2, shadowOf(add).getResultCode());

        List<IpCamDevice> stored = DeviceDataHelper.getInstance(add).getAllDevices();
        assertEquals(1, stored.size());
        // The stored host is the random loopback address the camera answered from, not a fixed
        // one.
        assertEquals(List.of("Garage door", cameraHost, "9090", "STND001", "admin", "admin"),
                List.of(stored.get(0).name, stored.get(0).hostAddress, stored.get(0).httpPort,
                        stored.get(0).detail, stored.get(0).userName, stored.get(0).password));
        // back on top, the wizard takes the search's result and returns to the main page
        handBack(search, wizard);
        // The wizard hands its result on to the main page, which refreshes the Live tab.
        handBack(wizard, app.get());
        Activity live = ((ActivityGroup) app.get().getCurrentActivity()).getCurrentActivity();
        assertEquals(List.of(live.getString(R.string.Other_cameras), "Garage door"), titles(live.findViewById(R.id.list_device)));
        // The new camera must go online, which needs the stored address and port to reach the
        // script.
        await("the camera online", () -> ((BaseDevice) ((ListView) live.findViewById(R.id.list_device)).getItemAtPosition(1)).status == BaseDevice.Status2.ONLINE);
    }

    @Test
    public void wifiSetupSendsTheChosenNetworkAndPasswordToTheCamera() throws Exception {
        cameraOnTheWifi();
        MainPage.wizardShown = false;
        app = AndroidHost.startFromSplash();

        WizardMainActivity wizard = open(app.get(), WizardMainActivity.class);
        // Four Next taps take the Wi-Fi path; the search screen then goes straight to the add
        // screen instead of a result list.
        for (int page = 0; page < 4; page++) click(wizard, R.id.ButtonWizard_Next);
        WizardUdpSearchActivity search = open(wizard, WizardUdpSearchActivity.class);
        WizardAddDeviceActivity add = open(search, WizardAddDeviceActivity.class);
        type(add, R.id.CameraName, "Garage");
        type(add, R.id.UserName, "admin");
        type(add, R.id.PassWord, "admin");
        click(add, R.id.ButtonWizard_Next);
        WizardSideSurveyActivity survey = open(add, WizardSideSurveyActivity.class);
        WizardSiteSruveyResultActivity sites = open(survey, WizardSiteSruveyResultActivity.class);
        ListView list = sites.findViewById(R.id.list);
        assertEquals("HomeNet", text(row(list, 0), R.id.toptext));
        // The lock shows only on secured networks: HomeNet has one and the second network has
        // none.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.lock).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.lock).getVisibility());
        shadowOf(list).performItemClick(0);

        WizardEnterPasswordActivity password = open(sites, WizardEnterPasswordActivity.class);
        assertEquals("HomeNet", text(password.getWindow().getDecorView(), R.id.SSID));
        type(password, R.id.PassWord, "homenet-key");
        click(password, R.id.ButtonWizard_Next);
        WizardSetWLanConnectionActivity joining = open(password, WizardSetWLanConnectionActivity.class);
        // The cool-down layout shows once the camera has replied to the connection request.
        await("the camera's reply", () -> joining.findViewById(R.id.colddown_layout).getVisibility() == View.VISIBLE);
        // Moves the looper six seconds on so the work the page posts with a delay runs before
        // Finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        click(joining, R.id.ButtonWizard_Finish);
        answerOk();

        // result 2 closes the wizard's screens one by one
        handBack(joining, password);
        // Each screen closes when the result reaches it; the site list must be finishing once its
        // result arrives.
        handBack(password, sites);
        assertTrue(sites.isFinishing());
        // The camera itself reports that it joined HomeNet, which shows that the SSID and password
        // reached it.
        JSONObject station = ask("GetWlanStationStatus").getJSONObject("Data");
        assertEquals("CONNECTED", station.getString("status"));
        assertEquals("HomeNet", station.getString("ssid"));
        // The camera was stored at the add step, before the Wi-Fi change.
        assertEquals(1, DeviceDataHelper.getInstance(sites).getAllDevices().size());
        // the steps below close as they come back on top, the wizard last: the Live tab lists the camera
        handBack(add, search);
        handBack(search, wizard);
        // The wizard closes last and hands back to the main page, whose Live tab lists the new
        // camera.
        handBack(wizard, app.get());
        Activity live = ((ActivityGroup) app.get().getCurrentActivity()).getCurrentActivity();
        assertEquals(List.of(live.getString(R.string.Other_cameras), "Garage"), titles(live.findViewById(R.id.list_device)));
    }

    @Test
    public void theWizardKeepsItsPageWhenMadeAnew() throws Exception {
        MainPage.wizardShown = false;
        app = AndroidHost.startFromSplash();

        ActivityController<WizardMainActivity> wizard = Robolectric.buildActivity(WizardMainActivity.class,
                shadowOf((Activity) app.get()).getNextStartedActivity()).setup();
        // Two Next taps move from the first page to the third.
        click(wizard.get(), R.id.ButtonWizard_Next);
        click(wizard.get(), R.id.ButtonWizard_Next);
        wizard.recreate(); // a rotation
        // After recreate the resumed fragment is the page on screen; its first child holds the
        // step heading.
        View shown = wizard.get().getSupportFragmentManager().getFragments().stream()
                .filter(Fragment::isResumed).findFirst().get().getView();
        assertTrue(((TextView) ((ViewGroup) shown).getChildAt(0)).getText().toString().startsWith("Step 3 of 4"));
    }

    @Test
    public void lanScanJoinsTheCameraOnTheLanAndOneBehindAStoredRouter() throws Exception {
        cameraOnTheWifi();
        // A second script on a free port plays a router that lists one camera, Porch, on port
        // 9191.
        int routerPort = freePort();
        standIn("--port", "" + routerPort, "--udp-port", "0", "--router", "--camera", "Porch,00:0c:43:aa:00:01,9191,PRCH001");
        RouterDevice router = new RouterDevice();
        router.name = "Office";
        // The router's address carries its port, and the port is also stored in its own field.
        router.hostAddress = "127.0.0.1:" + routerPort;
        router.httpPort = "" + routerPort;
        router.userName = "admin";
        router.password = "admin";
        RouterDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertRouter(router);
        // The flag set to true skips the wizard, so the launcher opens straight on the Live tab.
        MainPage.wizardShown = true;
        app = AndroidHost.startFromSplash();

        Activity live = ((ActivityGroup) app.get().getCurrentActivity()).getCurrentActivity();
        click(live, R.id.buttonScan);
        // The scan starts from the Live tab's parent group, so its intent is recorded there.
        ScanDeviceListActivity scan = open(live.getParent(), ScanDeviceListActivity.class);
        ListView list = scan.getListView();
        // Four rows: the router's heading and camera, then the LAN heading and its camera.
        await("the scan's cameras", () -> list.getCount() == 4);
        // a group per stored router with the cameras it lists, then the LAN's
        assertEquals(List.of("Office", "Porch", scan.getString(R.string.Lan), "Garage"), titles(list));
        assertEquals(cameraHost + ":9090", text(row(list, 3), R.id.bottomtext));
        // Rows 1 and 3 are the two cameras; tapping them selects both for joining.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(3);
        click(scan, R.id.buttonJoinDevice);

        handBack(scan, live.getParent());
        // The Live tab groups the router's camera under the router's name and the LAN camera under
        // the other-cameras heading.
        assertEquals(List.of("Office", "Porch", live.getString(R.string.Other_cameras), "Garage"),
                titles(live.findViewById(R.id.list_device)));
        List<IpCamDevice> stored = DeviceDataHelper.getInstance(scan).getAllDevices();
        // Stored in the order shown: the router's camera first, then the LAN one.
        assertEquals(List.of("9191", "9090"), List.of(stored.get(0).httpPort, stored.get(1).httpPort));
        assertEquals(List.of("PRCH001", "STND001"), List.of(stored.get(0).detail, stored.get(1).detail));
    }

    // The rules the wizard's steps rest on: a camera already stored is not added again, and a
    // wrong password is told and stores nothing.

    @Test
    public void searchResultsLeaveOutCamerasAlreadyStored() throws Exception {
        // Only the UID is stored, which is enough for the search results to treat Garage as
        // already added.
        IpCamDevice stored = new IpCamDevice();
        stored.detail = "STND001";
        DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertDevice(stored);
        ArrayList<CameraEntry> found = new ArrayList<>(List.of(entry("Garage", "STND001", 9090), entry("Porch", "STND002", 9090)));
        WizardUdpSearchResultActivity results = Robolectric.buildActivity(WizardUdpSearchResultActivity.class,
                new Intent().putParcelableArrayListExtra("List", found)).setup().get();
        ListView list = results.findViewById(R.id.list);
        // The stored camera's row (row 1, after the heading) hides its check box.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.checkBoxDeviceSel).getVisibility());
        shadowOf(list).performItemClick(1);
        // Both rows are tapped, yet only the camera not yet stored is handed to the add screen.
        shadowOf(list).performItemClick(2);
        click(results, R.id.buttonJoinDevice);

        ArrayList<CameraEntry> toAdd = shadowOf(results).getNextStartedActivity().getParcelableArrayListExtra("AddList");
        assertEquals(List.of("Porch"), List.of(toAdd.get(0).name));
        assertEquals(1, toAdd.size());
    }

    @Test
    public void wizardTellsAWrongCameraPasswordAndStoresNothing() throws Exception {
        // No app is started here, so the connector is set up by hand and released in the finally
        // block with the camera.
        CameraStandIn camera = new CameraStandIn("admin", "admin");
        HttpConnector.init();
        try {
            ArrayList<CameraEntry> found = new ArrayList<>(List.of(entry("Garage", "STND001", camera.port)));
            WizardAddDeviceActivity add = Robolectric.buildActivity(WizardAddDeviceActivity.class, new Intent()
                    .putParcelableArrayListExtra("AddList", found).putExtra("Type", "WiFi")).setup().get();
            type(add, R.id.CameraName, "Garage");
            type(add, R.id.UserName, "admin");
            type(add, R.id.PassWord, "wrong");
            click(add, R.id.ButtonWizard_Next);
            // The login runs behind a progress dialog; the wait ends when the latest dialog is
            // something else.
            await("the camera's reply", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            assertEquals(add.getString(R.string.login_fail_password_not_match), answerOk());
            assertTrue(DeviceDataHelper.getInstance(add).getAllDevices().isEmpty());
            // After a wrong password no next screen is started and nothing is stored.
            assertNull(shadowOf(add).getNextStartedActivity());
        } finally {
            HttpConnector.releaseAll();
            camera.stop();
        }
    }

    private static CameraEntry entry(String name, String uid, int port) {
        CameraEntry camera = new CameraEntry();
        camera.name = name;
        camera.uid = uid;
        camera.host = "127.0.0.1";
        camera.port = "" + port;
        return camera;
    }

    /** MediaStore's image reader as on a phone: Robolectric's would hand back a blank bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaImages {
    }

    /**
     * Native graphics gives the QR bitmaps real pixels, so the saved image can be decoded again on
     * import.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = RealMediaImages.class)
    public void aSharedCameraQrImportsBackAsTheSameCamera() throws Exception {
        DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertDevice(door());
        MainPage.wizardShown = true;
        app = AndroidHost.startFromSplash();

        // edit mode: the camera's share button, then its QR code saved to the album
        Activity live = ((ActivityGroup) app.get().getCurrentActivity()).getCurrentActivity();
        click(live, R.id.buttonEdit);
        ListView cameras = live.findViewById(R.id.list_device);
        // Row 1 is the camera, after the heading; the share dialog's first item opens the QR
        // screen.
        row(cameras, 1).findViewById(R.id.ButtonShare).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShareDeviceActivity share = open(live.getParent(), ShareDeviceActivity.class);
        assertNotNull(((ImageButton) share.findViewById(R.id.imageButtonQRCode)).getDrawable());
        click(share, R.id.ButtonSaveToAlbum);
        // The album save writes exactly one file under the EnViewer folder of external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "EnViewer").listFiles();
        assertEquals(1, saved.length);

        // on a phone without the camera: import the saved image through the add menu
        String id = DeviceDataHelper.getInstance(share).getAllDevices().get(0).label;
        // The camera is deleted so the import has to add it again from the image alone.
        DeviceDataHelper.getInstance(share).deleteDevice(id);
        click(live, R.id.buttonCancel);
        click(live, R.id.buttonAddDevice);
        // The add menu's third item picks an image; the test returns the saved file as the
        // picker's result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent pick = shadowOf(live.getParent()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(live.getParent()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved[0])));
        QRCodeImportMultiActivity importer = open(live.getParent(), QRCodeImportMultiActivity.class);
        // The import screen lists the cameras found in the code, numbered from 1.
        assertEquals("1.Door\n", ((TextView) importer.findViewById(R.id.TextViewQRDeviceNameList)).getText().toString());
        click(importer, R.id.btn_qr_yes);

        handBack(importer, live.getParent());
        assertEquals(List.of(live.getString(R.string.Other_cameras), "Door"), titles(cameras));
        IpCamDevice imported = DeviceDataHelper.getInstance(importer).getAllDevices().get(0);
        // Name, address, port and both credentials come back as they were shared.
        assertEquals(List.of("Door", "127.0.0.1", "9090", "admin", "admin"), List.of(imported.name,
                imported.hostAddress, imported.httpPort, imported.userName, imported.password));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = RealMediaImages.class)
    public void aSharedCameraWithoutAMacImportsOnceWithItsAddress() throws Exception {
        MainPage.wizardShown = true;
        app = AndroidHost.startFromSplash();
        Activity live = ((ActivityGroup) app.get().getCurrentActivity()).getCurrentActivity();
        // The shared entry carries no MAC, so the import has only the address to tell cameras
        // apart.
        JSONObject door = new JSONObject().put("devicename", "Door").put("deviceip", "127.0.0.1")
                .put("httpport", "9090").put("username", "admin").put("password", "admin");
        // Encrypted with the app's own helper and written to an image 300 in size, as the share
        // screen would write it.
        String code = EnViewerUtil.saveQrCodeFile(live, "Door", EnViewerUtil.aesEncrypt(
                new JSONObject().put("share_devices", new JSONArray().put(door)).toString()), 300);

        click(live, R.id.buttonAddDevice);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent pick = shadowOf(live.getParent()).getNextStartedActivity();
        shadowOf(live.getParent()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(code))));
        QRCodeImportMultiActivity importer = open(live.getParent(), QRCodeImportMultiActivity.class);
        click(importer, R.id.btn_qr_yes);
        // The second Yes comes before anything else runs, and still only one camera is stored.
        click(importer, R.id.btn_qr_yes); // a quick second tap

        List<IpCamDevice> stored = DeviceDataHelper.getInstance(importer).getAllDevices();
        assertEquals(1, stored.size());
        // The camera is stored with its address and the location sharing.
        assertEquals(List.of("127.0.0.1", "sharing"), List.of(stored.get(0).hostAddress, stored.get(0).location));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScannedShareCodeImportsTheCameraAndReturnsToTheMainPage() throws Exception {
        IpCamDevice door = door();
        DeviceDataHelper devices = DeviceDataHelper.getInstance(RuntimeEnvironment.getApplication());
        devices.insertDevice(door);
        String id = devices.getAllDevices().get(0).label;
        ShareDeviceActivity share = Robolectric.buildActivity(ShareDeviceActivity.class,
                new Intent().putExtra("DeviceGUID", id)).setup().get();
        // The bitmap is taken from the share screen's button, as another phone would see it on
        // screen.
        Bitmap shown = ((BitmapDrawable) ((ImageButton) share.findViewById(R.id.imageButtonQRCode)).getDrawable()).getBitmap();
        devices.deleteDevice(id);

        // another phone's scanner reads the code off the screen
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, new Intent().putExtra("isRouter", false)).setup().get();
        // The scanner's handler is private, so reflection passes it the decoded text as if the
        // camera had read it.
        Method scanned = CaptureActivity.class.getDeclaredMethod("onScanned", String.class);
        scanned.setAccessible(true);
        scanned.invoke(scanner, EnViewerUtil.decodeQrCode(shown));
        QRCodeImportActivity importer = open(scanner, QRCodeImportActivity.class);
        assertEquals("Door", text(importer.getWindow().getDecorView(), R.id.TextViewQRDeviceName));
        click(importer, R.id.btn_qr_yes);

        Intent main = shadowOf(importer).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), main.getComponent().getClassName());
        // Yes returns to the main page with CLEAR_TOP set, so the screens above it are dropped.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        IpCamDevice imported = devices.getAllDevices().get(0);
        assertEquals(List.of("Door", "127.0.0.1", "9090", "admin", "admin"), List.of(imported.name,
                imported.hostAddress, imported.httpPort, imported.userName, imported.password));
    }

    /** A camera that has no stand-in behind it; its share code is one the decoder reads. */
    private static IpCamDevice door() {
        // Address, port and credentials match the values the import tests expect back.
        IpCamDevice door = new IpCamDevice();
        door.name = "Door";
        door.hostAddress = "127.0.0.1";
        door.httpPort = "9090";
        door.userName = "admin";
        door.password = "admin";
        return door;
    }

    /**
     * The wizard's camera: stubs/camera on a loopback address of its own with the camera's ports,
     * the phone's Wi-Fi a network of that one address.
     */
    private void cameraOnTheWifi() throws Exception {
        Random random = new Random();
        byte[] address = {127, (byte) (1 + random.nextInt(254)), (byte) random.nextInt(256), (byte) (1 + random.nextInt(254))};
        cameraHost = InetAddress.getByAddress(address).getHostAddress();
        // The script holds the camera's own port 9090 on this address only, so each run can use
        // the fixed port without clashing.
        standIn("--host", cameraHost, "--port", "9090", "--name", "Garage", "--uid", "STND001");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = (address[0] & 0xff) | (address[1] & 0xff) << 8 | (address[2] & 0xff) << 16 | (address[3] & 0xff) << 24;
        // A netmask of -1 sets all 32 bits, so the phone's network is that one address and
        // discovery broadcasts go straight to it.
        dhcp.netmask = -1;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    private static Set<Thread> discoveries() {
        // Every live thread that is a UdpDiscovery, taken from the JVM's thread list.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof UdpDiscovery).collect(Collectors.toSet());
    }

    private static int freePort() throws Exception {
        // The system picks the port; the socket is closed at once so a script can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs stubs/camera/camera.py with admin/admin and the given options, until the test ends. */
    private void standIn(String... options) throws Exception {
        // Every script gets admin/admin and a fresh temporary folder; the options come after, so
        // they can set the port, host and role.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/camera/camera.py", "--user", "admin",
                "--password", "admin", "--folder", Files.createTempDirectory("camera").toString()));
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Recorded before the ready check, so quit still destroys a script that failed to start.
        standIns.add(process);
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = output.readLine();
        // On failure the message joins the first line with all remaining output, read until the
        // script closes its stream.
        if (line == null || !line.startsWith("ready")) throw new AssertionError(line + output.lines().reduce("", String::concat));
    }

    /** Logs in to the wizard's camera and asks it one command; returns its reply. */
    private JSONObject ask(String command) throws Exception {
        // A fresh login for every question, sent to the wizard camera's address on port 9090.
        String token = post("Login", "{\"AdminUsername\":\"admin\",\"AdminPassword\":\"admin\"}", null).getString("Token");
        return post(command, "{}", token);
    }

    /**
     * Unlike the other test class, this post takes the body before the token. The Token header is
     * set only when a token is given, and the reply is parsed as JSON.
     */
    private JSONObject post(String command, String body, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + cameraHost + ":9090/json/" + command).openConnection();
        http.setDoOutput(true);
        if (token != null) http.setRequestProperty("Token", token);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The screen `from` has started, as Android would start it (waits for background starts). */
    private static <T extends Activity> T open(Activity from, Class<T> screen) throws InterruptedException {
        Intent intent = null;
        // Up to 300 tries 100 ms apart, about 30 seconds, idling the looper each time so starts
        // posted from background work arrive.
        for (int i = 0; i < 300 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) Thread.sleep(100);
        }
        assertNotNull(screen.getSimpleName() + " not started", intent);
        // The started screen must be the expected class; it is then built and carried through
        // create, start and resume from that same intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Serves the main looper until the app's background work has done what `done` tells. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Unlike a clock-moving wait, this only runs what is already due on the main looper, for
        // up to 20 seconds of wall time.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void handBack(Activity finished, Activity starter) {
        assertTrue(finished.isFinishing());
        // The finished screen's own intent is passed back as the request, along with its result
        // code and data; the idle lets the starter act on them.
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps OK on the dialog on screen; returns its message. */
    private static String answerOk() {
        // The message is read after the tap, from the same dialog even once it has closed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    private static View row(ListView list, int position) {
        // The list is measured and laid out at 480 by 1600 each time, so its rows exist as
        // children. A child index equals the position only while the list is not scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    /** Each row's title: a group's name or a camera's. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(list, i);
            // Headings are plain TextViews; camera rows keep their title in toptext.
            titles.add(row instanceof TextView ? ((TextView) row).getText().toString() : text(row, R.id.toptext));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Only sets the text; no idle follows, since typing posts no work.
     */
    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The idle runs whatever the click posted, such as dialogs or started screens, before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
