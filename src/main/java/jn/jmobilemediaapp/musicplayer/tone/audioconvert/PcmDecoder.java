/*
 * Decodes the first audio track of a file in one blocking extractor and codec loop. Each pass
 * moves at most one compressed sample from the extractor into the codec, stamped with its sample
 * time. It then takes at most one decoded buffer, copies it out and hands it to the sink with a
 * progress fraction. When input runs out, an end-of-stream buffer is queued, and the loop ends
 * when that flag returns on output, when outputDone is set from outside, or when the thread is
 * interrupted. The codec and the extractor are released in every case.
 */
package jn.jmobilemediaapp.musicplayer.tone.audioconvert;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The MediaExtractor/MediaCodec loop behind AudioDecoder: the first audio track of a file is decoded
 * to 16-bit PCM. The loop feeds input until inputDone and drains output until outputDone; both are
 * static so that a screen can set them to true to stop a running decode. It also stops when its
 * thread is interrupted (a screen's AsyncTask.cancel(true)), as flags set just before a decode
 * starts are reset by it.
 */
public class PcmDecoder {

    private static final long TIMEOUT_US = 10000;

    public static volatile boolean inputDone;
    public static volatile boolean outputDone;

    static void decode(String inputPath, AudioDecoder.ChunkListener sink) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(inputPath);
            MediaFormat format = null;
            // Stops at the first audio track; tracks of other types, such as video, are skipped.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            // A file without audio fails here, before any codec exists, so only the extractor is
            // released.
            if (format == null) {
                throw new IOException("No audio track in " + inputPath);
            }
            // When the duration is missing it stays 0, and progress then reads 0 until the last
            // chunk.
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            inputDone = false;
            outputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!outputDone && !Thread.currentThread().isInterrupted()) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                        if (size < 0) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    byte[] chunk = new byte[info.size];
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    buffer.position(info.offset);
                    // Copied into its own array before release, because the codec reuses the
                    // buffer once it has it back.
                    buffer.get(chunk);
                    codec.releaseOutputBuffer(index, false);
                    // A buffer at 30000000 us of a 120000000 us track gives 0.25; the
                    // end-of-stream buffer always reports 1, even when it is empty.
                    double progress = end ? 1 : durationUs > 0 ? Math.min(1, info.presentationTimeUs / (double) durationUs) : 0;
                    sink.onChunk(chunk, progress);
                    if (end) {
                        outputDone = true;
                    }
                }
            }
        } finally {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            extractor.release();
        }
    }
}
