/*
 * Starts the app from its splash screen, taps each of MainPage's five tabs with a synthetic touch
 * and checks which activity that tab's ActivityGroup then shows. Each test calls tapTab once, and
 * tapTab assigns app so the @After method can tear it down.
 */
package com.Melberel.ipcameraviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** From the launcher, a tap on each of MainPage's tabs opens that tab's first screen. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTabsTest {
    private ActivityController<MainPage> app;

    @After
    public void quit() {
        // Assumes tapTab has set app; every test here calls it.
        app.pause().stop().destroy();
    }

    private Activity tapTab(int index) throws InterruptedException {
        app = AndroidHost.startFromSplash();
        MainPage main = app.get();
        View tab = ((TabHost) main.findViewById(R.id.edit_item_tab_host)).getTabWidget().getChildTabViewAt(index);
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP at point (1,1) form a tap inside the tab; the click fires only on
        // the UP.
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Drains the main looper so the tab switch and the child activity's start finish before
        // the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Two levels: MainPage's current activity is the tab's ActivityGroup, and that group's
        // current activity is the tab's first screen.
        return ((ActivityGroup) main.getCurrentActivity()).getCurrentActivity();
    }

    @Test
    public void liveTabOpensTheDevicePage() throws Exception {
        assertEquals(DevicePageActivity.class, tapTab(0).getClass());
    }

    @Test
    public void groupsTabOpensTheViewList() throws Exception {
        assertEquals(ViewListActivity.class, tapTab(1).getClass());
    }

    @Test
    public void playbackTabOpensTheStorageChoice() throws Exception {
        assertEquals(PlaybackStep1Activity.class, tapTab(2).getClass());
    }

    @Test
    public void settingsTabOpensTheCameraList() throws Exception {
        assertEquals(SettingDeviceListActivity.class, tapTab(3).getClass());
    }

    @Test
    public void moreTabOpensTheMoreList() throws Exception {
        assertEquals(MoreListActivity.class, tapTab(4).getClass());
    }
}
