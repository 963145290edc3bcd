/*
 * Keeps the bound MusicService in a static field that every screen shares. ServiceBinder sets it
 * when a bind connects, and it is cleared when the service disconnects or the last bound activity
 * unbinds. Every playback method forwards to that service when it is set and otherwise returns a
 * fixed default. A screen must therefore call bindToService and wait for its callback before
 * commands take effect. The playlist helpers skip the service and work on the media store through
 * the caller's ContentResolver.
 */
package jn.jmobilemediaapp.musicplayer.tone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.WeakHashMap;

import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;

/**
 * The screens' way to the MusicService. Until a screen has bound the service, the getters answer
 * "nothing playing" (null, 0, -1, false) and the commands do nothing.
 */
public class MusicPlayer {

    /**
     * Shared by all screens; null before the first connection and after the last unbind.
     */
    private static MusicService service;

    /** The connection of every bound activity; the service is let go when the last one unbinds. */
    private static final WeakHashMap<Context, ServiceBinder> connections = new WeakHashMap<>();

    /**
     * Binds the activity to the service (creating it when needed); callback hears of the
     * connection after MusicPlayer has taken the service.
     */
    public static void bindToService(Activity activity, ServiceConnection callback) {
        // A new ServiceBinder is made for each call and kept only when bindService accepts the
        // bind, so a refused bind leaves nothing for unbindFromService to undo.
        ServiceBinder binder = new ServiceBinder(callback);
        if (activity.bindService(new Intent(activity, MusicService.class), binder, Context.BIND_AUTO_CREATE)) {
            // A second bind from the same activity replaces the first entry, and only the newer
            // binder is unbound later. Because the map holds its keys weakly, an activity that is
            // collected without unbinding drops out of it.
            connections.put(activity, binder);
        }
    }

    public static void unbindFromService(Activity activity) {
        // An activity that never bound, or has already unbound, is not in the map, and nothing
        // happens.
        ServiceBinder binder = connections.remove(activity);
        if (binder != null) {
            activity.unbindService(binder);
            // Activities that are still bound keep the service reachable; only the last unbind
            // drops it.
            if (connections.isEmpty()) {
                service = null;
            }
        }
    }

    public static void addStateListener(MusicService.StateListener listener) {
        // A listener added before the service connects is dropped, not queued, so it must be added
        // after the connection callback.
        if (service != null) {
            service.addListener(listener);
        }
    }

    public static void removeStateListener(MusicService.StateListener listener) {
        if (service != null) {
            service.removeListener(listener);
        }
    }

    /**
     * Plays the list from position. sourceId and sourceType name the list the ids come from; the
     * queue does not keep them.
     */
    public static void playAll(Context context, long[] list, int position, long sourceId,
                               MediaUtils.MediaType sourceType, boolean forceShuffle) {
        // Unlike the getters, which return defaults, commands sent before binding are lost without
        // notice.
        if (service != null) {
            service.playAll(list, position, forceShuffle);
        }
    }

    /** Takes the songs out of the queue; the playing song keeps its place. */
    public static void removeTracks(long[] ids) {
        if (service != null) {
            service.removeTracks(ids);
        }
    }

    /** Applies the equalizer screen's saved settings to the playing sound. */
    public static void applyEqualizer() {
        if (service != null) {
            service.applyEqualizer();
        }
    }

    /** Appends the songs to the queue. */
    public static void addToQueue(Context context, long[] list, long sourceId, MediaUtils.MediaType sourceType) {
        if (service != null) {
            service.addToQueue(list);
        }
    }

    /** Loads an audio file by path; play() starts it. */
    public static void open(String path) {
        if (service != null) {
            service.open(path);
        }
    }

    public static void play() {
        if (service != null) {
            service.play();
        }
    }

    public static void playOrPause() {
        if (service != null) {
            service.playOrPause();
        }
    }

    public static void reset() {
        if (service != null) {
            service.reset();
        }
    }

    public static void seekTo(int position) {
        if (service != null) {
            service.seekTo(position);
        }
    }

    public static boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    /** Milliseconds into the current track. */
    public static long getPosition() {
        return service != null ? service.getPosition() : 0;
    }

    /** The current track's length in milliseconds, 0 when none is loaded. */
    public static long getDuration() {
        return service != null ? service.getDuration() : 0;
    }

    public static String getTrackName() {
        return service != null ? service.getTrackName() : null;
    }

    public static String getArtistName() {
        return service != null ? service.getArtistName() : null;
    }

    public static long getCurrentAlbumId() {
        return service != null ? service.getAlbumId() : -1;
    }

    public static long getCurrentAudioId() {
        return service != null ? service.getAudioId() : -1;
    }

    /** The player's audio session, 0 (no session) before the service is bound. */
    public static int getAudioSessionId() {
        return service != null ? service.getAudioSessionId() : 0;
    }

    public static long[] getQueue() {
        // Returns a fresh empty array rather than null, so callers can loop over it without a
        // check.
        return service != null ? service.getQueue() : new long[0];
    }

    public static void moveQueueItem(int from, int to) {
        if (service != null) {
            service.moveQueueItem(from, to);
        }
    }

    /** Fixes where the next skip goes (the shuffle pick included) before skipToNext. */
    public static void prepareNext() {
        if (service != null) {
            service.prepareNext();
        }
    }

    /** The mini player's name for prepareNext. */
    public static void prepareSkip() {
        prepareNext();
    }

    public static void skipToNext() {
        if (service != null) {
            service.skipToNext();
        }
    }

    /**
     * Goes to the previous track; unless force is set, a track played past its first seconds
     * restarts instead.
     */
    public static void playPrevious(Context context, boolean force) {
        if (service != null) {
            service.playPrevious(force);
        }
    }

    public static void toggleShuffle() {
        if (service != null) {
            service.toggleShuffle();
        }
    }

    public static void toggleRepeat() {
        if (service != null) {
            service.toggleRepeat();
        }
    }

    /** MusicService.SHUFFLE_NONE (0) or SHUFFLE_NORMAL (1). */
    public static int getShuffleMode() {
        return service != null ? service.getShuffleMode() : MusicService.SHUFFLE_NONE;
    }

    /** MusicService.REPEAT_NONE (0), REPEAT_CURRENT (1) or REPEAT_ALL (2). */
    public static int getRepeatMode() {
        return service != null ? service.getRepeatMode() : MusicService.REPEAT_NONE;
    }

    /**
     * Creates a media store playlist and returns its id, or -1 when the name is empty, the media
     * store already holds a playlist of that name, or the insert fails.
     */
    public static long createPlaylist(Context context, String name) {
        // A null or empty name returns -1 without touching the media store.
        if (name == null || name.isEmpty()) {
            return -1;
        }
        ContentResolver resolver = context.getContentResolver();
        // Counts the playlists that already have exactly this name; a null cursor skips the check
        // and the insert goes ahead.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = ?",
                new String[]{name}, null);
        if (cursor != null) {
            boolean taken = cursor.getCount() > 0;
            cursor.close();
            if (taken) {
                return -1;
            }
        }
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // The new playlist's id is the last path segment of the returned row uri; a failed insert
        // gives a null uri and -1.
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    /** Appends the songs to the end of the media store playlist and says so in a toast. */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        // The member rows of this playlist on the external volume.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                null, null, null);
        if (cursor != null) {
            // The current member count becomes the first play order, so new songs follow the
            // existing ones. For example, a playlist of 3 gives three new ids the orders 3, 4 and
            // 5. A null cursor starts the orders at 0.
            base = cursor.getCount();
            cursor.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues(2);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // bulkInsert returns the number of rows it inserted, and the toast reports that number; an
        // empty ids array reports 0.
        int added = resolver.bulkInsert(uri, values);
        Toast.makeText(context, context.getString(R.string.added_to_playlist, added), Toast.LENGTH_SHORT).show();
    }

    /** Takes the service from the binder, then passes the connection on to the activity. */
    private static final class ServiceBinder implements ServiceConnection {
        private final ServiceConnection callback;

        ServiceBinder(ServiceConnection callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a same-process LocalBinder yields the service; any other binder leaves the
            // field as it was, but the callback still runs.
            if (binder instanceof MusicService.LocalBinder) {
                service = ((MusicService.LocalBinder) binder).getService();
            }
            // service is set before this call, so the activity can already use MusicPlayer inside
            // its onServiceConnected.
            callback.onServiceConnected(name, binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service is dropped for every screen, although their entries in connections stay
            // until each one unbinds.
            service = null;
            callback.onServiceDisconnected(name);
        }
    }
}
