/*
 * Helpers that drive the app the way a user would. start installs the host stubs and builds
 * DashBoard through its full lifecycle, and it must come first. next builds, from the last intent
 * a screen started, the activity that intent names. await polls a condition, idling the main
 * looper, until it holds or a minute passes.
 */
package jn.jmobilemediaapp.musicplayer.tone;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Activity.DashBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs a job from the start as a user would: DashBoard first, then each screen it opens. */
public final class Jobs {

    private Jobs() {
    }

    /** The host's part done, DashBoard started and its service connected. */
    public static DashBoard start() throws Exception {
        Host.install();
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class).setup().get();
        // Idling runs work that DashBoard posted during setup, such as its service connection.
        shadowOf(Looper.getMainLooper()).idle();
        return dashBoard;
    }

    /** Starts the screen that {@code from} asked for last, checking that it is a {@code type}. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Reading the next started intent consumes it, so each started screen can be taken only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until {@code done} holds, while background work goes on. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The wait is capped at 60 seconds; if the condition never holds, the final check fails
        // with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms sleep gives background threads time to progress between idles.
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
