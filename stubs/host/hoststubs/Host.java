// Stands in for the device's part under Robolectric: the media and contacts providers, binding of
// the music service, granted permissions, and the media framework's players, extractor, codecs
// and microphone, which on a device decode real files (here Debian's ffmpeg/ffprobe do). The AAC
// encoder is a pass-through too: its ".aac" output holds the PCM itself, one AAC frame's worth of
// samples in each ADTS frame.
package hoststubs;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import jn.jmobilemediaapp.musicplayer.tone.MusicService;

import static org.robolectric.Shadows.shadowOf;

/** The host's part, done by the start and by every test first, inside a Robolectric environment. */
public final class Host {

    /** PCM that the device's extractor and decoder together deliver: 16-bit little-endian stereo. */
    static final int RATE = 44100, CHANNELS = 2;

    /** Codec names that ffprobe reports, with the MIME type a device's extractor gives them. */
    private static final String[] CODEC_MIMES = {"mp3", MediaFormat.MIMETYPE_AUDIO_MPEG,
            "aac", MediaFormat.MIMETYPE_AUDIO_AAC, "flac", MediaFormat.MIMETYPE_AUDIO_FLAC,
            "vorbis", MediaFormat.MIMETYPE_AUDIO_VORBIS, "opus", MediaFormat.MIMETYPE_AUDIO_OPUS,
            "amr_nb", MediaFormat.MIMETYPE_AUDIO_AMR_NB, "amr_wb", MediaFormat.MIMETYPE_AUDIO_AMR_WB};

    private static final int CODEC_BUFFER = 64 * 1024;
    private static final int AAC_FRAME_PCM = 1024 * CHANNELS * 2;

    private Host() {
    }

    /** Does the host's part for the current Robolectric application. */
    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

        // the user grants every permission the manifest asks for, and lets the app write settings
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            shadowOf(app).grantPermissions(asked);
        }
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);

        // a player opening any source gets that file's real length
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                return new ShadowMediaPlayer.MediaInfo((int) probe(fileOf(source)).durationMs, 0);
            } catch (IOException e) {
                return null;
            }
        });

        // an extractor opening a file finds one audio track of its decoded PCM (reset first runs
        // the shadow's static initializer, which would otherwise replace the table later)
        ShadowMediaExtractor.reset();
        Field tracks = ShadowMediaExtractor.class.getDeclaredField("tracksMap");
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        unsafe.putObject(unsafe.staticFieldBase(tracks), unsafe.staticFieldOffset(tracks),
                new ExtractorTracks());

        // the device's codecs: pass-through decoders for what the extractor gives, and the AAC encoder
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(CODEC_BUFFER,
                CODEC_BUFFER, (in, out) -> out.put(in));
        for (int i = 1; i < CODEC_MIMES.length; i += 2) {
            ShadowMediaCodec.addDecoder(CODEC_MIMES[i], passThrough);
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, passThrough);
        // the encoder takes one AAC frame's PCM (1024 stereo 16-bit samples) at a time, so each
        // pass-through "frame" fits the 13-bit length of its ADTS header as a real frame does
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(
                AAC_FRAME_PCM, AAC_FRAME_PCM, (in, out) -> out.put(in)));

        // the system binds the app's music service
        Intent bind = new Intent(app, MusicService.class);
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(bind));
        // and, as a device does, tells no screen of a disconnection when another one unbinds
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Adds a song row for an existing audio file, with its real duration and MIME type, as the
     * media scanner would. Returns the new row's id.
     */
    public static long addSong(Context context, File file, String title, String artist, String album)
            throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, probe(file).durationMs);
        String name = file.getName();
        values.put(MediaStore.Audio.Media.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    /** Writes a 440 Hz tone of the given length; the file's extension picks its format. */
    public static File makeTone(File out, double seconds) throws IOException {
        out.getParentFile().mkdirs();
        run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=" + RATE + ":duration=" + seconds,
                "-ac", String.valueOf(CHANNELS), out.getAbsolutePath());
        return out;
    }

    /**
     * From now on every AudioRecord hears this file (in the record's own rate, channels and
     * encoding), then silence, delivered at the pace of a real microphone.
     */
    public static void feedMicrophone(File audio) {
        Map<AudioRecord, Microphone> open = new WeakHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (open) {
                Microphone mic = open.get(record);
                if (mic == null) {
                    mic = new Microphone(audio, record);
                    open.put(record, mic);
                }
                return mic;
            }
        });
    }

    /** The file behind a source as the framework names it: a path, a file:// or a content:// URI. */
    static File fileOf(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        Uri uri = Uri.parse(name);
        if ("content".equals(uri.getScheme())) {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            try {
                return c != null && c.moveToFirst() ? new File(c.getString(0)) : new File(name);
            } finally {
                if (c != null) c.close();
            }
        }
        return new File("file".equals(uri.getScheme()) ? uri.getPath() : name);
    }

    /** What ffprobe reads from a file's first audio stream. */
    static final class Probe {
        long durationMs;
        String mime = MediaFormat.MIMETYPE_AUDIO_RAW;
    }

    static Probe probe(File file) throws IOException {
        String out = new String(run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=codec_name:format=duration", "-of", "default=nw=1", file.getAbsolutePath()), "UTF-8");
        Probe probe = new Probe();
        boolean audio = false;
        for (String line : out.split("\n")) {
            if (line.startsWith("duration=") && !line.contains("N/A")) {
                probe.durationMs = Math.round(Double.parseDouble(line.substring(9).trim()) * 1000);
            } else if (line.startsWith("codec_name=")) {
                audio = true;
                String codec = line.substring(11).trim();
                for (int i = 0; i < CODEC_MIMES.length; i += 2) {
                    if (CODEC_MIMES[i].equals(codec)) probe.mime = CODEC_MIMES[i + 1];
                }
            }
        }
        if (!audio) {
            throw new IOException("No audio in " + file);
        }
        return probe;
    }

    /** The file's sound as raw PCM, decoded by ffmpeg (format: s16le, f32le or u8). */
    public static byte[] decode(File file, String format, int rate, int channels) throws IOException {
        return run("ffmpeg", "-nostdin", "-v", "error", "-i", file.getAbsolutePath(), "-f", format,
                "-ac", String.valueOf(channels), "-ar", String.valueOf(rate), "-");
    }

    /** Runs a Debian tool and returns what it writes, or fails with its exit code. */
    public static byte[] run(String... command) throws IOException {
        java.lang.Process p = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + " failed: exit " + p.exitValue());
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    /** ShadowMediaExtractor's track table: a file opened by path or URI gets its track then. */
    private static final class ExtractorTracks extends HashMap<Object, Object> {
        @Override
        public boolean containsKey(Object key) {
            DataSource source = (DataSource) key;
            File file = fileOf(source);
            if (file.isFile()) {
                try {
                    Probe probe = probe(file);
                    // Every file's track is reported at 44100 Hz stereo whatever the file holds,
                    // because ffmpeg resamples to that, while a device's extractor reports the
                    // file's own sample rate and channel count.
                    MediaFormat format = MediaFormat.createAudioFormat(probe.mime, RATE, CHANNELS);
                    format.setLong(MediaFormat.KEY_DURATION, probe.durationMs * 1000);
                    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CODEC_BUFFER);
                    byte[] pcm = decode(file, "s16le", RATE, CHANNELS);
                    remove(source);
                    ShadowMediaExtractor.addTrack(source, format, pcm);
                } catch (IOException e) {
                    remove(source);
                }
            }
            return super.containsKey(key);
        }
    }

    /** One AudioRecord's sound: the file in the record's format, then silence, paced in real time. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final ByteBuffer pcm;
        private final long bytesPerSecond;
        private final byte silence;
        private long startNanos = -1;
        private long delivered;

        Microphone(File audio, AudioRecord record) {
            int encoding = record.getAudioFormat();
            String format = encoding == AudioFormat.ENCODING_PCM_FLOAT ? "f32le"
                    : encoding == AudioFormat.ENCODING_PCM_8BIT ? "u8" : "s16le";
            int sampleBytes = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4
                    : encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
            silence = (byte) (encoding == AudioFormat.ENCODING_PCM_8BIT ? 0x80 : 0);
            bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * sampleBytes;
            byte[] data;
            try {
                data = decode(audio, format, record.getSampleRate(), record.getChannelCount());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + audio, e);
            }
            pcm = ByteBuffer.wrap(data);
        }

        /** The next bytes of sound, returned once a microphone would have captured them. */
        private synchronized ByteBuffer take(int bytes) {
            if (startNanos < 0) {
                startNanos = System.nanoTime();
            }
            delivered += bytes;
            long waitMs = (startNanos + delivered * 1_000_000_000L / bytesPerSecond - System.nanoTime()) / 1_000_000;
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] out = new byte[bytes];
            int n = Math.min(bytes, pcm.remaining());
            pcm.get(out, 0, n);
            java.util.Arrays.fill(out, n, bytes, silence);
            return ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // The blocking flag is ignored in all four reads: each waits until the requested bytes
            // would have been captured and returns the full size, where a device's non-blocking
            // read returns at once with only what is available.
            take(size).get(data, offset, size);
            return size;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            take(size * 2).asShortBuffer().get(data, offset, size);
            return size;
        }

        @Override
        public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
            take(size * 4).asFloatBuffer().get(data, offset, size);
            return size;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            ByteBuffer target = buffer.duplicate();
            target.clear();
            target.put(take(size));
            return size;
        }
    }
}
