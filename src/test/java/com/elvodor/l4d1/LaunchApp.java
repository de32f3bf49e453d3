/*
 * Builds the launcher on an 800 by 400 landscape, medium-density screen with native graphics, so
 * real pixels can be drawn. After the looper settles, the decor view is walked to print texts,
 * then measured, laid out and drawn into an ARGB bitmap that is written as a PNG.
 */
package com.elvodor.l4d1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: LauncherActivity through create, start and resume as its launcher icon does;
 * prints the text of every visible view and saves a screenshot to target/launcher.png. Run by
 * name: mvn test -Dtest=LaunchApp (add -Dgpu.renderer="Adreno (TM) 650" for a GPU).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idling the main looper first lets posted setup work finish, so the printout and the
        // picture show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(root);
        // EXACTLY specs match the configured 800 by 400 dp screen. At mdpi one dp is one pixel, so
        // the bitmap is the same size as the layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 400);
        Bitmap shot = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/launcher.png");
        // PNG is lossless, so the quality value of 100 has no effect. The target directory must
        // already exist, or opening the stream throws.
        try (FileOutputStream os = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * A hidden view is skipped together with all its children. Only text views with non-empty text
     * are printed, depth first in child order.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
