// Stand-in for the FFmpeg Android library's command callback (FFmpegExecuteResponseHandler in
// com.github.hiteshsondhi88.libffmpeg), under the short name the app calls it by.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Answer to {@link FFmpeg#execute(String[], f)}, delivered on the main thread.
 */
public interface f {

    /** ffmpeg exited with 0; the argument is its whole log. */
    void a(String output);

    /** One line of ffmpeg's log (stderr) while it runs. */
    void b(String line);

    /** The command starts. */
    void c();

    /** ffmpeg could not be started or exited with a non-zero code; the argument is its log. */
    void c(String output);

    /** The command is over, after a(String) or c(String). */
    void d();
}
