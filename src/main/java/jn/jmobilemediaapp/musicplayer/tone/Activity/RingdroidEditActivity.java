/*
 * Trims a song or a fresh microphone recording and saves the chosen span as a new AAC file. In
 * record mode a background thread writes raw PCM into a cached WAV file, and stopRecording waits
 * for that thread, then offers the range. startSeek and endSeek hold the span in milliseconds and
 * are kept ordered by a shared listener. Playback of the span is polled by playbackWatcher. Saving
 * runs on a background thread that decodes the song to PCM (a recording is already PCM), cuts the
 * span with writeSpan and encodes it. onSaved then registers the file and, for a non-music type,
 * asks whether to make it the default or a contact's ringtone.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AacEncoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AudioDecoder;
import jn.jmobilemediaapp.musicplayer.tone.audioconvert.AudioEncoder;
import jn.jmobilemediaapp.musicplayer.tone.f.ActionChoiceDialog;
import jn.jmobilemediaapp.musicplayer.tone.f.SaveRingtoneDialog;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

/**
 * The cutter and the recorder. The extra "key" is a Song to cut, or "record" to record from the
 * microphone first. Either way the user chooses a start and an end, can play that selection, and
 * saves exactly that span as a new AAC file of the chosen type.
 */
public class RingdroidEditActivity extends AppCompatActivity {

    /**
     * The request code for the contact picker opened from onActionChosen.
     */
    private static final int REQUEST_CONTACT = 1;
    /** Recordings are 16-bit PCM in the format AacEncoder takes. */
    private static final int RECORD_RATE = AacEncoder.SAMPLE_RATE;
    private static final int RECORD_CHANNELS = AacEncoder.CHANNELS;
    /** A recording is a WAV file: this header, then its PCM. */
    private static final int WAV_HEADER_SIZE = 44;
    /** Media-store flag and RingtoneManager type of each save type (0 music, 1 alarm, 2 notification, 3 ringtone). */
    private static final String[] TYPE_FLAGS = {MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE};
    /**
     * Index 0 is never read, because a music save finishes in onSaved before the action dialog
     * appears.
     */
    private static final int[] RINGTONE_TYPES = {0, RingtoneManager.TYPE_ALARM,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE};

    /** The song being cut; null when recording. */
    private Song song;
    /** What the player plays: the song's file or the recording. */
    private String sourcePath;
    /**
     * The recording lives in the cache folder and is overwritten by each new recording.
     */
    private File recordFile;
    /**
     * volatile because the UI thread clears this flag while the record thread's loop reads it.
     */
    private volatile boolean recording;
    private Thread recordThread;

    private TextView statusText, startTimeText, endTimeText;
    private Button recordButton, playButton;
    private View editLayout;
    private SeekBar startSeek, endSeek;
    private MediaPlayer player;
    /**
     * Created on the UI thread, so playbackWatcher runs there.
     */
    private final Handler handler = new Handler();

    /** The last saved file, its media-store row and its save type. */
    private String savedPath;
    /**
     * savedUri serves "make default" and savedPath serves the contact ringtone, both after
     * onSaved.
     */
    private Uri savedUri;
    private int savedType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Myapplication.applyTheme(this);
        setContentView(R.layout.activity_ringdroid_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView titleText = (TextView) findViewById(R.id.edit_song_title);
        statusText = (TextView) findViewById(R.id.edit_status);
        recordButton = (Button) findViewById(R.id.edit_record);
        editLayout = findViewById(R.id.edit_layout);
        startTimeText = (TextView) findViewById(R.id.edit_start_time);
        endTimeText = (TextView) findViewById(R.id.edit_end_time);
        startSeek = (SeekBar) findViewById(R.id.edit_start);
        endSeek = (SeekBar) findViewById(R.id.edit_end);
        playButton = (Button) findViewById(R.id.edit_play);

        // One listener serves both bars; progress is in milliseconds.
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The start never passes the end, nor the end the start.
                if (seekBar == startSeek && progress > endSeek.getProgress()) {
                    seekBar.setProgress(endSeek.getProgress());
                } else if (seekBar == endSeek && progress < startSeek.getProgress()) {
                    seekBar.setProgress(startSeek.getProgress());
                }
                // Times are shown in whole seconds, truncated: 65400 ms shows as 65 s.
                startTimeText.setText(getString(R.string.edit_start_time,
                        MediaUtils.formatTime(RingdroidEditActivity.this, startSeek.getProgress() / 1000)));
                endTimeText.setText(getString(R.string.edit_end_time,
                        MediaUtils.formatTime(RingdroidEditActivity.this, endSeek.getProgress() / 1000)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startSeek.setOnSeekBarChangeListener(rangeListener);
        endSeek.setOnSeekBarChangeListener(rangeListener);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null player means a selection is playing, so the same button stops it.
                if (player != null) {
                    stopPlayback();
                } else {
                    playSelection();
                }
            }
        });
        findViewById(R.id.edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before the dialog, so the player is not running while the file is
                // being made.
                if (player != null) {
                    stopPlayback();
                }
                // The dialog's default name is "<title> <type>", "Recorded" standing in for a
                // recording's title.
                new SaveRingtoneDialog(RingdroidEditActivity.this, getResources(),
                        song != null ? song.title : null, Message.obtain(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // The dialog replies with the file name in obj and the save type index in
                        // arg1.
                        saveSelection(msg.obj.toString(), msg.arg1);
                    }
                })).show();
            }
        });

        // "key" holds either the string "record" or a Song parcel, so the raw extra is compared
        // before any cast.
        if ("record".equals(getIntent().getExtras().get("key"))) {
            getSupportActionBar().setTitle(R.string.recorder);
            recordFile = new File(getCacheDir(), "record.wav");
            // The range controls stay hidden until a recording has been stopped.
            editLayout.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recording) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                }
            });
        } else {
            getSupportActionBar().setTitle(R.string.mp3_cutter);
            song = getIntent().getParcelableExtra("key");
            titleText.setText(song.title);
            sourcePath = song.path;
            // The song's whole duration is selected at first.
            showRange(song.duration);
        }
    }

    /** Lets the user choose within [0, durationMs], the whole of it chosen at first. */
    private void showRange(int durationMs) {
        editLayout.setVisibility(View.VISIBLE);
        // The maximums are set before the progress, so the progress is not clamped by an older
        // maximum. On a second recording, setMax first pulls a start beyond the new length back
        // inside it.
        startSeek.setMax(durationMs);
        endSeek.setMax(durationMs);
        endSeek.setProgress(durationMs);
        startSeek.setProgress(0);
    }

    /**
     * Records the microphone, 16-bit PCM at RECORD_RATE in stereo, into recordFile behind room
     * for its WAV header, until stopRecording.
     */
    private void startRecording() {
        // Twice the smallest buffer the device takes, so that no sound is lost between reads.
        final int bufferSize = 2 * AudioRecord.getMinBufferSize(RECORD_RATE, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The flag is set before the thread starts, so its loop runs at once.
        recording = true;
        recordButton.setText(R.string.record_stop);
        editLayout.setVisibility(View.GONE);
        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                long pcmBytes = 0;
                long shownSeconds = -1;
                // RandomAccessFile lets the header be filled in at the front once the PCM length
                // is known.
                try (RandomAccessFile out = new RandomAccessFile(recordFile, "rw")) {
                    // Truncating removes a longer earlier recording; 44 zero bytes then reserve
                    // the header's place.
                    out.setLength(0);
                    out.write(new byte[WAV_HEADER_SIZE]);
                    while (recording) {
                        int count = audioRecord.read(buffer, 0, buffer.length);
                        // A read that returns zero or an error code writes nothing and the loop
                        // tries again.
                        if (count > 0) {
                            out.write(buffer, 0, count);
                            pcmBytes += count;
                            // The elapsed time is shown once a second.
                            final long seconds = pcmBytes / (RECORD_RATE * RECORD_CHANNELS * 2);
                            // Bytes per second are RECORD_RATE × RECORD_CHANNELS × 2, so the
                            // whole-second count changes, and a UI update is posted, at most once
                            // a second.
                            if (seconds != shownSeconds) {
                                shownSeconds = seconds;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        statusText.setText(MediaUtils.formatTime(RingdroidEditActivity.this, seconds));
                                    }
                                });
                            }
                        }
                    }
                    // The real header replaces the placeholder only after the loop ends, when
                    // pcmBytes is final.
                    out.seek(0);
                    out.write(wavHeader(pcmBytes));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The recorder is stopped and released on every path, including a failed
                    // write.
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        });
        recordThread.start();
    }

    /** Ends the recording and offers it for choosing, playing and saving. */
    private void stopRecording() {
        // Clearing the flag ends the loop after its current read. join then waits until the header
        // is written, so the file length read below is final.
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordButton.setText(R.string.record_start);
        sourcePath = recordFile.getPath();
        // The duration is the PCM byte count × 1000 / bytes per second; a PCM length of three
        // seconds' worth of bytes gives 3000 ms.
        showRange((int) ((recordFile.length() - WAV_HEADER_SIZE) * 1000 / (RECORD_RATE * RECORD_CHANNELS * 2)));
    }

    /** Header of a WAV file holding pcmBytes of 16-bit PCM at RECORD_RATE with RECORD_CHANNELS. */
    private static byte[] wavHeader(long pcmBytes) {
        // WAV fields are little-endian. RIFF size is pcmBytes + 36 (44 minus the 8 bytes of "RIFF"
        // and the size), fmt chunk 16 bytes, format 1 for PCM, then channels, rate, byte rate,
        // block align and 16 bits, then "data" and its size.
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) pcmBytes + 36).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) RECORD_CHANNELS).putInt(RECORD_RATE)
                .putInt(RECORD_RATE * RECORD_CHANNELS * 2).putShort((short) (RECORD_CHANNELS * 2))
                .putShort((short) 16).put("data".getBytes()).putInt((int) pcmBytes);
        return header.array();
    }

    /** Plays from the chosen start; playbackWatcher stops it at the chosen end. */
    private void playSelection() {
        // A new player is made for each play and prepared synchronously.
        player = new MediaPlayer();
        try {
            player.setDataSource(sourcePath);
            player.prepare();
        } catch (IOException e) {
            player.release();
            player = null;
            Toast.makeText(this, R.string.edit_play_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The seek bars hold milliseconds, as seekTo takes them.
        player.seekTo(startSeek.getProgress());
        player.start();
        playButton.setText(R.string.edit_stop);
        handler.post(playbackWatcher);
    }

    private final Runnable playbackWatcher = new Runnable() {
        @Override
        public void run() {
            // Checked every 50 ms, so playback can run up to about 50 ms past the chosen end. It
            // also stops when the file ends before the end mark.
            if (!player.isPlaying() || player.getCurrentPosition() >= endSeek.getProgress()) {
                stopPlayback();
            } else {
                handler.postDelayed(this, 50);
            }
        }
    };

    private void stopPlayback() {
        // The pending check is removed first, so playbackWatcher never runs against a released or
        // null player.
        handler.removeCallbacks(playbackWatcher);
        player.stop();
        player.release();
        player = null;
        playButton.setText(R.string.edit_play);
    }

    /**
     * Writes the chosen span as name.aac into the trimmed or recorded files' folder, off the main
     * thread: a song is decoded to PCM first, the span's bytes are cut out and encoded to AAC.
     */
    private void saveSelection(final String name, final int type) {
        // The range is read on the UI thread before the worker starts, so later dragging does not
        // change this save.
        final long startMs = startSeek.getProgress();
        final long endMs = endSeek.getProgress();
        // A cut song goes to the trimmed folder and a recording to the recorded folder; mkdirs
        // does nothing if the folder exists.
        final File folder = new File(song != null ? Myapplication.trimmedDir : Myapplication.recordedDir);
        folder.mkdirs();
        final String outputPath = new File(folder, name + ".aac").getPath();
        statusText.setText(getString(R.string.edit_saving, 0));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The temporary files have fixed names and are deleted in finally, whether or not
                // the save succeeds.
                File pcmFile = new File(getCacheDir(), "cut.pcm");
                File spanFile = new File(getCacheDir(), "span.pcm");
                try {
                    if (song != null) {
                        // The whole song is decoded first, and its PCM has no header, so the span
                        // starts at byte 0.
                        AudioDecoder.create(song.path).decode(pcmFile.getPath());
                        // The decoded PCM keeps the source track's rate and channel count, which
                        // writeSpan needs to turn milliseconds into bytes.
                        int[] format = pcmFormat(song.path);
                        writeSpan(pcmFile.getPath(), 0, format[0], format[1], startMs, endMs, spanFile.getPath());
                    } else {
                        // A recording is already PCM in the known format, so only its WAV header
                        // is skipped.
                        writeSpan(sourcePath, WAV_HEADER_SIZE, RECORD_RATE, RECORD_CHANNELS, startMs, endMs, spanFile.getPath());
                    }
                    AudioEncoder.create(spanFile.getPath(), new AacEncoder.PresentationListener() {
                        @Override
                        public void onTimestamp(final long presentationTimeUs) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // presentationTimeUs / 10 / spanMs equals µs × 100 / (ms ×
                                    // 1000), a percentage. A 5,000,000 µs timestamp in a 20000 ms
                                    // span shows 25%; max(1, …) guards an empty span, and min caps
                                    // the value at 100.
                                    statusText.setText(getString(R.string.edit_saving,
                                            (int) Math.min(100, presentationTimeUs / 10 / Math.max(1, endMs - startMs))));
                                }
                            });
                        }
                    }).encode(outputPath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onSaved runs on the UI thread because it touches views and opens
                            // dialogs; the span's length becomes the stored duration.
                            onSaved(outputPath, name, type, endMs - startMs);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any I/O failure during decoding, cutting or encoding ends in this
                            // message.
                            statusText.setText(R.string.edit_save_failed);
                        }
                    });
                } finally {
                    pcmFile.delete();
                    spanFile.delete();
                }
            }
        }).start();
    }

    /** Sample rate and channel count of the file's first audio track: the format of its decoded PCM. */
    private static int[] pcmFormat(String path) throws IOException {
        // The extractor is released in finally whether a track is found or not.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // The first track whose MIME type starts with "audio/" is used.
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    return new int[]{format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)};
                }
            }
            throw new IOException("No audio track in " + path);
        } finally {
            extractor.release();
        }
    }

    /**
     * Copies the 16-bit PCM of [startMs, endMs) out of pcmPath, whose samples begin after
     * headerSize bytes, into outputPath. Both ends fall on whole frames: ms * sampleRate / 1000
     * frames of channels * 2 bytes; a span past the end of the PCM stops there.
     */
    private static void writeSpan(String pcmPath, int headerSize, int sampleRate, int channels,
                                  long startMs, long endMs, String outputPath) throws IOException {
        int frameSize = channels * 2;
        // The start is turned into whole frames before bytes, so it falls on a frame boundary. At
        // 48000 Hz stereo, 1500 ms gives 72000 frames × 4 = 288000 bytes past the header.
        long from = headerSize + startMs * sampleRate / 1000 * frameSize;
        // Both ends are truncated to frames separately; with an end of 2500 ms, 120000 − 72000 =
        // 48000 frames × 4 = 192000 bytes.
        long remaining = (endMs * sampleRate / 1000 - startMs * sampleRate / 1000) * frameSize;
        try (RandomAccessFile in = new RandomAccessFile(pcmPath, "r");
             OutputStream out = new FileOutputStream(outputPath)) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            int count;
            // Short reads are fine. The loop ends when the span is copied or read returns -1 at
            // the end of the file.
            while (remaining > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                out.write(buffer, 0, count);
                remaining -= count;
            }
        }
    }

    /**
     * Adds the saved file to the media store with its type's flag. Music is done; an alarm,
     * notification or ringtone goes on to ActionChoiceDialog.
     */
    private void onSaved(String path, String name, int type, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, name);
        // DATE_ADDED is in seconds, not milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/aac");
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.AudioColumns.ALBUM, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.AudioColumns.DURATION, durationMs);
        // Only the flag for the chosen type is set to true.
        values.put(TYPE_FLAGS[type], true);
        savedUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        savedPath = path;
        savedType = type;
        statusText.setText(getString(R.string.edit_saved, path));
        // Music needs no further choice, so the screen closes here.
        if (type == 0) {
            Toast.makeText(this, getString(R.string.edit_saved, path), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        new ActionChoiceDialog(this, Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onActionChosen(msg.arg1);
            }
        })).show();
    }

    /** arg1 of ActionChoiceDialog's reply: the id of the tapped button. */
    private void onActionChosen(int buttonId) {
        // Only alarm, notification or ringtone saves reach here, so RINGTONE_TYPES[savedType] is
        // one of the three real types.
        if (buttonId == R.id.button_make_default) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RINGTONE_TYPES[savedType], savedUri);
            Toast.makeText(this, R.string.edit_default_set, Toast.LENGTH_SHORT).show();
            finish();
        } else if (buttonId == R.id.button_choose_contact) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    REQUEST_CONTACT);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen closes after the contact picker whether a contact was chosen or not.
        if (requestCode == REQUEST_CONTACT) {
            if (resultCode == RESULT_OK) {
                GenratedFileActivity.setContactRingtone(this, data.getData(), savedPath);
                Toast.makeText(this, R.string.contact_ringtone_set, Toast.LENGTH_SHORT).show();
            }
            finish();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets a running record thread finish its loop and write its header; a
        // playing selection is stopped so playbackWatcher is cancelled.
        recording = false;
        if (player != null) {
            stopPlayback();
        }
    }
}
