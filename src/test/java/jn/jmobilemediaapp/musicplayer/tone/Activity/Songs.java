/*
 * Shared fixtures for the mixer and merger tests. add() creates five songs with real audio files
 * in the app's external "songs" directory and media-store rows. Other helpers decode songs to PCM,
 * encode AAC with the host's ffmpeg and strip ADTS headers. The rest read screens, lists and
 * media-store columns. titles idles the main looper before reading rows, and tap relies on titles
 * to find a row's index.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the mixer's and the merger's tests share: songs with real files, their sound, and rows. */
final class Songs {

    private Songs() {
    }

    /**
     * pcm() rebuilds file names from titles, so every fixture file must live here under its title.
     */
    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("songs"), name);
    }

    /**
     * "Alpha" (Ann, Hits, 1 s), "Beta" (Bob, Live, 1.5 s), "Gamma" (Cid, Hits, 2 s), "Wma" (Wes, Odd,
     * 0.5 s), a WAV file that the media store types as x-ms-wma, and "Rain" (Ray, Odd, 0.7 s), an x-wav
     * whose samples start after a LIST chunk, as ffmpeg writes it.
     */
    static void add() throws Exception {
        // The array holds triples of title, artist and album.
        String[] rows = {"Alpha", "Ann", "Hits", "Beta", "Bob", "Live", "Gamma", "Cid", "Hits"};
        for (int i = 0; i < rows.length; i += 3) {
            // i takes the values 0, 3 and 6, so the lengths are 1, 1.5 and 2 seconds.
            File song = Host.makeTone(file(rows[i] + ".mp3"), 1 + i / 6.0);
            Host.addSong(RuntimeEnvironment.getApplication(), song, rows[i], rows[i + 1], rows[i + 2]);
        }
        // The returned media id is kept so that this row's MIME type can be overwritten below.
        long wma = Host.addSong(RuntimeEnvironment.getApplication(), Host.makeTone(file("Wma.wav"), 0.5),
                "Wma", "Wes", "Odd");
        ContentValues mime = new ContentValues();
        mime.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-ms-wma");
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mime, "_id = ?", new String[]{String.valueOf(wma)});
        Host.addSong(RuntimeEnvironment.getApplication(), Host.makeTone(file("Rain.wav"), 0.7), "Rain", "Ray", "Odd");
    }

    /** A song as the device's extractor and decoder give it (16-bit 44100 Hz stereo). */
    static byte[] pcm(String title) throws Exception {
        // Only Wma and Rain are WAV files; every other title resolves to its .mp3.
        return Host.decode(file(title + (title.matches("Wma|Rain") ? ".wav" : ".mp3")), "s16le", 44100, 2);
    }

    /** Real AAC of 16-bit 44100 Hz stereo PCM, as a device's encoder writes it. */
    static void encodeAac(byte[] pcm, String out) throws Exception {
        // The raw PCM sits beside the output with a ".raw" suffix and is deleted once encoded.
        File raw = new File(out + ".raw");
        Files.write(raw.toPath(), pcm);
        // ffmpeg reads headerless s16le stereo at 44100 Hz and writes ADTS-framed AAC to out.
        Host.run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "s16le", "-ar", "44100", "-ac", "2", "-i",
                raw.getPath(), "-c:a", "aac", "-f", "adts", out);
        raw.delete();
    }

    /** The PCM inside what the pass-through AAC encoder wrote: the ADTS frames, headers taken off. */
    static byte[] passThroughPcm(File aac) throws Exception {
        byte[] data = Files.readAllBytes(aac.toPath());
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int at = 0; at < data.length; ) {
            // Every frame must start with the 0xFF sync byte; any other byte fails the test.
            assertEquals((byte) 0xFF, data[at]);
            // The 13-bit frame length spans bytes 3 to 5: the low 2 bits of byte 3, all of byte 4
            // and the top 3 bits of byte 5. For example, 0x01, 0x00, 0x20 gives 2048 + 0 + 1 =
            // 2049.
            int length = (data[at + 3] & 3) << 11 | (data[at + 4] & 0xFF) << 3 | (data[at + 5] & 0xFF) >> 5;
            // A 7-byte header is always skipped, and the rest of the frame is payload.
            pcm.write(data, at + 7, length - 7);
            // The frame length includes the header, so this step lands on the next frame's sync
            // byte.
            at += length;
        }
        return pcm.toByteArray();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finished screen's name, path, duration and format. */
    static String shown(Activity screen) {
        return text(screen, R.id.songName) + " " + text(screen, R.id.songpathTextView) + " "
                + text(screen, R.id.songduration) + " " + text(screen, R.id.songtypeformate);
    }

    static SearchView search(Activity activity) {
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search)
                .getActionView();
    }

    static List<String> titles(RecyclerView list) {
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    static void tap(RecyclerView list, String title) {
        // The title must be on a laid-out row, because its index in titles() picks the child view.
        View row = list.getChildAt(titles(list).indexOf(title));
        row.findViewById(R.id.song_item).performClick();
        idle();
    }

    /** The media store's values in these columns for the file at path, joined by '|'. */
    static String row(Activity screen, String path, String... columns) {
        // The query selects by the _data path, and only the first matching row is read; having no
        // row fails the assertion.
        try (Cursor row = screen.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                "_data = ?", new String[]{path}, null)) {
            assertTrue(row.moveToFirst());
            // The first column seeds the builder, so the joined values have no leading '|'.
            StringBuilder values = new StringBuilder(row.getString(0));
            for (int i = 1; i < columns.length; i++) {
                values.append('|').append(row.getString(i));
            }
            return values.toString();
        }
    }

    /** The finished screen's "play" (Now Playing plays it), "share" (offers it) and back (to DashBoard). */
    static void playShareAndLeave(Activity screen, String path, String title) {
        screen.findViewById(R.id.PlayButton).performClick();
        assertEquals(NowPlayingActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(title, MusicPlayer.getTrackName());
        screen.findViewById(R.id.ShareImageView).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a content URI whose id must equal the media-store id of the file at
        // path.
        assertEquals(SongLoader.loadSong(path, screen).id, ContentUris.parseId(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        screen.onBackPressed();
        assertEquals(DashBoard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back on a working screen, "yes": it goes to DashBoard, leaving no temp files. Returns the dialog's title. */
    static String cancel(Activity screen) throws Exception {
        // Back during work asks for confirmation, and the positive button cancels the work.
        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // DashBoard is started only after the background work stops, so the main looper is idled
        // until a start appears.
        Jobs.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashBoard.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        // After cancelling, the temp directory is empty and the media store still holds add()'s
        // five songs, so no output was kept.
        assertEquals(0, new File(Myapplication.tempDir).list().length);
        assertEquals(5, SongLoader.getAllSongs(screen).size());
        return ((TextView) ask.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
