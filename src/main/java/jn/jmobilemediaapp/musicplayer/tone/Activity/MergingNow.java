/*
 * Joins several chosen audio tracks into one new .mp3 file and registers it in the device media
 * library. After the storage permission check, loadIntentData reads the songs, the save type and
 * the output name from the launching intent, and prepareMergeItems turns each song into a
 * TrackDetails entry. ConvertTask then writes each track as raw audio into the temp folder, and
 * MergeTask joins those files, encodes the result into the merged folder and hands it to
 * onMergeComplete. Both tasks share completedItems and the progress views, and a merge only starts
 * from ConvertTask's successful finish. Back press cancels whichever task is running, or goes
 * straight to the dashboard once mergeDone is set.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AacEncoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AudioDecoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AudioEncoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.NameHasher;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.PcmDecoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.WavHeader;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.i.TrackDetails;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionCallback;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;
import jn.jmobilemediaapp.musicplayer.tone.utils.NetworkUtils;
import jn.jmobilemediaapp.musicplayer.tone.widget.CircularSeekBar;

public class MergingNow extends BaseActivity {
    private String fileName;
    private String outputPath;
    /**
     * Value of the sav_as extra; onMergeComplete maps 0, 1, 2 and 3 to the music, alarm,
     * notification and ringtone flags, and any other value sets none of them.
     */
    private int saveAs;
    /**
     * Sum of the selected songs' trackNumber values multiplied by 1000 in loadIntentData;
     * MergeTask divides encoder timestamps by it to get the ring percentage.
     */
    private long totalMillis;
    /**
     * The same sum before the multiplication; it is stored as the DURATION column and shown,
     * divided by 1000, in the result card.
     */
    private long mergedDurationMillis;
    private TextView pathText, durationText, artistText, typeText, titleText, songNameText, playButton;
    private Toolbar toolbar;
    private Song currentSong;
    /**
     * Set once onMergeComplete has filled the result card; it switches onBackPressed from the
     * cancel dialog to going straight to the dashboard.
     */
    private Boolean mergeDone = false;
    /**
     * Filled by ConvertTask in the same order as mergeItems, with each filePath already pointing
     * at its temp copy; MergeTask reads it to decide what to join.
     */
    private List<TrackDetails> completedItems = new ArrayList<>();
    private LinearLayout decodeLayout, songLayout;
    private RelativeLayout adContainer, songItemLayout, percentLayout;
    private AdView adView;
    private ImageView shareImage;
    private TextView mixingSongText;
    private TextView progressCountText;
    private CircularSeekBar progressBar;
    /**
     * Final .mp3 path, assigned by MergeTask even when the task was cancelled, so its onCancelled
     * can remove that file and any media entry for it.
     */
    private String mergedPath;
    /**
     * Both task references are kept so onBackPressed can cancel whichever exists; mergeTask is
     * checked first, so once a merge has started the conversion task is not cancelled again.
     */
    private ConvertTask convertTask;
    private MergeTask mergeTask;
    private ArrayList<Song> selectedSongs;
    private ArrayList<TrackDetails> mergeItems;
    private TextView mixingWarningText;
    /**
     * Passed to PermissionHelper. A grant continues into loadIntentData. A denial offers the app
     * settings page, launched with request code 1000, which onActivityResult watches, or closes
     * the screen.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            loadIntentData();
        }

        @Override
        public void onPermissionDenied() {
            AlertDialog alertDialog = new AlertDialog.Builder(MergingNow.this, R.style.playlistdialog).setTitle(getResources().getString(R.string.app_name)).setMessage(R.string.storage_permission).setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Opens this app's system settings page so the user can grant storage access
                    // by hand; when it returns, onActivityResult runs checkPermissions again.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
                    intent.setData(uri);
                    startActivityForResult(intent, 1000);

                }
            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
            // Dialog buttons exist only after show(), so their text color is set afterwards.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
        }
    };

    /**
     * Looks up the MIME_TYPE column for the song's id. The loop keeps the last row's value, and
     * when no row matches the result stays the empty string, which ConvertTask then treats as a
     * non-WAV file.
     */
    private String queryMimeType(Song song) {
        String whereClause = MediaStore.Audio.Media._ID + " == " + "'" + song.id + "'";
        ContentResolver musicResolver = getContentResolver();
        Cursor projectionCursor = musicResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.MIME_TYPE},
                whereClause, null, null);
        String type = "";
        while (projectionCursor.moveToNext()) {
            type = projectionCursor.getString(0);
        }
        projectionCursor.close();
        return type;
    }

    /**
     * Asks for a scan of the whole external storage root rather than of one file, and the
     * completion callback does nothing; older API levels send the media-mounted broadcast instead.
     */
    public static void scanMedia(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {

                }
            });
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Called only through startNamedMerge after conversion succeeded; it shows the loading overlay
     * and resets the ring to 0 before MergeTask reports encoding progress.
     */
    private void startMerge(String outputFileName) {


        Myapplication.showLoading(this);
        progressBar.setProgress(0);

        mixingSongText.setText(getResources().getString(R.string.wait_msg));

        mergeTask = new MergeTask(outputFileName);
        mergeTask.execute();
    }

    /**
     * Removes a file both from the audio media table, matched by its data path, and from disk; the
     * file is deleted whether or not a row was found. MergeTask.onCancelled uses it on the output
     * path.
     */
    private void deleteFromMediaStore(final String filePath) {
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[]{filePath};

        Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = getContentResolver();
        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);

        if (c.moveToFirst()) {
            // Found in the media store: remove the entry, then the file itself
            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            contentResolver.delete(deleteUri, null, null);
            scanMedia(this);
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } else {
            System.out.println(" File Not Found In Media Store ");
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
        c.close();
    }

    /**
     * The banner is only created when a network is available, and createAdView may return null,
     * leaving the container empty; the lifecycle methods below check adView for null for the same
     * reason.
     */
    private void initAdView() {
        adContainer = (RelativeLayout) findViewById(R.id.adView);
        boolean isConnected = NetworkUtils.isNetworkAvailable(this);
        if (isConnected) {
            adView = Myapplication.createAdView(this);
            if (adView != null) {
                adContainer.addView(adView);
            }
        }
    }

    /**
     * Devices without runtime permissions go straight to loading the intent data; otherwise the
     * storage permission is checked or requested first.
     */
    private void checkPermissions() {
        if (MediaUtils.isRuntimePermissionRequired()) {
            requestStoragePermission();
        } else {
            loadIntentData();
        }
    }

    private void requestStoragePermission() {

        if (PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            loadIntentData();
        } else // Storage permission not granted
        {
            // When the system says a rationale should be shown, an indefinite Snackbar anchored on
            // percentLayout explains why, and the request happens only when the user taps its
            // action; otherwise the request is made at once.
            if (PermissionHelper.shouldShowRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                Snackbar snackbar = Snackbar.make(percentLayout, getString(R.string.storage_permission), Snackbar.LENGTH_INDEFINITE);
                View snackBarView = snackbar.getView();
                snackBarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                TextView text = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                text.setTextColor(Color.WHITE);
                snackbar.setActionTextColor(getResources().getColor(R.color.white));
                snackbar.setAction(R.string.alert_ok_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request the permission
                        PermissionHelper.requestPermission(MergingNow.this, "android.permission.READ_EXTERNAL_STORAGE", permissionCallback);
                    }
                });
                // This second call replaces the white action color set above, so the action text
                // ends up colorPrimaryDark.
                snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimaryDark));
                snackbar.show();

            } else {
                PermissionHelper.requestPermission(this, "android.permission.READ_EXTERNAL_STORAGE", permissionCallback);
            }
        }
    }

    /**
     * Reads the launching intent's extras (sav_as, the MergerList song list and FileName) and
     * requires the bundle and the list to be present, then starts the conversion pipeline.
     */
    private void loadIntentData() {
        Bundle b = getIntent().getExtras();
        saveAs = b.getInt("sav_as");
        selectedSongs = getIntent().getParcelableArrayListExtra("MergerList");
        fileName = b.getString("FileName");

        // Example: trackNumber values 120, 45 and 35 sum to 200, so mergedDurationMillis becomes
        // 200 and totalMillis becomes 200000.
        for (int i = 0; i < selectedSongs.size(); i++) {
            totalMillis += selectedSongs.get(i).trackNumber;
        }

        mergedDurationMillis = totalMillis;

        totalMillis = totalMillis * 1000;

        // bindViews disables touch on the ring, so this listener only mirrors progress set by the
        // tasks into the percentage label.
        progressBar.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                progressCountText.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
            }
        });
        // Building the items starts conversion, so this call must come after the fields above are
        // set.
        prepareMergeItems();
    }

    /**
     * Must run before checkPermissions in onCreate, because the permission path and loadIntentData
     * use progressBar and percentLayout.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.title);
        playButton = (TextView) findViewById(R.id.PlayButton);
        songLayout = (LinearLayout) findViewById(R.id.songlayout);
        songNameText = (TextView) findViewById(R.id.songName);
        decodeLayout = (LinearLayout) findViewById(R.id.DecodeViewLayout);
        songItemLayout = (RelativeLayout) findViewById(R.id.SongItemLayout);
        pathText = (TextView) findViewById(R.id.songpathTextView);
        artistText = (TextView) findViewById(R.id.songartist);
        typeText = (TextView) findViewById(R.id.songtypeformate);
        durationText = (TextView) findViewById(R.id.songduration);
        mixingWarningText = (TextView) findViewById(R.id.SongWarninngMixing);
        shareImage = (ImageView) findViewById(R.id.ShareImageView);
        mixingSongText = (TextView) findViewById(R.id.SongNameMixing);
        progressCountText = (TextView) findViewById(R.id.ProgressCountTextView);
        progressBar = (CircularSeekBar) findViewById(R.id.seekbarMixing);
        // With touch disabled, the ring works only as a progress display.
        progressBar.setIsTouchEnabled(false);
        percentLayout = (RelativeLayout) findViewById(R.id.PercentLayoutMixing);
    }

    private void setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            titleText.setText(getString(R.string.merge_mp3));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
    }

    /**
     * Copies each selected Song into a TrackDetails, storing trackNumber in albumId and fetching
     * the MIME type from the media store. It then makes sure the temp and merged folders exist
     * before ConvertTask starts. Each queryMimeType call is a content resolver query on the
     * calling thread.
     */
    private void prepareMergeItems() {
        int i;
        mergeItems = new ArrayList<>();

        for (i = 0; i < selectedSongs.size(); i++) {
            Song song = selectedSongs.get(i);
            TrackDetails trackDetails = new TrackDetails();
            trackDetails.trackId = song.id;
            trackDetails.albumId = song.trackNumber;
            trackDetails.artist = song.artist;
            trackDetails.mimeType = queryMimeType(song);
            trackDetails.title = song.title;
            trackDetails.filePath = song.path;
            mergeItems.add(trackDetails);
        }

        // Shows the percentage ring that both tasks update.
        percentLayout.setVisibility(View.VISIBLE);
        File file = new File(Myapplication.tempDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        File mergedFolder = new File(Myapplication.mergedDir);

        if (!mergedFolder.exists()) {
            mergedFolder.mkdirs();
        }

        convertTask = new ConvertTask();
        convertTask.execute();
    }

    /**
     * With no FileName extra nothing happens here, so the screen stays on the conversion view and
     * no merge starts.
     */
    private void startNamedMerge() {
        if (fileName != null) {
            startMerge(fileName);
        }
    }

    /**
     * Deletes each entry directly inside tempDir but keeps the folder, then triggers a storage
     * rescan; if the folder cannot be listed, nothing is deleted and no scan is requested.
     */
    private void clearTempFiles() {
        File file = new File(Myapplication.tempDir);

        File[] files = file.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
            rescanMedia();
        }
    }

    /**
     * A track that could not be read, or a join that failed: nothing is saved, the temp files are
     * removed and the screen closes with a message.
     */
    private void onMergeFailed() {
        clearTempFiles();
        Myapplication.hideLoading();
        Toast.makeText(this, R.string.edit_save_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * currentSong is only assigned in onMergeComplete, so the share action refers to the merged
     * track loaded there.
     */
    private void setupShareButton() {
        shareImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MediaUtils.shareTrack(MergingNow.this, currentSong.id);
            }
        });
    }

    /**
     * Runs on the UI thread from MergeTask.onPostExecute. It inserts a media row for the new file,
     * triggers a scan, removes the temp files and fills the result card with the name, path,
     * duration and extension.
     */
    protected void onMergeComplete(final String path, final String name) {
        decodeLayout.setVisibility(View.GONE);
        outputPath = path;
        ContentValues values = new ContentValues();
        long nowMillis = System.currentTimeMillis();

        values.put(MediaStore.Audio.Media.TITLE, name);
        // DATE_ADDED is stored in seconds; for example, 5,000 ms becomes 5.
        values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (nowMillis / 1000));
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.Audio.Media.ALBUM, getResources().getString(R.string.app_name));

        // These checks are independent; a saveAs outside 0 to 3 leaves all four type flags unset.
        if (saveAs == 0) {
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        }
        if (saveAs == 1) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        }
        if (saveAs == 2) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }
        if (saveAs == 3) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        }

        values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.DURATION, mergedDurationMillis);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        rescanMedia();

        // The song list is cleared and temp files are removed only after the row is inserted; the
        // merged file lives in mergedDir, so the cleanup leaves it in place.
        selectedSongs.clear();
        clearTempFiles();
        songItemLayout.setVisibility(View.VISIBLE);
        mergeDone = true;
        // currentSong backs the share button set up in setupShareButton.
        currentSong = SongLoader.loadSong(path, this);
        songNameText.setText(name);
        artistText.setText(getResources().getString(R.string.app_name));
        pathText.setText(path);
        durationText.setText(MediaUtils.formatTime(this, (mergedDurationMillis / 1000)));
        // Shows the extension with its dot, for example ".mp3" for a path ending in merged.mp3;
        // MergeTask always builds the path with that suffix.
        typeText.setText(path.substring(path.lastIndexOf("."), path.length()));
        songLayout.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Resets the shared player before opening the merged file, then opens the
                // now-playing screen with the Notification extra.
                if (path != null && !path.isEmpty()) {
                    MusicPlayer.reset();
                    MusicPlayer.open(path);
                    MusicPlayer.play();
                    Intent intent = new Intent(MergingNow.this, NowPlayingActivity.class);
                    intent.putExtra("Notification", true);
                    startActivity(intent);
                }
            }
        });

        Myapplication.hideLoading();
    }

    /**
     * Instance form of scanMedia, used after temp cleanup and after inserting the merged file.
     */
    public void rescanMedia() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {

                }
            });
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Request code 1000 belongs to the settings page opened from the denial dialog; on return the
     * permission check runs again.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            checkPermissions();
        }
    }

    /**
     * Before the merge finishes, back asks for confirmation instead of leaving. Confirming sets
     * the static done flags on AacEncoder or PcmDecoder and cancels the matching task. That task's
     * onCancelled then clears the temp files and brings the dashboard to the front.
     */
    public void onBackPressed() {
        if (mergeDone) {
            startActivity(new Intent(this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog alertDialog = builder.create();
            builder.setTitle(getString(R.string.cancel_merge));
            builder.setMessage(getString(R.string.cancel_merge_msg)).setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // mergeTask is non-null as soon as a merge was started, so it
                                // takes priority over the already finished conversion task.
                                if (mergeTask != null) {
                                    AacEncoder.outputDone = true;
                                    AacEncoder.inputDone = true;
                                    mergeTask.cancel(true);
                                } else if (convertTask != null) {
                                    PcmDecoder.outputDone = true;
                                    PcmDecoder.inputDone = true;
                                    convertTask.cancel(true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            }).show();
        }
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during the long conversion and encoding.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Myapplication.applyTheme(this);
        setContentView(R.layout.activity_mixing);
        bindViews();
        setupToolbar();
        checkPermissions();
        setupShareButton();
        initAdView();
    }

    /**
     * Returns true without inflating anything, so the toolbar shows no menu items.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * The toolbar home arrow goes through the same confirmation as the back key.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Forwards permission results to PermissionHelper, which was given permissionCallback when
     * requesting.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Decodes each selected track into tempDir in order, then starts the merge. WAV entries are
     * copied from the first byte of their samples, and all others go through AudioDecoder.
     */
    public class ConvertTask extends AsyncTask<Void, Double, Boolean> {

        /**
         * Processes mergeItems one at a time in list order, checking for cancellation before each
         * track and inside the WAV copy loop. allConverted turns false on any I/O error, but the
         * loop carries on with the remaining tracks.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean allConverted = true;
            completedItems.clear();
            for (int j = 0; j < mergeItems.size(); j++) {
                if (!isCancelled()) {
                    final TrackDetails track = mergeItems.get(j);
                    // This method runs on a worker thread, so the current title is posted to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mixingSongText.setText(track.title);
                        }
                    });
                    // Each temp file is named by hashing the source path with NameHasher.
                    String output = Myapplication.tempDir + "/" + NameHasher.hash(track.filePath);
                    File outputFile = new File(output);
                    // The WAV test is a substring match on the MIME type, so any type containing
                    // "wav" takes the copy path.
                    if (track.mimeType.contains("wav")) {
                        FileInputStream in = null;
                        FileOutputStream out = null;
                        try {
                            long fileSize = new File(track.filePath).length();
                            in = new FileInputStream(new File(track.filePath));
                            out = new FileOutputStream(outputFile);
                            // cur starts after the header so the skipped bytes count toward
                            // progress against the full file length. Example: a 1068-byte file
                            // with a 44-byte header reaches 1.0 after one 1024-byte read.
                            long cur = WavHeader.skip(in);
                            byte[] data = new byte[1024];
                            int count = -1;
                            // Cancellation stops the copy between 1024-byte reads.
                            while ((count = in.read(data)) != -1 && !isCancelled()) {
                                out.write(data, 0, count);
                                cur += count;
                                double progress = ((double) cur / (double) fileSize);
                                publishProgress(progress);
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            allConverted = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            allConverted = false;
                        } finally {
                            try {
                                if (in != null) {
                                    in.close();
                                }
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // the raw copy is what MergeTask joins
                        track.filePath = output;
                    } else {
                        if (!isCancelled()) {
                            // AudioDecoder.create picks a decoder for the source path, and the
                            // listener forwards each chunk's progress fraction to the ring.
                            AudioDecoder decoder = AudioDecoder.create(track.filePath);
                            try {
                                // filePath is switched to the temp output before decoding, so
                                // MergeTask later concatenates the decoded file rather than the
                                // source.
                                track.filePath = output;
                                decoder.setListener(new AudioDecoder.ChunkListener() {
                                    @Override
                                    public void onChunk(byte[] chunk, double progress) throws IOException {
                                        publishProgress(progress);
                                    }
                                });
                                decoder.decode(output);
                            } catch (IOException e) {
                                e.printStackTrace();
                                allConverted = false;
                            }
                        }
                    }
                    // The track is recorded even if decoding threw, but the task then returns false
                    // and no merge starts.
                    completedItems.add(track);
                }
            }
            return allConverted;
        }

        @Override
        protected void onPostExecute(Boolean allConverted) {
            super.onPostExecute(allConverted);
            // doInBackground returns false when a track could not be copied or decoded; the
            // merge then does not start and the failure is shown.
            if (allConverted && !isCancelled()) {
                startNamedMerge();
            } else if (!allConverted) {
                onMergeFailed();
            }
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // Fractions become whole percents: 0.456 gives 45.6, which is truncated to 45.
            double percent = 100 * values[0];
            progressBar.setProgress((int) percent);
        }

        /**
         * Runs instead of onPostExecute after a cancel; it removes the temp files and brings the
         * dashboard to the front, clearing the screens above it.
         */
        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            if (isCancelled()) {
                clearTempFiles();
                startActivity(new Intent(MergingNow.this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * Concatenates the converted temp files into one file, encodes it into mergedDir, and then
     * registers the result.
     */
    class MergeTask extends AsyncTask<Void, Void, Boolean> {

        String outputName;

        /**
         * outputName is the FileName extra and becomes the base name of the .mp3 in mergedDir.
         */
        public MergeTask(String name) {
            outputName = name;
        }

        /**
         * With one converted track, its temp file is encoded directly. With several, their bytes
         * are appended in completedItems order into one temp file named by hashing the joined
         * track ids; for example, ids 12 and 7 give the hash of "127". Files that no longer exist
         * are skipped. An I/O error while joining returns false; otherwise true is returned after
         * encoding.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            FileInputStream in = null;

            FileOutputStream out = null;


            boolean useSingle;
            String path = null;

            int numFiles = completedItems.size();
            if (numFiles == 1) {
                path = completedItems.iterator().next().filePath;
                useSingle = true;
            } else {
                useSingle = false;
            }

            if (!useSingle) {
                File[] files = new File[numFiles];
                StringBuilder fileName = new StringBuilder();
                for (int i = 0; i < completedItems.size(); i++) {
                    TrackDetails item = completedItems.get(i);
                    files[i] = new File(item.filePath);
                    fileName.append(item.trackId);
                }

                path = Myapplication.tempDir + "/" + NameHasher.hash(fileName.toString());


                try {
                    out = new FileOutputStream(path);
                    in = new FileInputStream(path);

                    // Each file's bytes are written straight after the previous file's, 1024 bytes
                    // at a time.
                    for (File file : files) {
                        if (file.exists()) {
                            FileInputStream fin = new FileInputStream(file);
                            SequenceInputStream sis = new SequenceInputStream(in, fin);
                            byte[] data = new byte[1024];
                            int count = -1;
                            try {
                                while ((count = fin.read(data)) != -1) {
                                    out.write(data, 0, count);
                                    // Cancelling stops the current file's copy, but the outer loop
                                    // still moves on to the next file.
                                    if (isCancelled()) {
                                        break;
                                    }
                                }
                            } finally {
                                if (fin != null) {
                                    fin.close();
                                }
                                if (sis != null) {
                                    sis.close();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            // AudioEncoder.create takes the joined file and a listener; each timestamp in
            // microseconds is turned into a ring value on the UI thread as microSec * 100 /
            // totalMillis.
            AudioEncoder encoder = AudioEncoder.create(path, new AacEncoder.PresentationListener() {
                @Override
                public void onTimestamp(final long microSec) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Zero timestamps are ignored.
                            if (microSec > 0) {

                                if (!MergeTask.this.isCancelled()) {
                                    int progress = (int) (microSec * 100 / totalMillis);
                                    progressBar.setProgress(progress);
                                }
                            }
                        }
                    });
                }
            });

            // Output is always an .mp3 named by the user in mergedDir.
            String output = Myapplication.mergedDir + "/" + outputName + ".mp3";
            // Encoding is skipped once the task is cancelled, but mergedPath is still set below so
            // onCancelled can use it.
            if (!isCancelled()) {
                encoder.encode(output);
            }

            mergedPath = output;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only the join step can return false; success goes to onMergeComplete and failure to
            // onMergeFailed.
            if (result && !isCancelled()) {
                onMergeComplete(mergedPath, outputName);
            } else if (!result) {
                onMergeFailed();
            }

            super.onPostExecute(result);
        }

        /**
         * After a cancel, the temp files, the output .mp3 and any media row for it are removed,
         * then the dashboard is shown.
         */
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            if (isCancelled()) {
                clearTempFiles();
                deleteFromMediaStore(mergedPath);
                startActivity(new Intent(MergingNow.this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }
}
