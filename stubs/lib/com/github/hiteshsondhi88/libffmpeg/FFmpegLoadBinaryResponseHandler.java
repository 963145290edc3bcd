// Stand-in for the FFmpeg Android library's load callback (FFmpegLoadBinaryResponseHandler in
// com.github.hiteshsondhi88.libffmpeg).
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Answer to {@link FFmpeg#loadBinary(FFmpegLoadBinaryResponseHandler)}, delivered on the main
 * thread.
 */
public interface FFmpegLoadBinaryResponseHandler {

    /** The ffmpeg executable could not be run. */
    void onFailure();

    /** The ffmpeg executable runs. */
    void onSuccess();

    /** The load starts. */
    void onStart();

    /** The load is over, after onFailure or onSuccess. */
    void onFinish();
}
