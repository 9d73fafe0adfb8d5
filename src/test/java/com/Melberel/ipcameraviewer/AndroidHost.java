package com.Melberel.ipcameraviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The phone's part that Robolectric leaves out, named in robolectric.properties: tab hosts and
 * activity groups run their own code, so MainPage's tabs start their pages, which know their group
 * as their parent; and the SDK sandbox
 * check that Android 15 makes on pages started inside a group is off, as on a phone with no SDK
 * runtime apps. startFromSplash launches the app the way the launcher does.
 */
public final class AndroidHost {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(Activity.class)
    public static class ChildActivity extends ShadowActivity {
        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ChildActivity {
    }

    @Implements(className = "com.android.sdksandbox.flags.Flags")
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean sandboxActivitySdkBasedContext() {
            return false;
        }
    }

    /** SplashActivity, then, once its timer has opened it, MainPage with its tabs. */
    public static ActivityController<MainPage> startFromSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        ActivityController<MainPage> main = Robolectric.buildActivity(MainPage.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }
}
