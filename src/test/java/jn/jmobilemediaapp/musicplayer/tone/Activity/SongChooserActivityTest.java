/*
 * Robolectric tests of the song chooser that DashBoard's cutter button opens. The chooser lists
 * media-store songs, and each row opens a dialog with detail, share and delete actions. The
 * toolbar search filters the list, and the activity formats file sizes. The static helpers song,
 * tap, titles and rows are reused by TagEditorDetailActivityTest. rows idles the main looper and
 * lays the list out at 1080x1920, so RecyclerView children exist before they are read or clicked.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongChooserActivityTest {

    @Test
    public void cutterScreenListsFiltersAndDetailsSharesAndDeletesTheTappedSong() throws Exception {
        DashBoard dashBoard = Jobs.start();
        File alpha = song(dashBoard, "alpha.mp3", "Alpha", "Ann");
        File beta = song(dashBoard, "beta.wav", "Beta", "Bob");
        dashBoard.findViewById(R.id.cutter).performClick();
        SongChooserActivity chooser = Jobs.next(dashBoard, SongChooserActivity.class);
        assertEquals("MP3 Cutter", ((TextView) chooser.findViewById(R.id.title)).getText().toString());
        assertEquals("[Alpha, Beta]", titles(chooser).toString());
        // The row fills the list, which rows lays out at exactly 1080 pixels wide, so the row is
        // 1080 wide too.
        assertEquals(1080, rows((RecyclerView) chooser.findViewById(R.id.list)).get(0).getWidth());

        Dialog menu = tap(chooser, 0);
        menu.findViewById(R.id.detail).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Name :  Alpha", text(details, R.id.SongNameTextView));
        assertEquals("Type :  mp3", text(details, R.id.SongTypeTextView));
        assertEquals("Path :  " + alpha.getPath(), text(details, R.id.SongPathTextView));
        // The size is whole kilobytes by integer division; a 5000-byte file shows "4 Kb".
        assertEquals("Size :  " + alpha.length() / 1024 + " Kb", text(details, R.id.SongSizeTextView));

        tap(chooser, 0).findViewById(R.id.share).performClick();
        // Sharing starts a chooser, so the ACTION_SEND intent is the EXTRA_INTENT nested inside
        // the started intent.
        Intent share = shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is a "file:" URI, so the prefix is stripped and the path is normalised
        // through File before comparing.
        assertEquals(alpha.getPath(), new File(share.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .substring("file:".length())).getPath());

        SearchView search = (SearchView) ((Toolbar) chooser.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        // "album" matches both songs although no title or artist contains it: song() gives every
        // song the album "Album", and the case differs.
        search.setQuery("album", false);
        assertEquals("[Alpha, Beta]", titles(chooser).toString());
        search.setQuery("nothing like it", false);
        assertEquals("[]", titles(chooser).toString());
        assertTrue(chooser.findViewById(R.id.nodatalayout).isShown());
        assertEquals("No songs found", ((TextView) chooser.findViewById(R.id.noresult)).getText().toString());
        // "BOB" finds artist "Bob", so the filter ignores case.
        search.setQuery("BOB", false);
        assertEquals("[Beta]", titles(chooser).toString());
        tap(chooser, 0).findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete Beta ?", text(confirm, R.id.delete_txt));
        confirm.findViewById(R.id.ok).performClick();
        // Confirming removes the file, and the list, still filtered by "BOB", is left empty.
        assertFalse(beta.exists());
        assertEquals("[]", titles(chooser).toString());
        // The media-store row is gone too, so Alpha is now the loader's first song.
        assertEquals("Alpha", SongLoader.getAllSongs(chooser).get(0).title);
        // Clearing the query brings back the full list, minus the deleted song.
        search.setQuery("", false);
        assertEquals("[Alpha]", titles(chooser).toString());
    }

    @Test
    public void formatFileSizeCountsWholeKilobytesAndTenthsOfAMegabyte() throws Exception {
        // The activity is only built, never set up, so formatFileSize runs without the lifecycle
        // having run.
        SongChooserActivity chooser = Robolectric.buildActivity(SongChooserActivity.class,
                new Intent().putExtra("Screen", "CutterScreen")).get();
        File file = File.createTempFile("size", ".bin");
        String[] sizes = new String[3];
        // 1023 bytes is below one whole kilobyte and gives "0 Kb", and 1500 gives "1 Kb".
        // 1536*1024+1000 = 1573864 bytes is 1.50 MB and gives "1.5 Mb".
        long[] lengths = {1023, 1500, 1536 * 1024 + 1000};
        for (int i = 0; i < lengths.length; i++) {
            // The same file is resized for each length, and try-with-resources closes it before
            // the size is read.
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(lengths[i]);
            }
            sizes[i] = chooser.formatFileSize(file.getPath());
        }
        file.delete();
        assertEquals("[0 Kb, 1 Kb, 1.5 Mb]", java.util.Arrays.toString(sizes));
    }

    /** A real audio file on the device's storage with its media-store row. */
    static File song(android.content.Context context, String name, String title, String artist) throws Exception {
        // A one-second tone is written under Music on external storage and registered with the
        // given title and artist and the album "Album".
        File file = Host.makeTone(new File(Environment.getExternalStorageDirectory(), "Music/" + name), 1);
        Host.addSong(context, file, title, artist, "Album");
        return file;
    }

    /** Taps the list's row and returns the dialog it opens. */
    static Dialog tap(SongChooserActivity chooser, int row) {
        rows((RecyclerView) chooser.findViewById(R.id.list)).get(row).findViewById(R.id.song_item).performClick();
        // Idling lets the click's posted work show the dialog before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static List<String> titles(SongChooserActivity chooser) {
        List<String> titles = new ArrayList<>();
        // A hidden main_layout means the no-data layout is showing, so the result is an empty list
        // rather than stale rows.
        if (chooser.findViewById(R.id.main_layout).isShown()) {
            for (View row : rows((RecyclerView) chooser.findViewById(R.id.list))) {
                titles.add(((TextView) row.findViewById(R.id.song_title)).getText().toString());
            }
        }
        return titles;
    }

    /** The rows a list shows once laid out on the screen. */
    static List<View> rows(RecyclerView list) {
        // Adapter changes posted to the main looper must be applied before measuring, or the
        // children would be out of date.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
