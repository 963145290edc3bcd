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
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagEditorDetailActivityTest {

    @Test
    public void editsTheTagsOfTheChosenSongInItsFileAndItsRow() throws Exception {
        DashBoard dashBoard = Jobs.start();
        File file = SongChooserActivityTest.song(dashBoard, "alpha.mp3", "Alpha", "Ann");
        AudioFile audio = AudioFileIO.read(file);
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.GENRE, "Jazz");
        audio.commit();

        dashBoard.findViewById(R.id.tag_editor).performClick();
        SongChooserActivity chooser = Jobs.next(dashBoard, SongChooserActivity.class);
        assertEquals("Tag Editor", ((TextView) chooser.findViewById(R.id.title)).getText().toString());
        SongChooserActivityTest.tap(chooser, 0);
        TagEditorDetailActivity editor = Jobs.next(chooser, TagEditorDetailActivity.class);
        EditText title = (EditText) editor.findViewById(R.id.tag_title);
        assertEquals("[Alpha, Ann, Album, Jazz]", "[" + title.getText() + ", " + text(editor, R.id.tag_artist)
                + ", " + text(editor, R.id.tag_album) + ", " + text(editor, R.id.tag_genre) + "]");

        title.setText("  ");
        editor.findViewById(R.id.tag_save).performClick();
        assertEquals("The title cannot be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        title.setText("Omega");
        ((EditText) editor.findViewById(R.id.tag_artist)).setText("Olga");
        ((EditText) editor.findViewById(R.id.tag_genre)).setText("Blues");
        editor.findViewById(R.id.tag_save).performClick();
        assertTrue(editor.isFinishing());
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("[Omega, Olga, Album, Blues]", "[" + tag.getFirst(FieldKey.TITLE) + ", "
                + tag.getFirst(FieldKey.ARTIST) + ", " + tag.getFirst(FieldKey.ALBUM) + ", "
                + tag.getFirst(FieldKey.GENRE) + "]");
        Song row = SongLoader3.loadSong(file.getPath(), editor);
        assertEquals("Omega Olga Album", row.title + " " + row.artist + " " + row.album);

        dashBoard.findViewById(R.id.tag_editor).performClick();
        assertEquals("[Omega]", SongChooserActivityTest.titles(Jobs.next(dashBoard, SongChooserActivity.class))
                .toString());
    }

    private static String text(TagEditorDetailActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }
}
