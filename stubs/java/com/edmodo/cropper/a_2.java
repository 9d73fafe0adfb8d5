// Stand-in for one region of a third-party cropper view (not served in the form the app calls):
// a rectangle in the image's coordinates.
package com.edmodo.cropper;

import android.graphics.Point;

public class a_2 {
    public boolean enabled;
    /** Top left corner. */
    public Point a;
    /** Width. */
    public int b;
    /** Height. */
    public int c;

    public a_2(boolean enabled, Point topLeft, int width, int height) {
        this.enabled = enabled;
        this.a = topLeft;
        this.b = width;
        this.c = height;
    }
}
