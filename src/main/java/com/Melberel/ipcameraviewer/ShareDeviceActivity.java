/*
 * Shows one camera's details as a QR code and can save that code as a file. onCreate reads the
 * "DeviceGUID" extra, then showQrCode and saveQrToAlbum each fetch the device again by that GUID.
 * Each wraps the device in a one-element list, converts it to JSON with devicesToJson and encrypts
 * the JSON with aesEncrypt. showQrCode draws the result into the image button, while saveQrToAlbum
 * writes it to a file and finishes with result 1 only when a file path comes back; Cancel also
 * finishes with result 1.
 */
package com.Melberel.ipcameraviewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;

import app.logging.FileLogger;

import java.util.ArrayList;

public class ShareDeviceActivity extends BaseActivity {
    private Button saveButton = null;
    private Button cancelButton = null;
    private ImageButton qrImageButton = null;
    private IpCamDevice device = null;
    private String deviceGuid = null;

    private void saveQrToAlbum() {
        DeviceDataHelper deviceManager = DeviceDataHelper.getInstance(ShareDeviceActivity.this);
        // Re-reads the device instead of relying on the one loaded in onCreate; if no device
        // matches, it returns without saving or finishing.
        device = deviceManager.getDevice(deviceGuid);

        if (null == device)
            return;

        ArrayList<IpCamDevice> devices = new ArrayList<IpCamDevice>();
        devices.add(device);
        String deviceJson = EnViewerUtil.devicesToJson(devices);
        String input = EnViewerUtil.aesEncrypt(deviceJson);
        String file = EnViewerUtil.saveQrCodeFile(this, device.detail, input, 300);
        // A null path leaves the screen open, so the user can try again.
        if (null != file) {
            setResult(1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_camera);
        qrImageButton = (ImageButton) findViewById(R.id.imageButtonQRCode);

        Bundle bundle = this.getIntent().getExtras();
        if (null != bundle) {
            deviceGuid = bundle.getString("DeviceGUID");
            DeviceDataHelper deviceManager = DeviceDataHelper.getInstance(this);
            device = deviceManager.getDevice(deviceGuid);
            deviceManager.clear();
        }

        // Runs after deviceGuid has been read from the extras, so the lookup inside uses it.
        showQrCode();

        cancelButton = (Button) findViewById(R.id.ButtonQRCancel);
        cancelButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
            }
        });

        saveButton = (Button) findViewById(R.id.ButtonSaveToAlbum);
        saveButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveQrToAlbum();
            }
        });
    }

    public void showQrCode() {
        DeviceDataHelper deviceManager = DeviceDataHelper.getInstance(ShareDeviceActivity.this);
        device = deviceManager.getDevice(deviceGuid);

        if (null != device) {
            ArrayList<IpCamDevice> devices = new ArrayList<IpCamDevice>();
            devices.add(device);
            String json = EnViewerUtil.devicesToJson(devices);
            FileLogger.debug("ShareDeviceActivity", "Json length: " + (null == json ? 0 : json.length()));
            String input = EnViewerUtil.aesEncrypt(json);

            Bitmap bitmap = EnViewerUtil.generateQrBitmap(input, 300);

            // A null bitmap leaves the button's existing image in place.
            if (null != bitmap)
                qrImageButton.setImageBitmap(bitmap);
        }
    }
}
