package com.Melberel.ipcameraviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.ViewListDataHelper;
import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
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

import java.util.ArrayList;

/** The 2x2 live view opened on a saved view of two cameras (stubs/camera stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class MultiStreamViewActivityTest {
    private static final int[] SURFACES = {R.id.SurfaceView_1, R.id.SurfaceView_2, R.id.SurfaceView_3, R.id.SurfaceView_4};
    private static final int[] COVERS = {R.id.ImageView_1, R.id.ImageView_2, R.id.ImageView_3, R.id.ImageView_4};
    private static final int[] NAMES = {R.id.TextViewDeviceName_1, R.id.TextViewDeviceName_2,
            R.id.TextViewDeviceName_3, R.id.TextViewDeviceName_4};
    private CameraStandIn camera;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn("admin", "admin");
        HttpConnector.init();
    }

    @After
    public void stopCamera() {
        HttpConnector.releaseAll();
        camera.stop();
    }

    @Test
    public void opensASavedViewAndPlaysItsCameras() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceDataHelper devices = DeviceDataHelper.getInstance(app);
        for (String name : new String[] {"Door", "Yard"}) {
            IpCamDevice device = new IpCamDevice();
            device.ipAddress = name;
            device.macAddress = "127.0.0.1:" + camera.port;
            device.deviceName = "" + camera.port;
            device.alias = "EWS1025CAM";
            devices.insertDevice(device);
        }
        // the device list makes a connector for each camera as it checks it alive
        ArrayList<ListItem> children = new ArrayList<>();
        for (IpCamDevice device : devices.getAllDevices()) {
            DeviceEntry entry = new DeviceEntry();
            entry.deviceId = device.label;
            children.add(entry);
            HttpConnector.getInstance(device.detail, device.macAddress, device.firmwareVersion, device.serialNumber,
                    device.label, device.location, device.ipAddress, device.deviceName, device.alias, false)
                    .checkAlive(device, new Handler(Looper.getMainLooper()), 100);
        }
        ViewListDataHelper.getInstance(app).createView("Front", children);

        // the list of views opens the one tapped
        ViewListActivity list = Robolectric.buildActivity(ViewListActivity.class).setup().get();
        shadowOf(list.getListView()).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<MultiStreamViewActivity> controller = Robolectric.buildActivity(MultiStreamViewActivity.class, intent);
        MultiStreamViewActivity activity = controller.get();
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        controller.setup();
        // the platform hands each laid-out screen its surface
        for (int id : SURFACES) {
            SenaoTextureView view = activity.findViewById(id);
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        }
        // a camera's cover is taken away once its first frame is shown
        for (long end = System.currentTimeMillis() + 20000; activity.findViewById(COVERS[0]).getVisibility() != View.GONE
                || activity.findViewById(COVERS[1]).getVisibility() != View.GONE; Thread.sleep(50)) {
            assertTrue("cameras not shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Front", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Door", ((TextView) activity.findViewById(NAMES[0])).getText().toString());
        assertEquals("Yard", ((TextView) activity.findViewById(NAMES[1])).getText().toString());
        assertTrue(playing(activity, 0) && playing(activity, 1));
        // the two empty screens keep their covers, without a name or a player
        for (int i = 2; i < 4; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(COVERS[i]).getVisibility());
            assertEquals(View.GONE, activity.findViewById(NAMES[i]).getVisibility());
            assertTrue(!playing(activity, i));
        }
        controller.pause().stop().destroy();
    }

    private static boolean playing(MultiStreamViewActivity activity, int screen) {
        SenaoMediaPlayer player = SenaoMediaPlayer.getInstance(activity, activity.findViewById(SURFACES[screen]), screen, false);
        return player != null && player.isPlaying() && player.isStreaming();
    }
}
