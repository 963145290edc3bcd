package jn.jmobilemediaapp.musicplayer.tone.converter.callback;

import java.io.File;

/**
 * Callbacks from AudioConverter.convert(). Progress is elapsed output time in milliseconds, not a
 * percentage.
 */
public interface ConversionListener {
    /**
     * On conversion success
     *
     * @param convertedFile output file converted
     */
    void onSuccess(File convertedFile);

    /**
     * On Error encoding file
     */
    void onError(Exception error);

    /**
     * On convert progress
     */
    void onProgress(Integer progress);
}
