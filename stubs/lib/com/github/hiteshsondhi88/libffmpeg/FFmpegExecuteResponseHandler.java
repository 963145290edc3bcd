// Stand-in for the FFmpeg Android library's command callback (FFmpegExecuteResponseHandler in
// com.github.hiteshsondhi88.libffmpeg).
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Answer to {@link FFmpeg#execute(String[], FFmpegExecuteResponseHandler)}, delivered on the main
 * thread.
 */
public interface FFmpegExecuteResponseHandler {

    /** ffmpeg exited with 0; the argument is its whole log. */
    void onSuccess(String output);

    /** One line of ffmpeg's log (stderr) while it runs. */
    void onProgress(String line);

    /** The command starts. */
    void onStart();

    /** ffmpeg could not be started or exited with a non-zero code; the argument is its log. */
    void onFailure(String output);

    /** The command is over, after onSuccess or onFailure. */
    void onFinish();
}
