// Stand-in for a third-party cropper view (not served in the form the app calls): an image with
// rectangular regions drawn over it. The regions listed in e0 are shown; one is moved by dragging
// inside it and resized by dragging its bottom right corner. Pinch or F(...) zooms the image
// (regions with it), and a drag outside the regions pans it. Region values are kept in the
// coordinates given to g0, whatever the view's size.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;

public class CropImageView extends ImageView {
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    /** Indexes of the regions shown and editable. */
    public ArrayList<Integer> e0 = new ArrayList<Integer>();

    private final ArrayList<a_2> regions = new ArrayList<a_2>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final float handle;
    private int imageWidth = 1, imageHeight = 1;
    private float zoom = 1f, maxZoom = 1f;
    /** Image point (in region coordinates) shown at the view's centre. */
    private float centerX = 0.5f, centerY = 0.5f;
    private int guidelines;

    private int dragged = -1;
    private boolean resizing;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        handle = 24 * context.getResources().getDisplayMetrics().density;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                F(zoom * detector.getScaleFactor(), centerX, centerY);
                return true;
            }
        });
    }

    /** Sets the size of the region coordinates and the regions. */
    public void g0(int width, int height, ArrayList<a_2> list) {
        imageWidth = width;
        imageHeight = height;
        regions.clear();
        for (a_2 r : list)
            regions.add(new a_2(r.enabled, new Point(r.a), r.b, r.c));
        f0();
    }

    /** The regions as the user left them; enabled are those listed in e0. */
    public ArrayList<a_2> getBlockPositions() {
        ArrayList<a_2> list = new ArrayList<a_2>();
        for (int i = 0; i < regions.size(); i++) {
            a_2 r = regions.get(i);
            list.add(new a_2(e0.contains(i), new Point(r.a), r.b, r.c));
        }
        return list;
    }

    /** Redraws the image and the regions. */
    public void f0() {
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float s = scale();
            Matrix m = new Matrix();
            m.setScale(s * imageWidth / d.getIntrinsicWidth(), s * imageHeight / d.getIntrinsicHeight());
            m.postTranslate(offsetX(), offsetY());
            setImageMatrix(m);
        }
        invalidate();
    }

    /** Zooms to zoom with the image point (x, y) at the centre, x and y as getScrollPosition. */
    public void F(float zoom, float x, float y) {
        this.zoom = Math.max(getMinZoom(), Math.min(maxZoom, zoom));
        centerX = x;
        centerY = y;
        clampCenter();
        f0();
    }

    public PointF getScrollPosition() {
        return new PointF(centerX, centerY);
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getMinZoom() {
        return 1f;
    }

    /** 0 draws no guidelines, the only mode the app asks for. */
    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
    }

    @Override
    public void setImageBitmap(android.graphics.Bitmap bm) {
        super.setImageBitmap(bm);
        f0();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        f0();
    }

    /** View pixels per region unit. */
    private float scale() {
        if (getWidth() == 0 || getHeight() == 0)
            return 1f;
        return Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight) * zoom;
    }

    private float offsetX() {
        return getWidth() / 2f - centerX * imageWidth * scale();
    }

    private float offsetY() {
        return getHeight() / 2f - centerY * imageHeight * scale();
    }

    /** Keeps the image covering the view where it is larger than the view, centred otherwise. */
    private void clampCenter() {
        float halfW = getWidth() / 2f / (imageWidth * scale());
        float halfH = getHeight() / 2f / (imageHeight * scale());
        centerX = halfW >= 0.5f ? 0.5f : Math.max(halfW, Math.min(1 - halfW, centerX));
        centerY = halfH >= 0.5f ? 0.5f : Math.max(halfH, Math.min(1 - halfH, centerY));
    }

    private RectF screenRect(a_2 r) {
        float s = scale();
        return new RectF(offsetX() + r.a.x * s, offsetY() + r.a.y * s,
                offsetX() + (r.a.x + r.b) * s, offsetY() + (r.a.y + r.c) * s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i : e0) {
            if (i < 0 || i >= regions.size())
                continue;
            RectF rect = screenRect(regions.get(i));
            paint.setColor(COLORS[i % COLORS.length]);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(60);
            canvas.drawRect(rect, paint);
            paint.setAlpha(255);
            canvas.drawRect(rect.right - handle / 2, rect.bottom - handle / 2, rect.right, rect.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                // the last shown region is drawn on top, so it is picked first
                for (int k = e0.size() - 1; k >= 0 && dragged < 0; k--) {
                    int i = e0.get(k);
                    if (i < 0 || i >= regions.size())
                        continue;
                    RectF rect = screenRect(regions.get(i));
                    resizing = Math.abs(x - rect.right) < handle && Math.abs(y - rect.bottom) < handle;
                    if (resizing || rect.contains(x, y))
                        dragged = i;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scaleDetector.isInProgress() || event.getPointerCount() > 1)
                    break;
                float s = scale();
                if (dragged >= 0) {
                    a_2 r = regions.get(dragged);
                    int dx = Math.round((x - lastX) / s), dy = Math.round((y - lastY) / s);
                    if (resizing) {
                        r.b = Math.max(1, Math.min(imageWidth - r.a.x, r.b + dx));
                        r.c = Math.max(1, Math.min(imageHeight - r.a.y, r.c + dy));
                    } else {
                        r.a.x = Math.max(0, Math.min(imageWidth - r.b, r.a.x + dx));
                        r.a.y = Math.max(0, Math.min(imageHeight - r.c, r.a.y + dy));
                    }
                    // keep the part of the move lost to rounding for the next event
                    x = lastX + dx * s;
                    y = lastY + dy * s;
                } else {
                    centerX -= (x - lastX) / s / imageWidth;
                    centerY -= (y - lastY) / s / imageHeight;
                    clampCenter();
                }
                f0();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // go on from the finger that stays
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(stays);
                y = event.getY(stays);
                dragged = -1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
