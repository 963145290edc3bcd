package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader3;
import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import java.nio.file.Files;
import java.nio.ShortBuffer;
import java.nio.ByteOrder;
import java.nio.ByteBuffer;
import java.io.ByteArrayOutputStream;
import org.junit.After;
import android.provider.MediaStore;
import android.database.Cursor;
import android.content.ContentUris;
import android.content.ContentValues;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;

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

    /**
     * Songs with real files: "Alpha" (Ann, Hits, 1 s), "Beta" (Bob, Live, 1.5 s), "Gamma" (Cid, Hits, 2 s)
     * and "Wma" (Wes, Odd, 0.5 s), a WAV file that the media store types as x-ms-wma.
     */
    static void addSongs() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("songs");
        String[][] rows = {{"Alpha", "Ann", "Hits"}, {"Beta", "Bob", "Live"}, {"Gamma", "Cid", "Hits"}};
        for (int i = 0; i < rows.length; i++) {
            File file = Host.makeTone(new File(dir, rows[i][0] + ".mp3"), 1 + i * 0.5);
            Host.addSong(RuntimeEnvironment.getApplication(), file, rows[i][0], rows[i][1], rows[i][2]);
        }
        long wma = Host.addSong(RuntimeEnvironment.getApplication(), Host.makeTone(wma(), 0.5), "Wma", "Wes", "Odd");
        ContentValues mime = new ContentValues();
        mime.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-ms-wma");
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mime, "_id = ?", new String[]{String.valueOf(wma)});
    }

    static File wma() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("songs"), "Wma.wav");
    }

    /** What the mixer and the merger take of the "Wma" song: its bytes after the first 44. */
    static byte[] wmaRaw() throws Exception {
        byte[] bytes = Files.readAllBytes(wma().toPath());
        return java.util.Arrays.copyOfRange(bytes, 44, bytes.length);
    }

    static AudioMixerActivity openMixer() throws Exception {
        DashBoard dashBoard = Jobs.start();
        addSongs();
        dashBoard.findViewById(R.id.mixer).performClick();
        return Jobs.next(dashBoard, AudioMixerActivity.class);
    }

    static List<String> titles(RecyclerView list) {
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    static void tapRow(RecyclerView list, String title) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.song_title)).getText().toString().equals(title)) {
                row.findViewById(R.id.song_item).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar shown last on the screen. */
    static String snackbar(Activity activity) {
        idle();
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.snackbar_text, found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    private static void collect(View view, int id, List<TextView> found) {
        if (view.getId() == id) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mixerListsFiltersAndFillsTwoSlotsThenOpensThePreview() throws Exception {
        AudioMixerActivity mixer = openMixer();
        RecyclerView list = mixer.findViewById(R.id.DialogSongListView);
        assertEquals("[Alpha, Beta, Gamma, Wma]", titles(list).toString());

        SearchView search = (SearchView) ((Toolbar) mixer.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        search.setQuery("zz", false);
        assertEquals("[]", titles(list).toString());
        search.setQuery("hits", false);
        assertEquals("[Alpha, Gamma]", titles(list).toString());
        search.setQuery(" BOB", false);
        assertEquals("[Beta]", titles(list).toString());
        search.setQuery("bet", false);
        assertEquals("[Beta]", titles(list).toString());
        search.setQuery("", false);
        assertEquals("[Alpha, Beta, Gamma, Wma]", titles(list).toString());

        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        assertEquals(mixer.getString(R.string.song_required), snackbar(mixer));
        tapRow(list, "Alpha");
        tapRow(list, "Alpha");
        assertEquals(mixer.getString(R.string.song_same), snackbar(mixer));
        tapRow(list, "Beta");
        assertEquals("Alpha", text(mixer, R.id.song1));
        assertEquals("Beta", text(mixer, R.id.song2));
        tapRow(list, "Gamma");
        assertEquals(mixer.getString(R.string.max_2song_mix), snackbar(mixer));

        mixer.findViewById(R.id.song1_cancel).performClick();
        assertEquals("", text(mixer, R.id.song1));
        tapRow(list, "Beta");
        assertEquals(mixer.getString(R.string.song_same), snackbar(mixer));
        tapRow(list, "Gamma");
        assertEquals("Gamma", text(mixer, R.id.song1));
        mixer.findViewById(R.id.song2_cancel).performClick();
        assertEquals("", text(mixer, R.id.song2));
        mixer.findViewById(R.id.AddAudiolayout).performClick();
        assertEquals("", text(mixer, R.id.song1));
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        assertEquals(mixer.getString(R.string.song_required), snackbar(mixer));

        tapRow(list, "Beta");
        tapRow(list, "Alpha");
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        MixerPreviewActivity preview = Jobs.next(mixer, MixerPreviewActivity.class);
        assertEquals("Beta", text(preview, R.id.FirstSongNameTextView));
        assertEquals("Alpha", text(preview, R.id.SecondSongNameTextView));
    }

    @Test
    public void previewPlaysBothWithVolumesAndSavesUnderAGoodNameAndType() throws Exception {
        AudioMixerActivity mixer = openMixer();
        RecyclerView list = mixer.findViewById(R.id.DialogSongListView);
        tapRow(list, "Alpha");
        tapRow(list, "Gamma");
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        MixerPreviewActivity preview = Jobs.next(mixer, MixerPreviewActivity.class);

        MediaPlayer first = ReflectionHelpers.getField(preview, "firstPlayer");
        MediaPlayer second = ReflectionHelpers.getField(preview, "secondPlayer");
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
        name.setText("  ");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(preview.getString(R.string.error), error.getText().toString());
        name.setText("my/mix!");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(preview.getString(R.string.error_msg), error.getText().toString());
        assertNull(shadowOf(preview).getNextStartedActivity());
        assertTrue(first.isPlaying());

        name.setText("My mix_2-b");
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(3);
        dialog.findViewById(R.id.save).performClick();
        Intent mixing = shadowOf(preview).getNextStartedActivity();
        assertEquals(MixingActivity.class.getName(), mixing.getComponent().getClassName());
        assertEquals("My mix_2-b", mixing.getStringExtra("FileName"));
        assertEquals(3, mixing.getIntExtra("sav_as", -1));
        assertEquals(2, mixing.getParcelableArrayListExtra("MixerList").size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertTrue(preview.isFinishing());
    }

    /** From DashBoard to MixingActivity, mixing two songs as "My mix" of the given type. */
    static MixingActivity startMixing(int type, String first, String second) throws Exception {
        AudioMixerActivity mixer = openMixer();
        RecyclerView list = mixer.findViewById(R.id.DialogSongListView);
        tapRow(list, first);
        tapRow(list, second);
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        MixerPreviewActivity preview = Jobs.next(mixer, MixerPreviewActivity.class);
        preview.findViewById(R.id.MergeAudioLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText("My mix");
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(type);
        dialog.findViewById(R.id.save).performClick();
        return Jobs.next(preview, MixingActivity.class);
    }

    @After
    public void useTheRealFfmpeg() {
        System.clearProperty("ffmpeg.path");
    }

    /** Runs a Debian tool, failing on a non-zero exit, and returns what it writes. */
    static byte[] run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = readAll(p.getInputStream());
        assertEquals(String.join(" ", command), 0, p.waitFor());
        return out;
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A song's file as the device's extractor and decoder give it: 16-bit 44100 Hz stereo PCM. */
    static byte[] pcm(String title) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("songs"), title + ".mp3");
        return run("ffmpeg", "-nostdin", "-v", "error", "-i", file.getPath(), "-f", "s16le", "-ac", "2",
                "-ar", "44100", "-");
    }

    /** The PCM inside what the pass-through AAC encoder wrote: a 7-byte ADTS header before each buffer. */
    static byte[] passThroughPcm(File aac) throws Exception {
        byte[] data = Files.readAllBytes(aac.toPath());
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int at = 0; at < data.length; at += 7 + 65536) {
            assertEquals((byte) 0xFF, data[at]);
            pcm.write(data, at + 7, Math.min(65536, data.length - at - 7));
        }
        return pcm.toByteArray();
    }

    /**
     * From now on the app's ffmpeg copies its input to spy/given.aac, then waits for spy/go before
     * it converts.
     */
    static File spyOnFfmpeg() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("spy");
        File script = new File(dir, "ffmpeg");
        Files.write(script.toPath(), ("#!/bin/sh\ncd '" + dir + "'\nprev=\nfor a in \"$@\"; do\n"
                + "  if [ \"$prev\" = -i ]; then cp \"$a\" given.aac; touch given\n"
                + "    while [ ! -e go ]; do sleep 0.05; done; fi\n  prev=$a\ndone\nexec ffmpeg \"$@\"\n").getBytes());
        assertTrue(script.setExecutable(true));
        System.setProperty("ffmpeg.path", script.getPath());
        return dir;
    }

    @Test
    public void mixingDecodesMixesEncodesAndSavesTheMp3OfARealAac() throws Exception {
        File spy = spyOnFfmpeg();
        MixingActivity mixing = startMixing(3, "Wma", "Gamma");
        Jobs.await(() -> new File(spy, "given").exists());

        // decoded (the x-ms-wma one copied raw), mixed sample by sample (Gamma is the longer) and
        // encoded through the device's codec
        byte[] alpha = wmaRaw(), gamma = pcm("Gamma");
        ByteBuffer expected = ByteBuffer.allocate(gamma.length).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer a = ByteBuffer.wrap(alpha).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShortBuffer g = ByteBuffer.wrap(gamma).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < g.limit(); i++) {
            expected.putShort((short) Math.max(-32768, Math.min(32767, g.get(i) + (i < a.limit() ? a.get(i) : 0))));
        }
        assertTrue(alpha.length < gamma.length);
        assertArrayEquals(expected.array(), passThroughPcm(new File(spy, "given.aac")));

        // the pass-through codec makes no real AAC, so this machine's ffmpeg could not convert it;
        // a device's encoder would have written real AAC of this PCM: the test's own takes its place
        String aac = Myapplication.outputDir + "/My mix.aac";
        File raw = new File(spy, "mix.raw");
        Files.write(raw.toPath(), expected.array());
        run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "s16le", "-ar", "44100", "-ac", "2", "-i",
                raw.getPath(), "-c:a", "aac", aac);
        assertTrue(new File(spy, "go").createNewFile());
        Jobs.await(() -> mixing.findViewById(R.id.PlayButton).isShown());

        String mp3 = Myapplication.outputDir + "/My mix.mp3";
        run("ffmpeg", "-v", "error", "-i", mp3, "-f", "null", "-");
        assertFalse(new File(aac).exists());
        assertEquals(0, new File(Myapplication.tempDir).list().length);
        long gammaMs = SongLoader3.getAllSongs(mixing).get(2).trackNumber;
        try (Cursor row = mixing.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "mime_type", "is_ringtone", "is_alarm", "duration"}, "_data = ?",
                new String[]{mp3}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("My mix|audio/mpeg|1|0|" + gammaMs, row.getString(0) + "|" + row.getString(1) + "|"
                    + row.getInt(2) + "|" + row.getInt(3) + "|" + row.getLong(4));
        }
        assertEquals("My mix", text(mixing, R.id.songName));
        assertEquals(mp3, text(mixing, R.id.songpathTextView));
        assertEquals("0:02", text(mixing, R.id.songduration));
        assertEquals(".mp3", text(mixing, R.id.songtypeformate));

        mixing.findViewById(R.id.PlayButton).performClick();
        assertEquals(NowPlayingActivity.class.getName(),
                shadowOf(mixing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MusicPlayer.isPlaying());
        assertEquals("My mix", MusicPlayer.getTrackName());
        mixing.findViewById(R.id.ShareImageView).performClick();
        Intent share = shadowOf(mixing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SongLoader3.loadSong(mp3, mixing).id,
                ContentUris.parseId(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        mixing.onBackPressed();
        assertEquals(DashBoard.class.getName(), shadowOf(mixing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backWhileMixingAsksAndYesStopsAndRemovesWhatWasWritten() throws Exception {
        MixingActivity mixing = startMixing(0, "Alpha", "Gamma");
        mixing.onBackPressed();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mixing.getString(R.string.cancel_mix),
                ((TextView) ask.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> shadowOf(mixing).peekNextStartedActivity() != null);

        Intent next = shadowOf(mixing).getNextStartedActivity();
        assertEquals(DashBoard.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertEquals(0, new File(Myapplication.tempDir).list().length);
        assertEquals(0, new File(Myapplication.outputDir).list().length);
        assertEquals(4, SongLoader3.getAllSongs(mixing).size());
    }
}
