// Stands in for the device's equalizer effect: Robolectric's own ShadowEqualizer has five bands
// but no level range, centre frequencies or presets, and does not apply a preset. This one is a
// five-band equalizer (-15..+15 dB) with a device's usual presets, each setting every band's level.
// Registered for the start and every test in robolectric.properties.
package hoststubs;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {

    /** Equalizer's parameter numbers (PARAM_NUM_BANDS ... PARAM_GET_PRESET_NAME, and its private PARAM_PROPERTIES). */
    private static final int NUM_BANDS = 0, LEVEL_RANGE = 1, BAND_LEVEL = 2, CENTER_FREQ = 3,
            CURRENT_PRESET = 6, NUM_PRESETS = 7, PRESET_NAME = 8, PROPERTIES = 9;

    private static final short MIN_LEVEL = -1500, MAX_LEVEL = 1500;
    /** Band centres in milliHertz. */
    private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESET_NAMES = {"Normal", "Classical", "Dance", "Flat", "Folk",
            "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
    /** Each preset's band levels in millibels. */
    private static final short[][] PRESET_LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -200, 400, 400},
            {600, 0, 200, 400, 100}, {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100}, {400, 100, 900, 300, 0},
            {500, 300, 0, 100, 300}, {400, 200, -200, 200, 500}, {-100, 200, 500, 100, -200},
            {500, 300, -100, 300, 500}};

    private final short[] levels = new short[CENTER_FREQS.length];
    private short preset = -1;

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        ByteBuffer v = ByteBuffer.wrap(value, 0, vsize).order(ByteOrder.nativeOrder());
        switch (p.getInt()) {
            case BAND_LEVEL:
                // A band index outside 0..4 throws ArrayIndexOutOfBoundsException in this stub,
                // while a device's effect returns an error status that Equalizer turns into
                // IllegalArgumentException.
                levels[p.getInt()] = v.getShort();
                preset = -1;
                return 0;
            case CURRENT_PRESET:
                preset = v.getShort();
                // A preset number outside 0..9, including -1, likewise throws
                // ArrayIndexOutOfBoundsException here rather than the device's
                // IllegalArgumentException.
                System.arraycopy(PRESET_LEVELS[preset], 0, levels, 0, levels.length);
                return 0;
            case PROPERTIES:
                preset = v.getShort();
                v.getShort();
                for (int i = 0; i < levels.length; i++) {
                    levels[i] = v.getShort();
                }
                return 0;
            default:
                return super.native_setParameter(psize, param, vsize, value);
        }
    }

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        switch (p.getInt()) {
            case NUM_BANDS:
                v.putShort((short) levels.length);
                break;
            case LEVEL_RANGE:
                v.putShort(MIN_LEVEL).putShort(MAX_LEVEL);
                break;
            case BAND_LEVEL:
                v.putShort(levels[p.getInt()]);
                break;
            case CENTER_FREQ:
                v.putInt(CENTER_FREQS[p.getInt()]);
                break;
            case CURRENT_PRESET:
                v.putShort(preset);
                break;
            case NUM_PRESETS:
                v.putShort((short) PRESET_NAMES.length);
                break;
            case PRESET_NAME:
                byte[] name = PRESET_NAMES[p.getInt()].getBytes(StandardCharsets.ISO_8859_1);
                v.put(name).put((byte) 0);
                break;
            case PROPERTIES:
                v.putShort(preset).putShort((short) levels.length);
                for (short level : levels) {
                    v.putShort(level);
                }
                break;
            default:
                return super.native_getParameter(psize, param, vsize, value);
        }
        return v.position();
    }
}
