/*
 * Wraps PcmDecoder's chunk loop so that each decoded chunk is first appended to the output file
 * and then passed on, with its progress, to the optional listener. The output file is opened
 * before decoding starts and is closed in all cases, including when PcmDecoder or the listener
 * throws.
 */
package jn.jmobilemediaapp.musicplayer.tone.audioconvert;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes the audio track of one file into a raw 16-bit PCM file through PcmDecoder. decode blocks
 * the calling thread; setting PcmDecoder.inputDone and outputDone from another thread stops it.
 */
public class AudioDecoder {

    /**
     * Gets every decoded PCM chunk, already written to the output file, with the fraction of the
     * track decoded so far (presentation time / duration, 1 at the end of the stream).
     */
    public interface ChunkListener {
        void onChunk(byte[] chunk, double progress) throws IOException;
    }

    private final String inputPath;
    /**
     * Optional; when it stays null, chunks are only written to the file.
     */
    private ChunkListener listener;

    private AudioDecoder(String inputPath) {
        this.inputPath = inputPath;
    }

    public static AudioDecoder create(String inputPath) {
        return new AudioDecoder(inputPath);
    }

    public void setListener(ChunkListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the PCM of the input file to outputPath and returns at the end of the stream, or
     * earlier when cancelled through PcmDecoder's flags (the file then holds what was decoded).
     */
    public void decode(String outputPath) throws IOException {
        final FileOutputStream out = new FileOutputStream(outputPath);
        try {
            PcmDecoder.decode(inputPath, new ChunkListener() {
                @Override
                public void onChunk(byte[] chunk, double progress) throws IOException {
                    // Writing first means the listener sees a chunk only after it is in the file;
                    // if the listener throws, the decode stops.
                    out.write(chunk);
                    if (listener != null) {
                        listener.onChunk(chunk, progress);
                    }
                }
            });
        } finally {
            out.close();
        }
    }
}
