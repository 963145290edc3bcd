/*
 * Fills text fields with the passed Song's title, artist and album, and reads its genre from the
 * audio file's own tag with jaudiotagger. When the user saves, the title is checked first and then
 * all four fields are written into the file's tag. Only when that commit succeeds is the media
 * store row with the song's id updated and RESULT_OK returned to the caller. The intent must carry
 * the Song, because every field and both writes depend on it.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

/**
 * Edits the title, artist, album and genre of the Song passed under "Song", in the file's tags
 * and in its media-store row.
 */
public class TagEditorDetailActivity extends AppCompatActivity {

    /**
     * Set from the intent in onCreate; saveTags uses its path for the file and its id for the
     * media store row.
     */
    private Song song;
    private EditText titleEdit, artistEdit, albumEdit, genreEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Myapplication.applyTheme(this);
        setContentView(R.layout.activity_tag_editor_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.tag_editor);

        // There is no null check here, so the intent must carry a Song or the setText calls below
        // throw.
        song = getIntent().getParcelableExtra("Song");
        titleEdit = (EditText) findViewById(R.id.tag_title);
        artistEdit = (EditText) findViewById(R.id.tag_artist);
        albumEdit = (EditText) findViewById(R.id.tag_album);
        genreEdit = (EditText) findViewById(R.id.tag_genre);
        titleEdit.setText(song.title);
        artistEdit.setText(song.artist);
        albumEdit.setText(song.album);
        // The loaders leave Song.genre empty, so the genre is read from the file's tag.
        try {
            Tag tag = AudioFileIO.read(new File(song.path)).getTag();
            // A file that has no tag leaves the genre field empty.
            if (tag != null) {
                genreEdit.setText(tag.getFirst(FieldKey.GENRE));
            }
        } catch (Exception e) {
            // A failed read is only printed; the genre field stays empty and the screen still
            // opens.
            e.printStackTrace();
        }

        findViewById(R.id.tag_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTags();
            }
        });
    }

    /**
     * An empty title is refused. Otherwise the four fields go into the file's tags, then title,
     * artist and album into the media-store row (whose genre the loaders do not read), and the
     * screen closes with RESULT_OK.
     */
    private void saveTags() {
        String title = titleEdit.getText().toString().trim();
        // The values are trimmed first, so a title made only of spaces counts as empty and is
        // refused here.
        if (title.isEmpty()) {
            Toast.makeText(this, R.string.tag_title_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String artist = artistEdit.getText().toString().trim();
        String album = albumEdit.getText().toString().trim();
        String genre = genreEdit.getText().toString().trim();
        try {
            AudioFile audioFile = AudioFileIO.read(new File(song.path));
            // A file with no tag gets a default one to hold the four fields.
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.GENRE, genre);
            // commit writes the tag into the file; nothing else changes until it succeeds.
            audioFile.commit();
        } catch (Exception e) {
            // On any failure the media store row is left untouched and the screen stays open, so
            // the user can try again.
            Toast.makeText(this, R.string.tag_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        // The row is matched by _ID, with the song's id passed as a string argument.
        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(song.id)});
        Toast.makeText(this, R.string.tag_saved, Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the caller the tags changed; leaving by the up arrow instead finishes
        // with the default RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
