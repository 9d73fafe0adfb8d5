package com.Melberel.ipcameraviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The mask pages save what getBlockPositions returns after the user edits the regions. */
@RunWith(RobolectricTestRunner.class)
public class MaskRegionEditTest {
    private static void drag(View v, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void dragMovesAndResizesShownRegionsInCameraCoordinates() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication(), null);
        // Half the camera's 800x450 grid, so one screen pixel is two grid units.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(225, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 225);
        ArrayList<a_2> regions = new ArrayList<a_2>();
        regions.add(new a_2(true, new Point(100, 100), 200, 100));
        regions.add(new a_2(true, new Point(500, 300), 100, 100));
        view.g0(800, 450, regions);
        view.e0.add(0);

        drag(view, 100, 75, 150, 100);      // inside region 0: moves it
        drag(view, 200, 125, 225, 135);     // its bottom right corner: resizes it
        drag(view, 275, 175, 300, 200);     // inside region 1, which is not shown: no change

        ArrayList<a_2> got = view.getBlockPositions();
        assertEquals(new Point(200, 150), got.get(0).a);
        assertEquals(250, got.get(0).b);
        assertEquals(120, got.get(0).c);
        assertTrue(got.get(0).enabled);
        assertEquals(new Point(500, 300), got.get(1).a);
        assertFalse(got.get(1).enabled);
    }
}
