package jn.jmobilemediaapp.musicplayer.tone.h;

/**
 * A screen that hears of the music service's changes (BaseActivity passes them on).
 */
public interface MusicStateListener {
    /**
     * The current track has changed, or it started or paused.
     */
    void onTrackChanged();

    /**
     * The queue has changed.
     */
    void onQueueChanged();

    /**
     * The shuffle or repeat mode has changed.
     */
    void onModesChanged();
}
