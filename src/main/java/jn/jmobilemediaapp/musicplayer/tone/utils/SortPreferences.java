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

    public static final String ALBUM_SORT_ORDER = "album_sort_order";
    public static final String ARTIST_SORT_ORDER = "artist_sort_order";
    public static final String SHOW_AUTO_PLAYLIST = "show_auto_playlist";
    public static final String NEEDS_RATIONALE = "needs_rationale";

    /** Album orders: A-Z (the default), Z-A, by artist, most songs first, newest first. */
    public static final String ALBUM_A_Z = MediaStore.Audio.Albums.DEFAULT_SORT_ORDER;
    public static final String ALBUM_Z_A = ALBUM_A_Z + " DESC";
    public static final String ALBUM_ARTIST = MediaStore.Audio.Albums.ARTIST;
    public static final String ALBUM_NUMBER_OF_SONGS = MediaStore.Audio.Albums.NUMBER_OF_SONGS + " DESC";
    public static final String ALBUM_YEAR = MediaStore.Audio.Albums.FIRST_YEAR + " DESC";

    /** Artist orders: A-Z (the default), Z-A, most songs first, most albums first. */
    public static final String ARTIST_A_Z = MediaStore.Audio.Artists.DEFAULT_SORT_ORDER;
    public static final String ARTIST_Z_A = ARTIST_A_Z + " DESC";
    public static final String ARTIST_NUMBER_OF_SONGS = MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " DESC";
    public static final String ARTIST_NUMBER_OF_ALBUMS = MediaStore.Audio.Artists.NUMBER_OF_ALBUMS + " DESC";

    private final SharedPreferences preferences;

    private SortPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Reads and writes the app's default preferences, the ones Myapplication.getPreferences gives. */
    public static SortPreferences getInstance(Context context) {
        return new SortPreferences(context.getApplicationContext());
    }

    public String getAlbumSortOrder() {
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
    public boolean needsRationale() {
        return preferences.getBoolean(NEEDS_RATIONALE, true);
    }
}
