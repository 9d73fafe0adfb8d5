// Stand-in for a third-party QR scanner screen (not served in the form the app calls), built on
// the served zxing-android-embedded scanner view. It reads one QR code of the form the app's
// share screens make (an encrypted JSON list of routers or cameras), puts what it holds where
// QRCodeImportActivity reads it (a router in the "routerInfo" extra, cameras in DeviceGroup) and
// opens that screen; its result is handed back to the screen that started the scan.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Melberel.ipcameraviewer.QRCodeImportActivity;
import com.Melberel.ipcameraviewer.model.CameraEntry;
import com.Melberel.ipcameraviewer.model.DeviceGroup;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaptureActivity extends Activity {
    private CaptureManager capture;
    private boolean isRouter;
    private boolean isDDNS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRouter = getIntent().getBooleanExtra("isRouter", false);
        isDDNS = getIntent().getBooleanExtra("isDDNS", false);
        DecoratedBarcodeView barcodeView = new DecoratedBarcodeView(this);
        setContentView(barcodeView);
        capture = new CaptureManager(this, barcodeView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                onScanned(result.getText());
            }
        });
    }

    /** Opens the import screen for the scanned text; an unreadable code imports nothing. */
    void onScanned(String text) {
        Bundle extras = new Bundle();
        extras.putBoolean("scanRouter", isRouter);
        extras.putBoolean("scanDDNS", isDDNS);
        extras.putBoolean("Single", !isRouter);
        DeviceGroup group = DeviceGroup.getInstance();
        group.clearItems();
        JSONArray list = null;
        try {
            JSONObject json = new JSONObject(EnViewerUtil.aesDecrypt(text));
            list = json.optJSONArray(isRouter ? "engeniusrouter" : ViewerConfig.getDevicesPath());
        } catch (Exception e) {
            // not a code made by this app
        }
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null)
                continue;
            if (isRouter) {
                RouterDevice router = new RouterDevice();
                router.name = item.optString("devicename");
                router.hostAddress = item.optString("deviceip");
                router.userName = item.optString("username");
                router.password = item.optString("password");
                router.httpPort = item.optString("httpport");
                router.detail = item.optString("uid");
                router.model = item.optString("model");
                extras.putSerializable("routerInfo", router);
                break;
            }
            CameraEntry camera = new CameraEntry();
            camera.name = item.optString("devicename");
            camera.host = item.optString("deviceip");
            camera.userName = item.optString("username");
            camera.password = item.optString("password");
            camera.port = item.optString("httpport");
            camera.uid = item.optString("uid");
            camera.model = item.optString("model");
            group.addItem(camera);
        }
        startActivityForResult(new Intent(this, QRCodeImportActivity.class).putExtras(extras), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
