/*
 * A ViewPager whose page scrolls always take a fixed 500 ms with deceleration, done by swapping in
 * its own Scroller through reflection when it is built. A pagingEnabled flag gates both touch
 * handlers: when it is false, swipes are neither intercepted nor handled.
 */
package com.Melberel.ipcameraviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import app.logging.FileLogger;

import java.lang.reflect.Field;

public class MyViewPager extends ViewPager {
	
	private boolean pagingEnabled = true;
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initScroller();
    }
    
    // Replaces the pager's internal scroller (field "mScroller") with a fixed-duration one
    private void initScroller()
    {
    	try
    	{
    		// Reflection on the private field. If it throws, the error is logged and the pager
    		// keeps its default scroller.
    		Field mScroller = ViewPager.class.getDeclaredField("mScroller");
    		mScroller.setAccessible(true);
            Scroller theScroller = new FixedSpeedScroller(getContext());
            mScroller.set(this, theScroller);
    	}
    	catch(Exception e)
    	{
    		FileLogger.logException("MyViewPager", e);
    	}
    }
    
    public class FixedSpeedScroller extends Scroller {
		public FixedSpeedScroller(Context context) {
			super(context, new DecelerateInterpolator());
		}
		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// The requested duration is ignored, so every scroll started through this method lasts
			// 500 ms.
			super.startScroll(startX, startY, dx, dy, 500);
		}
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, the && short-circuits, so super never sees the event and no swipe
        // starts.
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        // Returning false leaves the touch unconsumed while paging is off.
        return false;
    }

    public void setPagingEnabled(boolean enable) {
        this.pagingEnabled = enable;
    }
}
