/*
 * Keeps one day's date and flags and paints them on demand. setDay stores them and invalidates,
 * and onDraw layers a background (orange when selected, white in the month, grey outside), a blue
 * outline for today, a green dot for recorded days and the day number, red on holidays. The
 * constructor's click listener reads itemClick only at tap time, so setItemClick works before or
 * after any tap.
 */
package com.Melberel.ipcameraviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * One day of the playback calendar: the date, dimmed outside the shown month, a mark when the day
 * has records, and a highlight when selected. A tap reports the cell to the listener.
 */
public class DayCellView extends View {

	public interface OnItemClickListener {
		void onItemClick(DayCellView v);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Calendar date = Calendar.getInstance();
	private boolean today = false;
	private boolean holiday = false;
	private boolean inMonth = true;
	private boolean hasRecord = false;
	private OnItemClickListener itemClick;

	public DayCellView(Context c, int width, int height) {
		super(c);
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClick != null)
					itemClick.onItemClick(DayCellView.this);
			}
		});
	}

	public void setItemClick(OnItemClickListener listener) {
		itemClick = listener;
	}

	/**
	 * The date shown, at midnight; month is 0-based as in Calendar.
	 */
	public Calendar getDate() {
		return date;
	}

	public void setDay(int year, int month, int day, boolean today, boolean holiday,
			int currentMonth, boolean hasRecord) {
		// Clearing first zeroes the time fields that Calendar.getInstance filled, so the date sits
		// at midnight.
		date.clear();
		date.set(year, month, day);
		this.today = today;
		this.holiday = holiday;
		// Only the month is compared, so a cell in month 11 of a prior year shown against
		// currentMonth 0 counts as outside.
		this.inMonth = (month == currentMonth);
		this.hasRecord = hasRecord;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isSelected() ? Color.rgb(255, 160, 0) : (inMonth ? Color.WHITE : Color.rgb(200, 200, 200)));
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
		if (today) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.rgb(0, 120, 215));
			canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
			// Back to FILL so the dot and the digits drawn next are solid.
			paint.setStyle(Paint.Style.FILL);
		}
		if (hasRecord) {
			paint.setColor(Color.rgb(0, 150, 60));
			// For a 60-pixel-high cell: centre y 49.2, radius 5, below the digits.
			canvas.drawCircle(getWidth() / 2f, getHeight() * 0.82f, getHeight() / 12f, paint);
		}
		String text = String.valueOf(date.get(Calendar.DATE));
		// Height 60 gives 24-pixel text with its baseline at 33.
		paint.setTextSize(getHeight() * 0.4f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Set on every draw because the shared paint would otherwise keep the last cell's
		// boldness.
		paint.setFakeBoldText(hasRecord);
		paint.setColor(holiday ? Color.RED : (inMonth ? Color.BLACK : Color.GRAY));
		canvas.drawText(text, getWidth() / 2f, getHeight() * 0.55f, paint);
	}
}
