/*
 * Checks, under Robolectric with a real Activity as context, how the three list adapters draw rows
 * and track which items are checked. Each list mixes a NamedItem header with device items, so
 * positions count the header: position 0 is the header and position 1 is the first device. The
 * camera list is read back through its check tags. The scan list is read through the IpCamDevice
 * objects it builds from checked rows. The view editor is read through the DeviceEntry objects it
 * checks by id.
 */
package com.Melberel.ipcameraviewer.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.IpcamItem;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdapterCheckStateTest {
    /**
     * One set-up Activity per test instance supplies the context each adapter is built with and
     * the parent views for getView.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds a camera list item: the label is what getCheckedTags reports, and the name, host and
     * port are what the row's two text views show.
     */
    private static IpCamDevice camera(String id, String name, String host, String port) {
        IpCamDevice device = new IpCamDevice();
        device.label = id;
        device.name = name;
        device.hostAddress = host;
        device.httpPort = port;
        return device;
    }

    @Test
    public void cameraListShowsNameAndAddressAndReportsCheckedCameras() {
        ArrayList<ListItem> items = new ArrayList<>(Arrays.asList(new NamedItem("Office"),
                camera("id-1", "Garage", "192.0.2.10", "8080"), camera("id-2", "Porch", "192.0.2.11", "9090")));
        IpcamListAdapter adapter = new IpcamListAdapter(activity, R.layout.listitem_device, items);
        // Check mode is switched on before any row is drawn, so the rows below carry the selection
        // checkbox that is read later.
        adapter.setCheckMode(true);

        View row = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("Garage", ((TextView) row.findViewById(R.id.toptext)).getText().toString());
        assertEquals("192.0.2.10:8080", ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());

        // selectAll marks only device rows, so the tags come back as id-1 and id-2 with nothing
        // for the Office header.
        adapter.selectAll();
        assertEquals(Arrays.asList("id-1", "id-2"), adapter.getCheckedTags());
        assertTrue(((CheckBox) adapter.getView(2, null, new FrameLayout(activity))
                .findViewById(R.id.checkBoxDeviceSel)).isChecked());
        // After clearing, position 2 still counts the header and so selects the second camera,
        // Porch, and only id-2 is reported.
        adapter.clearSelections();
        adapter.setChecked(2, true);
        assertEquals(Arrays.asList("id-2"), adapter.getCheckedTags());
    }

    @Test
    public void checkedScanRowBecomesACameraToStore() {
        // The found row is filled with every field that getSelectedDevices copies across, while
        // the unchecked row keeps only a uuid.
        IpcamItem found = new IpcamItem();
        found.uuid = "u-1";
        found.groupId = "router-1";
        found.name = "Garage";
        found.ipAddress = "192.0.2.10";
        found.macAddress = "aabbcc001122";
        found.uid = "ABCD123";
        found.newDevice = true;
        IpcamItem other = new IpcamItem();
        other.uuid = "u-2";
        ScanDeviceAdapter2 adapter = new ScanDeviceAdapter2(activity, R.layout.listitem_scandevice,
                new ArrayList<ListItem>(Arrays.asList(new NamedItem("LAN", true), found, other)));

        // The id is given in upper case, U-1 against the stored u-1, so the lookup is expected to
        // ignore case.
        adapter.setDeviceChecked("U-1", true);
        List<IpCamDevice> selected = adapter.getSelectedDevices();

        assertEquals(1, selected.size());
        IpCamDevice device = selected.get(0);
        // The port is expected as 9090 though the scan row set none; the uid lands in detail and
        // the groupId in location.
        assertEquals(Arrays.asList("Garage", "192.0.2.10", "9090", "aabbcc001122", "ABCD123", "router-1"),
                Arrays.asList(device.name, device.hostAddress, device.httpPort, device.macAddress,
                        device.detail, device.location));
        // Position 1 is the found row after the LAN header, and its checkbox shows the check that
        // was set by uuid.
        View row = adapter.getView(1, null, new FrameLayout(activity));
        assertTrue(((CheckBox) row.findViewById(R.id.checkBoxDeviceSel)).isChecked());
    }

    @Test
    public void viewEditorChecksTheCamerasAlreadyInTheView() {
        DeviceEntry garage = new DeviceEntry();
        garage.deviceId = "id-1";
        DeviceEntry porch = new DeviceEntry();
        porch.deviceId = "id-2";
        WizardScanDeviceAdapter adapter = new WizardScanDeviceAdapter(activity, R.layout.listitem_scandevice,
                new ArrayList<ListItem>(Arrays.asList(new NamedItem("Office"), garage, porch)));

        // Only porch is checked by its deviceId, so the result holds that one entry and neither
        // garage nor the header.
        adapter.checkDevice("id-2");
        assertEquals(Arrays.asList(porch), adapter.getCheckedDevices());
    }
}
