package jn.jmobilemediaapp.musicplayer.tone.converter.callback;

/**
 * AudioConverter updates isLoaded() before calling either method.
 */
public interface FFmpegLoadListener {
    /**
     * On FFmpeg Library loaded
     */
    void onLoaded();

    /**
     * Failed to load the FFmpeg library
     */
    void onLoadFailed(Exception error);
}
