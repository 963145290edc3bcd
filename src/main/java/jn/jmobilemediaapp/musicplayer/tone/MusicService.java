/*
 * Holds a queue of media store audio ids with a current position. Each id is resolved by a media
 * store query into a file path, title, artist and album id, and then played on a single
 * MediaPlayer that is prepared synchronously. Skips, completion and previous go through
 * nextPosition and previousPosition, which apply the shuffle and repeat modes. prepareNext can fix
 * the next choice ahead of a skip, until any change to the queue or the modes clears it. Every
 * state change ends in one of three notify methods, and the track one also posts or cancels the
 * playback notification.
 */
package jn.jmobilemediaapp.musicplayer.tone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jn.jmobilemediaapp.musicplayer.tone.Activity.PlayerActivity;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

/**
 * Plays the queue, a list of media store audio ids of which one is the current track, on one
 * MediaPlayer. Screens bind it in the same process (LocalBinder) and drive it through MusicPlayer;
 * every change is told to the StateListeners on the thread that made it.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * The toggles move shuffleMode only between these two values.
     */
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    private static final String TAG = "MusicService";

    /**
     * A single notification id, so each update replaces the previous notification and cancel
     * removes it.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * A restart of the current track, rather than a step back, when previous is asked for past
     * this point (milliseconds).
     */
    private static final int RESTART_THRESHOLD = 3000;

    /**
     * load reads the cursor by index in this order, so any change here must match it: 0 id, 1
     * path, 2 title, 3 artist, 4 album id.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID};

    /**
     * Told about changes to what is playing, to the queue and to the shuffle and repeat modes.
     */
    public interface StateListener {
        /** The current track changed, or it started or paused. */
        void onMetaChanged();

        /** The queue changed. */
        void onPlaylistChanged();

        /** The shuffle or repeat mode changed. */
        void onServiceStateChanged();
    }

    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * The notify methods call these in the order they were added. A listener added twice is called
     * twice, and removeListener takes out one entry.
     */
    private final List<StateListener> listeners = new ArrayList<>();
    private final Random random = new Random();

    /**
     * Created once in onCreate and reused for every track through the reset in load; released only
     * in onDestroy.
     */
    private MediaPlayer player;
    /** Shapes the player's sound with the equalizer screen's saved settings, from the first start on. */
    private Equalizer equalizer;
    /** Whether the player holds a prepared track, the only state that can start, seek or report a duration. */
    private boolean prepared;

    private final List<Long> queue = new ArrayList<>();
    /**
     * Index of the current track in queue. It is -1 when nothing from the queue is current, and
     * removeTracks can lower it to -1 when it removes the first entries.
     */
    private int queuePosition = -1;
    /** The position prepareNext chose for the next skip, or -1 when none is chosen. */
    private int preparedNext = -1;
    private int shuffleMode = SHUFFLE_NONE;
    private int repeatMode = REPEAT_NONE;

    /**
     * The loaded track's metadata, cleared at the start of every load; audioId stays -1 for a file
     * the media store does not know.
     */
    private long audioId = -1;
    private long albumId = -1;
    private String trackName;
    private String artistName;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // Every finished track comes back to onCompletion on this service.
        player.setOnCompletionListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The Equalizer exists only after the first start, so it may still be null here.
        if (equalizer != null) {
            equalizer.release();
        }
        player.release();
        super.onDestroy();
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes the ids the queue and plays the one at position; forceShuffle turns shuffle on first.
     */
    public void playAll(long[] list, int position, boolean forceShuffle) {
        // The old queue is replaced, and position must index the new list because playPosition
        // reads queue.get(position).
        queue.clear();
        for (long id : list) {
            queue.add(id);
        }
        // forceShuffle can only turn shuffle on, never off, and the repeat mode is left as it is.
        if (forceShuffle) {
            shuffleMode = SHUFFLE_NORMAL;
            notifyState();
        }
        notifyQueue();
        playPosition(position);
    }

    /**
     * Loads a file by its path, not yet started. A file the media store knows becomes the whole
     * queue; any other file plays alone under its file name, with an empty queue.
     */
    public void open(String path) {
        queue.clear();
        queuePosition = -1;
        preparedNext = -1;
        load(MediaStore.Audio.Media.DATA, path, path);
        // audioId is -1 when no media store row matched, which leaves the queue empty and
        // queuePosition at -1.
        if (audioId != -1) {
            queue.add(audioId);
            queuePosition = 0;
        }
        notifyMeta();
        notifyQueue();
    }

    /**
     * Takes the ids out of the queue. The current track keeps its place; when it is itself
     * removed, the track after it comes next.
     */
    public void removeTracks(long[] ids) {
        for (long id : ids) {
            int index;
            // The loop removes every copy of an id. For example, with queue A,B,C,D and C current
            // at 2, removing C moves queuePosition to 1, so the next skip takes position 2, which
            // is now D. Removing A instead also gives 1, which is still C.
            while ((index = queue.indexOf(id)) != -1) {
                queue.remove(index);
                if (index <= queuePosition) {
                    queuePosition--;
                }
            }
        }
        // A chosen next position may now point at a shifted or removed entry, so it is dropped.
        preparedNext = -1;
        notifyQueue();
    }

    /** Appends the ids to the queue; they play after the queue's current end. */
    public void addToQueue(long[] list) {
        for (long id : list) {
            queue.add(id);
        }
        preparedNext = -1;
        notifyQueue();
    }

    /** Moves one queue entry; the current track stays current at its new position. */
    public void moveQueueItem(int from, int to) {
        // Example: with queue A,B,C,D and B current at 1, moving 0 to 2 gives B,C,A,D. The second
        // branch then moves queuePosition to 0, which is still B.
        queue.add(to, queue.remove(from));
        if (queuePosition == from) {
            queuePosition = to;
        } else if (from < queuePosition && to >= queuePosition) {
            queuePosition--;
        } else if (from > queuePosition && to <= queuePosition) {
            queuePosition++;
        }
        preparedNext = -1;
        notifyQueue();
    }

    public long[] getQueue() {
        // Copies the ids out, so callers cannot change the queue itself.
        long[] list = new long[queue.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = queue.get(i);
        }
        return list;
    }

    public void play() {
        // Does nothing when no track is prepared or one is already playing, so listeners hear only
        // of a real start.
        if (prepared && !player.isPlaying()) {
            player.start();
            // The equalizer is created on the first start and applied again on each start, so
            // changed settings take effect.
            applyEqualizer();
            notifyMeta();
        }
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
            notifyMeta();
        }
    }

    public void playOrPause() {
        if (player.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /** Stops and empties the player; the queue stays. */
    public void reset() {
        // The track metadata and queuePosition are kept, so the getters still name the last track
        // while nothing is prepared.
        player.reset();
        prepared = false;
        notifyMeta();
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getPosition() {
        // Both getters return 0 until a track is prepared, so the player is never asked for a
        // position or duration while unprepared.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public String getTrackName() {
        return trackName;
    }

    public String getArtistName() {
        return artistName;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getAudioId() {
        return audioId;
    }

    /** Chooses now the position the next skip goes to, so the skip plays exactly that one. */
    public void prepareNext() {
        // Under shuffle this fixes the random pick. It stays until playPosition, or any change to
        // the queue or the modes, sets preparedNext back to -1.
        preparedNext = nextPosition();
    }

    /**
     * Plays the next track by the shuffle and repeat rules. At the end of the queue with repeat
     * off it stays on the last track and pauses.
     */
    public void skipToNext() {
        // A -1 from nextPosition means the end of the queue with repeat off.
        int next = preparedNext != -1 ? preparedNext : nextPosition();
        if (next == -1) {
            pause();
        } else {
            playPosition(next);
        }
    }

    /**
     * Plays the track before the current one by the shuffle and repeat rules; at the start of
     * the queue with repeat off the first track plays again. Unless forced, a track played past
     * its first seconds restarts instead.
     */
    public void playPrevious(boolean force) {
        // Example: at 5000 ms and not forced, the track restarts at 0; at 2000 ms it steps back.
        // play only starts the player when it is not already playing.
        if (!force && getPosition() > RESTART_THRESHOLD) {
            seekTo(0);
            play();
        } else if (!queue.isEmpty()) {
            // Reached only when the queue is not empty, so previousPosition always has an entry to
            // return.
            playPosition(previousPosition());
        }
    }

    /** Shuffle on or off; shuffle does not go with repeating the current track, which becomes repeat all. */
    public void toggleShuffle() {
        if (shuffleMode == SHUFFLE_NONE) {
            shuffleMode = SHUFFLE_NORMAL;
            // nextPosition tests REPEAT_CURRENT before shuffle, so shuffle with repeat-current
            // would never move; this switch keeps that from happening.
            if (repeatMode == REPEAT_CURRENT) {
                repeatMode = REPEAT_ALL;
            }
        } else {
            shuffleMode = SHUFFLE_NONE;
        }
        // A mode change can change the next position, so any prepared choice is dropped.
        preparedNext = -1;
        notifyState();
    }

    /** Repeat off, then all, then the current track; repeating the current track turns shuffle off. */
    public void toggleRepeat() {
        if (repeatMode == REPEAT_NONE) {
            repeatMode = REPEAT_ALL;
        } else if (repeatMode == REPEAT_ALL) {
            repeatMode = REPEAT_CURRENT;
            shuffleMode = SHUFFLE_NONE;
        } else {
            repeatMode = REPEAT_NONE;
        }
        preparedNext = -1;
        notifyState();
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /** A finished track goes on as a skip to the next one does. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = nextPosition();
        // At the end with repeat off, the player stays on the finished track and listeners are
        // told it has stopped.
        if (next == -1) {
            notifyMeta();
        } else {
            playPosition(next);
        }
    }

    /** The position after the current one, or -1 at the end of the queue with repeat off. */
    private int nextPosition() {
        // The checks run in order: repeat-current wins over shuffle, and shuffle wins over the
        // linear step. Example: with 3 tracks at position 2, REPEAT_ALL gives 0 and REPEAT_NONE
        // gives -1.
        if (queue.isEmpty()) {
            return -1;
        }
        if (repeatMode == REPEAT_CURRENT) {
            return queuePosition;
        }
        if (shuffleMode == SHUFFLE_NORMAL) {
            return otherRandomPosition();
        }
        if (queuePosition + 1 < queue.size()) {
            return queuePosition + 1;
        }
        return repeatMode == REPEAT_ALL ? 0 : -1;
    }

    private int previousPosition() {
        // At position 0, repeat all wraps to the last index, while repeat off stays at 0 and
        // replays the first track.
        if (repeatMode == REPEAT_CURRENT) {
            return queuePosition;
        }
        if (shuffleMode == SHUFFLE_NORMAL) {
            return otherRandomPosition();
        }
        if (queuePosition > 0) {
            return queuePosition - 1;
        }
        return repeatMode == REPEAT_ALL ? queue.size() - 1 : 0;
    }

    /** Any queue position but the current one; the current one when it is the only one. */
    private int otherRandomPosition() {
        if (queue.size() == 1) {
            return 0;
        }
        // Draws from size minus one slots and steps over the current position, so every other
        // position has the same chance. Example: with size 4 and current 1, the draws 0, 1 and 2
        // map to 0, 2 and 3.
        int position = random.nextInt(queue.size() - 1);
        return position >= queuePosition ? position + 1 : position;
    }

    private void playPosition(int position) {
        // The position is taken and any prepared choice cleared even when loading fails, so the
        // next skip moves on from this position.
        queuePosition = position;
        preparedNext = -1;
        // Looks up by media store id with no fallback path, so an id missing from the media store
        // loads nothing and the player stays stopped; listeners are told either way.
        if (load(MediaStore.Audio.Media._ID, String.valueOf(queue.get(position)), null)) {
            player.start();
            applyEqualizer();
        }
        notifyMeta();
    }

    /**
     * Loads the media store track whose column holds value into the player, prepared but not
     * started. A fallbackPath is played when the media store has no such track; without one
     * nothing is loaded. The caller tells the listeners.
     */
    private boolean load(String column, String value, String fallbackPath) {
        // Resets the player and all track fields first, so a failed load keeps nothing from the
        // previous track.
        player.reset();
        prepared = false;
        audioId = -1;
        albumId = -1;
        trackName = null;
        artistName = null;
        String path = fallbackPath;
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, column + " = ?", new String[]{value}, null);
        if (cursor != null) {
            // Only the first matching row is used; for a path lookup, its stored path replaces the
            // fallback.
            if (cursor.moveToFirst()) {
                audioId = cursor.getLong(0);
                path = cursor.getString(1);
                trackName = cursor.getString(2);
                artistName = cursor.getString(3);
                albumId = cursor.getLong(4);
            }
            cursor.close();
        }
        if (path != null) {
            // A file with no media store title is named by its file name.
            if (trackName == null) {
                trackName = new File(path).getName();
            }
            try {
                player.setDataSource(path);
                // prepare blocks until the file is ready, so a true return means the track can
                // start at once.
                player.prepare();
                prepared = true;
            } catch (IOException e) {
                Log.e(TAG, "Cannot play " + path, e);
            }
        }
        return prepared;
    }

    /** Applies the settings that the equalizer screen saved to the player's sound. */
    public void applyEqualizer() {
        SharedPreferences settings = Myapplication.getPreferences();
        if (equalizer == null) {
            // Created once, on the player's audio session, at priority 0.
            equalizer = new Equalizer(0, player.getAudioSessionId());
        }
        String properties = settings.getString("prefEqualizerSettings", null);
        // With no saved settings string, the band levels are left as they are; only the enabled
        // flag is set, and it is off by default.
        if (properties != null) {
            equalizer.setProperties(new Equalizer.Settings(properties));
        }
        equalizer.setEnabled(settings.getBoolean("prefUseEqualizer", false));
    }

    /** While a track plays, shows its title and artist; a tap opens Now Playing through the library. */
    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Pausing, finishing and resetting all call notifyMeta, so each of them removes the
        // notification here.
        if (!player.isPlaying()) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Notification channels exist only from Android O on; the channel is created on each call
        // before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, the same pending intent is updated in place
        // each time; FLAG_IMMUTABLE keeps it from being changed afterwards.
        Intent intent = new Intent(this, PlayerActivity.class).setAction("navigate_nowplaying");
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(trackName)
                .setContentText(artistName)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    private void notifyMeta() {
        // The notification is updated on every meta change, before the listeners run.
        updateNotification();
        for (StateListener listener : listeners) {
            listener.onMetaChanged();
        }
    }

    private void notifyQueue() {
        for (StateListener listener : listeners) {
            listener.onPlaylistChanged();
        }
    }

    private void notifyState() {
        for (StateListener listener : listeners) {
            listener.onServiceStateChanged();
        }
    }
}
