/*
 * Callback through which a playlist list reports a tapped row, passing the activity and the values
 * its detail screen opens with.
 */
package jn.jmobilemediaapp.musicplayer.tone.g;

import android.app.Activity;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Hears of a tapped playlist row, with what its detail screen is opened with.
 */
public interface PlaylistClickListener {
    /**
     * Called once per tap, with the row's values as listed.
     */
    void onPlaylistClick(Activity activity, String action, long albumId, String name, int foregroundColor, long playlistId, ArrayList<Pair> pairs);
}
