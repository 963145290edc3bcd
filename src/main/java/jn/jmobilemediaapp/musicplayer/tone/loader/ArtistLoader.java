/*
 * Reads every artist row from the media store's artists table into ArtistInfo objects. The rows
 * come back in the order of the clause that the sort preference stores.
 */
package jn.jmobilemediaapp.musicplayer.tone.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.model.ArtistInfo;
import jn.jmobilemediaapp.musicplayer.tone.utils.SortPreferences;

/**
 * Loads the media store's artists.
 */
public class ArtistLoader {

    /**
     * Every artist, in the order stored in SortPreferences (an ORDER BY clause of the artists
     * table).
     */
    public static List<ArtistInfo> getAllArtists(Context context) {
        List<ArtistInfo> artists = new ArrayList<>();
        // Cursor positions follow this projection: 0 is the id, 1 the name, 2 the album count and
        // 3 the track count.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                null, null, SortPreferences.getInstance(context).getArtistSortOrder());
        // A null cursor gives an empty list rather than an exception.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The album count comes before the track count, matching ArtistInfo's constructor
                // order of albumCount and then songCount.
                artists.add(new ArtistInfo(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            }
            cursor.close();
        }
        return artists;
    }
}
