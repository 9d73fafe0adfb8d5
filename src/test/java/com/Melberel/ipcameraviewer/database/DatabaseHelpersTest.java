/*
 * Robolectric tests for the three database helpers, each a singleton fetched with getInstance on
 * the application context: cameras, routers and saved views that list cameras. A camera's label is
 * its row key, and a view's entries come back filled in with that camera's name, address, port and
 * UID. The @After method closes all three helpers after every test. The third test also calls it
 * mid-test, before deleting MyDevices.db, so that each helper has to open that file again.
 */
package com.Melberel.ipcameraviewer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.RouterDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeHelpers() {
        DeviceDataHelper.close();
        RouterDataHelper.close();
        ViewListDataHelper.destroy();
    }

    /**
     * Builds an unsaved camera whose UID goes in detail, with "" passed for cameras that have
     * none. The user name is deliberately empty, and the first test expects it to come back as
     * "admin".
     */
    static IpCamDevice camera(String name, String host, String port, String mac, String uid) {
        IpCamDevice device = new IpCamDevice();
        device.name = name;
        device.hostAddress = host;
        device.httpPort = port;
        device.macAddress = mac;
        device.detail = uid;
        device.userName = "";
        device.password = "secret";
        return device;
    }

    @Test
    public void cameraComesBackUnderItsNameAddressAndPortAndIsFoundByMacAndUid() {
        DeviceDataHelper db = DeviceDataHelper.getInstance(context);
        // Insert returns the new row id, or -1 when the insert fails, following the SQLite
        // convention.
        assertNotEquals(-1, db.insertDevice(camera("Garage", "192.0.2.10", "8080", "aabbcc001122", "ABCD123")));

        List<IpCamDevice> all = db.getAllDevices();
        assertEquals(1, all.size());
        IpCamDevice stored = all.get(0);
        assertEquals("Garage", stored.name);
        assertEquals("192.0.2.10", stored.hostAddress);
        assertEquals("8080", stored.httpPort);
        assertEquals("ABCD123", stored.detail);
        assertEquals("admin", stored.userName);
        assertEquals("secret", stored.password);

        // The helper assigns label on insert, so the same label coming back for this MAC shows
        // both reads hit one row.
        assertEquals(stored.label, db.getDeviceByMac("aabbcc001122").label);
        // The MAC is stored as "aabbcc001122", so this lookup by "AA:BB:CC:00:11:22" expects
        // matching to ignore both case and colons.
        assertEquals("Garage", db.getNameByMac("AA:BB:CC:00:11:22"));
        assertTrue(db.isMacRegistered("aabbcc001122"));
        assertTrue(db.hasUid("ABCD123"));
        // The port is checked as an int against the stored string "8080". The miss on 9090 shows
        // that address and port must both match.
        assertTrue(db.hasAddressAndPort("192.0.2.10", 8080));
        assertFalse(db.hasAddressAndPort("192.0.2.10", 9090));
    }

    @Test
    public void updateRewritesTheRowAndDeleteRemovesIt() {
        DeviceDataHelper db = DeviceDataHelper.getInstance(context);
        db.insertDevice(camera("Garage", "192.0.2.10", "8080", "aabbcc001122", "ABCD123"));
        // A second camera with an empty UID, so the final count can show that delete removes only
        // the row it names.
        db.insertDevice(camera("Porch", "192.0.2.11", "9090", "aabbcc001133", ""));
        IpCamDevice garage = db.getDeviceByMac("aabbcc001122");

        garage.name = "Barn";
        garage.hostAddress = "cam.example";
        garage.httpPort = "9091";
        // Update finds the row by label and returns the number of rows changed, one here.
        assertEquals(1, db.updateDevice(garage));
        IpCamDevice changed = db.getDevice(garage.label);
        assertEquals("Barn", changed.name);
        assertEquals("cam.example", changed.hostAddress);
        assertEquals("9091", changed.httpPort);
        // The address index follows the update, including a host name in place of an IP.
        assertTrue(db.hasAddressAndPort("cam.example", 9091));

        assertEquals(1, db.deleteDevice(garage.label));
        assertNull(db.getDevice(garage.label));
        // The UID is no longer found once its row is gone.
        assertFalse(db.hasUid("ABCD123"));
        assertEquals(1, db.getAllDevices().size());
    }

    @Test
    public void bothHelpersFindTheirTablesWhicheverOpensMyDevicesFirst() {
        // Opens the view helper before the device helper writes anything, the order the test name
        // covers.
        ViewListDataHelper.getInstance(context);
        DeviceDataHelper.getInstance(context).insertDevice(camera("Garage", "192.0.2.10", "8080", "aa", ""));
        assertEquals(1, DeviceDataHelper.getInstance(context).getAllDevices().size());

        closeHelpers();
        // With the file gone and the device helper recreating it, the view helper must still find
        // an empty views table.
        context.deleteDatabase("MyDevices.db");
        DeviceDataHelper.getInstance(context);
        assertTrue(ViewListDataHelper.getInstance(context).getViews().isEmpty());
    }

    @Test
    public void viewKeepsItsCamerasAndLosesThemWithTheView() {
        DeviceDataHelper db = DeviceDataHelper.getInstance(context);
        db.insertDevice(camera("Garage", "192.0.2.10", "8080", "aa", ""));
        db.insertDevice(camera("Porch", "192.0.2.11", "9090", "bb", "ABCD123"));
        ArrayList<ListItem> children = new ArrayList<>();
        for (IpCamDevice device : db.getAllDevices()) {
            DeviceEntry entry = new DeviceEntry();
            // Only the camera id is set. The view's name, address, port and UID fields are
            // expected to be filled in from the camera rows when the view is read back.
            entry.deviceId = device.label;
            children.add(entry);
        }

        ViewListDataHelper views = ViewListDataHelper.getInstance(context);
        // Returns the id used to read, update and delete this view.
        String viewId = views.createView("Front", children);
        ItemNode view = views.getView(viewId);
        // The view's name comes back in subtitle.
        assertEquals("Front", view.subtitle);
        assertEquals(2, view.children.size());
        // both cameras may share one creation time, which orders the view's cameras
        DeviceEntry porch = (DeviceEntry) view.children.get("Porch".equals(((DeviceEntry) view.children.get(0)).deviceName) ? 0 : 1);
        assertEquals(Arrays.asList("Porch", "192.0.2.11", "9090", "ABCD123"),
                Arrays.asList(porch.deviceName, porch.deviceAddress, porch.httpPort, porch.uid));
        assertTrue(views.isViewNameTaken("Front"));

        // Unlike the device helper's row counts, updateView and deleteView return 0 when they
        // succeed.
        assertEquals(0, views.updateView(viewId, "Back", new ArrayList<ListItem>(Arrays.asList(porch))));
        view = views.getView(viewId);
        assertEquals("Back", view.subtitle);
        assertEquals(1, view.children.size());

        assertEquals(0, views.deleteView(viewId));
        assertNull(views.getView(viewId));
        // No views remain after the only one is deleted.
        assertTrue(views.getViews().isEmpty());
    }

    @Test
    public void routerComesBackUnderItsNameAddressAndPort() {
        RouterDataHelper db = RouterDataHelper.getInstance(context);
        RouterDevice router = new RouterDevice();
        router.name = "Office";
        router.hostAddress = "192.0.2.1";
        router.httpPort = "8000";
        router.detail = "RTR0001";
        router.userName = "admin";
        router.password = "secret";
        assertNotEquals(-1, db.insertRouter(router));

        RouterDevice stored = db.getAllRouters().get(0);
        assertEquals(Arrays.asList("Office", "192.0.2.1", "8000", "RTR0001"),
                Arrays.asList(stored.name, stored.hostAddress, stored.httpPort, stored.detail));
        assertTrue(db.hasUid("RTR0001"));
        assertTrue(db.hasAddressAndPort("192.0.2.1", 8000));

        stored.httpPort = "8001";
        // Only the port changed, and the new value is read back by label.
        assertEquals(1, db.updateRouterAddress(stored));
        assertEquals("8001", db.getRouter(stored.label).httpPort);
        assertEquals(1, db.deleteRouter(stored.label));
        assertNull(db.getRouter(stored.label));
    }
}
