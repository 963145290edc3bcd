/*
 * Mixes songs passed in the launching Intent into one audio file and saves it in the media store
 * as music, alarm, notification or ringtone. Once storage permission is granted, initFromIntent
 * builds a TrackDetails for each song. FirstConvertTask then turns the first track into a file in
 * the temp directory, and SecondConvertTask does the same for the second. A WAV is copied past its
 * header, and any other format is decoded. Each task adds its track to selectedTracks. When the
 * second task completes, it starts MixTask, which mixes those files, encodes the result to AAC in
 * the output directory and hands it to exportMix for MP3 conversion; success lands in onMixSaved.
 * The circular seek bar shows the percent for each stage. A back-press cancel or a decode failure
 * deletes the temp and AAC files and returns to DashBoard.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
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
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AacEncoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AudioDecoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AudioEncoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AudioMixer;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.NameHasher;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.PcmDecoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.WavHeader;
import jn.jmobilemediaapp.musicplayer.tone.converter.AudioConverter;
import jn.jmobilemediaapp.musicplayer.tone.converter.callback.ConversionListener;
import jn.jmobilemediaapp.musicplayer.tone.converter.format.AudioFormat;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.i.TrackDetails;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionCallback;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;
import jn.jmobilemediaapp.musicplayer.tone.utils.NetworkUtils;
import jn.jmobilemediaapp.musicplayer.tone.widget.CircularSeekBar;

/**
 * Work runs on AsyncTasks that are chained through onPostExecute, while the UI thread only updates
 * views and handles back presses. Several fields below are shared between those threads.
 */
public class MixingActivity extends BaseActivity {


    /**
     * Each task field stays null until its stage starts. Before encoding begins, onBackPressed
     * checks these fields for null to decide which stages to cancel.
     */
    FirstConvertTask firstConvertTask;
    SecondConvertTask secondConvertTask;
    MixTask mixTask;

    /**
     * Stays null until MixTask is about to encode. It is volatile so the UI thread's back handler
     * sees the write made on the worker thread. A non-null value switches onBackPressed to the
     * encoder cancel path, and onCancelled also deletes this file.
     */
    volatile String mixedFilePath;
    /**
     * Songs from the "MixerList" extra. The convert tasks read only indexes 0 and 1, so the list
     * needs at least two entries for the chain to reach mixing.
     */
    private ArrayList<Song> mixerList;
    /**
     * One TrackDetails per song, in mixerList order. The convert tasks rewrite filePath in place
     * so it points at their temp output.
     */
    private ArrayList<TrackDetails> tracks;
    private Toolbar toolbar;
    private LinearLayout songLayout;
    private ImageView songImage;
    private RelativeLayout songItemLayout;
    private TextView songNameText;
    private TextView songArtistText;
    private TextView songPathText;
    private TextView songFormatText;
    private TextView songDurationText;
    private TextView playButton;
    private LinearLayout decodeLayout;
    private ProgressBar progressBar;
    private TextView mixingNameText;
    private TextView warningText;
    /**
     * A value from 0 to 3 selects the music, alarm, notification or ringtone flag in onMixSaved.
     * Any other value sets none of them.
     */
    int saveAsType;
    private RelativeLayout percentLayout;
    private String fileName;
    private TextView progressCountText;
    private CircularSeekBar seekBar;
    /**
     * Denominator for encoder timestamps, which are in microseconds. It is set to
     * longestTrackMillis times 1000 and stays null until initFromIntent runs.
     */
    private Integer progressMax;
    /**
     * Largest trackNumber among the songs. It is the percent denominator during MP3 conversion and
     * the duration stored and shown for the saved mix.
     */
    private Integer longestTrackMillis;
    String outputPath;
    AdView adView;
    RelativeLayout adContainer;
    ImageView shareButton;

    /**
     * Song reloaded from the saved file in onMixSaved. The share button reads its id, so sharing
     * only works once the mix is saved.
     */
    Song currentTrack;
    /**
     * Filled by the two convert tasks on worker threads and read by MixTask. Because this is a
     * HashSet, MixTask's iteration order need not match the order of tracks.
     */
    private Set<TrackDetails> selectedTracks = new HashSet<TrackDetails>();
    /**
     * Set true only in onMixSaved. Once it is true, a back press skips the cancel dialog.
     */
    Boolean mixComplete = false;

    /**
     * Both outcomes of the storage permission request arrive here. A grant starts loading through
     * initFromIntent.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {

            initFromIntent();
        }

        @Override
        public void onPermissionDenied() {
            // A denial offers the app's system settings page under request code 1000;
            // onActivityResult answers that code by checking permission again. Cancel closes the
            // activity.
            AlertDialog alertDialog = new AlertDialog.Builder(MixingActivity.this, R.style.playlistdialog)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.storage_permission)
                    .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getApplicationContext().getPackageName()));
                            startActivityForResult(myAppSettings, 1000);
                        }

                    })
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();

            // AlertDialog.getButton returns null until the dialog is shown, so the button colours
            // are set after show().
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
        }
    };



    /**
     * Reads the MIME type from the media store row whose _ID matches the song. If several rows
     * match, the last one wins. With no match the result is the empty string, which the convert
     * tasks treat as non-WAV and send through the decoder.
     */
    private String queryMimeType(Song file) {
        Cursor cursor;
        String mimeType = "";
        final String[] columns = {MediaStore.Audio.Media.MIME_TYPE};
        final String whereClause = MediaStore.Audio.Media._ID + " == '" + file.id + "'";

        cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, whereClause, null, null);
        while (cursor.moveToNext()) {
            mimeType = cursor.getString(0);
        }
        cursor.close();
        return mimeType;
    }



    /**
     * With cancelSave true, it removes the MP3 file derived from mixFile from the media store and
     * disk, deletes the temp files and the AAC at fullPath, and returns to DashBoard; saveName is
     * not used on that path. Otherwise it converts mixFile to MP3 and reports the result through
     * the listener below.
     */
    private void exportMix(File mixFile, String saveName, String fullPath, Boolean cancelSave) {
        if (cancelSave) {
            AudioConverter.loaded = false;
            File outputFile = AudioConverter.buildOutputFile(mixFile, AudioFormat.MP3);
            deleteFromMediaStore(outputFile.getAbsolutePath());
            cleanUpFiles(fullPath);
            startActivity(new Intent(MixingActivity.this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        } else {
            // AudioConverter calls this listener. Success passes the MP3 path, the mix name and
            // the AAC path to onMixSaved, which then deletes the AAC.
            ConversionListener conversionListenerMP3 = new ConversionListener() {
                @Override
                public void onSuccess(File outputFile) {
                    System.out.println("onSuccess " + outputFile.getAbsolutePath());
                    onMixSaved(outputFile.getAbsolutePath(), saveName, fullPath);
                }

                @Override
                public void onError(Exception e) {
                    // A conversion failure deletes the temp files and the AAC, then finishes the
                    // activity instead of returning to DashBoard.
                    cleanUpFiles(fullPath);
                    finish();


                }

                @Override
                public void onProgress(Integer length) {
                    // Integer division. For example, length 30 with longestTrackMillis 120 gives
                    // 25. longestTrackMillis must be nonzero, and length above 21,474,836 overflows
                    // length * 100.
                    int percent = (length * 100) / longestTrackMillis;
                    seekBar.setProgress(percent);
                }
            };

            // The AAC at mixFile is the input, and AudioConverter chooses where the MP3 is
            // written.
            AudioConverter.create(MixingActivity.this)
                    .setInputFile(mixFile)
                    .setOutputFormat(AudioFormat.MP3)
                    .setListener(conversionListenerMP3)
                    .convert();
        }
    }

    /**
     * The bar is reset to 0 for the mix and encode stage, because the convert tasks leave it at
     * their last percent.
     */
    private void startMixTask(String fileName) {
        seekBar.setProgress(0);
        mixingNameText.setText(getResources().getString(R.string.wait_msg_mix));
        mixTask = new MixTask(fileName);
        mixTask.execute();
    }

    /**
     * Converts the first track into a file in the temp directory and starts SecondConvertTask from
     * onPostExecute. A cancel, or a decode IOException, routes to onCancelled instead, which
     * cleans up and returns to DashBoard.
     */
    public class FirstConvertTask extends AsyncTask<Void, Double, Boolean> {
        TrackDetails track;

        public FirstConvertTask(TrackDetails track) {
            this.track = track;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The temp name hashes the source path held in filePath, so the same source always maps
            // to the same temp file. It must be computed before filePath is overwritten below.
            String targetPath = Myapplication.tempDir + "/" + NameHasher.hash(track.filePath);
            File newFile = new File(targetPath);
            // Only MIME types containing "wav" are copied byte for byte. Everything else,
            // including an empty type, goes to the decoder.
            if (track.mimeType.contains("wav")) {
                FileInputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    File temp = new File(track.filePath);
                    long totalSize = temp.length();
                    inputStream = new FileInputStream(temp);
                    fileOutputStream = new FileOutputStream(newFile);
                    // The buffer is 1 KB, and each read that returns data publishes one progress
                    // update.
                    byte[] data = new byte[1024];
                    // the header is skipped up to the samples, and count starts after it so
                    // progress includes the skipped bytes. For example, after one full read of a
                    // 10,000 byte file with a 44-byte header: (44 + 1024) / 10,000 = 0.1068,
                    // shown as 10%.
                    double count = WavHeader.skip(inputStream);
                    while (true) {
                        int numRead = inputStream.read(data);
                        if (numRead == -1) {
                            break;
                        }
                        // Cancellation is checked on every chunk, so a cancel stops the copy
                        // within one more read. The partial temp file is left for onCancelled's
                        // cleanup.
                        if (!isCancelled()) {
                            fileOutputStream.write(data, 0, numRead);
                            count += numRead;
                            double progress = count / totalSize;
                            publishProgress(progress);
                        } else {
                            // Streams closed here are closed again in finally, which
                            // FileInputStream and FileOutputStream allow without error.
                            try {
                                if (inputStream != null) {

                                    inputStream.close();
                                }
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            break;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // the raw copy is what MixTask mixes
                track.filePath = targetPath;
            } else {

                // The decoder reads the original source path.
                AudioDecoder decoder = AudioDecoder.create(track.filePath);
                try {
                    // filePath is switched to the decoded temp path before decoding, so MixTask later
                    // opens the decoded file; the decoder was already created from the original
                    // source path.
                    track.filePath = targetPath;
                    // The decoder reports progress as a fraction for each chunk, and updates stop
                    // once the task is cancelled.
                    decoder.setListener(new AudioDecoder.ChunkListener() {
                        @Override
                        public void onChunk(byte[] chunk, double progress) throws IOException {
                            if (!isCancelled()) {
                                publishProgress(progress);
                            }
                        }
                    });
                    if (!isCancelled()) {
                        decoder.decode(targetPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // a source that cannot be decoded ends the mix as a cancel does
                    cancel(false);
                }
            }
            // The track is added even when decode threw or was skipped because of
            // cancellation; neither goes on to mixing.
            selectedTracks.add(track);

            return true;
        }

        /**
         * Runs on the UI thread only if the task was not cancelled. The second task is created
         * here, so the two conversions never overlap.
         */
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (!isCancelled()) {
                mixingNameText.setText(tracks.get(1).title);
                secondConvertTask = new SecondConvertTask(tracks.get(1));
                secondConvertTask.execute();
            }
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // The fraction from 0 to 1 becomes a truncated percent; for example, 0.4567 shows 45.
            seekBar.setProgress((int) (100 * values[0]));
        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute. During conversion
         * mixedFilePath is still null, so only the temp directory is emptied.
         */
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            if (isCancelled()) {
                cleanUpFiles(mixedFilePath);
                startActivity(new Intent(MixingActivity.this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * From doInBackground it mixes the converted tracks, encodes AAC into the output directory
     * under the user's file name, and starts the MP3 export.
     */
    class MixTask extends AsyncTask<Void, Void, Boolean> {
        String mixName;

        public MixTask(String fileName) {
            mixName = fileName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int trackCount = selectedTracks.size();
            String sourcePath = null;
            Boolean alone = false;

            // With exactly one selected track, its temp file goes straight to the encoder without
            // mixing.
            if (trackCount == 1) {
                alone = true;
                sourcePath = selectedTracks.iterator().next().filePath;
            } else {
                alone = false;
            }

            if (!alone) {
                // Slots left unfilled after an early break stay null, but mixFiles is skipped on
                // cancel anyway.
                File[] original = new File[trackCount];
                StringBuilder builder = new StringBuilder();
                int index = 0;
                for (TrackDetails audioFile : selectedTracks) {
                    if (isCancelled()) {
                        break;
                    }
                    original[index] = new File(audioFile.filePath);
                    builder.append(audioFile.trackId);
                    index++;
                }
                // The temp name hashes the trackIds joined in set iteration order; for example,
                // ids 12 and 7 give "127" or "712".
                String mixPath = Myapplication.tempDir + "/" + NameHasher.hash(builder.toString());
                try {
                    final String path = mixPath;
                    AudioMixer mixer = AudioMixer.create();
                    // The listener writes each mixed buffer to the temp file and closes the stream
                    // on completion or error.
                    mixer.setListener(new AudioMixer.MixListener() {

                        // The stream is opened while the anonymous listener is constructed, inside
                        // the try, so a path that cannot be opened lands in the
                        // FileNotFoundException catch below and leaves sourcePath null.
                        FileOutputStream os = new FileOutputStream(path);

                        @Override
                        public void onDone() {
                            try {
                                if (os != null) {
                                    os.close();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int percentDone) {
                            try {
                                if (os != null) {
                                    os.close();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }

                        @Override
                        public void onMixed(byte[] encodedBuffer) throws IOException {
                            os.write(encodedBuffer);
                        }
                    });
                    if (!isCancelled()) {
                        mixer.mixFiles(original);
                        // the mixed file is only used when mixing actually ran
                        sourcePath = mixPath;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The encoder is created even when sourcePath is still null after a cancel or a failed
            // stream open. On a cancel, the encode below is skipped.
            AudioEncoder encoder = AudioEncoder.create(sourcePath, new AacEncoder.PresentationListener() {
                @Override
                public void onTimestamp(final long presentationTimeUs) {
                    // Timestamp callbacks post their seek bar update to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (presentationTimeUs > 0 && !isCancelled()) {
                                // The arithmetic is long. With longestTrackMillis 180,000,
                                // progressMax is 180,000,000, and a timestamp of 45,000,000 gives
                                // 25.
                                long percent = presentationTimeUs * 100 / progressMax;
                                seekBar.setProgress((int) percent);
                            }
                        }
                    });
                }
            });

            // mixedFilePath is set just before encoding starts. From then on, onBackPressed stops
            // the encoder and cancels this task, or takes the exportMix cancel path once it is done.
            if (!isCancelled()) {
                // For example, mixName "party" gives outputDir/party.aac.
                mixedFilePath = Myapplication.outputDir + "/" + mixName + ".aac";
                encoder.encode(mixedFilePath);
                if (!isCancelled())
                    exportMix(new File(mixedFilePath), mixName, mixedFilePath, false);
            }

            return true;
        }

        /**
         * When doInBackground returns, encoding is over and MP3 conversion has been started, so
         * the spinner gives way to the percent bar and the warning.
         */
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (!isCancelled()) {
                seekBar.setVisibility(View.VISIBLE);
                percentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                warningText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Once encoding has begun mixedFilePath is set, so this cleanup also deletes the partial
         * AAC.
         */
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            if (isCancelled()) {
                cleanUpFiles(mixedFilePath);

                startActivity(new Intent(MixingActivity.this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * Looks up the media store row whose DATA column equals the path. If a row is found, it
     * deletes that row and rescans storage. In both cases it deletes the file itself if it exists.
     */
    private void deleteFromMediaStore(String musicFilePath) {
        String[] proj = { MediaStore.Audio.Media._ID };
        String[] selectionArgs = new String[] { musicFilePath };
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver musicResolver = getContentResolver();
        Cursor musicCursor = musicResolver.query(contentUri, proj, MediaStore.Audio.Media.DATA + " = ?",  selectionArgs, null);
        if (musicCursor.moveToFirst()) {
            long songId = musicCursor.getLong(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            musicResolver.delete(uri, null, null);
            scanMedia();

            File file = new File(musicFilePath);
            if (file.exists()) {
                file.delete();
            }
        } else {
            System.out.println( " File Not Found In Media Store ");
            File file = new File(musicFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        musicCursor.close();
    }

    /**
     * Deletes each entry directly inside the temp directory, then the file at outputPath when it
     * is non-null, then rescans storage. A null outputPath, as before encoding starts, limits
     * cleanup to the temp step.
     */
    private void cleanUpFiles(String outputPath) {
        File file = new File(Myapplication.tempDir);
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        if (outputPath != null) {
            file = new File(outputPath);
            file.delete();
        }
        scanMedia();
    }

    /**
     * Same conversion as FirstConvertTask, for the second track, except that its onPostExecute
     * starts mixing instead of another conversion. Both tasks hash the original path, so two songs
     * with the same path share one temp file.
     */
    public class SecondConvertTask extends AsyncTask<Void, Double, Boolean> {
        TrackDetails track;

        public SecondConvertTask(TrackDetails track) {
            this.track = track;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The hash is taken before filePath is rewritten, as in FirstConvertTask.
            String targetPath = Myapplication.tempDir + "/" + NameHasher.hash(track.filePath);
            File newFile = new File(targetPath);
            if (track.mimeType.contains("wav")) {
                FileInputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    File temp = new File(track.filePath);
                    long totalSize = temp.length();
                    inputStream = new FileInputStream(temp);
                    fileOutputStream = new FileOutputStream(newFile);
                    byte[] data = new byte[1024];
                    // skip the header, up to the samples
                    double count = WavHeader.skip(inputStream);
                    while (true) {
                        int numRead = inputStream.read(data);
                        if (numRead == -1) {
                            break;
                        }
                        if (!isCancelled()) {
                            fileOutputStream.write(data, 0, numRead);
                            count += numRead;
                            double progress = count / totalSize;
                            publishProgress(progress);
                        } else {
                            try {
                                if (inputStream != null) {

                                    inputStream.close();
                                }
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            break;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }
                // The temp path replaces the source for MixTask, whether or not the copy
                // completed.
                track.filePath = targetPath;
            } else {
                AudioDecoder decoder = AudioDecoder.create(track.filePath);
                try {
                    // As in FirstConvertTask, the decoder keeps the source path while the track
                    // now points at the decoded output.
                    track.filePath = targetPath;
                    decoder.setListener(new AudioDecoder.ChunkListener() {
                        @Override
                        public void onChunk(byte[] chunk, double progress) throws IOException {
                            if (!isCancelled()) {
                                publishProgress(progress);
                            }
                        }
                    });
                    if (!isCancelled()) {
                        decoder.decode(targetPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A decode failure cancels the task, so onCancelled cleans up and mixing never
                    // starts.
                    cancel(false);
                }
            }
            // The track is added even after a failure or a cancel, as in FirstConvertTask.
            selectedTracks.add(track);
            return true;
        }

        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (!isCancelled()) {
                // startMixing begins MixTask only when the file name is non-empty.
                startMixing();
            }
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            seekBar.setProgress((int) (100 * values[0]));
        }

        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            if (isCancelled()) {
                // Same cleanup and return as in FirstConvertTask.
                cleanUpFiles(mixedFilePath);

                startActivity(new Intent(MixingActivity.this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * The ad is added only when a network is available and createAdView returns a view. Otherwise
     * adView stays null, and the lifecycle methods check for that.
     */
    private void setupAdView() {

        adContainer = (RelativeLayout) findViewById(R.id.adView);
        if ((NetworkUtils.isNetworkAvailable(MixingActivity.this))) {
            adView = Myapplication.createAdView(MixingActivity.this);
            if (adView != null) {
                adContainer.addView(adView);
            }
        }
    }

    /**
     * The permission is requested only when isRuntimePermissionRequired reports true; otherwise loading
     * starts directly.
     */
    private void checkPermission() {
        if (MediaUtils.isRuntimePermissionRequired()) {
            requestStoragePermission();
        } else {
            initFromIntent();
        }

    }

    /**
     * If the permission is already held, loading starts at once. If a rationale is due, a snackbar
     * that stays up until dismissed asks first, and its OK action requests the permission.
     * Otherwise the permission is requested directly.
     */
    private void requestStoragePermission() {

        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {

            initFromIntent();

        } else {

            if (PermissionHelper.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // percentLayout anchors the snackbar, so bindViews must already have run.
                Snackbar snackBar = Snackbar.make(percentLayout, getString(R.string.storage_permission), Snackbar.LENGTH_INDEFINITE);
                View sbView = snackBar.getView();
                sbView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackBar.setActionTextColor(getResources().getColor(R.color.white));
                snackBar.setAction(R.string.alert_ok_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.requestPermission(MixingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
                    }
                });
                // This second call replaces the white action colour set above.
                snackBar.setActionTextColor(getResources().getColor(R.color.colorPrimaryDark));
                snackBar.show();

            } else {
                PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
            }
        }


    }

    /**
     * Reads the "MixerList", "FileName" and "sav_as" extras. The largest trackNumber becomes
     * longestTrackMillis, and progressMax is that value times 1000; for example, 240 gives 240,000.
     * An empty list makes get(0) throw.
     */
    private void initFromIntent() {

        mixerList = getIntent().getParcelableArrayListExtra("MixerList");
        fileName = getIntent().getExtras().getString("FileName");
        saveAsType = getIntent().getExtras().getInt("sav_as");

        // Collects the trackNumber values, which are used as track lengths from here on.
        final ArrayList<Integer> list = new ArrayList<>();

        for (int i = 0; i < mixerList.size(); i++) {
            list.add(mixerList.get(i).trackNumber);
        }

        // longest first
        Collections.sort(list, new Comparator<Integer>() {
            @Override
            public int compare(Integer first, Integer second) {
                if (first > second) {
                    return -1;
                }
                if (first < second) {
                    return 1;
                }
                return 0;
            }
        });


        longestTrackMillis = list.get(0);
        // The product is an int, so a longestTrackMillis above 2,147,483 overflows it.
        progressMax = longestTrackMillis * 1000;
        // Touch is disabled in bindViews, so only code moves the bar. Each change is mirrored into
        // progressCountText; for example, 37 shows "37%".
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progressInt,
                                          boolean fromUser) {
                progressCountText.setText(progressInt + "%");
            }
        });

        // The seek bar listener is set before the tasks start publishing progress.
        prepareTracks();

    }

    /**
     * Must run before checkPermission, because the permission paths can reach initFromIntent at
     * once, and it uses seekBar, percentLayout and mixingNameText.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        songLayout = (LinearLayout) findViewById(R.id.songlayout);
        songImage = (ImageView) findViewById(R.id.songImage);
        songItemLayout = (RelativeLayout) findViewById(R.id.SongItemLayout);
        decodeLayout = (LinearLayout) findViewById(R.id.DecodeViewLayout);
        progressBar = (ProgressBar) findViewById(R.id.ProgressBarMixing);
        playButton = (TextView) findViewById(R.id.PlayButton);
        songNameText = (TextView) findViewById(R.id.songName);
        songPathText = (TextView) findViewById(R.id.songpathTextView);
        songArtistText = (TextView) findViewById(R.id.songartist);
        songFormatText = (TextView) findViewById(R.id.songtypeformate);
        songDurationText = (TextView) findViewById(R.id.songduration);
        warningText = (TextView) findViewById(R.id.SongWarninngMixing);
        shareButton = (ImageView) findViewById(R.id.ShareImageView);
        mixingNameText = (TextView) findViewById(R.id.SongNameMixing);
        progressCountText = (TextView) findViewById(R.id.ProgressCountTextView);
        seekBar = (CircularSeekBar) findViewById(R.id.seekbarMixing);
        // The bar only displays progress and cannot be dragged.
        seekBar.setIsTouchEnabled(false);
        percentLayout = (RelativeLayout) findViewById(R.id.PercentLayoutMixing);
    }

    /**
     * Enables the Up arrow, which onOptionsItemSelected treats as a back press.
     */
    private void setupActionBar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
    }

    /**
     * The click reads currentTrack, which is null until onMixSaved sets it.
     */
    private void setupShareButton() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaUtils.shareTrack(MixingActivity.this, currentTrack.id);
            }
        });
    }

    /**
     * albumId receives trackNumber.
     */
    private void prepareTracks() {
        tracks = new ArrayList<>();
        for (int i = 0; i < mixerList.size(); i++) {
            Song song = mixerList.get(i);
            TrackDetails d = new TrackDetails();
            d.trackId = song.id;
            d.album = song.album;
            d.artist = song.artist;
            d.albumId = song.trackNumber;
            d.title = song.title;
            d.filePath = song.path;
            // Runs one media store query per song, on the calling thread.
            d.mimeType = queryMimeType(song);
            tracks.add(d);
        }

        // Emptied before the tasks start, so tracks from an earlier pass are not mixed again.
        selectedTracks.clear();
        percentLayout.setVisibility(View.VISIBLE);
        mixingNameText.setText(tracks.get(0).title);

        // Both directories are created before the first task writes into tempDir and MixTask
        // writes into outputDir.
        File tempFile = new File(Myapplication.tempDir);
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }

        File outputFile = new File(Myapplication.outputDir);
        if (!outputFile.exists()) {
            outputFile.mkdirs();
        }

        // Starts the chain. Each later stage is started from the previous task's onPostExecute.
        firstConvertTask = new FirstConvertTask(tracks.get(0));
        firstConvertTask.execute();
    }

    private void startMixing() {
        // With an empty name no MixTask is created, and the chain stops here.
        if (fileName.length() != 0) {
            startMixTask(fileName);
        }
    }

    /**
     * Registers the MP3 at filePath in the media store under songName, deletes the AAC at fullPath
     * and the temp files, then shows the saved song with play and share.
     */
    protected void onMixSaved(final String filePath, String songName, final String fullPath) {
        decodeLayout.setVisibility(View.GONE);
        outputPath = filePath;
        ContentValues values = new ContentValues();
        long current = System.currentTimeMillis();
        values.put(MediaStore.MediaColumns.TITLE, songName);
        // DATE_ADDED is in seconds, so milliseconds are divided by 1000; for example, 5,250 ms
        // becomes 5.
        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (current / 1000));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);
        if (saveAsType == 0) {
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        }

        if(saveAsType == 1) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);

        }

        if(saveAsType == 2) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }

        if(saveAsType ==3) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        }


        values.put(MediaStore.Audio.AudioColumns.ARTIST, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.AudioColumns.ALBUM, getResources().getString(R.string.app_name));
        // The stored duration is longestTrackMillis, the longest input's value, and is not
        // measured from the output file.
        values.put(MediaStore.Audio.AudioColumns.DURATION, longestTrackMillis);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // The URI returned by the insert is what the scanner broadcast targets.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        cleanUpFiles(fullPath);

        // The song is loaded after cleanup and gives the share button its id.
        currentTrack = SongLoader.loadSong(filePath, this);
        selectedTracks.clear();
        songItemLayout.setVisibility(View.VISIBLE);
        mixComplete = true;
        songNameText.setText(songName);
        songArtistText.setText(getResources().getString(R.string.app_name));
        songPathText.setText(filePath);
        // Converted to seconds for display; for example, 185,000 becomes 185.
        songDurationText.setText(MediaUtils.formatTime(MixingActivity.this, longestTrackMillis / 1000));
        // Takes the extension from the last dot, for example ".mp3". A path without a dot makes
        // lastIndexOf return -1, and substring then throws.
        songFormatText.setText(filePath.substring(filePath.lastIndexOf("."), filePath.length()));
        songImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_logo));
        songLayout.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback resets the player, opens the saved file and starts NowPlayingActivity
                // with "Notification" set to true.
                if (filePath != null && !filePath.isEmpty()) {
                    MusicPlayer.reset();
                    MusicPlayer.open(filePath);
                    MusicPlayer.play();
                    Intent intent = new Intent(MixingActivity.this, NowPlayingActivity.class);
                    intent.putExtra("Notification", true);
                    startActivity(intent);
                }


            }
        });


    }

    /**
     * On API 14 and above it scans the external storage root with an empty completion callback.
     * Older versions broadcast ACTION_MEDIA_MOUNTED for that root instead.
     */
    public void scanMedia() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            String[] path = new String[]{Environment.getExternalStorageDirectory().toString()};
            MediaScannerConnection.scanFile(this, path, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                    + Environment.getExternalStorageDirectory())));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1000 is the request code of the settings page opened in onPermissionDenied.
        if (requestCode == 1000) {
            checkPermission();
        }
    }

    /**
     * Once the mix is saved, back returns straight to DashBoard. Before that it asks for
     * confirmation. If encoding has started, it stops the encoder and cancels MixTask, or, once
     * MixTask is done, cancels through exportMix. Otherwise it sets the
     * static done flags so the encoder and decoder loops stop, then cancels each task with
     * interruption.
     */
    @Override
    public void onBackPressed() {
        if (mixComplete) {
            startActivity(new Intent(MixingActivity.this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MixingActivity.this);
            final AlertDialog alertDialog = builder.create();
            builder.setTitle(getString(R.string.cancel_mix));
            builder.setMessage(getString(R.string.cancel_mix_msg))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Encoding has started once mixedFilePath is set; cancel(false)
                            // returns false only if MixTask has already finished.
                            if (mixedFilePath != null) {
                                AacEncoder.outputDone = true;
                                AacEncoder.inputDone = true;
                                // still encoding: the task's onCancelled removes its files
                                if (!mixTask.cancel(false))
                                    exportMix(new File(mixedFilePath), null, mixedFilePath, true);
                            } else {
                                // Stages never created are null and skipped. Each started task is
                                // cancelled with interruption, and its onCancelled cleans up and
                                // returns to DashBoard.
                                if (mixTask != null) {
                                    AacEncoder.outputDone = true;
                                    AacEncoder.inputDone = true;
                                    mixTask.cancel(true);
                                }
                                if (secondConvertTask != null) {
                                    PcmDecoder.outputDone = true;
                                    PcmDecoder.inputDone = true;
                                    secondConvertTask.cancel(true);
                                }
                                if (firstConvertTask != null) {
                                    PcmDecoder.outputDone = true;
                                    PcmDecoder.inputDone = true;
                                    firstConvertTask.cancel(true);
                                }
                            }
                        }

                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    }).show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the conversions run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Myapplication setup runs before the permission check can start any task.
        Myapplication.init();
        Myapplication.loadFFmpeg(this);
        setContentView(R.layout.activity_mixing);
        bindViews();
        setupActionBar();
        checkPermission();
        setupShareButton();
        setupAdView();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items inflated, so the options menu is empty.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            // Releases the ad view, if one was created.
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are passed on to PermissionHelper and not handled here.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

}
