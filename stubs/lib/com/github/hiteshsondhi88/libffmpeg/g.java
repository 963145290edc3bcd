// Stand-in for the FFmpeg Android library's load callback (FFmpegLoadBinaryResponseHandler in
// com.github.hiteshsondhi88.libffmpeg), under the short name the app calls it by.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Answer to {@link FFmpeg#loadBinary(g)}, delivered on the main thread.
 */
public interface g {

    /** The ffmpeg executable could not be run. */
    void a();

    /** The ffmpeg executable runs. */
    void b();

    /** The load starts. */
    void c();

    /** The load is over, after a() or b(). */
    void d();
}
