package jn.jmobilemediaapp.musicplayer.tone.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import jn.jmobilemediaapp.musicplayer.tone.Activity.EqualizerActivity;
import jn.jmobilemediaapp.musicplayer.tone.Activity.PlayerActivity;

/**
 * Opens the screens that the menus and buttons lead to.
 */
public class SettingsLauncher {

    /** The system's settings page of this app (permissions, storage, notifications). */
    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /** The equalizer; it works on the player's current audio session. */
    public static void openEqualizer(Activity activity) {
        activity.startActivity(new Intent(activity, EqualizerActivity.class));
    }

    /** The library, where the songs are listed to pick from. */
    public static void openSearch(Activity activity) {
        activity.startActivity(new Intent(activity, PlayerActivity.class).setAction("navigate_library"));
    }
}
