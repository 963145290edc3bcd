/*
 * Static helpers shared by the song lists and players: media store URIs, time and colour
 * formatting, sharing, and deletion of songs from storage, the media store and the play queue.
 * deleteTracks has an order to keep: it reads the file paths before deleting the rows that hold
 * them.
 */
package jn.jmobilemediaapp.musicplayer.tone.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;

/**
 * Helpers around the media store and the song lists.
 */
public class MediaUtils {

    /** The kind of list a queue is started from; the song lists start theirs from no such list. */
    public enum MediaType {
        NA
    }

    /**
     * Album art is addressed by appending the album id to this base, so album 42 gives
     * .../albumart/42.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /** Storage access is asked for at run time from Android 6.0 on. */
    public static boolean isRuntimePermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on; e.g. 65 gives "1:05". */
    public static String formatTime(Context context, long seconds) {
        // The device locale formats the digits.
        Locale locale = context.getResources().getConfiguration().locale;
        long hours = seconds / 3600;
        if (hours > 0) {
            // For 3725 s, hours is 1, minutes is 3725/60 % 60 = 2 and seconds is 5, giving
            // "1:02:05"; below one hour minutes are not wrapped, so 3599 gives "59:59".
            return String.format(locale, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(locale, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The icon colour for a background of this colour: white on a dark colour, black on a light
     * one (by the colour's perceived brightness).
     */
    public static int adjustColor(int color) {
        // The weights sum to 1, so brightness lies in 0..1, and alpha is ignored. Pure red gives
        // 0.299 (white icon), yellow gives 0.886 (black) and grey 128 gives about 0.502 (black).
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** The system's audio effects screen, or null when the device has none. */
    public static ResolveInfo findSystemEqualizer(Context context) {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        // Flags 0 apply no extra filtering to the match.
        return context.getPackageManager().resolveActivity(intent, 0);
    }

    /** A new file name from the prefix and the current time, e.g. "audiomix_20240131_142501". */
    public static String createFileName(String prefix) {
        // Locale.US keeps the digits ASCII on every device; names change only once per second, so
        // two calls in the same second with one prefix give the same name.
        return prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** Offers the song with this media store id to the apps that take audio. */
    public static void shareTrack(Context context, long id) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // The stream is a content URI for the media store row (id 42 is appended to the audio
        // media URI), so receivers read it through the resolver, not as a file path.
        intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        context.startActivity(Intent.createChooser(intent, "Share Sound File"));
    }

    /** Deletes the songs' files and then their media store rows, and takes them out of the queue. */
    public static void deleteTracks(Context context, long[] ids) {
        StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] selectionArgs = new String[ids.length];
        // Uses the same "_id IN (?,…)" building as SongLoader.loadQueue, one placeholder per id.
        for (int i = 0; i < ids.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs[i] = String.valueOf(ids[i]);
        }
        selection.append(")");

        ContentResolver resolver = context.getContentResolver();
        // Paths must be read before the rows are deleted, because the DATA column is their only
        // source here.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, selection.toString(), selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Removes the file of each row that matched; ids without a row have no path and
                // are passed over.
                new File(cursor.getString(0)).delete();
            }
            cursor.close();
        }
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection.toString(), selectionArgs);
        // Last, the ids leave the player's queue, so it no longer refers to the rows just removed.
        MusicPlayer.removeTracks(ids);
    }

    /**
     * Takes the song out of the stored playlist; the song itself stays. An automatic playlist
     * (a negative id such as PlaylistRepository.LAST_ADDED_ID) is not stored, so nothing is taken
     * out of it.
     */
    public static void removeFromPlaylist(Context context, long songId, long playlistId) {
        // Negative ids never reach the provider, because no members table exists for them.
        if (playlistId < 0) {
            return;
        }
        // Every member row with this audio id is deleted, so a song listed twice in one playlist
        // leaves it entirely.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(songId)});
    }
}
