package com.Melberel.ipcameraviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.Melberel.ipcameraviewer.model.CameraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WizardFlowTest {
    @Test
    public void firstScreenPagesThroughTheSetupThenStartsTheWiFiSearch() {
        WizardMainActivity activity = Robolectric.buildActivity(WizardMainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.wizard_pager);
        for (int page = 1; page < 4; page++) {
            activity.findViewById(R.id.ButtonWizard_Next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        activity.findViewById(R.id.ButtonWizard_Next).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardUdpSearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("WiFi", started.getStringExtra("Type"));
    }

    @Test
    public void passwordScreenHandsNetworkAndPasswordToTheConnectionStep() {
        ArrayList<CameraEntry> cameras = new ArrayList<CameraEntry>();
        cameras.add(new CameraEntry());
        Bundle network = new Bundle();
        network.putString("SSID", "home");
        network.putString("BSSID", "00:11:22:33:44:55");
        network.putString("EncryptionType", "AES");
        network.putString("AuthType", "WPA2PSK");
        network.putInt("Channel", 6);
        network.putParcelableArrayList("List", cameras);
        WizardEnterPasswordActivity activity = Robolectric.buildActivity(WizardEnterPasswordActivity.class,
                new Intent().putExtras(network)).setup().get();

        ((EditText) activity.findViewById(R.id.PassWord)).setText("secret12");
        activity.findViewById(R.id.ButtonWizard_Next).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardSetWLanConnectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("home", started.getStringExtra("SSID"));
        assertEquals("AES", started.getStringExtra("EncryptionType"));
        assertEquals(6, started.getIntExtra("Channel", 0));
        assertEquals("secret12", started.getStringExtra("PassWord"));
        assertEquals(1, started.getExtras().getParcelableArrayList("List").size());
    }
}
