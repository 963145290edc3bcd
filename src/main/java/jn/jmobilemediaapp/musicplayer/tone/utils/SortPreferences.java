/*
 * Wraps the default shared preferences so that the library's list settings are read and written
 * under fixed keys. Getters fall back to defaults when a key was never written: the media store's
 * default A-Z order for albums and artists, and true for both booleans. Setters use apply, so the
 * write is queued to disk in the background, while a getter called right after in the same process
 * already sees the new value.
 */
package jn.jmobilemediaapp.musicplayer.tone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

/**
 * The library's stored list choices: the album and artist sort orders (media store ORDER BY
 * clauses, as the fragments' sort menus store them) and whether auto playlists are shown.
 */
public class SortPreferences {

    /**
     * Changing one of these key strings leaves values already stored under the old key unread, and
     * users fall back to the default.
     */
    public static final String ALBUM_SORT_ORDER = "album_sort_order";
    public static final String ARTIST_SORT_ORDER = "artist_sort_order";
    public static final String SHOW_AUTO_PLAYLIST = "show_auto_playlist";
    public static final String CLOSE_ON_ART_TAP = "needs_rationale";

    /** The default orders, A-Z. */
    private static final String ALBUM_A_Z = MediaStore.Audio.Albums.DEFAULT_SORT_ORDER;
    private static final String ARTIST_A_Z = MediaStore.Audio.Artists.DEFAULT_SORT_ORDER;

    private final SharedPreferences preferences;

    private SortPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Reads and writes the app's default preferences, the ones Myapplication.getPreferences gives. */
    public static SortPreferences getInstance(Context context) {
        // Builds a new wrapper on every call, so callers need not hold one. Passing the
        // application context means a short-lived activity given as context is not kept alive by
        // the wrapper.
        return new SortPreferences(context.getApplicationContext());
    }

    public String getAlbumSortOrder() {
        // The stored string is returned as given, to be used as an ORDER BY clause, so whatever
        // setAlbumSortOrder last stored reaches the query.
        return preferences.getString(ALBUM_SORT_ORDER, ALBUM_A_Z);
    }

    public void setAlbumSortOrder(String order) {
        preferences.edit().putString(ALBUM_SORT_ORDER, order).apply();
    }

    public String getArtistSortOrder() {
        return preferences.getString(ARTIST_SORT_ORDER, ARTIST_A_Z);
    }

    public void setArtistSortOrder(String order) {
        preferences.edit().putString(ARTIST_SORT_ORDER, order).apply();
    }

    public boolean isAutoPlaylistsShown() {
        return preferences.getBoolean(SHOW_AUTO_PLAYLIST, true);
    }

    public void setAutoPlaylistsShown(boolean shown) {
        preferences.edit().putBoolean(SHOW_AUTO_PLAYLIST, shown).apply();
    }

    /** Whether the now-playing art closes that screen when tapped; on unless switched off in SettingsActivity. */
    public boolean closesOnArtTap() {
        return preferences.getBoolean(CLOSE_ON_ART_TAP, true);
    }
}
