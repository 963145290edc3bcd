/*
 * Mixes several PCM files in lockstep chunks of 4096 bytes: each pass fills one buffer per file,
 * mixes up to the longest count, hands the result to the listener and adds its length to the bytes
 * done. The loop ends when every file returns nothing. Any IOException, from opening, reading or
 * the listener, stops the mix and reports progress as a percentage of the longest file's length.
 * Every stream that was opened is closed at the end, and setListener must be called before
 * mixFiles.
 */
package jn.jmobilemediaapp.musicplayer.tone.audioconvert;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Mixes 16-bit little-endian PCM files sample by sample: the samples at the same position are
 * summed and clipped to the 16-bit range. A file that has ended adds nothing, so the tail of the
 * longest file passes through unchanged. mixFiles blocks the calling thread.
 */
public class AudioMixer {

    /** Gets the mixed PCM chunk by chunk, then onDone, or onError with the percent mixed so far. */
    public interface MixListener {
        void onMixed(byte[] mixedBuffer) throws IOException;

        void onDone();

        void onError(int percentDone);
    }

    private static final int CHUNK_SIZE = 4096;
    private MixListener listener;

    public static AudioMixer create() {
        return new AudioMixer();
    }

    public void setListener(MixListener listener) {
        this.listener = listener;
    }

    public void mixFiles(File[] files) {
        InputStream[] inputs = new InputStream[files.length];
        byte[][] buffers = new byte[files.length][CHUNK_SIZE];
        int[] counts = new int[files.length];
        long total = 0;
        long done = 0;
        try {
            for (int i = 0; i < files.length; i++) {
                inputs[i] = new BufferedInputStream(new FileInputStream(files[i]));
                // The longest file sets the total, since the mix runs until that file ends.
                total = Math.max(total, files[i].length());
            }
            while (true) {
                int longest = 0;
                for (int i = 0; i < files.length; i++) {
                    // A file that has ended reads 0 bytes on every later pass, so it drops out of
                    // the sum.
                    counts[i] = readFully(inputs[i], buffers[i]);
                    longest = Math.max(longest, counts[i]);
                }
                if (longest == 0) {
                    break;
                }
                byte[] mixed = new byte[longest];
                // The condition j + 1 < longest skips a lone last byte, which then stays 0 in the
                // output.
                for (int j = 0; j + 1 < longest; j += 2) {
                    int sum = 0;
                    for (int i = 0; i < files.length; i++) {
                        if (j + 1 < counts[i]) {
                            // The low byte is masked to stay unsigned while the high byte keeps
                            // its sign; the bytes 0x00, 0x80 make -32768.
                            sum += (short) ((buffers[i][j] & 0xFF) | (buffers[i][j + 1] << 8));
                        }
                    }
                    // Clipping example: samples of 30000 and 10000 sum to 40000 and come out as
                    // 32767.
                    sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
                    mixed[j] = (byte) sum;
                    mixed[j + 1] = (byte) (sum >> 8);
                }
                listener.onMixed(mixed);
                done += longest;
            }
            listener.onDone();
        } catch (IOException e) {
            // With 8192 bytes mixed of a 16384-byte longest file, this reports 50; Math.max keeps
            // empty files from dividing by zero.
            listener.onError((int) (done * 100 / Math.max(1, total)));
        } finally {
            for (InputStream input : inputs) {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Fills the buffer unless the stream ends first; returns the number of bytes read. */
    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int count = 0;
        int read;
        while (count < buffer.length && (read = input.read(buffer, count, buffer.length - count)) != -1) {
            count += read;
        }
        return count;
    }
}
