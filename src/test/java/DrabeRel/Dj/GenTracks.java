package DrabeRel.Dj;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

/** Test helpers: short 44.1 kHz stereo wavs for the DJ tests: a click on every beat, or a quiet tone at bpm 0. */
public final class GenTracks {
    public static File wav(File dir, String name, double seconds, double bpm) throws Exception {
        int frames = (int) (seconds * 44100);
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            double t = i / 44100.0;
            double v = bpm > 0 ? ((t % (60 / bpm)) < 0.02 ? 0.8 : 0) : 0.1 * Math.sin(t * 2 * Math.PI * 440);
            short s = (short) (v * 32767);
            for (int c = 0; c < 2; c++) { pcm[i * 4 + c * 2] = (byte) s; pcm[i * 4 + c * 2 + 1] = (byte) (s >> 8); }
        }
        File f = new File(dir, name + ".wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
                new AudioFormat(44100, 16, 2, true, false), frames), AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /** Waits up to {@code ms} for {@code c}; fails the test when it never holds. */
    static void await(String what, long ms, BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) org.junit.jupiter.api.Assertions.fail("timed out: " + what);
            Thread.sleep(20);
        }
    }
}
