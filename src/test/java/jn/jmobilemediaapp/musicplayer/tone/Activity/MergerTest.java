package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader3;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

import static jn.jmobilemediaapp.musicplayer.tone.Activity.MixerTest.idle;
import static jn.jmobilemediaapp.musicplayer.tone.Activity.MixerTest.passThroughPcm;
import static jn.jmobilemediaapp.musicplayer.tone.Activity.MixerTest.pcm;
import static jn.jmobilemediaapp.musicplayer.tone.Activity.MixerTest.tapRow;
import static jn.jmobilemediaapp.musicplayer.tone.Activity.MixerTest.text;
import static jn.jmobilemediaapp.musicplayer.tone.Activity.MixerTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MergerTest {

    static MergerActivity openMerger() throws Exception {
        DashBoard dashBoard = Jobs.start();
        MixerTest.addSongs();
        dashBoard.findViewById(R.id.merger).performClick();
        return Jobs.next(dashBoard, MergerActivity.class);
    }

    /** "add", then the song chooser's "add to list" on the song with this title. */
    static void add(MergerActivity merger, String title) {
        merger.findViewById(R.id.merger_add).performClick();
        Intent asked = shadowOf(merger).peekNextStartedActivityForResult().intent;
        SongChooserActivity chooser = Jobs.next(merger, SongChooserActivity.class);
        tapRow((RecyclerView) chooser.findViewById(R.id.list), title);
        sheet().findViewById(R.id.addlist_layout).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(merger).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    static BottomSheetDialog sheet() {
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> rows(MergerActivity merger) {
        idle();
        ListView list = merger.findViewById(R.id.merger_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.merger_song_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void mergerCollectsSongsFromTheChooserAndAsksNameAndType() throws Exception {
        MergerActivity merger = openMerger();
        merger.findViewById(R.id.merger_merge).performClick();
        assertEquals(merger.getString(R.string.merge_song_required), ShadowToast.getTextOfLatestToast());

        merger.findViewById(R.id.merger_add).performClick();
        Intent chooser = shadowOf(merger).peekNextStartedActivityForResult().intent;
        assertEquals("MergerScreen", chooser.getStringExtra("Screen"));
        shadowOf(merger).getNextStartedActivity();
        add(merger, "Gamma");
        add(merger, "Beta");
        merger.findViewById(R.id.merger_merge).performClick();
        add(merger, "Alpha");
        assertEquals("[Gamma, Beta, Alpha]", rows(merger).toString());
        ((ListView) merger.findViewById(R.id.merger_list)).getChildAt(1)
                .findViewById(R.id.merger_song_remove).performClick();
        assertEquals("[Gamma, Alpha]", rows(merger).toString());

        merger.findViewById(R.id.merger_merge).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.filename);
        TextView error = dialog.findViewById(R.id.mp3CutnameError);
        assertTrue(name.getText().toString().startsWith("audiomerge_"));
        name.setText("");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(merger.getString(R.string.error), error.getText().toString());
        name.setText("a.b");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(merger.getString(R.string.error_msg), error.getText().toString());
        name.setText("Both");
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(1);
        dialog.findViewById(R.id.save).performClick();
        Intent merging = shadowOf(merger).getNextStartedActivity();
        assertEquals(MergingNow.class.getName(), merging.getComponent().getClassName());
        assertEquals("Both", merging.getStringExtra("FileName"));
        assertEquals(1, merging.getIntExtra("sav_as", -1));
        List<Song> list = merging.getParcelableArrayListExtra("MergerList");
        assertEquals("Gamma", list.get(0).title);
        assertEquals("Alpha", list.get(1).title);
        assertEquals(2, list.size());
    }
}
