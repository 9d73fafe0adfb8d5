/*
 * Launches the app through AndroidHost.startFromSplash and takes MainPage's decor view. It prints
 * every shown, non-empty text in view-tree order, then draws the whole view into a bitmap of its
 * own size and writes that as a PNG. NATIVE graphics mode makes the draw produce real pixels, and
 * the qualifiers fix the screen size of the shot.
 */
package com.Melberel.ipcameraviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command's launch (start.sh runs it by name; mvn test leaves it out): the app from
 * its launcher activity to MainPage, then the texts MainPage shows and target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        View screen = AndroidHost.startFromSplash().get().getWindow().getDecorView();
        printTexts(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
