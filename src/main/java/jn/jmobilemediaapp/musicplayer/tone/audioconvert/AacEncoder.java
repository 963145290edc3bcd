/*
 * Encodes a PCM stream to an ADTS AAC stream in one blocking loop over a single MediaCodec
 * encoder. Each pass offers at most one input buffer, filled from the stream and stamped with a
 * time derived from the bytes read so far. It then takes at most one output buffer and writes it
 * as a frame behind a freshly built header. When the input ends, an end-of-stream buffer is
 * queued, and the loop ends when that flag comes back on an output buffer or when outputDone is
 * set from outside. The codec is stopped and released in every case, even when a read or write
 * throws.
 */
package jn.jmobilemediaapp.musicplayer.tone.audioconvert;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The MediaCodec loop behind AudioEncoder: 16-bit PCM, 44100 Hz stereo, is encoded to AAC-LC and
 * every frame is written with a 7-byte ADTS header, so the output plays as a raw AAC stream. The
 * loop feeds input until inputDone and drains output until outputDone; both are static so that a
 * screen can set them to true to stop a running encode.
 */
public class AacEncoder {

    /** Gets the presentation time, in microseconds, of every frame written. */
    public interface PresentationListener {
        void onTimestamp(long presentationTimeUs);
    }

    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNELS = 2;
    private static final int BIT_RATE = 128000;
    // ADTS sampling frequency index of 44100 Hz
    private static final int FREQ_INDEX = 4;
    /**
     * Each dequeue waits at most 10 ms, so the loop wakes often enough to see the stop flags.
     */
    private static final long TIMEOUT_US = 10000;

    public static volatile boolean inputDone;
    public static volatile boolean outputDone;

    static void encode(InputStream in, OutputStream out, PresentationListener listener) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        try {
            // Cleared at the start of every encode, so flags left over from an earlier run do not
            // end this one at once.
            inputDone = false;
            outputDone = false;
            long bytesRead = 0;
            byte[] data = new byte[0];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!outputDone) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        // The scratch array only grows, up to the largest buffer the codec has
                        // offered.
                        if (data.length < buffer.remaining()) {
                            data = new byte[buffer.remaining()];
                        }
                        int size = in.read(data, 0, buffer.remaining());
                        // 16-bit stereo at 44100 Hz is 176400 bytes per second, so after 176400
                        // bytes have been read the next buffer is stamped 1000000 us.
                        long timeUs = bytesRead * 1000000L / (SAMPLE_RATE * CHANNELS * 2);
                        if (size < 0) {
                            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(data, 0, size);
                            codec.queueInputBuffer(index, 0, size, timeUs, 0);
                            bytesRead += size;
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // the codec-specific data (AudioSpecificConfig) is not a frame; ADTS carries it
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        byte[] frame = new byte[info.size + 7];
                        writeAdtsHeader(frame);
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        buffer.position(info.offset);
                        buffer.get(frame, 7, info.size);
                        out.write(frame);
                        listener.onTimestamp(info.presentationTimeUs);
                    }
                    // Config and empty buffers are released too, so every buffer goes back to the
                    // codec.
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
        } finally {
            codec.stop();
            codec.release();
        }
    }

    /** ADTS header: MPEG-4, no CRC, AAC-LC, 44100 Hz, stereo, frame length including the header. */
    private static void writeAdtsHeader(byte[] frame) {
        int length = frame.length;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) | (FREQ_INDEX << 2) | (CHANNELS >> 2));
        // The frame length spans 13 bits over bytes 3 to 5: a 371-byte frame plus the 7-byte
        // header is 378, which gives 0 in byte 3's low bits, 47 in byte 4 and (2 << 5) | 0x1F in
        // byte 5.
        frame[3] = (byte) (((CHANNELS & 3) << 6) | (length >> 11));
        frame[4] = (byte) ((length & 0x7FF) >> 3);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
