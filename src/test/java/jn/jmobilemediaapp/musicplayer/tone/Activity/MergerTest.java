/*
 * Exercises the MP3 merger end to end. The merger is opened from the dashboard after the sample
 * songs are added, songs are picked through the song chooser, the output is named and given a
 * type, and the MergingNow screen joins them. The chooser runs as a child activity, and its result
 * reaches the merger here only through receiveResult. The checks cover the order of the joined
 * PCM, the media-store columns, the emptied temp folder, an unreadable input and cancelling.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.R;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1000dp-tall configuration gives the lists room to lay out their rows as child views, which
 * rows() and the row lookups read directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MergerTest {

    static MergerActivity openMerger() throws Exception {
        DashBoard dashBoard = Jobs.start();
        // Adds the sample songs that the tests pick by title, before the merger is opened.
        Songs.add();
        dashBoard.findViewById(R.id.merger).performClick();
        return Jobs.next(dashBoard, MergerActivity.class);
    }

    /** "add", then the song chooser's "add to list" on the song with this title. */
    static void add(MergerActivity merger, String title) {
        merger.findViewById(R.id.merger_add).performClick();
        // Peeking leaves the request queued; its intent is kept so the chooser's result can be
        // routed back below.
        Intent asked = shadowOf(merger).peekNextStartedActivityForResult().intent;
        assertEquals("MergerScreen", asked.getStringExtra("Screen"));
        SongChooserActivity chooser = Jobs.next(merger, SongChooserActivity.class);
        tap((RecyclerView) chooser.findViewById(R.id.list), title);
        // The sheet's "add to list" action sets the chosen song as the chooser's result and
        // finishes the chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.addlist_layout).performClick();
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result code and intent to the merger as the answer to its own
        // request, which appends the song to the merger's list.
        shadowOf(merger).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    /** The songs with these titles added in order, merged as "Both" of the given type. */
    static MergingNow merge(int type, String... titles) throws Exception {
        MergerActivity merger = openMerger();
        for (String title : titles) {
            add(merger, title);
        }
        // With fewer than two songs the merger shows a toast instead of this dialog (see the first
        // test), so callers pass at least two titles.
        merger.findViewById(R.id.merger_merge).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText("Both");
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(type);
        dialog.findViewById(R.id.save).performClick();
        return Jobs.next(merger, MergingNow.class);
    }

    static List<String> rows(ListView list) {
        // A ListView has child views only for rows that are laid out, so this reads the visible
        // rows after idling. The tall screen keeps every row visible.
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.merger_song_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void mergerCollectsSongsFromTheChooserAndAsksNameAndType() throws Exception {
        MergerActivity merger = openMerger();
        ListView list = merger.findViewById(R.id.merger_list);
        add(merger, "Gamma");
        merger.findViewById(R.id.merger_merge).performClick();
        // One song is not enough to merge: only a toast appears.
        assertEquals(merger.getString(R.string.merge_song_required), ShadowToast.getTextOfLatestToast());
        add(merger, "Beta");
        add(merger, "Alpha");
        // Rows keep the order in which songs were added, not the chooser's alphabetical order.
        assertEquals("[Gamma, Beta, Alpha]", rows(list).toString());
        // Removing the middle row (index 1, Beta) leaves Gamma and Alpha in their order.
        list.getChildAt(1).findViewById(R.id.merger_song_remove).performClick();
        assertEquals("[Gamma, Alpha]", rows(list).toString());

        merger.findViewById(R.id.merger_merge).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.filename);
        // The suggested name starts with audiomerge_. It is replaced here so the extra can be
        // checked.
        assertTrue(name.getText().toString().startsWith("audiomerge_"));
        name.setText("Both");
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(1);
        dialog.findViewById(R.id.save).performClick();
        Intent merging = shadowOf(merger).getNextStartedActivity();
        assertEquals(MergingNow.class.getName(), merging.getComponent().getClassName());
        assertEquals("Both", merging.getStringExtra("FileName"));
        assertEquals(1, merging.getIntExtra("sav_as", -1));
        // The songs travel as a parcelable list, in list order.
        List<Song> songs = merging.getParcelableArrayListExtra("MergerList");
        assertEquals("Gamma Alpha", songs.get(0).title + " " + songs.get(1).title);
        assertEquals(2, songs.size());
    }

    @Test
    public void chooserPreviewsSharesDeletesAndReturnsASong() throws Exception {
        MergerActivity merger = openMerger();
        merger.findViewById(R.id.merger_add).performClick();
        SongChooserActivity chooser = Jobs.next(merger, SongChooserActivity.class);
        RecyclerView list = chooser.findViewById(R.id.list);
        assertEquals(chooser.getString(R.string.mp3_merger), text(chooser, R.id.title));
        // The chooser lists the songs alphabetically by title.
        assertEquals("[Alpha, Beta, Gamma, Rain, Wma]", titles(list).toString());

        // preview: play, seek as the user drags, pause, resume; closing the sheet stops it
        tap(list, "Gamma");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Gamma", ((TextView) sheet.findViewById(R.id.SongNameTextView)).getText().toString());
        // while a call holds the audio focus nothing plays, and the preview's tick finds no player
        AudioManager audio = (AudioManager) chooser.getSystemService(Context.AUDIO_SERVICE);
        // Only the next focus request fails. The third tap, after GRANTED is set, is the one that
        // starts playback.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        sheet.findViewById(R.id.play_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        sheet.findViewById(R.id.play_layout).performClick();
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        sheet.findViewById(R.id.play_layout).performClick();
        idle();
        // Read by reflection: the chooser keeps the preview player in its mediaPlayer field.
        MediaPlayer player = ReflectionHelpers.getField(chooser, "mediaPlayer");
        assertTrue(player.isPlaying());
        SeekBar seek = sheet.findViewById(R.id.SeekBarPreview);
        // Gamma is third in the alphabetical list. Its trackNumber equals the seek bar's max, so
        // trackNumber holds the length in ms.
        assertEquals(SongLoader.getAllSongs(chooser).get(2).trackNumber, seek.getMax());
        // setProgress reports fromUser as false. Calling setProgressInternal with fromUser true
        // mimics a drag, so the listener seeks the player to 1500 ms.
        ReflectionHelpers.callInstanceMethod(seek, "setProgressInternal", ClassParameter.from(int.class, 1500),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        idle();
        assertEquals(1500, player.getCurrentPosition());
        sheet.findViewById(R.id.PlayPauseImageview).performClick();
        assertFalse(player.isPlaying());
        sheet.findViewById(R.id.PlayPauseImageview).performClick();
        assertTrue(player.isPlaying());
        sheet.dismiss();
        idle();
        // Closing the sheet stops the player without releasing it.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        // the next preview releases the stopped player
        tap(list, "Gamma");
        ShadowDialog.getLatestDialog().findViewById(R.id.play_layout).performClick();
        // END is the shadow state of a released MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        ShadowDialog.getLatestDialog().dismiss();

        String path = Songs.file("Beta.mp3").getPath();
        tap(list, "Beta");
        ShadowDialog.getLatestDialog().findViewById(R.id.share_layout).performClick();
        Intent share = shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///" + path), share.getParcelableExtra(Intent.EXTRA_STREAM));

        SearchView search = Songs.search(chooser);
        // "hits" keeps Alpha and Gamma. Deleting Gamma while filtered must update both the
        // filtered list and the full list.
        search.setQuery("hits", false);
        tap(list, "Gamma");
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("[Alpha]", titles(list).toString());
        search.setQuery("", false);
        // Clearing the query must not bring the deleted Gamma back.
        assertEquals("[Alpha, Beta, Rain, Wma]", titles(list).toString());

        tap(list, "Alpha");
        ShadowDialog.getLatestDialog().findViewById(R.id.addlist_layout).performClick();
        // Choosing a song returns RESULT_OK with the Song under "Song" and finishes the chooser.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("Alpha", ((Song) shadowOf(chooser).getResultIntent().getParcelableExtra("Song")).title);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void mergingJoinsTheSongsInOrderAndSavesPlaysAndSharesTheResult() throws Exception {
        // Type 1, with the parts in non-alphabetical order, so the output reveals the order in
        // which they were joined.
        MergingNow merging = merge(1, "Gamma", "Wma", "Rain", "Alpha");
        Jobs.await(() -> merging.findViewById(R.id.PlayButton).isShown());

        // every byte of each part's sound in order (x-ms-wma decoded too, x-wav from its samples on),
        // through the pass-through codec
        String out = Myapplication.mergedDir + "/Both.mp3";
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // The expected sound is each part's decoded PCM, appended in the order the songs were
        // added.
        for (String title : new String[]{"Gamma", "Wma", "Rain", "Alpha"}) {
            joined.write(Songs.pcm(title));
        }
        long total = 0;
        for (Song song : SongLoader.getAllSongs(merging)) {
            // trackNumber is each song's length in ms, so the sum is the expected duration of the
            // joined file.
            total += song.title.matches("Gamma|Wma|Rain|Alpha") ? song.trackNumber : 0;
        }
        assertArrayEquals(joined.toByteArray(), Songs.passThroughPcm(new File(out)));
        // Merging must leave tempDir empty once it is done.
        assertEquals(0, new File(Myapplication.tempDir).list().length);
        // Type 1 marks the file as an alarm: is_alarm is 1, while is_ringtone and is_notification
        // are 0.
        assertEquals("Both|audio/mpeg|1|0|0|" + total, Songs.row(merging, out, "title", "mime_type", "is_alarm",
                "is_ringtone", "is_notification", "duration"));
        // The expected text writes the duration as "0:0" plus whole seconds, which is right only
        // for totals under ten seconds; e.g. 5400 ms shows as 0:05.
        assertEquals("Both " + out + " 0:0" + total / 1000 + " .mp3", Songs.shown(merging));

        // a device's encoder writes real AAC, which its player plays
        Songs.encodeAac(joined.toByteArray(), out);
        Songs.playShareAndLeave(merging, out, "Both");
    }

    @Test
    public void aSongThatCannotBeReadStopsTheMergeAndSavesNothing() throws Exception {
        MergerActivity merger = openMerger();
        add(merger, "Gamma");
        add(merger, "Alpha");
        // Deleting Alpha's file after it has been listed makes the merge fail when it reads that
        // song.
        Songs.file("Alpha.mp3").delete();
        merger.findViewById(R.id.merger_merge).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        MergingNow merging = Jobs.next(merger, MergingNow.class);
        // On failure the merge screen closes itself and shows the save-failed toast.
        Jobs.await(merging::isFinishing);
        assertEquals(merging.getString(R.string.edit_save_failed), ShadowToast.getTextOfLatestToast());
        // A failure leaves neither a partial output nor temporary files.
        assertEquals(0, new File(Myapplication.mergedDir).list().length);
        assertEquals(0, new File(Myapplication.tempDir).list().length);
    }

    @Test
    public void backWhileMergingAsksAndYesCancelsAndRemovesWhatWasWritten() throws Exception {
        MergingNow merging = merge(0, "Gamma", "Alpha");
        // The confirmation asks the merge-specific question, and after yes the merged folder is
        // empty.
        assertEquals(merging.getString(R.string.cancel_merge), Songs.cancel(merging));
        assertEquals(0, new File(Myapplication.mergedDir).list().length);
    }
}
