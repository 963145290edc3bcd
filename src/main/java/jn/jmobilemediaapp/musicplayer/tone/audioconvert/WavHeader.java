/*
 * Walks past a WAV file's headers: it reads the 12-byte RIFF header, then each chunk header, and
 * skips the chunk's body until it finds a chunk named data. The returned count is where the
 * samples begin, and the stream is left at that point. A stream that ends before the data chunk
 * makes readFully throw EOFException.
 */
package jn.jmobilemediaapp.musicplayer.tone.audioconvert;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * What stands before a WAV file's samples: the 12-byte RIFF header, then chunks, each a 4-byte id
 * and a little-endian 4-byte length (bodies padded to an even length), until the "data" chunk.
 */
public class WavHeader {

    /**
     * Reads the stream up to the first byte of the "data" chunk's samples and returns how many
     * bytes that took: 44 for a plain header, more when other chunks come before "data".
     */
    public static long skip(InputStream in) throws IOException {
        DataInputStream header = new DataInputStream(in);
        byte[] chunk = new byte[12];
        header.readFully(chunk);
        long skipped = chunk.length;
        while (true) {
            header.readFully(chunk, 0, 8);
            // For a plain file: 12 for the RIFF header, plus 8 and 16 for the fmt chunk, plus 8
            // for the data chunk header, gives 44.
            skipped += 8;
            if (new String(chunk, 0, 4, "US-ASCII").equals("data")) {
                return skipped;
            }
            long length = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            // Odd lengths are rounded up, so a 17-byte body takes 18 bytes.
            length += length & 1;
            header.readFully(new byte[(int) length]);
            skipped += length;
        }
    }
}
