/*
 * Runs mic strips on the card configured through system properties: slot 0 loops a one-second
 * click, slot 1 names an absent file, slot 2 loops a steady level, and the mains are recorded to
 * out.wav. The test plays 1.5 s with a 300 ms delay and feedback, then 1.5 s of reverb without
 * delay, and reads the recording back for the echoes and the tail.
 */
package DrabeRel.Audio;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Dj.GenTracks;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A mic input plays a click once a second; the mains output is recorded. */
class MicStripSoundTest {
    @TempDir static Path home;
    /**
     * 0.3 s times 44100 frames a second.
     */
    static final int DELAY_FRAMES = 13230;   // 300 ms

    @BeforeAll static void setUp() throws Exception {
        System.setProperty("qup.home", home.toString());
        System.setProperty("qup.card.inputs", "Mic 1,Mic 2,Mic 3");
        // a 0.1 ms click at 0.1 s, and a steady half-scale level; one second each, looped by the card
        File click = GenTracks.wav(home.resolve("click.wav").toFile(), 44100, 2, 1, t -> t >= 0.1 && t < 0.1001 ? 0.8 : 0);
        System.setProperty("qup.card.input.0", click.getPath());
        // Nothing is written to this path, so this input cannot open and its slot reports
        // unavailable.
        System.setProperty("qup.card.input.1", home.resolve("missing.wav").toString());
        System.setProperty("qup.card.input.2", GenTracks.wav(home.resolve("steady.wav").toFile(), 44100, 2, 1, t -> 0.5).getPath());
        System.setProperty("qup.card.record.0", home.resolve("out.wav").toString());
    }

    @Test void delayAndReverbAudibleInTheWetOutput() throws Exception {
        assertTrue(MainsAsioBus.get().open(0));
        AtomicBoolean slotsChanged = new AtomicBoolean();
        MicInputBus.get().addChangeListener(() -> slotsChanged.set(true));
        StripRack rack = StripRack.get();
        MicStrip s = rack.addStrip(0);
        s.setWet(1f);
        s.setDelayMs(300);
        s.setDelayFb(0.5f);
        s.setReverbMix(0f);
        rack.addStrip(1);                      // an input that will not open
        MicStrip steady = rack.addStrip(2);
        steady.setWet(0f);
        Thread.sleep(1500);
        assertEquals(0.5f, steady.inputLevel(), 0.01f);   // the VU follows its input
        s.setDelayMs(0);
        s.setReverbMix(1f);
        s.setReverbSize(0.8f);
        Thread.sleep(1500);

        assertTrue(slotsChanged.get());
        assertFalse(MicInputBus.get().slots().get(1).available);
        byte[] w = Files.readAllBytes(home.resolve("out.wav"));
        // Absolute getShort indexes the whole array, so 44 + i * 4 skips the WAV header and reads
        // the left 16-bit sample of each 4-byte stereo frame.
        ByteBuffer bb = ByteBuffer.wrap(w, 44, w.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[(w.length - 44) / 4];
        for (int i = 0; i < out.length; i++) out[i] = bb.getShort(44 + i * 4) / 32768f;
        int p = 0;
        // The first 50000 frames, about 1.13 s, fall within the delay phase.
        for (int i = 0; i < 50000; i++) if (Math.abs(out[i]) > Math.abs(out[p])) p = i;
        assertEquals(0.79f, out[p], 0.03f);                  // first echo, full wet
        assertEquals(out[p] / 2, out[p + DELAY_FRAMES], 0.03f); // second echo, half by the feedback
        // Where the dry click sat, 300 ms before its echo, the wet-only mix is silent.
        assertEquals(0f, out[p - DELAY_FRAMES], 0.01f);      // no dry click
        int tail = 0;
        // The last 35000 frames, about 0.8 s, come from the reverb phase; samples above 2e-4 there
        // count as the decaying tail.
        for (int i = out.length - 35000; i < out.length; i++) if (Math.abs(out[i]) > 2e-4f) tail++;
        assertTrue(tail > 5000, "reverb tail samples: " + tail);
    }
}
