/*
 * Starts the dashboard under Robolectric and checks that its seven tool tiles are shown with their
 * labels in a fixed order. It also checks that the mini player shows its play/pause button and the
 * no-song title while nothing plays. Each label is the first text found by a depth-first search of
 * the tile.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashBoardTest {

    @Test
    public void startsWithItsSevenTilesAndTheMiniPlayer() throws Exception {
        DashBoard dashBoard = Jobs.start();
        // Order matters: the labels are compared below as one joined list, so reordering this
        // array changes the expected string.
        int[] tiles = {R.id.player_layout, R.id.recorder, R.id.cutter, R.id.mixer, R.id.tag_editor,
                R.id.merger, R.id.save_file};
        List<String> labels = new ArrayList<>();
        for (int id : tiles) {
            View tile = dashBoard.findViewById(id);
            assertTrue(tile.isShown());
            labels.add(firstText(tile));
        }
        assertEquals("[Music Player, Recorder, MP3 Cutter, Audio Mixer, Tag Editor, MP3 Merger, Saved Files]",
                labels.toString());
        assertTrue(dashBoard.findViewById(R.id.playpausefloating).isShown());
        assertEquals(dashBoard.getString(R.string.no_song_playing),
                ((TextView) dashBoard.findViewById(R.id.song_title)).getText().toString());
    }

    /**
     * Searches depth-first, children in index order, and returns the text of the first TextView
     * found. It returns null when the subtree holds none, so a tile without text adds "null" to
     * the list.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
