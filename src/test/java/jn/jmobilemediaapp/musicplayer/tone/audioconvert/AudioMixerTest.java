/*
 * Tests AudioMixer on two headerless 16-bit little-endian PCM files. The listener collects every
 * mixed buffer and records how the mix ended. The collected bytes are compared with an expected
 * file built the same way.
 */
package jn.jmobilemediaapp.musicplayer.tone.audioconvert;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each int is cast to a short and written little-endian, so values outside 16 bits are
     * truncated, not clipped.
     */
    private File pcm(String name, int... samples) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) {
            bytes.putShort((short) s);
        }
        return Files.write(folder.getRoot().toPath().resolve(name), bytes.array()).toFile();
    }

    @Test
    public void mixAddsSamplesClipsTo16BitsAndKeepsTheLongerTail() throws Exception {
        final ByteArrayOutputStream mixed = new ByteArrayOutputStream();
        final List<String> ends = new ArrayList<>();
        AudioMixer mixer = AudioMixer.create();
        mixer.setListener(new AudioMixer.MixListener() {
            @Override
            public void onMixed(byte[] buffer) {
                mixed.write(buffer, 0, buffer.length);
            }

            @Override
            public void onDone() {
                ends.add("done");
            }

            @Override
            public void onError(int percentDone) {
                ends.add("error " + percentDone);
            }
        });
        // Sample sums: 1000+24=1024 and -1000+1000=0. 30000+5000 clips to 32767, and -35000 clips
        // to -32768. 258-2=256, and b's last two samples, 7 and -7, pass through unchanged after a
        // ends.
        mixer.mixFiles(new File[]{pcm("a", 1000, -1000, 30000, -30000, 258),
                pcm("b", 24, 1000, 5000, -5000, -2, 7, -7)});
        // Only onDone fired; no error was reported.
        assertEquals("[done]", ends.toString());
        assertArrayEquals(Files.readAllBytes(pcm("sum", 1024, 0, 32767, -32768, 256, 7, -7).toPath()),
                mixed.toByteArray());
    }
}
