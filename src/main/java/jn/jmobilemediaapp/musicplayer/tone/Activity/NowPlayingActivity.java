/*
 * Shows the current track full screen: album art, title, artist, elapsed and total time, a seek
 * bar, play/pause, previous, next, shuffle, repeat and equalizer controls, and a reorderable play
 * queue in a sliding panel. onCreate binds the views and listeners and then checks the storage
 * read permission. Only once that permission is held, or not needed, does initQueue fill the
 * controls and start a background task that builds the queue adapter. Two self-reposting runnables
 * keep the time display current: progressUpdater moves the seek bar while playing and not paused,
 * and timeUpdater rewrites the elapsed text every 600 ms until it is removed. The queue variant of
 * dispatch, registered on the adapter as its song deleter, confirms and performs deletions and
 * then reloads the queue.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.AlbumAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.ArtistAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.QueueAdapter;
import jn.jmobilemediaapp.musicplayer.tone.adapter.SongListAdapter;
import jn.jmobilemediaapp.musicplayer.tone.h.MusicStateListener;
import jn.jmobilemediaapp.musicplayer.tone.g.MediaActionDispatcher;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionCallback;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.SettingsLauncher;
import jn.jmobilemediaapp.musicplayer.tone.utils.SortPreferences;
import jn.jmobilemediaapp.musicplayer.tone.utils.ViewAction;
import jn.jmobilemediaapp.musicplayer.tone.view.DividerDecoration;
import jn.jmobilemediaapp.musicplayer.tone.widget.ItemReorderHelper;
import jn.jmobilemediaapp.musicplayer.tone.widget.PlayPauseDrawable;

public class NowPlayingActivity extends BaseActivity implements MediaActionDispatcher, MusicStateListener {

    /**
     * One drawable is shared by the floating button; taps switch its shape with animation (true),
     * and state syncs snap it without animation (false).
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    public View quickControlsContainer;
    Toolbar toolbar;
    SlidingUpPanelLayout slidingLayout;
    ImageView albumArt,
            shuffleButton,
            previousButton,
            nextButton,
            repeatButton,
            equalizerButton,
            queueButton;
    SeekBar songProgress;
    TextView currentDuration,
            totalDuration,
            songTitle,
            songArtist;
    /**
     * Replaced on every updateNowPlayingInfo call, so onDestroy removes timeUpdater from the
     * latest one.
     */
    Handler handler;
    private RecyclerView queueRecyclerView;
    private QueueAdapter queueAdapter;
    Drawable shuffleDrawable, repeatDrawable;
    FloatingActionButton playPauseButton;
    /**
     * Set by a play/pause tap so that the next updateNowPlayingInfo keeps the current art; that
     * method clears it on every call, so it skips at most one reload.
     */
    private boolean skipArtReload = false;
    /**
     * True between onPause and onResume; while it is set, progressUpdater runs once more but does
     * not repost itself.
     */
    boolean paused = false;
    /**
     * Counter for progressUpdater: each run subtracts one and a repost adds one back, so from 0 a
     * run goes to -1, reposts, and returns to 0.
     */
    int pendingTicks = 0;
    /**
     * Read from the "Notification" extra in onCreate; when true, back navigation opens DashBoard
     * instead of doing a plain back.
     */
    boolean fromNotification = false;


    /**
     * Handed to PermissionHelper.requestPermission; a grant takes the same initQueue path as an
     * already held permission.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            initQueue();
        }

        @Override
        public void onPermissionDenied() {


            // Grant opens this app's system details screen with request code 1000, so
            // onActivityResult checks again on return; Cancel finishes the activity.
            AlertDialog dialog = new AlertDialog.Builder(NowPlayingActivity.this, R.style.playlistdialog)
                    .setTitle(getResources().getString(R.string.app_name))


                    .setMessage(R.string.storage_permission)
                    .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
                            intent.setData(uri);
                            startActivityForResult(intent, 1000);

                        }
                    })

                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();

            // Recoloured after show(), because an AlertDialog's buttons are only returned by
            // getButton once the dialog has been shown.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));


        }
    };

    /**
     * Divides the millisecond position by 1000 before formatting, so 75300 ms is shown as 75
     * seconds; it keeps reposting on handler while paused and stops only when removed.
     */
    public Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            String time = MediaUtils.formatTime(NowPlayingActivity.this, MusicPlayer.getPosition() / 1000);
            currentDuration.setText(time);
            handler.postDelayed(this, 600);
        }
    };

    /**
     * Also the re-entry point after the settings screen returns; where MediaUtils reports no
     * runtime permissions, the queue loads at once.
     */
    private void checkStoragePermission() {

        if (MediaUtils.isRuntimePermissionRequired()) {
            verifyReadPermission();
        } else {
            initQueue();
        }
    }

    private void verifyReadPermission() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;

        // Without the read permission it is asked for; permissionCallback loads the queue on a
        // grant and explains, then closes or opens the settings, on a denial.
        if (PermissionHelper.hasPermission(permission)) {
            initQueue();
        } else {
            PermissionHelper.requestPermission(this, permission, permissionCallback);
        }
    }

    /**
     * Controls are filled first so the art, texts and timers match the current track; the queue
     * loads in the background, while the sliding panel is set up without waiting for it.
     * doInBackground ignores the "" argument.
     */
    private void initQueue() {
        updateControls();
        setupCloseOnArtTap(albumArt);
        new QueueLoadTask().execute("");
        setupSlidingPanel(slidingLayout, quickControlsContainer);
    }

    /**
     * Tints the play/pause drawable, installs it, and snaps it to the player's state; then it
     * restyles the seek bar and hands over to the info, seek, shuffle and repeat setup.
     */
    private void updateControls() {
        if (playPauseButton != null) {
            playPauseDrawable.setColorFilter(MediaUtils.adjustColor(getResources().getColor(R.color.purple_dark)), PorterDuff.Mode.MULTIPLY);
            playPauseButton.setImageDrawable(playPauseDrawable);
            if (MusicPlayer.isPlaying()) {
                playPauseDrawable.animateToPause(false);
            } else {
                playPauseDrawable.animateToPlay(false);
            }
        }
        if (songProgress != null) {
            songProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_bottom));
        }


        updateNowPlayingInfo();
        setupSeekBar();
        updateShuffleButton();
        updateRepeatButton();

    }

    /**
     * Only drags by the user seek. The setProgress calls in progressUpdater also fire
     * onProgressChanged with fromUser false, and this check stops them from seeking the player.
     * The progress uses the units of getPosition, because the max is set from getDuration.
     */
    private void setupSeekBar() {

        if (songProgress != null) {
            songProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        MusicPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        }
    }

    /**
     * Must run after setContentView and before every setup method, since they all read these
     * fields.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
            slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            albumArt = (ImageView) findViewById(R.id.album_art);
            shuffleButton = (ImageView) findViewById(R.id.shuffle);
            previousButton = (ImageView) findViewById(R.id.previous);
            nextButton = (ImageView) findViewById(R.id.next);
            repeatButton = (ImageView) findViewById(R.id.repeat);
            songProgress = (SeekBar) findViewById(R.id.song_progress_circular);
            currentDuration = (TextView) findViewById(R.id.current_duration);
            totalDuration = (TextView) findViewById(R.id.total_duration);
            songTitle = (TextView) findViewById(R.id.song_title);
            songArtist = (TextView) findViewById(R.id.song_artist);

            equalizerButton = (ImageView) findViewById(R.id.equlizer);
            queueButton = (ImageView) findViewById(R.id.queue);
            playPauseButton = (FloatingActionButton) findViewById(R.id.playpausefloating);

            queueRecyclerView = (RecyclerView) findViewById(R.id.queuerecyclerview);
            queueRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            queueRecyclerView.addItemDecoration(new DividerDecoration(this, 1));
            // With no item animator, adapter changes from reordering redraw at once instead of
            // animating.
            queueRecyclerView.setItemAnimator(null);
            quickControlsContainer = findViewById(R.id.quickcontrols_container);


    }

    /**
     * Next calls prepareNext before skipping; previous passes false to playPrevious. Only the
     * equalizer listener has no null check, so the layout must contain that view.
     */
    private void setupClickListeners() {

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicPlayer.prepareNext();
                    playNext();
                }
            });
        }

        if (previousButton != null) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MusicPlayer.playPrevious(NowPlayingActivity.this, false);


                }
            });
        }

        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(playPauseClickListener);
        }

        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SettingsLauncher.openEqualizer(NowPlayingActivity.this);

            }
        });

    }

    /**
     * Uses the toolbar as the action bar with an up arrow and no title. The up arrow arrives as
     * android.R.id.home in onOptionsItemSelected.
     */
    private void setupActionBar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }


    @Override
    public void onTrackChanged() {
        updateNowPlayingInfo();
        if (queueAdapter != null) {
            queueAdapter.refresh();
        }
    }

    /**
     * Full-width custom confirmation. Cancel only closes it. OK deletes the tracks with the given
     * ids through MediaUtils, reloads the queue from SongLoader into the given adapter, and then
     * closes.
     */
    public void showDeleteDialog(final Context context, final String name, final long[] id, final QueueAdapter adapter) {
        final Dialog dialog = new Dialog(context, R.style.NewDialog);
        dialog.setContentView(R.layout.delete_dialog_file);

        // The size is set on the dialog's window so that the width fills the screen while the
        // height wraps the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        final TextView ok = (TextView) dialog.findViewById(R.id.ok);
        TextView name_txt = (TextView) dialog.findViewById(R.id.delete_txt);
        name_txt.setText(context.getString(R.string.delete_song) + " " + name + " ?");
        dialog.show();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaUtils.deleteTracks(context, id);
                adapter.updateSongs(SongLoader.loadQueue(NowPlayingActivity.this));
                dialog.dismiss();
            }
        });


    }


    /**
     * The target shape comes from the state before the toggle: while playing, the icon animates to
     * play. The player toggle runs 200 ms later on a new Handler. skipArtReload is set first so
     * the next info update keeps the art.
     */
    private final View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            skipArtReload = true;
            if (MusicPlayer.isPlaying()) {
                playPauseDrawable.animateToPlay(true);
            } else {
                playPauseDrawable.animateToPause(true);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MusicPlayer.playOrPause();
                }
            }, 200);

        }
    };

    /**
     * The album, artist and song-list variants do nothing on this screen; only the QueueAdapter
     * variant acts.
     */
    @Override
    public void dispatch(AppCompatActivity activity, long[] id, AlbumAdapter album, String name) {

    }

    @Override
    public void dispatch(AppCompatActivity activity, long[] id, ArtistAdapter artist, String name) {

    }

    @Override
    public void dispatch(AppCompatActivity activity, long[] id, SongListAdapter songs, String name) {

    }

    @Override
    public void dispatch(Context context, long[] id, QueueAdapter adapter, String name) {
        showDeleteDialog(context, name, id, adapter);


    }

    /**
     * Reads the preference once, at setup. When it is set, the ViewAction applied to the view
     * finishes the activity; otherwise the view gets no action.
     */
    protected void setupCloseOnArtTap(View view) {
        if (SortPreferences.getInstance(view.getContext()).closesOnArtTap()) {
            new ViewAction() {
                @Override
                public void onAction() {
                    finish();

                }
            }.apply(view);
        }
    }


    /**
     * Shuffle mode 0 tints shuffleDrawable white and any other mode tints it with the accent
     * colour. The filter goes on the drawable loaded in onCreate, not on the ImageView. Each call
     * replaces the listener. A tap toggles shuffle and then refreshes both buttons to show the
     * player's modes afterwards.
     */
    public void updateShuffleButton() {

        if (shuffleButton != null) {
            if (this != null) {
                if (MusicPlayer.getShuffleMode() == 0) {
                    shuffleDrawable.setColorFilter(new
                            PorterDuffColorFilter(getResources().getColor(R.color.white),
                            PorterDuff.Mode.SRC_IN));
                } else {
                    shuffleDrawable.setColorFilter(new
                            PorterDuffColorFilter(getResources().getColor(R.color.colorAccent),
                            PorterDuff.Mode.SRC_IN));
                }

            }

            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicPlayer.toggleShuffle();
                    updateShuffleButton();
                    updateRepeatButton();
                }
            });

        }
    }

    /**
     * Three states: repeat mode 0 tints black, 1 tints orange_light, and any other value tints the
     * accent colour. Here the filter goes on the ImageView itself. A tap toggles repeat and then
     * refreshes both buttons.
     */
    public void updateRepeatButton() {
        if (repeatButton != null) {
            if (this != null) {
                if (MusicPlayer.getRepeatMode() == 0) {

                    repeatButton.setColorFilter(new
                            PorterDuffColorFilter(getResources().getColor(R.color.black),
                            PorterDuff.Mode.SRC_IN));

                } else if (MusicPlayer.getRepeatMode() == 1) {

                    repeatButton.setColorFilter(new
                            PorterDuffColorFilter(getResources().getColor(R.color.orange_light),
                            PorterDuff.Mode.SRC_IN));

                } else {
                    repeatButton.setColorFilter(new
                            PorterDuffColorFilter(getResources().getColor(R.color.colorAccent),
                            PorterDuff.Mode.SRC_IN));
                }
            }

            repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicPlayer.toggleRepeat();
                    updateRepeatButton();
                    updateShuffleButton();
                }
            });
        }
    }

    @Override
    public void onQueueChanged() {

    }

    @Override
    public void onModesChanged() {

    }

    /**
     * Syncs the seek bar and elapsed text with the player. While playing, it reposts itself timed
     * to the next second; once playback stops, it syncs the icon and reposts nothing. The chain
     * then waits for onResume or updateNowPlayingInfo to post it again.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long position = MusicPlayer.getPosition();


            // set position
            if (songProgress != null) {
                songProgress.setProgress((int) position);

                if (currentDuration != null) {
                    currentDuration.setText(MediaUtils.formatTime(NowPlayingActivity.this,
                            position / 1000));
                }
            }

            // pendingTicks keeps at most one self-scheduled update pending
            pendingTicks--;

            if (MusicPlayer.isPlaying()) {
                // Aims half a second past the next whole second: position 12300 ms gives 1500 -
                // 300 = 1200, so the next run comes at 13500 ms.
                int delay = (int) (1500 - (position % 1000));
                if (pendingTicks < 0 && !paused) {
                    pendingTicks++;

                    songProgress.postDelayed(progressUpdater, delay);
                }
            } else { // not playing, update the play/pause icon
                updatePlayPauseIcon();
            }
        }
    };

    /**
     * Refreshes everything that depends on the track and restarts both timers. A null title or
     * artist, or a zero duration, leaves the earlier text in place. The seek bar max becomes the
     * duration.
     */
    public void updateNowPlayingInfo() {
        if (!skipArtReload) {
            if (albumArt != null) {

                // Loads the album art from the URI for the current album id as a bitmap, showing
                // the logo until it arrives.
                Glide.with(this)
                        .load(MediaUtils.getAlbumArtUri(MusicPlayer.getCurrentAlbumId()).toString()).asBitmap().placeholder(R.drawable.ic_logo).into(
                        albumArt);

            }
        }
        skipArtReload = false;
        if (playPauseButton != null) {
            updatePlayPauseIcon();
        }
        if (songTitle != null && MusicPlayer.getTrackName() != null) {
            songTitle.setText(MusicPlayer.getTrackName());

        }
        if (songArtist != null && MusicPlayer.getArtistName() != null) {
            songArtist.setText(MusicPlayer.getArtistName());
        }

        if (totalDuration != null && MusicPlayer.getDuration() != 0) {
            totalDuration.setText(MediaUtils.formatTime(this, MusicPlayer.getDuration() / 1000));
        }

        if (songProgress != null) {
            songProgress.setMax((int) MusicPlayer.getDuration());
            if (progressUpdater != null) {
                // Pending progressUpdater runs are removed before reposting, so a track change
                // does not start a second chain alongside the first.
                songProgress.removeCallbacks(progressUpdater);
            }
            songProgress.postDelayed(progressUpdater, 10);

        }

        if (currentDuration != null) {
            // Each call drops the pending run of the earlier chain, then creates a new Handler and
            // posts timeUpdater on it, so only one chain runs.
            if (handler != null) handler.removeCallbacks(timeUpdater);
            handler = new Handler();
            handler.postDelayed(timeUpdater, 600);
        }


    }

    /**
     * Snaps the icon to the player's state without animation; progressUpdater uses it when
     * playback has stopped.
     */
    public void updatePlayPauseIcon() {
        if (MusicPlayer.isPlaying()) {
            playPauseDrawable.animateToPause(false);
        } else {
            playPauseDrawable.animateToPlay(false);
        }
    }

    public void playNext() {
        MusicPlayer.skipToNext();

    }

    /**
     * Request code 1000 is the one used for the settings screen in the denial dialog, so coming
     * back from there re-runs the permission check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1000:
                checkStoragePermission();
                break;
        }

    }


    /**
     * When opened from a notification, back starts DashBoard with CLEAR_TOP and finishAffinity
     * then closes this activity and those below it with the same affinity. Otherwise back behaves
     * as usual.
     */
    @Override
    public void onBackPressed() {
        if (fromNotification) {
            startActivity(new Intent(NowPlayingActivity.this, DashBoard.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finishAffinity();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: the layout comes before bindViews, and shuffleDrawable must be loaded before
     * checkStoragePermission, whose initQueue path calls updateShuffleButton. If the permission is
     * missing, the controls stay unfilled until a grant.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        shuffleDrawable = getResources().getDrawable(R.drawable.ic_suffle);
        repeatDrawable = getResources().getDrawable(R.drawable.ic_repeate);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromNotification = extras.getBoolean("Notification");

        }

        bindViews();
        setupActionBar();
        setupClickListeners();
        checkStoragePermission();


    }

    /**
     * menu_main is shared, so the shuffle and equalizer items are hidden; this screen has its own
     * buttons for both.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem shuffleItem = menu.findItem(R.id.action_shuffle);
        MenuItem equalizerItem = menu.findItem(R.id.action_equalizer);
        equalizerItem.setVisible(false);
        shuffleItem.setVisible(false);
        return true;
    }


    /**
     * Home goes through onBackPressed so that the notification case applies; search opens the
     * search screen, and other items fall back to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_search:
                SettingsLauncher.openSearch(this);
                break;


            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onDestroy() {
        // The timeUpdater chain reposts itself until removed, so it ends with the screen.
        if (handler != null) handler.removeCallbacks(timeUpdater);
        super.onDestroy();
    }

    /**
     * Only sets the flag: the progress chain ends after its next run, while timeUpdater keeps
     * running until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    /**
     * Permission results go to PermissionHelper, which holds the callback passed in
     * requestPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Restarts the progress chain 10 ms after the screen returns. Unlike updateNowPlayingInfo, it
     * posts without first removing pending runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        if (songProgress != null) {
            songProgress.postDelayed(progressUpdater, 10);
        }


    }

    /**
     * Builds the queue adapter off the main thread from SongLoader.loadQueue and sets this
     * activity as its song deleter. Then, on the main thread, it attaches the adapter, adds drag
     * reordering, and scrolls to the selected entry. The result string is not used.
     */
    private class QueueLoadTask extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... s) {

            queueAdapter = new QueueAdapter(NowPlayingActivity.this, SongLoader.loadQueue(NowPlayingActivity.this));
            queueAdapter.setSongDeleter(NowPlayingActivity.this);
            return "Executed";
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            queueRecyclerView.setAdapter(queueAdapter);


            // Rows are dragged by their R.id.reorder handle. The helper is registered as a
            // decoration, a touch listener and a scroll listener, so it can draw, track touches
            // and follow scrolling.
            ItemReorderHelper reorderHelper = new ItemReorderHelper();
            reorderHelper.setHandleId(R.id.reorder);
            reorderHelper.setOnItemMovedListener(new ItemReorderHelper.OnItemMovedListener() {
                @Override
                public void onItemMoved(int from, int to) {
                    Log.d("queue", "onItemMoved " + from + " to " + to);
                    Song song = queueAdapter.getSong(from);
                    queueAdapter.removeSong(from);
                    queueAdapter.insertSong(to, song);
                    queueAdapter.refresh();
                    MusicPlayer.moveQueueItem(from, to);
                }
            });
            queueRecyclerView.addItemDecoration(reorderHelper);
            queueRecyclerView.addOnItemTouchListener(reorderHelper);
            queueRecyclerView.addOnScrollListener(reorderHelper.createScrollListener());
            // Opens the list at the adapter's selectedPosition rather than at the top.
            queueRecyclerView.getLayoutManager().scrollToPosition(queueAdapter.selectedPosition);


        }
    }
}
