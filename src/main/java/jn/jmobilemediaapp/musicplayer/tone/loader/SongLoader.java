/*
 * Turns media store rows into Song lists for the library, the player's queue, single lookups and
 * the app's saved-file folders. Each public method builds a selection and passes it to the private
 * query. That query fills in the media table's URI and id column and delegates to the
 * package-level query, which PlaylistRepository also uses for playlist members and recent songs.
 * Every call builds a fresh list, and nothing is cached.
 */
package jn.jmobilemediaapp.musicplayer.tone.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

/**
 * Loads songs from the media store: the library's music, the player's queue, one song by id or by
 * path, and the files that the cutter, mixer, merger and recorder saved, each screen into its own
 * folder.
 */
public class SongLoader {

    /** The song columns after the id column, in the order query reads them. */
    private static final String[] COLUMNS = {MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA};

    /**
     * The media store's music (rows marked IS_MUSIC) in title order, as Song.compareByTitle sorts.
     */
    public static ArrayList<Song> getAllSongs(Context context) {
        // No sort order is passed because the list is sorted in memory right after, by Song's own
        // ordering.
        ArrayList<Song> songs = query(context, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        Collections.sort(songs);
        return songs;
    }

    /**
     * The queue's songs in queue order. Ids the media store no longer holds are left out. The
     * media store's DURATION goes into both trackNumber and duration.
     */
    public static List<Song> loadQueue(Context context) {
        long[] queue = MusicPlayer.getQueue();
        List<Song> songs = new ArrayList<>();
        // Returning here means no query is ever made with an empty IN list.
        if (queue.length == 0) {
            return songs;
        }
        StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] selectionArgs = new String[queue.length];
        // Adds one placeholder per id; for example, queue [7,3,7] gives "_id IN (?,?,?)" with the
        // args "7", "3" and "7".
        for (int i = 0; i < queue.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs[i] = String.valueOf(queue[i]);
        }
        selection.append(")");

        // Rows come back in the provider's order, not the queue's, so they are indexed by id and
        // then read back in queue order.
        LongSparseArray<Song> byId = new LongSparseArray<>();
        for (Song song : query(context, selection.toString(), selectionArgs, null)) {
            byId.put(song.id, song);
        }
        // Walking the queue keeps its order and its repeats: [7,3,7] gives song 7, song 3, song 7,
        // with the same Song object twice. An id with no row is skipped, so the result can be
        // shorter than the queue.
        for (long id : queue) {
            Song song = byId.get(id);
            if (song != null) {
                songs.add(song);
            }
        }
        return songs;
    }

    /**
     * The song with this media store id, or the placeholder Song() when there is none.
     */
    public static Song getSong(Context context, long id) {
        return first(query(context, MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)}, null));
    }

    /**
     * The song whose file is at path, or the placeholder Song() when the media store has no row
     * for it.
     */
    public static Song loadSong(String path, Context context) {
        return first(query(context, MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null));
    }

    /** Parts cut out of songs (the cutter saves into Myapplication.trimmedDir). */
    public static ArrayList<Song> getTrimmedFiles(Context context) {
        return getFilesIn(context, Myapplication.trimmedDir);
    }

    /** Mixes (MixingActivity saves into Myapplication.outputDir). */
    public static ArrayList<Song> getMixedFiles(Context context) {
        return getFilesIn(context, Myapplication.outputDir);
    }

    /** Merges (MergingNow saves into Myapplication.mergedDir). */
    public static ArrayList<Song> getMergedFiles(Context context) {
        return getFilesIn(context, Myapplication.mergedDir);
    }

    /** Recordings (the recorder saves into Myapplication.recordedDir). */
    public static ArrayList<Song> getRecordedFiles(Context context) {
        return getFilesIn(context, Myapplication.recordedDir);
    }

    /**
     * The media store's files under folder, newest first. The four folders are siblings, so a
     * file is listed under one of them only.
     */
    private static ArrayList<Song> getFilesIn(Context context, String folder) {
        // The "/%" after the folder path matches files at any depth below that folder; makeFolder
        // returns paths without a trailing slash, so exactly one slash joins them.
        return query(context, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{folder + "/%"},
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    private static Song first(ArrayList<Song> songs) {
        // An empty result gives a new Song() rather than null, so callers need no null check; when
        // several rows match, the first wins.
        return songs.isEmpty() ? new Song() : songs.get(0);
    }

    /**
     * The matching rows as songs. The media store's DURATION (milliseconds) goes into both
     * trackNumber and duration, where the screens read a song's length.
     */
    private static ArrayList<Song> query(Context context, String selection, String[] selectionArgs, String sortOrder) {
        // Fixes the media table and its _ID column, so only the selection, arguments and order
        // vary.
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                selection, selectionArgs, sortOrder);
    }

    /**
     * The same from another table of songs (e.g. a playlist's members), whose song id is in
     * idColumn.
     */
    static ArrayList<Song> query(Context context, Uri uri, String idColumn, String selection,
                                 String[] selectionArgs, String sortOrder) {
        // Position 0 is the caller's id column and positions 1 to 7 are COLUMNS in order, so the
        // cursor indices below must change with COLUMNS: 6 is DURATION and 7 is DATA.
        String[] projection = new String[COLUMNS.length + 1];
        projection[0] = idColumn;
        System.arraycopy(COLUMNS, 0, projection, 1, COLUMNS.length);
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // DURATION is read once and passed twice; the last two constructor arguments are
                // fixed at 0 and an empty string for every song.
                int duration = cursor.getInt(6);
                songs.add(new Song(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        duration, duration, cursor.getString(7), 0, ""));
            }
            // Closed after every row has been copied into its own Song.
            cursor.close();
        }
        return songs;
    }
}
