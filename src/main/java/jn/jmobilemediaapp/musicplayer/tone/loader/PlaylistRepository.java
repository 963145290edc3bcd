/*
 * Builds the playlists the screens show and the songs of each, joining the media store's stored
 * playlists with one computed playlist of recently added music. getPlaylists counts each
 * playlist's songs by loading them through getPlaylistSongs. That method routes LAST_ADDED_ID to a
 * date query and every other id to the playlist's members table. Both go through SongLoader.query,
 * so all songs come back in the same shape.
 */
package jn.jmobilemediaapp.musicplayer.tone.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.i.PlaylistInfo;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;

/**
 * The media store's playlists and their songs, plus the automatic "last added" playlist, which
 * the media store's own DATE_ADDED gives.
 */
public class PlaylistRepository {

    /** Id of the "last added" playlist; -1 already marks a missing playlist (PlaylistInfo()). */
    public static final long LAST_ADDED_ID = -2;
    /** Music added within this many seconds (four weeks) counts as last added. */
    public static final long LAST_ADDED_SECONDS = 4 * 7 * 24 * 60 * 60;

    /**
     * The "last added" playlist first when withAutoPlaylists and it holds songs, then the media
     * store's playlists by name. position is the index in the returned list.
     */
    public static List<PlaylistInfo> getPlaylists(Context context, boolean withAutoPlaylists) {
        List<PlaylistInfo> playlists = new ArrayList<>();
        if (withAutoPlaylists) {
            // The count comes from loading the songs themselves; when nothing is that recent, the
            // automatic playlist is left out entirely.
            int count = getLastAdded(context).size();
            if (count > 0) {
                // The path and date slots get "" and -1 because this playlist has no stored row,
                // and its position is 0 because it is always added first.
                playlists.add(new PlaylistInfo(LAST_ADDED_ID, context.getString(R.string.last_added), "", -1, 0, count));
            }
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME,
                        MediaStore.Audio.Playlists.DATA, MediaStore.Audio.Playlists.DATE_ADDED},
                null, null, MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // position is the list size before this add, so the first stored playlist gets 1
                // when the automatic one is present and 0 otherwise.
                playlists.add(new PlaylistInfo(id, cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                        playlists.size(), getPlaylistSongs(context, id).size()));
            }
            cursor.close();
        }
        return playlists;
    }

    /**
     * The playlist's songs in play order; for LAST_ADDED_ID the last added music, newest first.
     */
    public static ArrayList<Song> getPlaylistSongs(Context context, long playlistId) {
        if (playlistId == LAST_ADDED_ID) {
            return getLastAdded(context);
        }
        // The members table is read with AUDIO_ID as the id column, so each Song carries the audio
        // id, not the member row's own id.
        return SongLoader.query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    private static ArrayList<Song> getLastAdded(Context context) {
        // DATE_ADDED is in seconds, so the current milliseconds are divided by 1000 first; with
        // now at 3,000,000 s the cutoff is 3,000,000 − 2,419,200 = 580,800.
        long since = System.currentTimeMillis() / 1000 - LAST_ADDED_SECONDS;
        return SongLoader.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DATE_ADDED + " > ?",
                new String[]{String.valueOf(since)}, MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }
}
