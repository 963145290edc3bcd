package jn.jmobilemediaapp.musicplayer.tone.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;

/**
 * Loads the songs of the player's queue.
 */
public class SongLoader2 {

    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA};

    /**
     * The queue's songs in queue order. Ids the media store no longer holds are left out. The
     * media store's DURATION goes into both trackNumber and duration.
     */
    public static List<Song> loadSongs(Context context) {
        long[] queue = MusicPlayer.getQueue();
        List<Song> songs = new ArrayList<>();
        if (queue.length == 0) {
            return songs;
        }
        StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] selectionArgs = new String[queue.length];
        for (int i = 0; i < queue.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs[i] = String.valueOf(queue[i]);
        }
        selection.append(")");

        LongSparseArray<Song> byId = new LongSparseArray<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, selection.toString(), selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int duration = cursor.getInt(6);
                byId.put(cursor.getLong(0), new Song(cursor.getLong(0), cursor.getLong(1),
                        cursor.getLong(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), duration, duration, cursor.getString(7), 0, ""));
            }
            cursor.close();
        }
        for (long id : queue) {
            Song song = byId.get(id);
            if (song != null) {
                songs.add(song);
            }
        }
        return songs;
    }
}
