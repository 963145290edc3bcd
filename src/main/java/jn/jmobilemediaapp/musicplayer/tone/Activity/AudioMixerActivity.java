/*
 * Lets the user pick two songs from the device library and hand them to MixerPreviewActivity for
 * mixing. onCreate binds the views and, through initViews, loads songs either at once or after the
 * storage permission is granted; the list is then shown in a RecyclerView backed by
 * AudioMixerAdapter, which setupSongAdapter registers this activity with. Each pick arrives
 * through onSongSelected and is kept in mixList, ordered like the two on-screen slots, whose title
 * TextViews also record which slot is filled. The search box rebuilds the adapter from the
 * matching songs, and a static field keeps the last query for the next menu creation. An AdMob
 * banner, added only when a network is available, follows the activity's pause, resume and
 * destroy.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.AudioMixerAdapter;
import jn.jmobilemediaapp.musicplayer.tone.g.SongSelectionCallback;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionCallback;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;
import jn.jmobilemediaapp.musicplayer.tone.utils.NetworkUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.SettingsLauncher;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

/********************************************************
 * Audio Mixer screen
 * Selecting 2 songs to mix two audio
 * this class implements SongSelectionCallback interface
 * and receives song selections from AudioMixerAdapter
 ********************************************************/

public class AudioMixerActivity extends AppCompatActivity
        implements View.OnClickListener, SongSelectionCallback
{

    /**
     * Bound in loadSongs, not initViews, so it stays null while the storage permission is pending.
     */
    private RecyclerView songListView;
    private List<Song> songList;
    private TextView addAudioLayout, mergeAudioLayout, firstSongName, secondSongName;
    /**
     * Selected songs, at most two; index 0 belongs to the first slot whenever that slot is filled,
     * and the slot TextViews, not this list, tell which slot a lone song fills.
     */
    private ArrayList<Song> mixList;
    private Toolbar toolbar;
    private ImageView firstSongCancel, secondSongCancel;
    private ArrayList<Song> firstSongBuffer;
    private ArrayList<Song> secondSongBuffer;
    private LinearLayout firstSongLayout, secondSongLayout;
    private RelativeLayout adContainer;
    private AudioMixerAdapter songAdapter;
    private Song removedSong;
    private SearchView searchView;
    /**
     * Reused for every search: emptied by clearSearchResults, refilled by searchSongs, then handed
     * to a new adapter.
     */
    private final List<Song> searchResults = new ArrayList<>();
    /**
     * Static, so the raw query outlives this activity instance and onCreateOptionsMenu can put it
     * back into the search box.
     */
    private static String lastQuery = null;
    private com.google.android.gms.ads.AdView adView;

    /** Blink a song layout **/
    private void blinkLayout(LinearLayout songLayout)
    {
        // Fades from 30% to full opacity in 200 ms; three repeats make four runs, about 800 ms of
        // blinking.
        Animation anim = new AlphaAnimation(0.3f,1.0f);
        anim.setDuration(200);
        anim.setRepeatCount(3);
        songLayout.startAnimation(anim);
    }

    /** Searching songs matching the query by title, artist or album **/
    private void searchSongs(String filter)
    {
        // Reads the whole library again for each search rather than filtering songList.
        for(Song song: SongLoader.getAllSongs(this))
        {
            // filter arrives trimmed and lowercased from filterSongs. Each field is lowercased
            // here, so the substring match ignores case. Title, artist and album must be non-null.
            if(song.title.toLowerCase().contains(filter)
                    || song.artist.toLowerCase().contains(filter)
                    || song.album.toLowerCase().contains(filter))
            {
                searchResults.add(song);
            }
        }
        // A new adapter is built on the shared results list.
        setupSongAdapter(searchResults);
    }

    /** Ads setup **/
    private void setupAdView(){
        // The container is always looked up, but an ad is added only with a network and a non-null
        // view from createAdView; otherwise adView stays null and the lifecycle methods skip it.
        adContainer = (RelativeLayout)findViewById(R.id.adView);
        if (NetworkUtils.isNetworkAvailable(this)) {
            // initialize and setup AdMob view
            adView = Myapplication.createAdView(this);
            if (adView != null) {
                adContainer.addView(adView);
            }
        }
    }

    /** Snackbar action **/
    private void showSnackbar(String text)
    {
        // Anchored on the first slot's layout, so initViews must have run first.
        Snackbar snackbar = Snackbar.make(firstSongLayout, text, Snackbar.LENGTH_SHORT);
        View v = snackbar.getView();
        v.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        // Restyles the Snackbar's own message TextView: white, centred text on the accent
        // background.
        TextView t = (TextView)v.findViewById(R.id.snackbar_text);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        snackbar.show();
    }

    /** Setup customize toolbar **/
    private void setupToolbar()
    {
        // With no toolbar in the layout none of this setup runs.
        if(toolbar!=null)
        {
            if(toolbar!=null)
                setSupportActionBar(toolbar);
            // The home button shows as an up arrow and the title is hidden; onOptionsItemSelected
            // sends android.R.id.home to onBackPressed.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }

    /** initialize views **/
    private void initViews()
    {
        addAudioLayout = (TextView) findViewById(R.id.AddAudiolayout);
        mergeAudioLayout = (TextView) findViewById(R.id.MergeAudioLayout);
        firstSongName = (TextView) findViewById(R.id.song1);
        secondSongName = (TextView) findViewById(R.id.song2);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        firstSongCancel = (ImageView) findViewById(R.id.song1_cancel);
        secondSongCancel = (ImageView) findViewById(R.id.song2_cancel);
        firstSongLayout = (LinearLayout) findViewById(R.id.FirstSongLinearLayout);
        secondSongLayout = (LinearLayout) findViewById(R.id.SecondSongLinearLayout);
        mixList = new ArrayList<>();
        firstSongBuffer = new ArrayList<>();
        secondSongBuffer = new ArrayList<>();
        // Songs may load here, inside onCreate, before the toolbar, click listeners and ad are set
        // up.
        checkStoragePermission();
    }

    /** Load songs, requesting storage permission first where required **/
    private void checkStoragePermission() {
        // When MediaUtils reports no runtime permission is needed, songs load at once; otherwise
        // the permission path decides.
        if (!MediaUtils.isRuntimePermissionRequired())
            loadSongs();
        else
            requestStoragePermission();
    }

    /** Request storage permission, showing a rationale snackbar if needed **/
    private void requestStoragePermission() {
        if (PermissionHelper.hasPermission(READ_EXTERNAL_STORAGE)) {
            loadSongs();
        } else {
            // When a rationale is due, the request waits behind an indefinite snackbar until the
            // user taps OK; otherwise the system prompt is requested straight away.
            if (PermissionHelper.shouldShowRationale(this, READ_EXTERNAL_STORAGE)) {
                Snackbar snackbar =Snackbar.make(firstSongLayout, getString(R.string.storage_permission), Snackbar.LENGTH_INDEFINITE);
                View v = snackbar.getView();
                v.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                TextView t = (TextView)v.findViewById(R.id.snackbar_text);
                t.setTextColor(Color.WHITE);
                snackbar.setAction(R.string.alert_ok_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // permissionCallback is handed to PermissionHelper with the request;
                        // onRequestPermissionsResult forwards the system's answer to the same
                        // helper.
                        PermissionHelper.requestPermission(AudioMixerActivity.this, READ_EXTERNAL_STORAGE,
                                permissionCallback);
                    }
                });
                snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimaryDark));
                snackbar.show();
            }
            else
            {
                PermissionHelper.requestPermission(this, READ_EXTERNAL_STORAGE,
                        permissionCallback);
            }
        }
    }

    /** callback for permission request **/
    final PermissionCallback permissionCallback = new PermissionCallback() {

        @Override
        public void onPermissionGranted() {
            // Granted, whether directly or after the rationale snackbar, the library loads and the
            // list appears.
            loadSongs();
        }

        @Override
        public void onPermissionDenied() {
            // Denial offers the app's system settings page or closes the screen.
            AlertDialog alertDialog = new AlertDialog.Builder(
                    AudioMixerActivity.this, R.style.playlistdialog)
                    .setTitle(AudioMixerActivity.this.getResources().getString(R.string.app_name))
                    .setMessage(R.string.storage_permission)
                    .setPositiveButton(R.string.action_Grant,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:"
                                            + getApplicationContext().getPackageName()));
                                    // Request code 1000 is the one onActivityResult checks to
                                    // re-run the permission check on return.
                                    startActivityForResult(intent, 1000);
                                }
                            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves the mixer entirely.
                            finish();
                        }
                    })
                    .show();
            // The buttons exist only once the dialog is shown, so they are recoloured after
            // show().
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(getResources().getColor(R.color.black));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    getResources().getColor(R.color.black));
        }
    };

    /** Attach click listener **/
    private void setClickListeners()
    {
        addAudioLayout.setOnClickListener(this);
        mergeAudioLayout.setOnClickListener(this);
        firstSongCancel.setOnClickListener(this);
        secondSongCancel.setOnClickListener(this);
    }

    /** Clear search results **/
    private void clearSearchResults(){
        searchResults.clear();
    }

    /** Loading song list here using song loader **/
    public void loadSongs()
    {
        // Full library for the unfiltered list; filterSongs reloads it again when the query is
        // cleared.
        songList = SongLoader.getAllSongs(this);
        songListView = (RecyclerView) findViewById(R.id.DialogSongListView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songListView.setLayoutManager(mLayoutManager);
        setupSongAdapter(songList);
    }

    /** Filter query setup **/
    public void filterSongs(CharSequence query)
    {
        // Example: "  Love " gives the filter "love", while lastQuery keeps "  Love " for
        // restoring the search box.
        String filter = query.toString().trim().toLowerCase();
        lastQuery = query.toString();
        // Nothing to filter until loadSongs has set up the list.
        if (songListView == null)
            return;
        // Matches from the previous query are dropped first, so results never pile up across
        // keystrokes.
        clearSearchResults();
        if (!filter.isEmpty()) {
            searchSongs(filter);
        } else {
                // An empty or blank query restores the full library.
                songList = SongLoader.getAllSongs(this);
                setupSongAdapter(songList);
            }
            // songAdapter is the adapter just built by whichever branch ran.
            songAdapter.notifyDataSetChanged();
    }

    /** creating song adapter **/
    public void setupSongAdapter(List<Song> songList)
    {
        // A fresh adapter is made for every list change; the two false flags are passed as they
        // stand.
        songAdapter = new AudioMixerAdapter(this, songList,false,false);
        // Registers this activity with the adapter; onSongSelected is the SongSelectionCallback
        // method it implements.
        songAdapter.setMixerActivity(this);
        songListView.setAdapter(songAdapter);
    }

    /** Callback for onSongSelected through AudioMixerAdapter class. **/
    @Override
    public void onSongSelected(Song song, int position)
    {
        // A full pair rejects further picks until a slot is cancelled or all are cleared.
        if(mixList.size()>=2)
            showSnackbar(getResources().getString(R.string.max_2song_mix));
        else
        {
            // The slot TextViews, not mixList, decide which slot is free.
            String firstSong = firstSongName.getText().toString();
            String secondSong = secondSongName.getText().toString();
            // First slot free: the pick goes to index 0, ahead of any song already in the second
            // slot, unless its title equals that song's. Example: cancelling A from [A, B] leaves
            // [B]; picking C then gives [C, B].
            if (firstSong.isEmpty()) {
                 if (!secondSong.isEmpty()) {
                     if (secondSong.equals(song.title)) {
                         showSnackbar(getResources().getString(R.string.song_same));
                     }
                     else
                     {
                         mixList.add(0, song);
                         firstSongName.setText(song.title);
                     }
                } else {
                     mixList.add(0, song);
                     firstSongName.setText(song.title);
                 }
            } else{
                try {
                    // Titles alone decide sameness, so two different songs with the same title
                    // cannot be paired.
                    if (mixList.get(0).title.equals(song.title)) {
                        showSnackbar(getResources().getString(R.string.song_same));
                    }
                    else
                    {
                        // With the first slot filled and fewer than two songs, the list holds one
                        // item, so index 1 appends and the second slot's song lands after the
                        // first. Any exception in this branch is caught and ignored.
                        mixList.add(1, song);
                        secondSongName.setText(song.title);
                    }
                } catch (Exception e) {
              }
            }
        }
    }

    /** Re-check storage permission after returning from app settings **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 matches the settings request from the denial dialog; an exception from the re-check
        // is caught and dropped.
        if (requestCode == 1000) {
            try {
                checkStoragePermission();
            } catch (Exception e) {
            }
        }
    }

    /** On Back pressed **/
    @Override
    public void onBackPressed()
    {
        // Discards the selection and returns to DashBoard instead of the previous screen;
        // CLEAR_TOP finishes the activities above an existing DashBoard in the task.
        mixList.clear();
        startActivity(new Intent(AudioMixerActivity.this, DashBoard.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** Handle clicks **/
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.AddAudiolayout:
                // Resets both slots and every selection list.
                firstSongName.setText(null);
                secondSongName.setText(null);
                if (mixList!=null) mixList.clear();
                if (firstSongBuffer!=null) firstSongBuffer.clear();
                if (secondSongBuffer!=null) secondSongBuffer.clear();
                break;
            case R.id.MergeAudioLayout:
                // Fewer than two songs gives a prompt instead of opening the preview.
                if(mixList.size()>=2) {
                    Intent i = new Intent(this, MixerPreviewActivity.class);
                    // The pair travels as a Parcelable list under the key "MixerList".
                    i.putParcelableArrayListExtra("MixerList", mixList);
                    startActivity(i);
                    // After the launch the slots are emptied, so coming back starts a fresh
                    // selection.
                    firstSongName.setText(null);
                    secondSongName.setText(null);
                    if (mixList!=null) mixList.clear();
                }
               else
                    showSnackbar(getResources().getString(R.string.song_required));
                break;
            case R.id.song1_cancel:
                // Only a filled slot has a song to remove; the list alone cannot tell the slots apart.
                if(mixList.size()!=0 && !firstSongName.getText().toString().isEmpty()) {
                    // If only the second slot is filled, the title check in the guard keeps this
                    // branch from removing its song.
                    removedSong = mixList.get(0);
                    mixList.remove(removedSong);
                    firstSongName.setText(null);
                    blinkLayout(firstSongLayout);
                }
                break;

            case R.id.song2_cancel:
                if(mixList.size()!=0 && !secondSongName.getText().toString().isEmpty()) {
                    // With only the second slot filled, its song is the lone entry at index 0;
                    // with both filled it sits at index 1.
                    if (mixList.size() < 2)
                        removedSong = mixList.get(0);
                    else
                        removedSong = mixList.get(1);
                    mixList.remove(removedSong);
                    secondSongName.setText(null);
                    blinkLayout(secondSongLayout);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Myapplication.applyTheme(this);
        setContentView(R.layout.activity_audio_mixer);
        // initViews must come before setClickListeners, which uses the views it binds.
        initViews();
        setupToolbar();
        setClickListeners();
        setupAdView();
    }

    /** Attach menu and search view **/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);
        final MenuItem item = menu.findItem(R.id.search);
        searchView = (SearchView) item.getActionView();
        searchView.clearFocus();
        // Typing and submitting both refilter; submitting also drops keyboard focus.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterSongs(query);
                searchView.clearFocus();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                filterSongs(newText);
                return true;
            }
        });
        // A remembered query is put back and submitted, which refilters the list; otherwise the
        // box takes focus for typing.
        if (lastQuery != null && !lastQuery.isEmpty()) {
            searchView.setQuery(lastQuery, true);
        } else {
            searchView.requestFocus();
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (adView != null) // Only for AdMob view
            adView.destroy();
    }

    /** Menu item click event **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.action_rate:
                Myapplication.rateApp(this);
                return true;

            case R.id.action_more:
                Myapplication.showMoreApps(this);
                return true;

            case R.id.action_share:
                Myapplication.shareApp(this);
                return true;

            case R.id.action_setting:
                SettingsLauncher.openSettings(this);
                return true;
            case android.R.id.home:
            // Both the up arrow and the search item end in onBackPressed, so either returns to
            // DashBoard.
            case R.id.search:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (adView != null) // Only for AdMob view
            adView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system's answer to PermissionHelper, where the pending request and its
        // callback were registered.
        PermissionHelper.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null) // Only for AdMob view
            adView.resume();
    }
}
