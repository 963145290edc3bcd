/*
 * Builds and resumes DashBoard after the host setup, lets queued main-thread work finish, then
 * forces a 1080 by 1920 measure, layout and draw of the window's decor view into one bitmap. The
 * PNG and the depth-first text walk both read that same laid-out tree, so they show the same
 * state.
 */
package jn.jmobilemediaapp.musicplayer.tone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Activity.DashBoard;

/**
 * The start: launches the real DashBoard (with the real Myapplication) under Robolectric, the
 * host's parts registered, drives nothing, writes what the screen shows to target/dashboard.png
 * and prints the visible texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come before the build, since setup() runs the activity's creation and resume, which
        // would otherwise find no providers, permissions or bound service.
        Host.install();
        DashBoard activity = Robolectric.buildActivity(DashBoard.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Forced to the bitmap's size so the drawing fills exactly the pixels that are written.
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/dashboard.png");
        // The relative path resolves against the working directory, and a missing target folder
        // makes this throw FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        System.out.println("Visible texts:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
