/*
 * An end-to-end test of tag editing. It goes from DashBoard's tag editor button through the
 * chooser into the editor for one song. It checks that the fields come from the file's tag, that a
 * blank title is refused, and that saved edits reach both the file's tag and the media-store row.
 * The genre is written straight into the file beforehand, because song() sets none.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.widget.EditText;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagEditorDetailActivityTest {

    @Test
    public void editsTheTagsOfTheChosenSongInItsFileAndItsRow() throws Exception {
        DashBoard dashBoard = Jobs.start();
        File file = SongChooserActivityTest.song(dashBoard, "alpha.mp3", "Alpha", "Ann");
        // A genre present only in the file's tag proves that the editor reads the tag, not just
        // the media-store row.
        AudioFile audio = AudioFileIO.read(file);
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.GENRE, "Jazz");
        audio.commit();

        dashBoard.findViewById(R.id.tag_editor).performClick();
        SongChooserActivity chooser = Jobs.next(dashBoard, SongChooserActivity.class);
        assertEquals("Tag Editor", ((TextView) chooser.findViewById(R.id.title)).getText().toString());
        SongChooserActivityTest.tap(chooser, 0);
        TagEditorDetailActivity editor = Jobs.next(chooser, TagEditorDetailActivity.class);
        EditText title = (EditText) editor.findViewById(R.id.tag_title);
        assertEquals("[Alpha, Ann, Album, Jazz]", fields(editor));

        // A title of spaces only counts as empty: saving is refused with a toast and the editor
        // stays open.
        title.setText("  ");
        editor.findViewById(R.id.tag_save).performClick();
        assertEquals("The title cannot be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        title.setText("Omega");
        ((EditText) editor.findViewById(R.id.tag_artist)).setText("Olga");
        editor.findViewById(R.id.tag_save).performClick();
        assertTrue(editor.isFinishing());

        // back in the chooser: it lists the new title, and the song opens on its new tags
        shadowOf(chooser).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
        assertEquals("[Omega]", SongChooserActivityTest.titles(chooser).toString());
        SongChooserActivityTest.tap(chooser, 0);
        editor = Jobs.next(chooser, TagEditorDetailActivity.class);
        assertEquals("[Omega, Olga, Album, Jazz]", fields(editor));
        ((EditText) editor.findViewById(R.id.tag_genre)).setText("Blues");
        editor.findViewById(R.id.tag_save).performClick();
        // The tag is reread from disk to check what was actually written to the file.
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("[Omega, Olga, Album, Blues]", "[" + tag.getFirst(FieldKey.TITLE) + ", "
                + tag.getFirst(FieldKey.ARTIST) + ", " + tag.getFirst(FieldKey.ALBUM) + ", "
                + tag.getFirst(FieldKey.GENRE) + "]");
        Song row = SongLoader.loadSong(file.getPath(), editor);
        // The media-store row is updated too, and the album is left as it was.
        assertEquals("Omega Olga Album", row.title + " " + row.artist + " " + row.album);
    }

    /**
     * The fields are joined in the order title, artist, album, genre to match the expected
     * strings.
     */
    private static String fields(TagEditorDetailActivity editor) {
        return "[" + text(editor, R.id.tag_title) + ", " + text(editor, R.id.tag_artist) + ", "
                + text(editor, R.id.tag_album) + ", " + text(editor, R.id.tag_genre) + "]";
    }

    private static String text(TagEditorDetailActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }
}
