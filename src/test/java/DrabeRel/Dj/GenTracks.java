package DrabeRel.Dj;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Predicate;

/** The helpers the tests share: generated wavs, waiting for a condition, finding a component. */
public final class GenTracks {
    private GenTracks() {}

    /** A 16-bit wav of {@code seconds} at {@code rate} Hz on {@code ch} channels; {@code v} gives the level (-1..1) at t s. */
    public static File wav(File f, int rate, int ch, double seconds, DoubleUnaryOperator v) throws Exception {
        int frames = (int) (seconds * rate);
        byte[] pcm = new byte[frames * ch * 2];
        for (int i = 0; i < frames; i++) {
            short s = (short) (v.applyAsDouble((double) i / rate) * 32767);
            for (int c = 0; c < ch; c++) {
                pcm[(i * ch + c) * 2] = (byte) s;
                pcm[(i * ch + c) * 2 + 1] = (byte) (s >> 8);
            }
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
                new AudioFormat(rate, 16, ch, true, false), frames), AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /** {@code name}.wav, 44.1 kHz stereo: a click on every beat, or a quiet tone at bpm 0. */
    public static File wav(File dir, String name, double seconds, double bpm) throws Exception {
        return wav(new File(dir, name + ".wav"), 44100, 2, seconds,
                t -> bpm > 0 ? ((t % (60 / bpm)) < 0.02 ? 0.8 : 0) : 0.1 * Math.sin(t * 2 * Math.PI * 440));
    }

    /** Waits up to 20 s for {@code c}; fails the test when it never holds. */
    public static void await(String what, BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) org.junit.jupiter.api.Assertions.fail("timed out: " + what);
            Thread.sleep(20);
        }
    }

    /** The first {@code type} at or under {@code root} that {@code p} accepts, or null. */
    public static <T> T find(Component root, Class<T> type, Predicate<? super T> p) {
        if (type.isInstance(root) && p.test(type.cast(root))) return type.cast(root);
        if (root instanceof Container k) {
            for (Component c : k.getComponents()) {
                T found = find(c, type, p);
                if (found != null) return found;
            }
        }
        return null;
    }
}
