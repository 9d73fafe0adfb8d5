/*
 * Draws a grey full ring, a blue arc for the current progress starting at the top, and the title
 * centred inside. animate() drives the progress through a ValueAnimator and reports each step to a
 * ProgressListener. One field holds the animator, so a new animate() call or detaching from the
 * window cancels the previous run.
 */
package com.Melberel.ipcameraviewer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress (0 to 100) and shows a title in its middle.
 */
public class CircularProgressBar extends View {

	public interface ProgressListener {
		void onProgress(int progress);
		void onComplete();
		void onReset();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	private int progress = 0;
	private String title = "";
	private ValueAnimator animator;

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	/**
	 * Runs the progress from one value to another over duration milliseconds, reporting each
	 * step; a run already going is stopped first.
	 */
	public void animate(int from, int to, int duration, final ProgressListener listener) {
		if (animator != null)
			animator.cancel();
		progress = from;
		listener.onReset();
		animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				// Frames can repeat an int value, so redraws and reports happen only when the
				// value changes; from 0 to 100 each value is reported at most once, though fast
				// runs may skip some.
				if (value != progress) {
					progress = value;
					listener.onProgress(value);
					invalidate();
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			// Flag for this run only: Animator calls onAnimationEnd after onAnimationCancel, so
			// without it a cancelled run would still report onComplete.
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled)
					listener.onComplete();
			}
		});
		animator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null)
			animator.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twelfth of the shorter side. A 240 by 300 view gets a 20 px stroke and a
		// 220 px square ring centred in it, so the outer half of the stroke stays inside the view.
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		float size = Math.min(getWidth(), getHeight()) - stroke;
		ring.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(ring, 0, 360, false, paint);
		paint.setColor(Color.rgb(0, 120, 215));
		// Angle -90 starts at twelve o'clock; progress 25 sweeps 360 * 25 / 100 = 90 degrees
		// clockwise.
		canvas.drawArc(ring, -90, 360f * progress / 100, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(size / 5);
		// ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// until the text sits centred on the middle of the view.
		canvas.drawText(title, getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
