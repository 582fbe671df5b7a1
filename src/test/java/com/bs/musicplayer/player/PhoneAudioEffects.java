/*
 * Robolectric shadows that stand in for the Equalizer, BassBoost and PresetReverb engines,
 * answering parameter reads with fixed defaults. bytes() builds native-order value buffers, and
 * key() splits a parameter key into an id and an argument. Each shadow overrides
 * getDefaultParameter only for the ids it answers and returns empty for all others. Eq also
 * intercepts writes, so setting the current preset first writes all five band levels. Its static
 * unavailable flag stays set across equalizers until a test clears it.
 */
package com.bs.musicplayer.player;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * The phone's audio effects engine, as far as the app uses it (Robolectric's own shadows answer
 * every unknown parameter with 4 bytes, which breaks BassBoost.getProperties and an equalizer's
 * band levels): a 5 band equalizer (-15..15 dB, 60 Hz .. 14 kHz) with the usual 10 presets, whose
 * usePreset sets the preset's band levels; bass boost with strength; reverb presets.
 * Use with @Config(shadows = {PhoneAudioEffects.Eq.class, PhoneAudioEffects.Bass.class,
 * PhoneAudioEffects.Reverb.class}).
 */
public final class PhoneAudioEffects {
    /**
     * Band levels are in millibels, so -1500..1500 is the -15..15 dB range.
     */
    static final short MIN_LEVEL = -1500;
    static final short MAX_LEVEL = 1500;
    /**
     * Centre frequencies in milliHertz, one per band in band order: 60000 is 60 Hz and 14000000 is
     * 14 kHz.
     */
    static final int[] CENTER_FREQ = {60000, 230000, 910000, 3600000, 14000000};
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal",
            "Hip Hop", "Jazz", "Pop", "Rock"};
    /**
     * One row per PRESETS entry, in the same order, with one millibel level per band; row 3,
     * "Flat", is all zero.
     */
    static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100}, {400, 100, 900, 300, 0},
            {500, 300, 0, 100, 300}, {400, 200, -200, 200, 500}, {-100, 200, 500, 100, -200},
            {500, 300, -100, 300, 500}};

    private PhoneAudioEffects() {
    }

    /**
     * A Short value takes 2 bytes and any other Number is written as a 4-byte int, in native order
     * to match the engine's byte arrays. size must cover them all or BufferOverflowException is
     * thrown; bytes(4, MIN_LEVEL, MAX_LEVEL) holds exactly two shorts. flip() sets the limit to
     * the bytes written, so readers see only those.
     */
    static ByteBuffer bytes(int size, Number... values) {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        for (Number value : values) {
            if (value instanceof Short) {
                buffer.putShort(value.shortValue());
            } else {
                buffer.putInt(value.intValue());
            }
        }
        buffer.flip();
        return buffer;
    }

    /** Parameter id and argument (or 0) of a parameter key. */
    static int[] key(ByteBuffer param) {
        // Works on a duplicate and reads at absolute offsets, so the caller's buffer position is
        // untouched. The argument is read only when the limit leaves room for a second int. A
        // band-level key of 8 bytes yields {id, band}, and a 4-byte key yields {id, 0}.
        ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        return new int[]{p.getInt(0), p.limit() >= 8 ? p.getInt(4) : 0};
    }

    @Implements(Equalizer.class)
    public static class Eq extends ShadowAudioEffect {
        /** While set, the phone refuses equalizers (every read fails, so construction fails). */
        static boolean unavailable;

        @Implementation
        @Override
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            return unavailable ? AudioEffect.ERROR : super.native_getParameter(psize, param, vsize, value);
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            int[] k = key(param);
            switch (k[0]) {
                case Equalizer.PARAM_NUM_BANDS:
                    return Optional.of(bytes(2, (short) 5));
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(bytes(4, MIN_LEVEL, MAX_LEVEL));
                case Equalizer.PARAM_BAND_LEVEL:
                case Equalizer.PARAM_CURRENT_PRESET:
                    return Optional.of(bytes(2, (short) 0));
                case Equalizer.PARAM_CENTER_FREQ:
                    return Optional.of(bytes(4, CENTER_FREQ[k[1]]));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(bytes(2, (short) PRESETS.length));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    byte[] name = (PRESETS[k[1]] + "\0").getBytes();
                    return Optional.of(ByteBuffer.wrap(name));
                default:
                    return Optional.empty();
            }
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            // Only the first psize bytes form the key. For a current-preset write, the value's
            // first short is the preset index, which must be 0..9. Each band's level is written
            // through the parent first, so later band-level reads return the preset's levels:
            // preset 1 gives 500, 300, -200, 400, 400. The preset value itself is stored last.
            int[] k = key(ByteBuffer.wrap(param, 0, psize));
            if (k[0] == Equalizer.PARAM_CURRENT_PRESET) {
                short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
                for (int band = 0; band < 5; band++) {
                    // An 8-byte key of id and band, in the {id, argument} form that key() decodes.
                    byte[] bandParam = bytes(8, Equalizer.PARAM_BAND_LEVEL, band).array();
                    super.native_setParameter(8, bandParam, 2, bytes(2, PRESET_LEVELS[preset][band]).array());
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    @Implements(BassBoost.class)
    public static class Bass extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            int id = key(param)[0];
            // Strength-supported is a 4-byte int, and its nonzero value reads as supported.
            // Strength itself starts at 0 as a short.
            if (id == BassBoost.PARAM_STRENGTH_SUPPORTED) {
                return Optional.of(bytes(4, 1));
            }
            return id == BassBoost.PARAM_STRENGTH ? Optional.of(bytes(2, (short) 0)) : Optional.empty();
        }
    }

    @Implements(PresetReverb.class)
    public static class Reverb extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // Only the preset parameter is answered, starting at preset 0.
            return key(param)[0] == PresetReverb.PARAM_PRESET ? Optional.of(bytes(2, (short) 0)) : Optional.empty();
        }
    }
}
