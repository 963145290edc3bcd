/*
 * Lets the user pick a song from the device library for one of three tools, chosen by the "Screen"
 * extra: a cutter dialog, a bottom sheet that previews audio and returns the chosen song as the
 * activity result, or the tag editor. onCreate reads the extra and builds the views, then runs the
 * storage-permission flow, which ends in loadSongs and showSongs filling the list. The search view
 * filters the library on every keystroke and keeps the raw query in a static field, so a later
 * instance of the activity can restore it. Preview playback shares one MediaPlayer, the paused
 * flag and a self-reposting runnable that moves the seek bar, and all three are torn down when the
 * sheet is dismissed or the activity is destroyed.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.SongChooserAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.SongMenuAdapter;
import jn.jmobilemediaapp.musicplayer.tone.g.SongSelectionCallback;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionCallback;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;
import jn.jmobilemediaapp.musicplayer.tone.utils.NetworkUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.SettingsLauncher;
import jn.jmobilemediaapp.musicplayer.tone.view.DividerDecoration;
import jn.jmobilemediaapp.musicplayer.tone.view.FastScrollRecyclerView;

/**
 * onCompletion and onPrepared belong to the preview player, which registers this activity as its
 * listener; onSongSelected is the SongSelectionCallback entry point that routes a tapped song by
 * screen name.
 */
public class SongChooserActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SongSelectionCallback {

    /**
     * The list last handed to the adapter by showSongs; the delete actions in both dialogs look
     * songs up in it by adapter position.
     */
    private ArrayList<Song> songs;
    private Toolbar toolbar;
    private TextView noResultText;
    private SearchView searchView;
    private SongChooserAdapter songAdapter;
    private FastScrollRecyclerView songList;
    private TextView titleView;
    /**
     * Value of the "Screen" extra; "CutterScreen", "MergerScreen" and "TageditorScreen" pick the
     * title and the tap action, and any other value keeps the layout's title and makes taps do
     * nothing.
     */
    private String screenName;
    private RelativeLayout noDataLayout, mainLayout;
    /**
     * Given to PermissionHelper.requestPermission, which reports the user's answer back here
     * through onRequestPermissionsResult.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {

        @Override
        public void onPermissionGranted() {
            loadSongs();
        }

        @Override
        public void onPermissionDenied() {
            // On refusal the user either goes to the app's system settings page or leaves the
            // activity; the list is never shown without the permission.
            AlertDialog dialog = new AlertDialog.Builder(SongChooserActivity.this, R.style.playlistdialog)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.storage_permission)
                    .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
                            i.setData(uri);
                            // Request code 1000 makes onActivityResult run checkPermission again
                            // when the user comes back from settings, so a permission granted
                            // there loads the songs.
                            startActivityForResult(i, 1000);
                        }
                    }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            // getButton only returns the buttons once the dialog has been shown, which is why the
            // colours are set after show().
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(SongChooserActivity.this.getResources().getColor(R.color.black));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(SongChooserActivity.this.getResources().getColor(R.color.black));
        }
    };
    private Bundle extras;
    private AdView adView;
    private RelativeLayout adContainer;


    /**
     * The single preview player: playSong releases the old one before making a new one, closing
     * the sheet only stops it, and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;

    private SeekBar previewSeekBar;
    private ImageView playPauseButton;
    /**
     * True only between pausePlayback and the next resume, new player or stop; a stopped or
     * finished player leaves it false.
     */
    private boolean paused;
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Re-posts itself every 1000 ms while the player is playing, so the seek bar moves
            // once per second. After a pause, stop or end of track, the next tick finds isPlaying
            // false (or no player, when audio focus was refused) and the loop ends by itself.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                previewSeekBar.postDelayed(progressRunnable, 1000);
                previewSeekBar.setProgress(mediaPlayer.getCurrentPosition());
            } else {
                previewSeekBar.removeCallbacks(progressRunnable);

            }
        }
    };


    /**
     * Sums file lengths recursively, so a directory holding files of 100 and 200 bytes gives 300;
     * for a plain file it is just its length.
     */
    public static long getFileSize(File file) {
        if (file.isDirectory()) {
            long total = 0;
            for (File child : file.listFiles()) {
                total += getFileSize(child);
            }
            return total;
        }
        return file.length();
    }

    /**
     * The ad view is only built when NetworkUtils reports a connection, and only added if
     * createAdView returned one, so adView may stay null and every ad call checks for that.
     */
    private void setupAdView() {
        adContainer = (RelativeLayout) findViewById(R.id.adView);
        if (NetworkUtils.isNetworkAvailable(this)) {
            adView = Myapplication.createAdView(this);
            if (adView != null) {
                adContainer.addView(adView);
            }
        }
    }

    /**
     * Needs screenName to be read first, and must run before checkPermission because loadSongs
     * fills songList and toggles mainLayout and noDataLayout found here.
     */
    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        // An unknown screen name leaves titleView with whatever text the layout gives it.
        if (screenName.contentEquals("CutterScreen")) {
            titleView.setText(getString(R.string.mp3_cutter));
        } else if (screenName.contentEquals("MergerScreen")) {
            titleView.setText(getString(R.string.mp3_merger));
        } else if (screenName.contentEquals("TageditorScreen")) {
            titleView.setText(getString(R.string.tag_editor));
        }
        if (toolbar != null) {

            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // The toolbar's own title is hidden because titleView carries the screen title
                // instead.
                getSupportActionBar().setDisplayShowTitleEnabled(false);

            }
        }

        noDataLayout = (RelativeLayout) findViewById(R.id.nodatalayout);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        noResultText = (TextView) findViewById(R.id.noresult);
        songList = (FastScrollRecyclerView) findViewById(R.id.list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songList.setLayoutManager(mLayoutManager);
        songList.setPopupBgColor(getResources().getColor(R.color.colorPrimaryDark));
        songList.setThumbColor(getResources().getColor(R.color.colorPrimaryDark));
        // The fast-scroll popup and thumb share the dark primary colour, and each row gets a
        // vertical divider.
        songList.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL));
    }

    /**
     * Fills the details dialog from the Song fields and the file on disk; the size is read from
     * the file at path through formatFileSize, not taken from the Song.
     */
    private void showDetailDialog(Song song) {
        final Dialog mp3detailDialog = new Dialog(SongChooserActivity.this,
                R.style.NewDialog);
        mp3detailDialog.setContentView(R.layout.mp3_detail_layout);

        TextView TitleDialog = (TextView) mp3detailDialog.findViewById(R.id.TitleDialog);
        TextView SongName = (TextView) mp3detailDialog.findViewById(R.id.SongNameTextView);
        TextView SongPath = (TextView) mp3detailDialog.findViewById(R.id.SongPathTextView);
        TextView SongType = (TextView) mp3detailDialog.findViewById(R.id.SongTypeTextView);
        TextView SongSize = (TextView) mp3detailDialog.findViewById(R.id.SongSizeTextView);
        SongName.setText("Name" + " :  " + song.title);
        // The type is the text after the last dot of the path; with no dot, lastIndexOf gives -1
        // and the whole path is shown.
        SongType.setText(
                "Type" + " :  " + song.path.substring(song.path.lastIndexOf(".") + 1, song.path.length()));
        SongPath.setText("Path" + " :  " + song.path);
        SongSize.setText("Size" + " :  " + formatFileSize(song.path));

        mp3detailDialog.show();


    }

    /**
     * Action dialog for the cutter screen; pos must be a position in songs, because the delete
     * action reads the song there rather than the song argument.
     */
    private void showCutterDialog(final Song song, final int pos) {
        final Dialog mp3CutterDialog = new Dialog(SongChooserActivity.this,
                R.style.NewDialog);
        mp3CutterDialog.setContentView(R.layout.cutter_dialog);
        mp3CutterDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView name = (TextView) mp3CutterDialog.findViewById(R.id.SongNameTextView);

        LinearLayout Delete = (LinearLayout) mp3CutterDialog.findViewById(R.id.delete);
        LinearLayout CutSong = (LinearLayout) mp3CutterDialog.findViewById(R.id.cut);
        LinearLayout Share = (LinearLayout) mp3CutterDialog.findViewById(R.id.share);
        LinearLayout Details = (LinearLayout) mp3CutterDialog.findViewById(R.id.detail);
        ImageView cancel = (ImageView) mp3CutterDialog.findViewById(R.id.close);
        name.setText(song.title);
        mp3CutterDialog.show();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                mp3CutterDialog.dismiss();

            }
        });
        CutSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mp3CutterDialog.dismiss();
                // Cutting happens in RingdroidEditActivity, which gets the song under the "key"
                // extra.
                Intent mainIntent = new Intent(SongChooserActivity.this, RingdroidEditActivity.class);
                mainIntent.putExtra("key", song);
                startActivity(mainIntent);
            }
        });
        Details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mp3CutterDialog.dismiss();
                showDetailDialog(song);

            }
        });
        Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mp3CutterDialog.dismiss();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("audio/*");
                // The share stream is a file URI built from the raw path.
                i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + song.path));
                startActivity(Intent.createChooser(i, "Share Sound File"));
            }
        });

        Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                mp3CutterDialog.dismiss();
                // showDeleteDialog takes an array of media ids; here it holds just the one song's
                // id, with the shared list, adapter and position so the adapter can be updated.
                long[] mAudio = new long[1];
                mAudio[0] = songs.get(pos).id;
                SongMenuAdapter.showDeleteDialog( SongChooserActivity.this,songs,songs.get(pos).title,
                        mAudio, songAdapter,pos);

            }
        });

    }


    /**
     * Below the runtime-permission level the songs load at once; otherwise
     * requestStoragePermission decides whether to load, explain or ask.
     */
    private void checkPermission() {
        if (MediaUtils.isRuntimePermissionRequired()) {
            requestStoragePermission();
        } else {
            loadSongs();
        }
    }

    /**
     * Reused result list: filterSongs clears it before every search and searchSongs appends to it,
     * so results from earlier queries never mix.
     */
    private final List<Song> filteredSongs = new ArrayList<>();

    /**
     * Expects filter to be already trimmed and lower-cased by filterSongs; matching is a plain
     * substring test on title, artist or album.
     */
    private void searchSongs(String filter) {
        // The library is queried again for every search rather than filtering the shown list.
        final ArrayList<Song> songs = SongLoader.getAllSongs(this);

        for (Song song : songs) {
            try {
                // The checks short-circuit left to right, so a song whose title matches is kept
                // even with a null artist, while a null field reached before a match throws and
                // that song is skipped.
                if (song.title.toLowerCase().contains(filter) || song.artist.toLowerCase().contains(filter) || song.album.toLowerCase().contains(filter)) {
                    filteredSongs.add(song);
                }
            } catch (final Exception ignored) {
            }
        }

        // With no match the list keeps its old adapter and songs; only the no-result layout is
        // shown over it.
        if (filteredSongs.size() != 0) {
            showSongs(filteredSongs);
        } else {
            noResultText.setText(getString(R.string.not_result));
            noDataLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Merger-screen sheet; it stores its seek bar, play button and preview layout in fields, so
     * playSong, pausePlayback, onCompletion and the progress runnable always act on the sheet
     * opened last.
     */
    private void showBottomSheet(final Song song, final int position) {

        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(
                SongChooserActivity.this);
        View sheetView = this.getLayoutInflater().inflate(R.layout.bottomsheetview, null);
        mBottomSheetDialog.setContentView(sheetView);
        TextView tvAddToList = (TextView) sheetView.findViewById(R.id.addlist_text);

        TextView SongName = (TextView) sheetView.findViewById(R.id.SongNameTextView);
        LinearLayout addtolist = (LinearLayout) sheetView.findViewById(R.id.addlist_layout);
        LinearLayout playsong = (LinearLayout) sheetView.findViewById(R.id.play_layout);
        LinearLayout Details = (LinearLayout) sheetView.findViewById(R.id.detail_layout);
        LinearLayout Share = (LinearLayout) sheetView.findViewById(R.id.share_layout);
        LinearLayout Delete = (LinearLayout) sheetView.findViewById(R.id.delete_layout);
        playPauseButton = (ImageView) sheetView.findViewById(R.id.PlayPauseImageview);
        previewSeekBar = (SeekBar) sheetView.findViewById(R.id.SeekBarPreview);
        previewLayout = (LinearLayout) sheetView.findViewById(R.id.PreViewLayout);

        SongName.setText(song.title);
        // Picking the song returns it under "Song" with RESULT_OK and clears the static query, so
        // the next chooser starts without a search.
        addtolist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Song", song);
                setResult(Activity.RESULT_OK, returnIntent);
                searchQuery = null;
                finish();
            }
        });
        Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("audio/*");
                i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + song.path));
                startActivity(Intent.createChooser(i, "Share Sound File"));
            }
        });
        Details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                showDetailDialog(song);

            }
        });
        Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                mBottomSheetDialog.dismiss();
                long[] mAudio = new long[1];
                mAudio[0] = songs.get(position).id;
                SongMenuAdapter.showDeleteDialog( SongChooserActivity.this,songs,songs.get(position).title,
                        mAudio, songAdapter,position);


            }
        });
        playsong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play row toggles the preview area: opening it starts a fresh player, closing
                // it stops the player and clears the paused state.
                if (previewLayout.getVisibility() == View.GONE) {

                    previewLayout.setVisibility(View.VISIBLE);
                    previewSeekBar.removeCallbacks(progressRunnable);
                    // Pending ticks are removed first so only one loop runs; the next tick comes a
                    // second after playback was asked for and keeps going only if the player is
                    // playing by then.
                    previewSeekBar.postDelayed(progressRunnable, 1000);
                    previewSeekBar.setProgress(0);
                    previewSeekBar.setMax(song.trackNumber);
                    playSong(song);
                } else {
                    previewLayout.setVisibility(View.GONE);

                    previewSeekBar.removeCallbacks(progressRunnable);

                    // Stopping leaves the player unreleased; the next playSong releases it before
                    // making a new one.
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    paused = false;

                }


            }
        });
        // Only drags by the user seek; the runnable's own setProgress calls pass fromUser false
        // and are ignored.
        previewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        // Three cases: a paused player resumes where it stopped, a missing or stopped player is
        // replaced by a new one from the start, and a playing one is paused.
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPaused()) {
                    mediaPlayer.start();
                    paused = false;
                    previewSeekBar.postDelayed(progressRunnable, 1000);
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                } else if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    previewSeekBar.removeCallbacks(progressRunnable);
                    previewSeekBar.postDelayed(progressRunnable, 1000);
                    playSong(song);
                } else {
                    pausePlayback();
                }

            }
        });
        // However the sheet closes, the progress loop ends, the player stops, and audio focus is
        // given back so other apps can play again.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                previewSeekBar.removeCallbacks(progressRunnable);

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                paused = false;
                ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusListener);

            }
        });
        mBottomSheetDialog.show();

    }


    /**
     * Already granted loads at once; if the system says a rationale is due, an indefinite snackbar
     * explains and asks on tap; otherwise the request goes out directly.
     */
    private void requestStoragePermission() {
        if (PermissionHelper.hasPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            loadSongs();
        } else if (PermissionHelper.shouldShowRationale(SongChooserActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar snackbar = Snackbar.make(mainLayout,
                    getString(R.string.storage_permission),
                    Snackbar.LENGTH_INDEFINITE);
            final View snackBarView = snackbar.getView();
            snackBarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.setActionTextColor(getResources().getColor(R.color.white));
            snackbar.setAction(getString(R.string.alert_ok_button),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermissionHelper.requestPermission(SongChooserActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    permissionCallback);
                        }
                    });
            // This later call replaces the white action colour set above, so the action text ends
            // up in the dark primary colour.
            snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimaryDark));
            snackbar.show();
        } else {
            PermissionHelper.requestPermission(SongChooserActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    permissionCallback);
        }
    }


    /**
     * Replaces songs with the whole library and shows it, or the empty layout if the library has
     * none.
     */
    private void loadSongs() {
        songs = SongLoader.getAllSongs(this);
        showSongs(songs);

    }

    /**
     * Static, so the query outlives this instance; it is cleared when leaving through the home
     * button or by picking a song in the sheet, and restored in onCreateOptionsMenu.
     */
    private static String searchQuery = null;

    private void clearFilteredSongs() {

        filteredSongs.clear();
    }

    private LinearLayout previewLayout;

    /**
     * Only forwards the result; PermissionHelper matches it to the pending request and calls the
     * registered callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
    }

    private void pausePlayback() {
        // paused is set only here and cleared by the resume branch of the play/pause button, by a
        // new player and by a stop. It is what tells a pause apart from a stopped player.
        paused = true;
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.ic_play);

    }

    private boolean isPaused() {
        return paused;
    }

    /**
     * Only a permanent loss of focus is handled, by pausing; the player can then be resumed from
     * the play button.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: pause playback
                    if (mediaPlayer != null) {
                        pausePlayback();
                    }
                    break;
            }
        }
    };
    /**
     * On API 19 and up, builds a SubtitleController through reflection, with null time provider
     * and listener, gives it a Handler, and attaches it to the new player with setSubtitleAnchor;
     * any failure leaves the plain player.
     */
    private MediaPlayer createMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();

        // Attach a SubtitleController with a main-thread Handler to the player through reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class<?> timeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class<?> anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> listenerClass = Class.forName("android.media.SubtitleController$Listener");
                Constructor constructor = subtitleControllerClass.getConstructor(Context.class, timeProviderClass, listenerClass);
                Object subtitleInstance = constructor.newInstance(this, null, null);

                // mHandler is private, so it is made accessible only for the set and switched back
                // in the finally block.
                Field f = subtitleControllerClass.getDeclaredField("mHandler");

                f.setAccessible(true);
                try {
                    // new Handler() binds to the calling thread's looper, which is the main thread
                    // for every call made from this activity.
                    f.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    // If the field cannot be written the player is returned without the anchor;
                    // the finally block still runs first.
                    return mediaPlayer;
                } finally {
                    f.setAccessible(false);
                }

                Method setter = mediaPlayer.getClass().getMethod("setSubtitleAnchor",
                        subtitleControllerClass, anchorClass);

                setter.invoke(mediaPlayer, subtitleInstance, null);

            } catch (Exception e) {
                // Ignore
            }
        }

        return mediaPlayer;
    }

    /**
     * Returns the size as text for the details dialog, going through getFileSize so a directory
     * path gives the total of its contents.
     */
    public String formatFileSize(String path) {
        File file = new File(path);

        String returnStr = "";
        long size = getFileSize(file);
        // Sizes are truncated to whole kilobytes first, e.g. 1500 bytes gives "1 Kb", and anything
        // under 1024 bytes gives "0 Kb"; megabytes show one truncated decimal, e.g. "1.5 Mb".
        size = size / 1024;
        if (size >= 1024) {
            // Whole megabytes plus one truncated tenth: 3000 KB gives 3000 / 1024 = 2 and 952 * 10
            // / 1024 = 9, so "2.9 Mb".
            returnStr = (size / 1024) + "." + (size % 1024 * 10 / 1024) + " Mb";
        } else {
            returnStr = size + " Kb";
        }
        return returnStr;
    }

    /**
     * Called on every query change or submit; rebuilds the shown list from the library each time
     * rather than narrowing what is shown.
     */
    public void filterSongs(final CharSequence query) {
        final String filter = query.toString().trim().toLowerCase();
        // The raw, untrimmed text is kept so the search box can be refilled exactly as typed.
        searchQuery = query.toString();
        clearFilteredSongs();


        // A blank or whitespace-only query restores the full library instead of searching.
        if (!filter.isEmpty()) {
            searchSongs(filter);
        } else {
            songs = SongLoader.getAllSongs(SongChooserActivity.this);
            showSongs(songs);

        }

        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a new adapter over a copy of the given list each time, so the adapter never shares
     * filteredSongs, which is cleared on the next search.
     */
    public void showSongs(List<Song> songs) {
        // An empty list leaves the old adapter and songs in place and just shows the no-data
        // layout.
        if (songs.size() != 0) {
            // the dialogs' positions are positions in the list shown
            this.songs = new ArrayList<>(songs);
            songAdapter = new SongChooserAdapter(this, this.songs, false, false);
            songAdapter.setChooserActivity(this);
            songList.setAdapter(songAdapter);
            mainLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays a preview of the song's file: audio focus must be granted first, then a fresh player
     * is built, wired to this activity's callbacks and prepared; playback itself starts in
     * onPrepared.
     */
    public void playSong(Song song) {
        // did we get an audio focus?
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result = mAudioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Without focus nothing changes, and an existing player keeps its state.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = createMediaPlayer();
        paused = false;

        mediaPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        System.out.println("Now Playing Song  ::" + song.title);
        // The pause icon is set before loading, so it shows even if the data source then fails.
        playPauseButton.setImageResource(R.drawable.ic_pause);
        try {
            mediaPlayer.setDataSource(song.path);
            // prepare() is synchronous and blocks the calling thread until the file is ready; on
            // any error it is only logged and the player stays unstarted.
            mediaPlayer.prepare();


        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }

    }

    /**
     * The position comes with the tapped song and is passed on to the dialogs, whose delete
     * actions use it as an index into songs.
     */
    @Override
    public void onSongSelected(Song song, int position) {
        if (screenName.contentEquals("CutterScreen")) {
            showCutterDialog(song, position);
        } else if (screenName.contentEquals("MergerScreen")) {
            showBottomSheet(song, position);
        } else if (screenName.contentEquals("TageditorScreen")) {
            Intent mainIntent = new Intent(SongChooserActivity.this, TagEditorDetailActivity.class);
            mainIntent.putExtra("Song", song);
            // Request code 1001 makes onActivityResult refresh the list after a successful tag
            // edit.
            startActivityForResult(mainIntent, 1001);
        }
    }

    /**
     * Code 1000 is the return from the app settings page opened by the denied-permission dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            checkPermission();
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            // The tag editor saved: list the songs again with their new tags.
            filterSongs(searchQuery != null ? searchQuery : "");
        }
    }

    /**
     * paused stays false here, so the next tap on play goes through playSong and starts the track
     * again from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.stop();

        playPauseButton.setImageResource(R.drawable.ic_play);
    }

    /**
     * Order matters: the theme before the layout, the extras before setupViews which reads
     * screenName, and the views before checkPermission which may fill the list at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Myapplication.applyTheme(this);
        setContentView(R.layout.activity_song_chooser);
        extras = getIntent().getExtras();
        if (extras != null) {
            screenName = extras.getString("Screen");

        }

        setupViews();
        checkPermission();
        setupAdView();
    }

    /**
     * Colours the search field text and hint white, and filters on every text change as well as on
     * submit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.clearFocus();

        ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(getResources().getColor(R.color.white));
        ((EditText) searchView.findViewById(R.id.search_src_text)).setHintTextColor(getResources().getColor(R.color.white));


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SongChooserActivity.this.filterSongs(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                SongChooserActivity.this.filterSongs(newText);
                return true;
            }
        });
        // A stored query is put back with submit true, so onQueryTextSubmit reruns the filter;
        // otherwise the search box gets focus.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            searchView.setQuery(searchQuery, true);
        } else {
            searchView.requestFocus();
        }
        return true;
    }

    /**
     * Releases the preview player and the ad view and hands back audio focus, whether or not the
     * sheet was closed before.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The static query is cleared here so the next chooser opens with the full list.
                searchQuery = null;
                finish();
                return true;
            case R.id.search:
                // Below Lollipop the item falls back to the activity's search request; on newer
                // versions the action view handles it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    onSearchRequested();
                }
                return true;
            case R.id.action_more: {
                Myapplication.showMoreApps(this);
                return true;
            }
            case R.id.action_rate: {
                Myapplication.rateApp(this);
                return true;
            }
            case R.id.action_setting: {
                SettingsLauncher.openSettings(this);
                return true;
            }
            case R.id.action_share: {
                Myapplication.shareApp(this);
                return true;
            }



        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The ad is paused and resumed along with the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Starting here rather than after prepare() keeps the start tied to the prepared callback of
     * the current player.
     */
    @Override
    public void onPrepared(final MediaPlayer mp) {
        mp.start();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
