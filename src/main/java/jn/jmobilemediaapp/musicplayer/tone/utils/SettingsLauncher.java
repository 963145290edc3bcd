/*
 * Starts the settings, equalizer and library screens from whatever activity is showing, each as a
 * new activity on top of it. None of them passes extras or waits for a result, so the caller gets
 * nothing back when the screen closes.
 */
package jn.jmobilemediaapp.musicplayer.tone.utils;

import android.app.Activity;
import android.content.Intent;

import jn.jmobilemediaapp.musicplayer.tone.Activity.EqualizerActivity;
import jn.jmobilemediaapp.musicplayer.tone.Activity.PlayerActivity;
import jn.jmobilemediaapp.musicplayer.tone.Activity.SettingsActivity;

/**
 * Opens the screens that the menus and buttons lead to.
 */
public class SettingsLauncher {

    /** The app's settings. */
    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /** The equalizer; it works on the player's current audio session. */
    public static void openEqualizer(Activity activity) {
        activity.startActivity(new Intent(activity, EqualizerActivity.class));
    }

    /** The library, where the songs are listed to pick from. */
    public static void openSearch(Activity activity) {
        // The library has no activity of its own: PlayerActivity is started with the action
        // "navigate_library", so what it does with that action decides what is shown.
        activity.startActivity(new Intent(activity, PlayerActivity.class).setAction("navigate_library"));
    }
}
