/*
 * Shows the result of a scanned QR code whose JSON payload lists routers or IP cameras, and on
 * confirmation stores the new entries in the local router or device database. onCreate reads the
 * scan flags and payload from the intent extras, picks a success or failure layout, and lists the
 * entry names for review. The Yes handler parses the same payload again, skips duplicates and, for
 * cameras, bad ports, and inserts the rest. A completed Yes and the Back key both finish with
 * result code 2, while No finishes without setting a result. Yes releases the database helper it
 * used, so it must run at most once per screen.
 */
package com.Melberel.ipcameraviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.DeviceGroup;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.ArrayList;
import java.util.List;

import app.logging.FileLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeImportMultiActivity extends BaseActivity {

    // Members
    private ImageView scanWizardEgg = null;
    private TextView deviceNameView = null;
    private TextView deviceNameListView = null;
    private Button noButton = null;
    private Button yesButton = null;

    /**
     * Set from the intent extras. A success layout needs exactly one of the router and camera
     * flags, and a router scan from the wizard still gets the failure layout.
     */
    private boolean isScanRouter;
    private boolean isScanIPCam;
    private boolean isScanIPCamSharing;
    private boolean isFromWizard;

    private DeviceDataHelper deviceDatabase = null;
    private RouterDataHelper routerDatabase = null;

    /**
     * Raw JSON payloads from the extras. Each stays empty unless its scan type was chosen in
     * onCreate, and the Yes handler parses them again instead of reusing the names shown on
     * screen.
     */
    private String routerInfo = "";
    private String ipCamInfo = "";
    private List<IpCamDevice> devices = new ArrayList<>();

    /**
     * Only delegates; results from activities started here are not handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        isScanRouter = b.getBoolean("scanRouter", false);
        isScanIPCam = b.getBoolean("scanIPCam", false);
        isScanIPCamSharing = b.getBoolean("scanIPCam_Sharing", false);
        isFromWizard = b.getBoolean("fromWizard", false);

        // Layout choice: router only outside the wizard shows the router image, camera only shows
        // the camera image, and router from the wizard, both flags or neither flag show the
        // failure layout.
        if (isScanRouter && !isScanIPCam) {
            if (isFromWizard) {
                setContentView(R.layout.activity_qr_add_fail);
            } else {
                setContentView(R.layout.activity_qr_add_multi_success);
                scanWizardEgg = (ImageView) findViewById(R.id.imageViewScanWizardEgg);
                routerInfo = b.getString("RouterInfo");
                scanWizardEgg.setImageResource(R.drawable.img_routerfound);
            }
        }
        else if (!isScanRouter && isScanIPCam) {
            setContentView(R.layout.activity_qr_add_multi_success);
            scanWizardEgg = (ImageView) findViewById(R.id.imageViewScanWizardEgg);
            ipCamInfo = b.getString("IPCamInfo");
            scanWizardEgg.setImageResource(R.drawable.img_camfound);
        }
        else {
            setContentView(R.layout.activity_qr_add_fail);
            // The optional message extra replaces the failure text only when it is non-empty.
            String message = b.getString("message", "");
            TextView msgTextView = (TextView) findViewById(R.id.TextViewCamFound);
            if (!message.equals("")) msgTextView.setText(message);
        }

        deviceNameView = (TextView) findViewById(R.id.TextViewQRDeviceName);
        deviceNameListView = (TextView) findViewById(R.id.TextViewQRDeviceNameList);

        // Builds the numbered name list for review; no database work happens until Yes is tapped.
        if (isScanIPCam) {

            if (ViewerConfig.debug) FileLogger.debug("QRCodeImportMultiActivity", "get IPCAM: " + ipCamInfo);

            JSONObject jobjIPCAM = null;
            try {
                jobjIPCAM = new JSONObject(ipCamInfo);
            }
            catch (JSONException e) {
                FileLogger.logException("QRCodeImportMultiActivity", e);
            }

            // An unparsable payload returns here, before the database helpers and both buttons are
            // set up.
            if (jobjIPCAM == null) return;

            JSONArray jdevices = null;
            devices.clear();

            try {
                jdevices = jobjIPCAM.getJSONArray("share_devices");
            }
            catch (JSONException e) {
                FileLogger.logException("QRCodeImportMultiActivity", e);
            }

            // The shared-camera array is tried first. When it is absent or empty, the entries are
            // read from the array named by ViewerConfig.getDevicesPath() instead.
            if (jdevices == null || jdevices.length() == 0) {
                try {
                    String devicesPath = ViewerConfig.getDevicesPath();
                    jdevices = jobjIPCAM.getJSONArray(devicesPath);
                }
                catch (JSONException e) {
                    FileLogger.logException("QRCodeImportMultiActivity", e);
                }
            }

            {
                deviceNameView.setText(getResources().getString(R.string.export_cameras));
                String devname = "";

                // Numbers come from the array index, so an entry without devicename leaves a gap:
                // names A, (missing), C give "1.A\n3.C\n".
                for (int i = 0; jdevices != null && i < jdevices.length(); ++i) {
                    devices.clear();

                    JSONObject jdevice = null;
                    try {
                        jdevice = (JSONObject) jdevices.get(i);
                    }
                    catch (JSONException e) {
                        FileLogger.logException("QRCodeImportMultiActivity", e);
                    }

                    if (jdevice == null) continue;

                    try {
                        devname += (i+1) + "." + jdevice.getString("devicename") + "\n";
                    }
                    catch (JSONException e) {
                        FileLogger.logException("QRCodeImportMultiActivity", e);
                    }
                }

                deviceNameListView.setText(devname);
            }
        }
        // Runs only outside the wizard, the one router case that loads a router payload and the
        // success layout.
        if (isScanRouter && !isFromWizard) {
            JSONObject jobjRouter = null;
            try {
                jobjRouter = new JSONObject(routerInfo);
            }
            catch (JSONException e) {
                FileLogger.logException("QRCodeImportMultiActivity", e);
            }

            // As with cameras, a bad router payload returns before the buttons are wired.
            if (jobjRouter == null) return;

            JSONArray jdevices = null;
            try {
                jdevices = jobjRouter.getJSONArray("engeniusrouter");
            }
            catch (JSONException e) {
                FileLogger.logException("QRCodeImportMultiActivity", e);
            }

            {
                deviceNameView.setText(getResources().getString(R.string.export_routers));
                String devname = "";

                for (int i = 0; jdevices != null && i < jdevices.length(); ++i) {
                    devices.clear();

                    JSONObject jdevice = null;
                    try {
                        jdevice = (JSONObject) jdevices.get(i);
                    }
                    catch (JSONException e) {
                        FileLogger.logException("QRCodeImportMultiActivity", e);
                    }

                    if (jdevice == null) continue;

                    try {
                        devname += (i+1) + "." + jdevice.getString("devicename") + "\n";
                    }
                    catch (JSONException e) {
                        FileLogger.logException("QRCodeImportMultiActivity", e);
                    }
                }

                deviceNameListView.setText(devname);
            }
        }

        deviceDatabase = DeviceDataHelper.getInstance(this);
        routerDatabase = RouterDataHelper.getInstance(this);

        noButton = (Button) findViewById(R.id.btn_qr_no);
        if (null != noButton) {
            // No clears the shared DeviceGroup items and finishes without calling setResult.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceGroup.getInstance().clearItems();
                    finish();
                }
            });
        }

        yesButton = (Button) findViewById(R.id.btn_qr_yes);
        if (null != yesButton) {
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap before the screen is gone finds the helpers already released.
                    if (isFinishing()) return;

                    // Router import: each array entry becomes a RouterDevice and is inserted
                    // unless it is already known.
                    if (isScanRouter && !isScanIPCam) {
                        JSONObject jobjRouter = null;
                        try {
                            jobjRouter = new JSONObject(routerInfo);
                        }
                        catch (JSONException e) {
                            FileLogger.logException("QRCodeImportMultiActivity", e);
                        }

                        // An unparsable payload finishes without setting a result or clearing
                        // DeviceGroup.
                        if (jobjRouter == null) {
                            finish();
                            return;
                        }

                        JSONArray jdevices = null;
                        try {
                            jdevices = jobjRouter.getJSONArray("engeniusrouter");
                        }
                        catch (JSONException e) {
                            FileLogger.logException("QRCodeImportMultiActivity", e);
                        }

                        for (int i = 0; jdevices != null && i < jdevices.length(); ++i) {
                            JSONObject jdevice = null;

                            try {
                                jdevice = (JSONObject) jdevices.get(i);
                            }
                            catch (JSONException e) {
                                FileLogger.logException("QRCodeImportMultiActivity", e);
                            }

                            if (jdevice == null) continue;

                            RouterDevice device = new RouterDevice();

                            // getString throws when devicename is missing, so the remaining fields
                            // are not read for that entry. The other keys use optString, which
                            // yields an empty string when the key is absent.
                            try {
                                device.name = jdevice.getString("devicename");
                                device.userName = jdevice.optString("username");
                                device.password = jdevice.optString("password");
                                device.httpPort = jdevice.optString("httpport");
                                device.detail = jdevice.optString("uid");
                                device.hostAddress = jdevice.optString("deviceip");
                            }
                            catch (JSONException e) {
                                FileLogger.logException("QRCodeImportMultiActivity", e);
                            }

                            // A missing or non-numeric port stays -1. For routers it is only
                            // passed to the address-and-port duplicate lookup and does not reject
                            // the entry.
                            int http_port = -1;
                            try {
                                http_port = Integer.parseInt(device.httpPort);
                            }
                            catch (Exception e) {
                            }

                            // An entry with a UID is skipped when that UID is already stored. Only
                            // entries without a UID are matched by host address and port.
                            boolean valid = true;
                            if (!device.detail.isEmpty() && routerDatabase.hasUid(device.detail)) {
                                valid = false;
                            }
                            if (valid && device.detail.isEmpty() && routerDatabase.hasAddressAndPort(device.hostAddress, http_port)) {
                                valid = false;
                            }

                            // A failed insert (-1) is logged, and the loop goes on with the next
                            // entry.
                            if (valid && routerDatabase.insertRouter(device) == -1) {
                                FileLogger.error("QRCodeImportMultiActivity", "sqlite: insert router failed!");
                            }
                        }

                        // The helper is cleared and the field set to null. A second pass through
                        // this branch would then fail, which the isFinishing check at the top
                        // prevents.
                        routerDatabase.clear();
                        routerDatabase = null;
                    }
                    else if (!isScanRouter && isScanIPCam) {
                        JSONObject jobjDevices = null;
                        try {
                            jobjDevices = new JSONObject(ipCamInfo);
                        }
                        catch (JSONException e) {
                            FileLogger.logException("QRCodeImportMultiActivity", e);
                        }

                        if (jobjDevices == null) {
                            finish();
                            return;
                        }

                        // Camera import follows the same array lookup as onCreate, so the stored
                        // entries match the names listed on screen.
                        devices.clear();
                        JSONArray jdevices = null;

                        try {
                            jdevices = jobjDevices.getJSONArray("share_devices");
                        }
                        catch (JSONException e) {
                            FileLogger.logException("QRCodeImportMultiActivity", e);
                        }

                        if (jdevices == null || jdevices.length() == 0) {
                            try {
                                String devicesPath = ViewerConfig.getDevicesPath();
                                jdevices = jobjDevices.getJSONArray(devicesPath);
                            }
                            catch (JSONException e) {
                                FileLogger.logException("QRCodeImportMultiActivity", e);
                            }
                        }

                        for (int i = 0; jdevices != null && i < jdevices.length(); ++i) {
                            devices.clear();

                            DeviceGroup dg = new DeviceGroup();

                            JSONObject jdevice = null;

                            try {
                                jdevice = (JSONObject) jdevices.get(i);
                            }
                            catch (JSONException e) {
                                FileLogger.logException("QRCodeImportMultiActivity", e);
                            }

                            if (jdevice == null) continue;

                            IpCamDevice device = new IpCamDevice();

                            try {
                                // Missing devicename stops reading here, and the rest of the
                                // fields keep their defaults.
                                device.name = jdevice.getString("devicename");
                                device.userName = jdevice.optString("username");
                                device.password = jdevice.optString("password");
                                device.httpPort = jdevice.optString("httpport");
                                device.detail = jdevice.optString("uid");
                                device.model = jdevice.optString("model");
                                // MAC and IP default to empty and are stored lowercased when
                                // present; an absent key counts as empty.
                                device.macAddress = "";
                                device.hostAddress = "";
                                if (jdevice.optString("deviceip").toLowerCase() != null && !jdevice.optString("macaddr").toLowerCase().isEmpty()) {
                                    device.macAddress = jdevice.optString("macaddr").toLowerCase();
                                }

                                if (jdevice.optString("deviceip").toLowerCase() != null && !jdevice.optString("deviceip").toLowerCase().isEmpty()) {
                                    device.hostAddress = jdevice.optString("deviceip").toLowerCase();
                                }

                                // Cameras from a shared scan are tagged with the location
                                // "sharing".
                                if (isScanIPCamSharing) {
                                    device.location = "sharing";
                                }
                            }
                            catch (JSONException e) {
                                FileLogger.logException("QRCodeImportMultiActivity", e);
                            }

                            // Copies a fresh, empty DeviceGroup into the shared instance for each
                            // entry.
                            DeviceGroup.getInstance().copyFrom(dg);

                            boolean valid = true;
                            if (!device.detail.isEmpty() && deviceDatabase.hasUid(device.detail)) {
                                valid = false;
                            }

                            // An empty port becomes 0, and a non-numeric one stays -1. For
                            // example, "abc" gives -1, "" gives 0 and "8080" gives 8080.
                            int http_port = -1;
                            try {
                                http_port = device.httpPort.isEmpty() ? 0 : Integer.parseInt(device.httpPort);
                            }
                            catch(Exception e) {
                            }

                            if (http_port < 0 || (!device.hostAddress.isEmpty() && http_port == 0)) {
                                valid = false;
                            }

                            // The address-and-port duplicate check applies only to entries without
                            // a UID, as for routers.
                            if (valid && device.detail.isEmpty() && deviceDatabase.hasAddressAndPort(device.hostAddress, http_port)) {
                                valid = false;
                            }

                            if (valid && deviceDatabase.insertDevice(device) == -1) {
                                FileLogger.error("QRCodeImportMultiActivity", "sqlite: insert device failed!");
                            }
                        }

                        deviceDatabase.clear();
                        deviceDatabase = null;
                    }

                    // Result code 2 is the same one the Back key returns. The shared DeviceGroup
                    // items are cleared before leaving in every completed path.
                    Intent intent = new Intent();
                    setResult(2, intent);
                    DeviceGroup.getInstance().clearItems();
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back is consumed here and returns result code 2, the same as a completed Yes, without
        // storing anything.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            setResult(2, intent);
            finish();
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
}
