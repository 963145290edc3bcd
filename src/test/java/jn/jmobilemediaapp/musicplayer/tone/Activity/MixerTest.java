package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Activity;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MixerTest {

    /** Three songs with real files: "Alpha" (Ann, Hits), "Beta" (Bob, Live), "Gamma" (Cid, Hits). */
    static void addSongs() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("songs");
        String[][] rows = {{"Alpha", "Ann", "Hits"}, {"Beta", "Bob", "Live"}, {"Gamma", "Cid", "Hits"}};
        for (int i = 0; i < rows.length; i++) {
            File file = Host.makeTone(new File(dir, rows[i][0] + ".mp3"), 1 + i * 0.5);
            Host.addSong(RuntimeEnvironment.getApplication(), file, rows[i][0], rows[i][1], rows[i][2]);
        }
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
        assertEquals("[Alpha, Beta, Gamma]", titles(list).toString());

        SearchView search = (SearchView) ((Toolbar) mixer.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        search.setQuery("hits", false);
        assertEquals("[Alpha, Gamma]", titles(list).toString());
        search.setQuery(" BOB", false);
        assertEquals("[Beta]", titles(list).toString());
        search.setQuery("bet", false);
        assertEquals("[Beta]", titles(list).toString());
        search.setQuery("", false);
        assertEquals("[Alpha, Beta, Gamma]", titles(list).toString());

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
}
