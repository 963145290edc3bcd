/*
 * Collects an ordered list of songs and hands them to MergingNow to be joined into one file. "Add"
 * opens SongChooserActivity, and each song it returns is appended to mergeList, which the list
 * view shows through listAdapter; a row's remove button takes that song out again. "Merge" needs
 * at least two songs. It then opens the save dialog built once by setupSaveDialog, whose save
 * button starts MergingNow and closes this screen.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

/**
 * The songs chosen for merging, in merge order. Songs are added through SongChooserActivity's
 * merger screen; merging starts MergingNow with "MergerList", "FileName" and "sav_as".
 */
public class MergerActivity extends AppCompatActivity {

    /**
     * The request code that marks results coming from SongChooserActivity.
     */
    private static final int REQUEST_SONG = 1;

    /**
     * The same list backs the adapter and is sent to MergingNow, so its order is the merge order;
     * the first song added is merged first.
     */
    private final ArrayList<Song> mergeList = new ArrayList<>();
    private ArrayAdapter<Song> listAdapter;

    private Dialog saveDialog;
    private EditText fileNameEdit;
    private Spinner fileTypeSpinner;
    private TextView fileNameErrorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Myapplication.applyTheme(this);
        setContentView(R.layout.activity_merger);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.mp3_merger);

        ListView listView = (ListView) findViewById(R.id.merger_list);
        listView.setEmptyView(findViewById(R.id.merger_empty));
        // The resource id is 0 because getView inflates its own row layout. The adapter wraps
        // mergeList itself, so changes to mergeList followed by notifyDataSetChanged are what
        // update the view.
        listAdapter = new ArrayAdapter<Song>(this, 0, mergeList) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, and only its title and click listener are rebound.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_merger_song, parent, false);
                ((TextView) row.findViewById(R.id.merger_song_title)).setText(getItem(position).title);
                // The listener is set again on every bind, so the captured position always matches
                // the row. For example, after row 1 of 3 is removed, the old row 2 is rebound as
                // position 1 with a new listener.
                row.findViewById(R.id.merger_song_remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mergeList.remove(position);
                        notifyDataSetChanged();
                    }
                });
                return row;
            }
        };
        listView.setAdapter(listAdapter);

        findViewById(R.id.merger_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MergerActivity.this, SongChooserActivity.class);
                intent.putExtra("Screen", "MergerScreen");
                startActivityForResult(intent, REQUEST_SONG);
            }
        });
        findViewById(R.id.merger_merge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A merge needs two or more songs; with zero or one only a toast appears.
                if (mergeList.size() < 2) {
                    Toast.makeText(MergerActivity.this, R.string.merge_song_required, Toast.LENGTH_SHORT).show();
                } else {
                    // A fresh default name is generated each time the dialog opens, so a name
                    // typed earlier and cancelled is replaced.
                    fileNameEdit.setText(MediaUtils.createFileName("audiomerge"));
                    saveDialog.show();
                }
            }
        });
        // setupSaveDialog must run in onCreate, because the merge click above uses saveDialog and
        // fileNameEdit.
        setupSaveDialog();
    }

    /**
     * The mixer's save dialog (same layout, types in the same order, same name rule): save starts
     * MergingNow with the list, the name and the type index.
     */
    private void setupSaveDialog() {
        saveDialog = new Dialog(this, R.style.PlayerDialog);
        saveDialog.setContentView(R.layout.file_savedialog);
        // The dialog fills the whole window rather than wrapping its content.
        saveDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        fileNameEdit = (EditText) saveDialog.findViewById(R.id.filename);
        fileTypeSpinner = (Spinner) saveDialog.findViewById(R.id.ringtone_type);
        fileNameErrorText = (TextView) saveDialog.findViewById(R.id.mp3CutnameError);

        // The spinner's order decides the "sav_as" index, so these four must stay in the order 0
        // music, 1 alarm, 2 notification, 3 ringtone.
        ArrayList<String> categories = new ArrayList<>();
        categories.add(getString(R.string.type_music));
        categories.add(getString(R.string.type_alarm));
        categories.add(getString(R.string.type_notification));
        categories.add(getString(R.string.type_ringtone));
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, R.layout.spinner_default_view, categories);
        typeAdapter.setDropDownViewResource(R.layout.spinner_layout);
        fileTypeSpinner.setAdapter(typeAdapter);

        saveDialog.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputName = fileNameEdit.getText().toString().trim();
                // The name check is shared with the mixer screen. When it fails the dialog stays
                // open so the name can be corrected.
                if (MixerPreviewActivity.isValidFileName(inputName, fileNameEdit, fileNameErrorText)) {
                    saveDialog.dismiss();
                    Intent intent = new Intent(MergerActivity.this, MergingNow.class);
                    // The whole song list goes through the intent as a parcelable list.
                    intent.putParcelableArrayListExtra("MergerList", mergeList);
                    intent.putExtra("FileName", inputName);
                    // 0 music, 1 alarm, 2 notification, 3 ringtone.
                    intent.putExtra("sav_as", fileTypeSpinner.getSelectedItemPosition());
                    startActivity(intent);
                    // This screen closes, so going back from MergingNow skips the merge list.
                    finish();
                }
            }
        });
        saveDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
    }

    /** Appends the song SongChooserActivity returns under "Song". */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SONG && resultCode == RESULT_OK) {
            // Each chosen song is appended at the end, and the same song can be added more than
            // once.
            mergeList.add((Song) data.getParcelableExtra("Song"));
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
