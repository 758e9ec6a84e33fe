package DrabeRel.Audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A mic input plays a click once a second; the mains output is recorded. */
class MicStripSoundTest {
    @TempDir static Path home;
    static final int D = 13230;   // 300 ms

    @BeforeAll static void setUp() throws Exception {
        System.setProperty("qup.home", home.toString());
        ByteBuffer b = ByteBuffer.allocate(44100 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++) b.putShort((4410 + i) * 4, (short) 26000).putShort((4410 + i) * 4 + 2, (short) 26000);
        File in = home.resolve("in.wav").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()),
                new AudioFormat(44100, 16, 2, true, false), 44100), AudioFileFormat.Type.WAVE, in);
        System.setProperty("qup.card.input.0", in.getPath());
        System.setProperty("qup.card.input.1", home.resolve("missing.wav").toString());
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
        float vu = 0;
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(3))
            vu = Math.max(vu, s.inputLevel());
        s.setDelayMs(0);
        s.setReverbMix(1f);
        s.setReverbSize(0.8f);
        Thread.sleep(1300);
        MainsAsioBus.get().close();

        assertEquals(0.79f, vu, 0.02f);
        assertTrue(slotsChanged.get());
        assertFalse(MicInputBus.get().slots().get(1).available);
        byte[] w = Files.readAllBytes(home.resolve("out.wav"));
        ByteBuffer bb = ByteBuffer.wrap(w, 44, w.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[(w.length - 44) / 4];
        for (int i = 0; i < out.length; i++) out[i] = bb.getShort(44 + i * 4) / 32768f;
        int p = 0;
        for (int i = 0; i < 40000; i++) if (Math.abs(out[i]) > Math.abs(out[p])) p = i;
        assertEquals(0.79f, out[p], 0.03f);                  // first echo, full wet
        assertEquals(out[p] / 2, out[p + D], 0.03f);         // second echo, half by the feedback
        assertEquals(0f, out[p - D], 0.01f);                 // no dry click
        int tail = 0;
        for (int i = out.length - 35000; i < out.length; i++) if (Math.abs(out[i]) > 1e-3f) tail++;
        assertTrue(tail > 10000, "reverb tail samples: " + tail);
    }
}
