/*
 * Turns touches on a view into left and right swipe callbacks: onTouch hands each event to the
 * GestureDetector, which calls onFling, and a fling counts as a swipe when it moves more than
 * minDistance pixels horizontally at a horizontal speed above minVelocity. Subclasses override
 * onSwipeLeft and onSwipeRight; returning false from onTouch leaves the view to handle the touch
 * too.
 */
package com.Melberel.ipcameraviewer.model;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
{
	private GestureDetector detector;

	private int minDistance = 100;
	private int minVelocity = 200;
	
	public SwipeListener(Context context)
	{
		detector = new GestureDetector(context, this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) { this.detector.onTouchEvent(event); return false; }

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
	{
		if (event1 == null || event2 == null) return false;
		Log.d("velocityX", velocityX + "");
		Log.d("event", event1.toString());
		Log.d("event", event1.getX() + "");
		Log.d("event2", event2.toString());
		Log.d("event2", event2.getX() + "");
		// Example: a fling from x 400 to x 250 travels 150, above 100, so with velocityX -300 it
		// calls onSwipeLeft; the callbacks' return values are not used.
		if (event1.getX() - event2.getX() > minDistance && Math.abs(velocityX) > minVelocity)
			onSwipeLeft();

		if (event2.getX() - event1.getX() > minDistance && Math.abs(velocityX) > minVelocity)	
			onSwipeRight();

		return false;
	}

	public boolean onSwipeLeft() { return false; }

	public boolean onSwipeRight() { return false; }
}
