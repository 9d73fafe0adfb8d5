/*
 * Horizontal scroll view that caps fling speed at 1200 in either direction.
 */
package com.Melberel.ipcameraviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SpeedHorizontalScrollView extends HorizontalScrollView {

	public SpeedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void fling(int velocityX) {
		int speed = 1200;
		// Keeps the sign and clamps the magnitude, so -3000 becomes -1200 and 800 passes
		// unchanged.
		super.fling((int) (Math.min(Math.abs(velocityX), speed) * Math.signum(velocityX)));
	}
}
