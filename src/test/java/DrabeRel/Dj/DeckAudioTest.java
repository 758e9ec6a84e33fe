/*
 * Plays generated tones through DeckMixer decks onto the card's recorded mains and cue files. It
 * reads the recordings back and measures level, pitch and sounding time per channel. Output 0
 * records to mains.wav and output 1 to cue.wav. Each test starts from Deck A reset with the fader
 * on A, and measures mostly audio recorded LAG frames after a change.
 */
package DrabeRel.Dj;

import DrabeRel.Audio.MainsAsioBus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.awt.event.MouseEvent;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** Deck audio through DeckMixer and Deck onto the stand-in card's recorded mains and cue outputs. */
class DeckAudioTest {
    static File dir, mains, cue, tone, steps;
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
        // 4 s of sine at amplitude 0.5: mono 48 kHz (played resampled to 44.1 kHz stereo), and 440 Hz then 660 Hz
        tone = GenTracks.wav(new File(dir, "a440.wav"), 48000, 1, 4, t -> 0.5 * Math.sin(2 * Math.PI * 440 * t));
        // The 880 term keeps the phase continuous at 2 s, where 440 × 2 = 880, so the step to 660
        // Hz has no jump.
        steps = GenTracks.wav(new File(dir, "steps.wav"), 44100, 2, 4,
                t -> 0.5 * Math.sin(2 * Math.PI * (t < 2 ? 440 * t : 880 + 660 * (t - 2))));
        mixer = DeckMixer.create();
    }

    @BeforeEach
    void reset() {
        Deck a = mixer.a();
        a.stop();
        a.setTempoPercent(0);
        a.setTrim(1f);
        a.setBalancePercent(0);
        mixer.crossfader().setPosition(0f);          // all Deck A
    }

    /** Frames a change takes to reach the recording (the strip input and the card's buffer). */
    static final int LAG = 10000;

    /**
     * 44-byte header and 4-byte 16-bit stereo frames: 176444 bytes are 44100 frames, one second.
     */
    static long frames(File rec) { return (rec.length() - 44) / 4; }

    /** What the card recorded from frame {@code a} until now. */
    static float[] since(File rec, long a) throws Exception {
        long b = frames(rec);
        // Below about 4000 frames, roughly 91 ms, there is too little to measure.
        assertTrue(b - a > 4000, "recording too short");
        byte[] raw = new byte[(int) (b - a) * 4];
        try (RandomAccessFile f = new RandomAccessFile(rec, "r")) {
            f.seek(44 + a * 4);
            f.readFully(raw);
        }
        float[] s = new float[raw.length / 2];
        // Little-endian 16-bit: the low byte is masked and the signed high byte shifted up. The
        // result holds L and R samples interleaved, scaled to [-1, 1).
        for (int i = 0; i < s.length; i++) s[i] = (short) ((raw[2 * i] & 0xff) | (raw[2 * i + 1] << 8)) / 32768f;
        return s;
    }

    /**
     * One channel, robust to a dropout on a busy machine: {median peak level, median Hz} over
     * 4096-frame windows, and the seconds that carried sound.
     */
    static double[] measure(float[] s, int ch) {
        java.util.List<Double> lv = new java.util.ArrayList<>(), fq = new java.util.ArrayList<>();
        // s.length / 2 is the frame count of the interleaved samples; only whole 4096-frame
        // windows are measured, and a shorter remainder is dropped.
        for (int w = 0; w + 4096 <= s.length / 2; w += 4096) {
            double e = 0, first = 0, last = 0;
            int ups = 0;
            for (int i = w + 1; i < w + 4096; i++) {
                float v = s[2 * i + ch], p = s[2 * i - 2 + ch];
                e += v * v;
                if (p < 0 && v >= 0) {
                    // Linear interpolation between the two samples: p = -0.1 and v = 0.3 put the
                    // crossing at i - 1 + 0.25.
                    last = i - 1 + p / (p - v);
                    if (ups++ == 0) first = last;
                }
            }
            // For a sine the peak is the RMS times √2, so a 0.5 tone with mean square 0.125 gives
            // √(2 × 0.125) = 0.5.
            lv.add(Math.sqrt(2 * e / 4095));
            // ups - 1 whole periods lie between the first and last upward crossings. For example,
            // 41 crossings spanning 4009 frames give 40 × 44100 / 4009 ≈ 440 Hz; fewer than two
            // crossings give 0.
            fq.add(ups > 1 ? (ups - 1) * 44100 / (last - first) : 0);
        }
        int sounding = 0;
        for (int w = 0; w + 256 <= s.length / 2; w += 256) {
            double e = 0;
            for (int i = w; i < w + 256; i++) e += s[2 * i + ch] * s[2 * i + ch];
            // A 256-frame block of a 0.5 sine holds energy near 256 × 0.125 = 32, far above the
            // 0.1 threshold; sounding time is counted in whole blocks.
            if (e > 0.1) sounding += 256;
        }
        // Medians, so one dropped window does not move the result.
        java.util.Collections.sort(lv);
        java.util.Collections.sort(fq);
        assertFalse(lv.isEmpty(), "recording too short");
        return new double[] {lv.get(lv.size() / 2), fq.get(fq.size() / 2), sounding / 44100.0};
    }

    static void sleep(long ms) throws InterruptedException { Thread.sleep(ms); }

    @Test
    void deckPlaysOnTheMainsAtItsLevelPanRateAndKeyLock() throws Exception {
        Deck a = mixer.a();
        assertTrue(a.load(tone.getPath()));
        assertEquals(4, a.lengthSeconds());
        a.setTrim(0.5f);
        // -100 pans fully left.
        a.setBalancePercent(-100);
        long m = frames(mains);
        assertTrue(a.play());
        assertTrue(a.player().awaitFirstBuffer(1000));
        sleep(800);
        double[] left = measure(since(mains, m + LAG), 0), right = measure(since(mains, m + LAG), 1);
        assertEquals(0.25, left[0], 0.02, "trim 0.5 of a 0.5 tone, on the left");
        assertEquals(0, right[0], 0.01, "balance hard left");
        // The 48 kHz source resampled to 44.1 kHz keeps its 440 Hz pitch.
        assertEquals(440, left[1], 3);
        // the waveform peaks cover the decoded track
        short[] lo = new short[10], hi = new short[10];
        // Coverage is counted at the 44.1 kHz play rate: 4 s is 176400 frames.
        assertEquals(4 * 44100, a.waveform().coveredFrames(), 100);
        assertEquals(10, a.waveform().peaks(0, 44100, 10, lo, hi));
        // The first second is split into 10 buckets; bucket 5 of the 0.5 sine peaks near 0.5 ×
        // 32768 = 16384.
        assertEquals(16384, hi[5], 600);
        assertEquals(-16384, lo[5], 600);

        a.setBalancePercent(0);
        a.setTempoRangePercent(16);
        // +16 % within a 16 % range plays at 1.16 times speed.
        a.setTempoPercent(16);
        for (boolean lock : new boolean[] {false, true}) {
            a.setKeyLock(lock);
            sleep(200);
            m = frames(mains);
            // getCurrentTime counts milliseconds, hence the division by 1000.
            double t0 = a.player().getCurrentTime();
            sleep(900);
            double media = (a.player().getCurrentTime() - t0) / 1000.0;
            double[] r = measure(since(mains, m + LAG), 1);
            // Media seconds advanced, over the recorded seconds that carried sound.
            assertEquals(1.16, media / measure(since(mains, m), 1)[2], 0.05, "media time runs at the tempo");
            // Without key lock the pitch rises with speed: 440 × 1.16 = 510.4 Hz.
            assertEquals(lock ? 440 : 510.4, r[1], 4, lock ? "key lock keeps the pitch" : "varispeed");
            assertEquals(0.25, r[0], 0.03);
        }
        a.stop();
        assertEquals(0, a.elapsedSecondsExact(), "stop rewinds");

        // mp3 (22.05 kHz mono 880 Hz) through mp3spi on Deck B
        Deck b = mixer.b();
        assertTrue(b.load(new File(getClass().getResource("tone880.mp3").toURI()).getPath()));
        // Fader fully on B, so Deck B alone reaches the mains.
        mixer.crossfader().setPosition(1f);
        m = frames(mains);
        assertTrue(b.play());
        sleep(800);
        double[] r = measure(since(mains, m + LAG), 0);
        assertEquals(880, r[1], 5);
        assertEquals(0.49, r[0], 0.05);
        b.stop();
    }

    @Test
    void pauseHoldsTimeAndBothSeekPathsMoveTheAudio() throws Exception {
        Deck a = mixer.a();
        assertTrue(a.load(steps.getPath()));
        assertTrue(a.play());
        sleep(500);
        a.pause();
        double held = a.elapsedSecondsExact();
        // After 500 ms of play; the window leaves room for start-up delay and scheduling.
        assertTrue(held > 0.3 && held < 0.9, "advances in real time: " + held);
        long m = frames(mains);
        sleep(500);
        assertEquals(held, a.elapsedSecondsExact(), 1e-9, "pause holds");
        assertEquals(0, measure(since(mains, m + LAG), 0)[0], 0.01, "silent while paused");
        a.seekToSeconds(2.5);                        // RAM: in place, still paused
        assertTrue(a.player().isPaused());
        assertEquals(2.5, a.elapsedSecondsExact(), 0.01);
        m = frames(mains);
        a.resume();
        sleep(600);
        // 2.5 s lies past the 2 s step, so 660 Hz is heard.
        assertEquals(660, measure(since(mains, m + LAG), 0)[1], 3, "plays on from the seek");
        a.stop();

        System.setProperty("qup.ramCapMB", "0");    // over the cap: streamed
        Deck s = mixer.b();
        s.player().init();                          // Deck B reads the cap as at a start with it set
        // Cleared straight after init, so only Deck B's player read the zero cap.
        System.clearProperty("qup.ramCapMB");
        mixer.crossfader().setPosition(1f);          // all Deck B
        try {
            assertTrue(s.load(steps.getPath()));
            assertFalse(s.player().isRamBacked());
            assertNull(s.waveform());
            assertFalse(s.grab(), "only a RAM-backed deck scratches");
            assertTrue(s.play());
            sleep(300);
            s.seekToSeconds(2.2);                    // re-opened and skipped on the seek worker
            // The streamed seek finishes on a worker, so the test waits for the position to pass 2
            // s.
            GenTracks.await("the streamed seek", () -> s.elapsedSecondsExact() >= 2);
            m = frames(mains);
            sleep(600);
            // 2.2 s plus about 0.6 s of play.
            assertEquals(2.8, s.elapsedSecondsExact(), 0.25);
            assertEquals(660, measure(since(mains, m + LAG), 0)[1], 3);
            s.pause();
            sleep(400);                              // what was played before the pause reaches the card
            m = frames(mains);
            // i % 3 cycles the target through 2, 1 and 3 s; the last pass, i = 1, lands on 2 s,
            // and 40 × 30 ms = 1.2 s.
            for (int i = 40; i > 0; i--) {           // a 1.2 s drag: a needle drop a move, ending at 2 s
                s.seekToSeconds(1 + i % 3);
                sleep(30);
            }
            sleep(600);
            // Index 2 is sounding seconds, measured from m with no lag, so any sound from the
            // seeks would count.
            assertEquals(0, measure(since(mains, m), 0)[2], "silent through the seeks");
            assertTrue(s.player().isPaused(), "a paused deck stays paused at the new spot");
            assertEquals(2, s.elapsedSecondsExact(), 0.05);
            s.resume();
            sleep(400);
            // 2 s plus about 0.4 s of play.
            assertEquals(2.4, s.elapsedSecondsExact(), 0.2, "and plays on from there");
        } finally {
            s.stop();
            s.player().init();                      // and back to RAM
        }
    }

    /** A mouse event at x on lane A of an 800 px strip: 100 px a second. */
    static void hand(DeckScrollStrip s, int id, int x) throws Exception {
        // A button-1 event at x and y 10, one click, no modifiers; the sleep gives the deck time
        // to follow.
        s.dispatchEvent(new MouseEvent(s, id, System.currentTimeMillis(), 0, x, 10, 1, false, MouseEvent.BUTTON1));
        sleep(400);
    }

    @Test
    void scratchFollowsTheHandAndReleaseGivesBackTheState() throws Exception {
        Deck a = mixer.a();
        assertTrue(a.load(CdgFixture.writeAll(dir)[0]));   // 2 s, with lyrics
        DeckScrollStrip strip = new DeckScrollStrip(mixer);
        strip.setSize(800, DeckScrollStrip.BAR_H);
        hand(strip, MouseEvent.MOUSE_PRESSED, 400);         // a parked deck starts under the hand
        assertTrue(a.isScratching());
        hand(strip, MouseEvent.MOUSE_DRAGGED, 250);
        // Dragging 150 px left, at 100 px a second, moves 1.5 s on from the start.
        assertEquals(1.5, a.elapsedSecondsExact(), 0.02, "follows the hand");
        hand(strip, MouseEvent.MOUSE_DRAGGED, 300);
        hand(strip, MouseEvent.MOUSE_RELEASED, 300);
        assertFalse(a.player().isPlaying(), "parked again");
        // Moving 50 px back right rewinds 0.5 s, to 1.0 s.
        assertEquals(1.0, a.elapsedSecondsExact(), 0.02, "and back");
        assertTrue(a.advanceCdg());
        // CD+G runs 300 packets a second, so about 300 have played at 1.0 s.
        assertEquals(300, a.cdg().packetsPlayed(), 6, "the lyrics show where it is parked");
        hand(strip, MouseEvent.MOUSE_PRESSED, 400);
        hand(strip, MouseEvent.MOUSE_DRAGGED, 450);
        hand(strip, MouseEvent.MOUSE_RELEASED, 450);
        // Dragging 50 px right from 1.0 s gives 0.5 s.
        assertEquals(0.5, a.elapsedSecondsExact(), 0.02, "the next grab starts where it is parked");

        assertTrue(a.play());
        sleep(200);
        assertTrue(a.grab());
        a.scratchTo(0.5, 0);
        sleep(400);
        assertEquals(0.5, a.elapsedSecondsExact(), 0.02);
        a.releaseScratch(1);
        sleep(400);
        assertTrue(a.player().isPlaying() && !a.isScratching(), "a playing deck plays on");
        assertTrue(a.elapsedSecondsExact() > 0.7);   // 0.9 rendered, less what still waits on the bus
    }

    @Test
    void cuedDeckReachesTheCueDeviceAtTheKnobGain() throws Exception {
        // 7 opens no cue and leaves an error; 1 opens, and its sound is read from cue.wav,
        // recorded as output 1.
        assertFalse(mixer.startCue(7));
        assertNotNull(CueDevice.lastError());
        assertTrue(mixer.startCue(1));
        assertNull(CueDevice.lastError());
        Deck a = mixer.a();
        mixer.crossfader().setPosition(1f);          // A is off the mains; the cue listens pre-fader
        a.setCued(mixer.cue(), true);
        new MixerStrip(mixer).refresh();             // hands the CUE knob's gain (full) on to the running cue
        assertTrue(a.load(tone.getPath()));
        long m = frames(cue), mm = frames(mains);
        assertTrue(a.play());
        sleep(800);
        // Trim is 1 after reset, so the cue carries the tone's own 0.5 peak.
        assertEquals(0.5, measure(since(cue, m + LAG), 0)[0], 0.03, "a 0.5 tone at the knob's full gain");
        assertEquals(0, measure(since(mains, mm + LAG), 0)[0], 0.01, "faded out of the mains");
        a.setCued(mixer.cue(), false);
        m = frames(cue);
        sleep(600);
        assertEquals(0, measure(since(cue, m + LAG), 0)[0], 0.01, "uncued");
    }
}
