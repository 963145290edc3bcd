/*
 * Opens the PCM input file and the AAC output file with buffering and hands both streams to
 * AacEncoder, which does the encoding. try-with-resources closes both streams whether encoding
 * ends normally or by exception. Any IOException, including one from creating the codec, is
 * printed, so encode returns normally either way.
 */
package jn.jmobilemediaapp.musicplayer.tone.audioconvert;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes a 16-bit PCM file (44100 Hz stereo) into an ADTS AAC file through AacEncoder. encode
 * blocks the calling thread; setting AacEncoder.inputDone and outputDone from another thread stops it.
 */
public class AudioEncoder {

    private final String inputPath;
    /**
     * Must not be null, because AacEncoder calls it for every frame it writes.
     */
    private final AacEncoder.PresentationListener listener;

    private AudioEncoder(String inputPath, AacEncoder.PresentationListener listener) {
        this.inputPath = inputPath;
        this.listener = listener;
    }

    public static AudioEncoder create(String inputPath, AacEncoder.PresentationListener listener) {
        return new AudioEncoder(inputPath, listener);
    }

    /**
     * Writes the AAC of the input file to outputPath; the listener gets each frame's presentation
     * time. A read or write failure is printed and leaves what was written so far.
     */
    public void encode(String outputPath) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(inputPath));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outputPath))) {
            AacEncoder.encode(in, out, listener);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
