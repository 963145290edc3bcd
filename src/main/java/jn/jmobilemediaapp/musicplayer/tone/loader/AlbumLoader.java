/*
 * Reads every album row from the media store's albums table into AlbumInfo objects. The rows come
 * back in the order of the clause that the sort preference stores, for the album screens to show.
 */
package jn.jmobilemediaapp.musicplayer.tone.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.i.AlbumInfo;
import jn.jmobilemediaapp.musicplayer.tone.utils.SortPreferences;

/**
 * Loads the media store's albums.
 */
public class AlbumLoader {

    /**
     * Every album, in the order stored in SortPreferences (an ORDER BY clause of the albums table).
     */
    public static List<AlbumInfo> getAllAlbums(Context context) {
        List<AlbumInfo> albums = new ArrayList<>();
        // The projection fixes the cursor positions read below: 0 is the id, 1 the name, 2 the
        // first year and 3 the song count.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.FIRST_YEAR, MediaStore.Audio.Albums.NUMBER_OF_SONGS},
                null, null, SortPreferences.getInstance(context).getAlbumSortOrder());
        // A null cursor gives an empty list rather than an exception.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // AlbumInfo takes the year before the song count.
                albums.add(new AlbumInfo(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            }
            // Closed once every row has been copied into its own AlbumInfo.
            cursor.close();
        }
        return albums;
    }
}
