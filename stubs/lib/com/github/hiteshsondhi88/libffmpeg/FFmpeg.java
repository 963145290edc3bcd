// Stand-in for the FFmpeg Android library (com.github.hiteshsondhi88.libffmpeg.FFmpeg). Instead of
// a bundled binary it runs the host's ffmpeg executable: the path in the system property
// "ffmpeg.path", or "ffmpeg" on the PATH.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs ffmpeg on a background thread; every callback is posted to the main thread, as the
 * library's AsyncTasks deliver them.
 */
public class FFmpeg {

    private static FFmpeg instance;

    private FFmpeg() {
    }

    /**
     * The context goes unused here; the library keeps it to install its bundled binary into the
     * app's files.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Reports onSuccess() when "ffmpeg -version" exits with 0, onFailure() otherwise.
     */
    public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) {
        // Unlike the library, which throws FFmpegNotSupportedException on unsupported devices,
        // this never throws, and onStart arrives after the call returns instead of inside it.
        post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean runs = runFfmpeg(new String[]{"-version"}, null, new StringBuilder()) == 0;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (runs) {
                            handler.onSuccess();
                        } else {
                            handler.onFailure();
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs ffmpeg with cmd as its arguments, handing each log line to onProgress, then onSuccess(log)
     * on exit code 0 or onFailure(log) otherwise.
     */
    public void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler) {
        // The library throws FFmpegCommandAlreadyRunningException while a command runs; this stub
        // checks nothing and gives every command its own thread.
        post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                final boolean success = runFfmpeg(cmd, handler, output) == 0;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs the executable and returns its exit code, or -1 when it cannot be started. Each log
     * line goes into output and, when handler is given, to handler.onProgress on the main
     * thread.
     */
    private int runFfmpeg(String[] args, final FFmpegExecuteResponseHandler handler, StringBuilder output) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("ffmpeg.path", "ffmpeg"));
        command.addAll(Arrays.asList(args));
        try {
            // stdout is merged in so one reader drains both; ffmpeg logs to stderr.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                if (handler != null) {
                    final String message = line;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onProgress(message);
                        }
                    });
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e.getMessage());
            return -1;
        }
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
