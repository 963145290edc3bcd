package jn.jmobilemediaapp.musicplayer.tone.converter;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jn.jmobilemediaapp.musicplayer.tone.converter.callback.ConversionListener;
import jn.jmobilemediaapp.musicplayer.tone.converter.callback.FFmpegLoadListener;
import jn.jmobilemediaapp.musicplayer.tone.converter.format.AudioFormat;

/**
 * Builder-style wrapper that runs one ffmpeg conversion per convert() call and reports through a
 * ConversionListener. The library must be loaded first via loadFFmpeg.
 */
public class AudioConverter {

    /**
     * Static, so one successful load covers every converter instance. Only the loadFFmpeg
     * callbacks set it true; a cancelled mix clears it, so each mix loads the library again.
     */
    public static boolean loaded;
    private File inputFile;
    private AudioFormat outputFormat;
    private ConversionListener listener;
    private Context context;

    private AudioConverter(Context ctx) {
        context = ctx;
    }

    public static File buildOutputFile(File inputFile, AudioFormat outputFormat) {
        // Example: "/sdcard/song.mp3" with WAV splits its name to ["song", "mp3"]. Cutting at the
        // last "mp3" leaves "/sdcard/song.", and appending "wav" gives "/sdcard/song.wav". A name
        // with no dot ("/sdcard/song") gets ".wav" appended.
        String[] nameParts = inputFile.getName().split("\\.");
        // Only the trailing extension is swapped, so folder names matching it stay untouched
        String newPath = nameParts.length < 2 ? inputFile.getPath() + "." + outputFormat.getExtension()
                : inputFile.getPath().substring(0, inputFile.getPath().lastIndexOf(nameParts[nameParts.length - 1]))
                + outputFormat.getExtension();
        return new File(newPath);
    }

    /**
     * Create AudioConverter
     */
    public static AudioConverter create(Context ctx) {
        return new AudioConverter(ctx);
    }

    /**
     * Method that allows you to load the FFmpeg Library
     *
     * @param ctx      Context
     * @param listener Callback FFmpeg library loaded
     */
    public static void loadFFmpeg(Context ctx, final FFmpegLoadListener listener) {
        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(ctx);
            // onFailure() marks the library unloaded and reports failure. onSuccess() sets loaded
            // before notifying, so isLoaded() is already true inside onLoaded.
            ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    loaded = false;
                    listener.onLoadFailed(new Exception("Failed to loaded FFmpeg lib"));
                }

                @Override
                public void onSuccess() {
                    loaded = true;
                    listener.onLoaded();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (Exception e) {
            // Errors thrown while starting the load take the same failure path as a failed load.
            loaded = false;
            listener.onLoadFailed(e);
        }

    }

    /**
     * @return True if the FFmpeg library was loaded and false otherwise
     * @see #loadFFmpeg(Context, FFmpegLoadListener)
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Original audio file to convert
     */
    public AudioConverter setInputFile(File file) {
        inputFile = file;
        return this;
    }

    /**
     * Set a convert listener to handle the conversion callbacks (onSuccess,onError,onProgress)
     */
    public AudioConverter setListener(ConversionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Desired output audio format
     */
    public AudioConverter setOutputFormat(AudioFormat format) {
        outputFormat = format;
        return this;
    }


    /**
     * Start the conversion
     */
    public void convert() {
        // listener and outputFormat must be set beforehand. Every early exit reports through
        // listener.onError and starts no ffmpeg work.
        if (!isLoaded()) {
            listener.onError(new Exception("FFmpeg not loaded"));
            return;
        }
        if (inputFile == null || !inputFile.exists()) {
            listener.onError(new IOException("File not exists"));
            return;
        }
        if (!inputFile.canRead()) {
            listener.onError(new IOException("Can't read the file. Missing permission?"));
            return;
        }
        final File convertedFile = buildOutputFile(inputFile, outputFormat);
        // "-y" lets ffmpeg overwrite an existing output file. ffmpeg picks the output container
        // from the new extension.
        final String[] cmd = {"-y", "-i", inputFile.getPath(), convertedFile.getPath()};
        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(context);
            ffmpeg.execute(cmd, new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String output) {
                    listener.onSuccess(convertedFile);
                }

                @Override
                public void onProgress(String message) {
                    // Progress lines look like "... time=00:01:02.00 bitrate=...". Lines lacking
                    // either marker are ignored.
                    int startProgress = message.indexOf("time=");
                    int endProgress = message.indexOf(" bitrate");
                    if (startProgress != -1 && endProgress != -1) {
                        // Skip the five characters of "time=".
                        startProgress += 5;
                        String processed = message.substring(startProgress, endProgress);
                        if (!processed.isEmpty()) {
                            try {
                                // Parsing on 1970-01-01 in UTC makes the epoch milliseconds equal
                                // the elapsed time. ffmpeg prints hundredths, which an appended 0
                                // makes milliseconds, so "00:01:02.50" yields 62500. Locale.US keeps
                                // digit parsing independent of the device locale.
                                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date = fmt.parse("1970-01-01 " + processed + "0");
                                int timeInMillis = (int) date.getTime();
                                listener.onProgress(timeInMillis);

                            } catch (ParseException e) {
                                // A malformed timestamp only drops that one progress update.
                                e.printStackTrace();
                            }

                        }
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFailure(String output) {
                    // The message is wrapped as an IOException so it reaches the same onError path
                    // as the checks above.
                    listener.onError(new IOException(output));
                }

                @Override
                public void onFinish() {

                }
            });
        } catch (Exception e) {
            listener.onError(e);
        }
    }


}
