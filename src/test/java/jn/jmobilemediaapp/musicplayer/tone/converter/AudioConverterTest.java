/*
 * Tests AudioConverter's ffmpeg loading and conversion through a listener that records the
 * converted file, the error and each progress value. loadDone is set on either load outcome, so
 * awaiting it also ends when loading fails. The first test converts a WAV tone to MP3 and checks
 * the output by decoding it with the host's ffmpeg. The second checks the missing-input error, and
 * the error after a load that failed because ffmpeg.path pointed at an absent file.
 */
package jn.jmobilemediaapp.musicplayer.tone.converter;

import android.content.Context;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.converter.callback.ConversionListener;
import jn.jmobilemediaapp.musicplayer.tone.converter.callback.FFmpegLoadListener;
import jn.jmobilemediaapp.musicplayer.tone.converter.format.AudioFormat;

import static jn.jmobilemediaapp.musicplayer.tone.Jobs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    /**
     * For a 2.5-second input, the last progress value is about 2500, so progress tracks converted
     * time in milliseconds.
     */
    private final List<Integer> progress = new ArrayList<>();
    private File converted;
    private Exception error;
    private boolean loadDone;

    private final ConversionListener listener = new ConversionListener() {
        @Override
        public void onSuccess(File convertedFile) {
            converted = convertedFile;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }

        @Override
        public void onProgress(Integer p) {
            progress.add(p);
        }
    };

    private final FFmpegLoadListener loadListener = new FFmpegLoadListener() {
        @Override
        public void onLoaded() {
            loadDone = true;
        }

        @Override
        public void onLoadFailed(Exception e) {
            loadDone = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void convertsAnAudioFileToMp3ThroughFfmpeg() throws Exception {
        AudioConverter.loadFFmpeg(context, loadListener);
        await(() -> loadDone);
        assertTrue(AudioConverter.isLoaded());
        File wav = Host.makeTone(new File(folder.getRoot(), "tone.wav"), 2.5);

        AudioConverter.create(context).setInputFile(wav).setOutputFormat(AudioFormat.MP3)
                .setListener(listener).convert();
        await(() -> converted != null || error != null);

        assertNull(error);
        // The output is written beside the input, with the extension replaced by mp3.
        assertEquals(new File(folder.getRoot(), "tone.mp3"), converted);
        assertFalse(progress.isEmpty());
        assertEquals(2500, progress.get(progress.size() - 1), 100);
        // The whole output is decoded with ffmpeg into a null sink to check that it is readable
        // audio.
        Host.run("ffmpeg", "-v", "error", "-i", converted.getPath(), "-f", "null", "-");
    }

    @Test
    public void reportsAMissingInputAndAnUnloadedLibrary() throws Exception {
        AudioConverter.loadFFmpeg(context, loadListener);
        await(() -> loadDone);
        AudioConverter.create(context).setInputFile(new File(folder.getRoot(), "none.wav"))
                .setOutputFormat(AudioFormat.MP3).setListener(listener).convert();
        // The error is read straight after convert without awaiting, so a missing input is
        // reported synchronously.
        assertEquals("File not exists", error.getMessage());

        // Loads still in flight, such as the application's own, must finish first; otherwise their
        // reports could set loadDone or the load state after the property change.
        awaitOtherLoads();
        // Pointing ffmpeg.path at an absent file makes the load fail; the finally block clears it
        // so later loads work normally.
        System.setProperty("ffmpeg.path", new File(folder.getRoot(), "no-ffmpeg").getPath());
        try {
            // The flag is reset because the earlier load left it true, which would end the await
            // at once.
            loadDone = false;
            AudioConverter.loadFFmpeg(context, loadListener);
            await(() -> loadDone);
        } finally {
            System.clearProperty("ffmpeg.path");
        }
        assertFalse(AudioConverter.isLoaded());
        File wav = Host.makeTone(new File(folder.getRoot(), "tone.wav"), 1);
        AudioConverter.create(context).setInputFile(wav).setOutputFormat(AudioFormat.MP3)
                .setListener(listener).convert();
        assertEquals("FFmpeg not loaded", error.getMessage());
    }

    /** Lets every run of ffmpeg still going, such as the application's own load, report first. */
    private static void awaitOtherLoads() throws InterruptedException {
        // Any live thread with an FFmpeg frame in its stack, including frames from FFmpeg's nested
        // classes, counts as still loading.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(FFmpeg.class.getName()))));
        // A final idle delivers the callbacks those runs posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
