/*
 * Draws one label cell: a rectangle inset by one pixel, filled with the color stored in
 * ViewerConfig.frameRate, with a bold, anti-aliased weekday name on top in the color from
 * ViewerConfig.maxRetries. The name comes from WeekdayUtil for the index given to setData.
 */
package com.Melberel.ipcameraviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.model.WeekdayUtil;

public class IndexLabelView extends View {

	private Paint paint = new Paint();
	private RectF textBounds = new RectF();
	/**
	 * Stays -1 until setData is called. setData only stores it, so the new name appears at the
	 * next draw.
	 */
	private int index = -1;
	
	public IndexLabelView(Context c, int width, int height)
	{
		super(c);
		setLayoutParams(new LinearLayout.LayoutParams(width,height));
	}
	
	private void drawLabel(Canvas canvas) 
	{
		paint.setColor(ViewerConfig.frameRate);
		canvas.drawRect(textBounds, paint);
		
		Typeface typeface = null;
		paint.setTypeface(typeface);
		paint.setTextSize(22);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setColor(ViewerConfig.maxRetries);
		String week = WeekdayUtil.getWeekdayName(index, this.getContext());
		
		// centered horizontally and vertically in the bounds
		canvas.drawText(week,
				(int)textBounds.left + ((int)textBounds.width() >> 1) - ((int)paint.measureText(week) >> 1),
				(int)(getHeight() - (getHeight() - getTextHeight()) / 2 - paint.getFontMetrics().bottom), 
				paint);
	}
	
	private int getTextHeight() {
		// ascent is negative above the baseline, so negating it and adding descent gives the full
		// line height.
		return (int) (-paint.ascent() + paint.descent());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The bounds are rebuilt on every draw, so the label follows size changes.
		textBounds.set(0,0,getWidth(),getHeight());
		textBounds.inset(1, 1);
		drawLabel(canvas);
	}

	public void setData(int i)
	{
		this.index = i;
	}
}
