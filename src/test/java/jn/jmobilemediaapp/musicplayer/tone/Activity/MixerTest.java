/*
 * Covers the two-song mixer flow. It starts with the mixer's searchable list and its two song
 * slots, then the preview that plays both songs with a volume for each. Last comes MixingActivity,
 * which decodes both songs, mixes the samples, encodes AAC and converts the result to MP3 through
 * the app's ffmpeg. spyOnFfmpeg swaps in a shell script through the ffmpeg.path property. The
 * script captures the AAC handed to ffmpeg and holds the run until a go file appears, so tests can
 * check the mixed PCM and cancel at a known step. The @After method clears the property so later
 * tests use the real binary.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.converter.AudioConverter;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

import static jn.jmobilemediaapp.musicplayer.tone.Activity.Songs.idle;
import static jn.jmobilemediaapp.musicplayer.tone.Activity.Songs.tap;
import static jn.jmobilemediaapp.musicplayer.tone.Activity.Songs.text;
import static jn.jmobilemediaapp.musicplayer.tone.Activity.Songs.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MixerTest {

    @After
    public void useTheRealFfmpeg() {
        System.clearProperty("ffmpeg.path");
    }

    static AudioMixerActivity openMixer() throws Exception {
        DashBoard dashBoard = Jobs.start();
        Songs.add();
        dashBoard.findViewById(R.id.mixer).performClick();
        return Jobs.next(dashBoard, AudioMixerActivity.class);
    }

    static MixerPreviewActivity preview(String first, String second) throws Exception {
        AudioMixerActivity mixer = openMixer();
        // The first tap fills slot one and the second fills slot two. MergeAudioLayout then opens
        // the preview with both songs.
        tap((RecyclerView) mixer.findViewById(R.id.DialogSongListView), first);
        tap((RecyclerView) mixer.findViewById(R.id.DialogSongListView), second);
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        return Jobs.next(mixer, MixerPreviewActivity.class);
    }

    /** From DashBoard to MixingActivity, mixing two songs as "My mix" of the given type. */
    static MixingActivity startMixing(int type, String first, String second) throws Exception {
        MixerPreviewActivity preview = preview(first, second);
        preview.findViewById(R.id.MergeAudioLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText("My mix");
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(type);
        // type is the ringtone_type spinner position and is sent on as sav_as.
        dialog.findViewById(R.id.save).performClick();
        return Jobs.next(preview, MixingActivity.class);
    }

    /** The text of the snackbar shown last in the view. */
    static String snackbar(View view) {
        // Later matches replace earlier ones, so the walk returns the last snackbar_text view in
        // child order, or null when there is none.
        String text = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inner = snackbar(((ViewGroup) view).getChildAt(i));
            text = inner != null ? inner : text;
        }
        return text;
    }

    @Test
    public void mixerListsFiltersAndFillsTwoSlotsThenOpensThePreview() throws Exception {
        AudioMixerActivity mixer = openMixer();
        RecyclerView list = mixer.findViewById(R.id.DialogSongListView);
        View window = mixer.getWindow().getDecorView();
        assertEquals("[Alpha, Beta, Gamma, Rain, Wma]", titles(list).toString());
        // Each row spans the full width of the list.
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
        SearchView search = Songs.search(mixer);
        // Pairs of a query and the list it must leave. Case is ignored (" BOB" finds Beta), and
        // "hits" keeps songs whose titles lack it, so fields other than the title are searched
        // too.
        String[] queries = {"zz", "[]", "hits", "[Alpha, Gamma]", " BOB", "[Beta]", "bet", "[Beta]", "",
                "[Alpha, Beta, Gamma, Rain, Wma]"};
        for (int i = 0; i < queries.length; i += 2) {
            search.setQuery(queries[i], false);
            assertEquals(queries[i + 1], titles(list).toString());
        }

        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        idle();
        assertEquals(mixer.getString(R.string.song_required), snackbar(window));
        tap(list, "Alpha");
        // Picking the same song twice is refused with song_same.
        tap(list, "Alpha");
        assertEquals(mixer.getString(R.string.song_same), snackbar(window));
        tap(list, "Beta");
        tap(list, "Gamma");
        // A third song is refused while both slots are full, and the slots keep Alpha and Beta.
        assertEquals(mixer.getString(R.string.max_2song_mix), snackbar(window));
        assertEquals("Alpha Beta", text(mixer, R.id.song1) + " " + text(mixer, R.id.song2));
        mixer.findViewById(R.id.song1_cancel).performClick();
        // Slots do not shift. Slot one stays empty after the first cancel, so the second does
        // nothing and Beta remains in slot two, as the song_same warning then shows.
        mixer.findViewById(R.id.song1_cancel).performClick();
        tap(list, "Beta");
        assertEquals(mixer.getString(R.string.song_same), snackbar(window));
        // Gamma fills the empty first slot, and cancelling slot two then removes Beta.
        tap(list, "Gamma");
        mixer.findViewById(R.id.song2_cancel).performClick();
        assertEquals("Gamma ", text(mixer, R.id.song1) + " " + text(mixer, R.id.song2));
        // an empty slot's cancel takes no song from the other slot
        mixer.findViewById(R.id.song2_cancel).performClick();
        tap(list, "Beta");
        assertEquals("Gamma Beta", text(mixer, R.id.song1) + " " + text(mixer, R.id.song2));
        // AddAudiolayout clears both slots. Merging then asks for songs again, and below Beta can
        // be picked afresh into slot one.
        mixer.findViewById(R.id.AddAudiolayout).performClick();
        assertEquals("", text(mixer, R.id.song1));
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        idle();
        assertEquals(mixer.getString(R.string.song_required), snackbar(window));

        tap(list, "Beta");
        tap(list, "Alpha");
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        MixerPreviewActivity preview = Jobs.next(mixer, MixerPreviewActivity.class);
        // The preview shows the songs in slot order.
        assertEquals("Beta", text(preview, R.id.FirstSongNameTextView));
        assertEquals("Alpha", text(preview, R.id.SecondSongNameTextView));
    }

    @Test
    public void previewPlaysBothWithVolumesAndSavesUnderAGoodNameAndType() throws Exception {
        MixerPreviewActivity preview = preview("Alpha", "Gamma");
        MediaPlayer first = ReflectionHelpers.getField(preview, "firstPlayer");
        MediaPlayer second = ReflectionHelpers.getField(preview, "secondPlayer");
        // Both players start as soon as the preview opens.
        assertTrue(first.isPlaying() && second.isPlaying());
        assertNotNull(((ImageView) preview.findViewById(R.id.FirstSongAlubumArt)).getDrawable());
        assertNotNull(((ImageView) preview.findViewById(R.id.SecondSongAlubumArt)).getDrawable());
        assertTrue(preview.findViewById(R.id.visualizer).isShown());
        assertEquals("Volume: 50 %", text(preview, R.id.FirstVolumeTextView));
        ((SeekBar) preview.findViewById(R.id.FirstSongVolume)).setProgress(90);
        ((SeekBar) preview.findViewById(R.id.SecondSongVolume)).setProgress(0);
        assertEquals("Volume: 90 %", text(preview, R.id.FirstVolumeTextView));
        assertEquals("Volume: 0 %", text(preview, R.id.SecondVolumeTextView));
        assertEquals(0.5f, shadowOf(first).getLeftVolume(), 1e-6);
        assertEquals(0f, shadowOf(second).getRightVolume(), 1e-6);

        preview.findViewById(R.id.MergeAudioLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.filename);
        TextView error = dialog.findViewById(R.id.mp3CutnameError);
        assertTrue(name.getText().toString().startsWith("audiomix_"));
        // A blank name gets the error string and a name containing / or ! gets error_msg. Neither
        // starts the mixing screen.
        name.setText("  ");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(preview.getString(R.string.error), error.getText().toString());
        name.setText("my/mix!");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(preview.getString(R.string.error_msg), error.getText().toString());
        assertNull(shadowOf(preview).getNextStartedActivity());

        // Letters, a space, digits, an underscore and a hyphen pass the name check.
        name.setText("My mix_2-b");
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(3);
        dialog.findViewById(R.id.save).performClick();
        Intent mixing = shadowOf(preview).getNextStartedActivity();
        assertEquals(MixingActivity.class.getName(), mixing.getComponent().getClassName());
        assertEquals("My mix_2-b", mixing.getStringExtra("FileName"));
        assertEquals(3, mixing.getIntExtra("sav_as", -1));
        assertEquals(2, mixing.getParcelableArrayListExtra("MixerList").size());
        // Saving releases both preview players and finishes the preview.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertTrue(preview.isFinishing());
    }

    /** From now on the app's ffmpeg first copies its input to spy/given.aac and waits for spy/go. */
    static File spyOnFfmpeg() throws Exception {
        File spy = RuntimeEnvironment.getApplication().getExternalFilesDir("spy");
        File script = new File(spy, "ffmpeg");
        // For each argument that follows -i, the script copies that input to given.aac and creates
        // the marker file given. It then waits for the file go before running ffmpeg with the same
        // arguments. Tests await given to know the app has handed its AAC to ffmpeg.
        Files.write(script.toPath(), ("#!/bin/sh\ncd '" + spy + "'\nprev=\nfor a in \"$@\"; do\n"
                + "  if [ \"$prev\" = -i ]; then cp \"$a\" given.aac; touch given\n"
                + "    while [ ! -e go ]; do sleep 0.05; done; fi\n  prev=$a\ndone\nexec ffmpeg \"$@\"\n").getBytes());
        assertTrue(script.setExecutable(true));
        System.setProperty("ffmpeg.path", script.getPath());
        return spy;
    }

    /** The two songs decoded and mixed sample by sample, clipped, as long as the longer one. */
    static byte[] mixed(String first, String second) throws Exception {
        // Both songs are read as 16-bit little-endian samples from the bytes that pcm returns.
        ShortBuffer one = ByteBuffer.wrap(Songs.pcm(first)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShortBuffer two = ByteBuffer.wrap(Songs.pcm(second)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // The buffer is sized to the longer input, in bytes, at two bytes per sample.
        ByteBuffer mix = ByteBuffer.allocate(Math.max(one.limit(), two.limit()) * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; mix.hasRemaining(); i++) {
            // Past the end of the shorter song it adds 0, so the tail is the longer song alone.
            // Sums are clamped to the short range, e.g. 30000 + 10000 gives 32767.
            int sum = (i < one.limit() ? one.get(i) : 0) + (i < two.limit() ? two.get(i) : 0);
            mix.putShort((short) Math.max(-32768, Math.min(32767, sum)));
        }
        return mix.array();
    }

    @Test
    public void aMixAfterOneCancelledInItsMp3StepDecodesMixesEncodesAndSavesTheMp3OfARealAac() throws Exception {
        File spy = spyOnFfmpeg();
        MixingActivity cancelled = startMixing(3, "Wma", "Gamma");
        // given appears once decoding, mixing and encoding are done and ffmpeg has been called.
        Jobs.await(() -> new File(spy, "given").exists());
        Songs.cancel(cancelled);
        // After the cancel the converter reports not loaded; the second run must load it again,
        // which is checked below.
        assertFalse(AudioConverter.isLoaded());
        // Releases the waiting script so the cancelled run's ffmpeg ends and the screen can
        // finish.
        assertTrue(new File(spy, "go").createNewFile());
        Jobs.await(cancelled::isFinishing);
        // Both markers are removed so the second run's script blocks again and given signals that
        // run alone.
        assertTrue(new File(spy, "go").delete() && new File(spy, "given").delete());
        // the same mix again: it loads ffmpeg before its MP3 step
        MixingActivity mixing = Robolectric.buildActivity(MixingActivity.class, cancelled.getIntent()).setup().get();
        Jobs.await(() -> new File(spy, "given").exists());
        assertTrue(AudioConverter.isLoaded());

        // decoded (x-ms-wma too), mixed sample by sample (Gamma the longer), encoded by the codec
        byte[] mix = mixed("Wma", "Gamma");
        // Wma is shorter than the mix, so the longer Gamma sets the output length.
        assertTrue(Songs.pcm("Wma").length < mix.length);
        assertArrayEquals(mix, Songs.passThroughPcm(new File(spy, "given.aac")));

        // the pass-through codec makes no real AAC and this machine's ffmpeg cannot convert what it
        // wrote: a device's encoder would write real AAC of this PCM, the test's own takes its place
        String aac = Myapplication.outputDir + "/My mix.aac";
        // Written over the AAC that the script is holding before conversion, so the real ffmpeg
        // converts real AAC once go is created.
        Songs.encodeAac(mix, aac);
        assertTrue(new File(spy, "go").createNewFile());
        Jobs.await(() -> mixing.findViewById(R.id.PlayButton).isShown());

        String mp3 = Myapplication.outputDir + "/My mix.mp3";
        // Decoding to the null muxer with -v error checks that the saved MP3 is readable.
        Host.run("ffmpeg", "-v", "error", "-i", mp3, "-f", "null", "-");
        // The intermediate AAC is deleted after the conversion.
        assertFalse(new File(aac).exists());
        assertEquals(0, new File(Myapplication.tempDir).list().length);
        long gammaMs = 0;
        for (Song song : SongLoader.getAllSongs(mixing)) {
            // The mix lasts as long as Gamma, the longer song, so its trackNumber is the expected
            // duration in ms.
            gammaMs += song.title.equals("Gamma") ? song.trackNumber : 0;
        }
        // Type 3 marks the file as a ringtone only: is_ringtone is 1 and is_alarm is 0.
        assertEquals("My mix|audio/mpeg|1|0|" + gammaMs,
                Songs.row(mixing, mp3, "title", "mime_type", "is_ringtone", "is_alarm", "duration"));
        assertEquals("My mix " + mp3 + " 0:02 .mp3", Songs.shown(mixing));
        Songs.playShareAndLeave(mixing, mp3, "My mix");
    }

    @Test
    public void anXWavIsMixedFromItsSamplesOn() throws Exception {
        File spy = spyOnFfmpeg();
        // go exists from the start, so the script never waits.
        assertTrue(new File(spy, "go").createNewFile());
        // Rain as the second song, its samples after ffmpeg's LIST chunk; this machine's ffmpeg then
        // refuses the pass-through AAC, which ends the screen
        MixingActivity mixing = startMixing(0, "Alpha", "Rain");
        Jobs.await(mixing::isFinishing);
        assertArrayEquals(mixed("Alpha", "Rain"), Songs.passThroughPcm(new File(spy, "given.aac")));
    }

    /** The user grants the storage permission that the screen asked for last. */
    static void grantStorage(Activity screen) {
        // The permission is granted in the shadow application first, so the screen's check sees it
        // when onRequestPermissionsResult runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Answers the screen's last request with its own request code and permissions, as the
        // system would.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void mixerAndPreviewTakeTypingAndSlidingBeforeTheStoragePermissionAndATurnedPreviewStopsItsPlayers()
            throws Exception {
        Jobs.start();
        Songs.add();
        Application app = RuntimeEnvironment.getApplication();
        // The first two songs are passed straight to the preview as its MixerList extra, without
        // going through the mixer screen.
        ArrayList<Song> two = new ArrayList<>(SongLoader.getAllSongs(app).subList(0, 2));
        // Denied before the screens are built, so both screens start without the permission and
        // ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AudioMixerActivity mixer = Robolectric.buildActivity(AudioMixerActivity.class).setup().get();
        // Typing before the permission is granted must be accepted; the list is filled once
        // grantStorage answers.
        Songs.search(mixer).setQuery("al", false);
        grantStorage(mixer);
        Songs.search(mixer).setQuery("", false);
        // Denied again so the preview also starts without the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ActivityController<MixerPreviewActivity> preview = Robolectric.buildActivity(MixerPreviewActivity.class,
                new Intent().putParcelableArrayListExtra("MixerList", two)).setup();
        ((SeekBar) preview.get().findViewById(R.id.FirstSongVolume)).setProgress(90);
        assertEquals("Volume: 90 %", text(preview.get(), R.id.FirstVolumeTextView));
        grantStorage(preview.get());
        MediaPlayer first = ReflectionHelpers.getField(preview.get(), "firstPlayer");
        MediaPlayer second = ReflectionHelpers.getField(preview.get(), "secondPlayer");
        assertTrue(first.isPlaying() && second.isPlaying());
        // Recreating the preview, as a rotation does, must release both players and abandon audio
        // focus.
        preview.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aSongThatCannotBeDecodedEndsTheMixAsACancelDoes() throws Exception {
        Jobs.start();
        Songs.add();
        // 4096 zero bytes replace Beta's file, so it cannot be decoded.
        Files.write(Songs.file("Beta.mp3").toPath(), new byte[4096]);
        List<Song> all = SongLoader.getAllSongs(RuntimeEnvironment.getApplication());
        // Beta first (Beta, Gamma), then second (Alpha, Beta)
        for (List<Song> pair : Arrays.asList(all.subList(1, 3), all.subList(0, 2))) {
            MixingActivity mixing = Robolectric.buildActivity(MixingActivity.class, new Intent()
                    .putParcelableArrayListExtra("MixerList", new ArrayList<>(pair)).putExtra("FileName", "My mix"))
                    .setup().get();
            // Waits for either outcome, the screen finishing or the dashboard starting; the
            // assertion then requires the dashboard start.
            Jobs.await(() -> mixing.isFinishing() || shadowOf(mixing).peekNextStartedActivity() != null);
            assertEquals(DashBoard.class.getName(),
                    shadowOf(mixing).getNextStartedActivity().getComponent().getClassName());
            // A failed decode, in either slot, leaves no output and no temporary files.
            assertEquals(0, new File(Myapplication.outputDir).list().length);
            assertEquals(0, new File(Myapplication.tempDir).list().length);
        }
    }

    @Test
    public void yesWhileEncodingStopsTheEncoderAndTheMix() throws Exception {
        MixingActivity mixing = startMixing(0, "Alpha", "Gamma");
        // an encoder that takes 50 ms a frame (Gamma's 2 s are 86), so the mix is still encoding at the yes
        AtomicInteger frames = new AtomicInteger();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {
                    frames.incrementAndGet();
                    LockSupport.parkNanos(50_000_000L);
                    out.put(in);
                }));
        // The cancel is sent only once encoding has begun.
        Jobs.await(() -> frames.get() > 0);
        Songs.cancel(mixing);
        Jobs.await(() -> mixing.mixTask.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(mixing.mixTask.isCancelled());
        // Far fewer than the 86 frames the whole mix needs, so the encoder stopped soon after the
        // cancel.
        assertTrue(frames.get() < 60);
        assertEquals(0, new File(Myapplication.outputDir).list().length);
        // and its MP3 step never runs (here ffmpeg refusing it would close the screen)
        Jobs.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(FFmpeg.class.getName()))));
        idle();
        // The screen stays open after the cancel; ffmpeg refusing the pass-through AAC would have
        // closed it.
        assertFalse(mixing.isFinishing());
    }

    @Test
    public void backWhileMixingAsksAndYesStopsAndRemovesWhatWasWritten() throws Exception {
        MixingActivity mixing = startMixing(0, "Alpha", "Gamma");
        // The confirmation asks the mix-specific question, and after yes the output folder is
        // empty.
        assertEquals(mixing.getString(R.string.cancel_mix), Songs.cancel(mixing));
        assertEquals(0, new File(Myapplication.outputDir).list().length);
    }
}
