package DrabeRel.Dj;

import DrabeRel.Audio.MainsAsioBus;
import QUPKaraokePlayer.PlayerSinks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** Deck audio through DeckMixer and Deck onto the stand-in card's recorded mains and cue outputs. */
class DeckAudioTest {
    static File dir, mains, cue, tone;
    static DeckMixer mixer;

    @BeforeAll
    static void open() throws Exception {
        dir = Files.createTempDirectory("deckaudio").toFile();
        System.setProperty("qup.home", dir.getPath());
        mains = new File(dir, "mains.wav");
        cue = new File(dir, "cue.wav");
        System.setProperty("qup.card.record.0", mains.getPath());
        System.setProperty("qup.card.record.1", cue.getPath());
        assertTrue(MainsAsioBus.get().open(0));
        tone = tone("a440", 440, 4, 48000, 1);      // mono 48 kHz: played resampled to 44.1 kHz stereo
        mixer = DeckMixer.create();
        mixer.crossfader().setPosition(0f);          // all Deck A
    }

    /** A sine at amplitude 0.5. */
    static File tone(String name, double hz, double seconds, int rate, int ch) throws Exception {
        int n = (int) (seconds * rate);
        byte[] pcm = new byte[n * 2 * ch];
        for (int i = 0; i < n * ch; i++) {
            short s = (short) (16384 * Math.sin(2 * Math.PI * hz * (i / ch) / rate));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        File f = new File(dir, name + ".wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(rate, 16, ch, true, false), n),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    static long frames(File rec) { return (rec.length() - 44) / 4; }

    /** What the card recorded from {@code from} (skipping the ~150 ms the bus and card buffer) until now. */
    static float[] since(File rec, long from) throws Exception {
        long a = from + 6600, b = frames(rec);
        assertTrue(b - a > 4000, "recording too short");
        byte[] raw = new byte[(int) (b - a) * 4];
        try (RandomAccessFile f = new RandomAccessFile(rec, "r")) {
            f.seek(44 + a * 4);
            f.readFully(raw);
        }
        float[] s = new float[raw.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) ((raw[2 * i] & 0xff) | (raw[2 * i + 1] << 8)) / 32768f;
        return s;
    }

    static double rms(float[] s, int ch) {
        double e = 0;
        for (int i = ch; i < s.length; i += 2) e += s[i] * s[i];
        return Math.sqrt(e / (s.length / 2)) * Math.sqrt(2);   // a sine's peak
    }

    static double hz(float[] s, int ch) {
        int up = 0;
        for (int i = ch + 2; i < s.length; i += 2) if (s[i - 2] < 0 && s[i] >= 0) up++;
        return up * 44100.0 / (s.length / 2);
    }

    static void sleep(long ms) throws InterruptedException { Thread.sleep(ms); }

    @Test
    void deckPlaysOnTheMainsAtItsLevelPanRateAndKeyLock() throws Exception {
        Deck a = mixer.a();
        assertTrue(a.load(tone.getPath()));
        assertEquals(4, a.lengthSeconds());
        a.setTrim(0.5f);
        a.setBalancePercent(-100);
        long m = frames(mains);
        assertTrue(a.play());
        assertTrue(a.player().awaitFirstBuffer(1000));
        sleep(600);
        float[] s = since(mains, m);
        assertEquals(0.25, rms(s, 0), 0.03, "trim 0.5 of a 0.5 tone, on the left");
        assertEquals(0, rms(s, 1), 0.01, "balance hard left");
        assertEquals(440, hz(s, 0), 6);
        // the waveform peaks cover the decoded track
        short[] lo = new short[10], hi = new short[10];
        assertEquals(4 * 44100, a.waveform().coveredFrames(), 100);
        assertEquals(10, a.waveform().peaks(0, 44100, 10, lo, hi));
        assertEquals(16384, hi[5], 600);
        assertEquals(-16384, lo[5], 600);

        a.setBalancePercent(0);
        a.setTempoRangePercent(16);
        a.setTempoPercent(16);
        for (boolean lock : new boolean[] {false, true}) {
            a.setKeyLock(lock);
            sleep(200);
            m = frames(mains);
            double t0 = a.player().getCurrentTime();
            sleep(700);
            double media = a.player().getCurrentTime() - t0, real = (frames(mains) - m) / 44.1;
            assertEquals(1.16, media / real, 0.05, "media time runs at the tempo");
            s = since(mains, m);
            assertEquals(lock ? 440 : 510.4, hz(s, 1), 8, lock ? "key lock keeps the pitch" : "varispeed");
            assertEquals(0.25, rms(s, 1), 0.04);
        }
        a.stop();

        // mp3 (22.05 kHz mono 880 Hz) through mp3spi on Deck B
        Deck b = mixer.b();
        assertTrue(b.load(new File(getClass().getResource("tone880.mp3").toURI()).getPath()));
        mixer.crossfader().setPosition(1f);
        m = frames(mains);
        assertTrue(b.play());
        sleep(600);
        s = since(mains, m);
        assertEquals(880, hz(s, 0), 10);
        assertTrue(rms(s, 0) > 0.3);
        b.stop();
        mixer.crossfader().setPosition(0f);
    }
}
