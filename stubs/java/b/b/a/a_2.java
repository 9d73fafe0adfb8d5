// Stand-in for a third-party badge view (not served in the form the app calls): a small round
// label with a count, drawn in a corner of the target view through the target's overlay, so the
// layout around the target is left as it is.
package b.b.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

public class a_2 extends Drawable {
    private final View target;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private String text = "";
    /** 1 top left, 2 top right, 3 bottom left, 4 bottom right. */
    private int position = 2;
    private boolean shown = false;

    public a_2(Context context, View target) {
        this.target = target;
        size = Math.round(20 * context.getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.6f);
        target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                place();
            }
        });
    }

    public void setText(CharSequence text) {
        this.text = String.valueOf(text);
        invalidateSelf();
    }

    public void setBadgePosition(int position) {
        this.position = position;
        place();
    }

    /** Shows the badge (the argument asks for an animation, which this stand-in does not do). */
    public void h(boolean animate) {
        if (!shown)
            target.getOverlay().add(this);
        shown = true;
        place();
    }

    /** Hides the badge. */
    public void d() {
        if (shown)
            target.getOverlay().remove(this);
        shown = false;
    }

    private void place() {
        int left = (position == 2 || position == 4) ? target.getWidth() - size : 0;
        int top = position >= 3 ? target.getHeight() - size : 0;
        setBounds(left, top, left + size, top + size);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(Color.RED);
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), size / 2f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, getBounds().exactCenterX(),
                getBounds().exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
