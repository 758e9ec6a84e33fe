package QUPKaraokePlayer;

import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Main;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

/**
 * A deck's player. A wav or mp3 (mp3spi through {@link AudioSystem}) is decoded to 44100 Hz
 * stereo: into RAM on a background thread when it fits the cap ({@code qup.ramCapMB}, building
 * the {@link PeakPyramid} as it goes), else streamed from the file. Each play runs its own audio
 * thread, which renders blocks through the tempo (varispeed, or a WSOLA time-stretch that keeps
 * the pitch with key lock) or the scratching hand, the EQ and the insert, then, pre-fader, to its
 * headphone cue source, and through balance and gain to its mains bus strip input, which paces it.
 */
public final class JavaSoundPlayer {
    private static final int RATE = 44100;
    private static final int BLOCK = 1024;
    private static final int SEARCH = 512;
    private static final int CORR = 512;
    private static final int MAX_SPEED = 8;
    /** Input frames the renderer may read past the playhead (speeds up to {@link #MAX_SPEED}). */
    private static final int MARGIN = MAX_SPEED * BLOCK + 2 * BLOCK + SEARCH + 2;
    private static final int WINDOW = 65536;
    private static final int KEEP = 16384;
    private static final int GLIDE_BLOCKS = 10;
    private static final float[] HANN = new float[2 * BLOCK];
    static {
        for (int i = 0; i < HANN.length; i++) HANN[i] = (float) (0.5 - 0.5 * Math.cos(Math.PI * i / BLOCK));
    }

    /** Length of the loaded track in whole seconds (rounded). */
    public int songLengthSeconds;

    /** One loaded track: the whole of it in RAM, or a window onto its stream. */
    private static final class Track {
        final boolean ram;
        final long frames;                    // expected length, from the file's header
        final PeakPyramid peaks;
        AudioInputStream in;                  // RAM: the decoder's; streamed: null once used up
        volatile float[] data = new float[0]; // interleaved stereo; streamed: frames from base
        volatile long decoded;                // RAM: frames decoded so far
        volatile boolean done;                // RAM: decode finished; streamed: end of file read
        volatile boolean cancelled;
        long base;
        int len;                              // streamed window: frames [base, base + len)

        Track(boolean ram, long frames, AudioInputStream in) {
            this.ram = ram;
            this.frames = frames;
            this.in = in;
            this.peaks = ram ? new PeakPyramid(RATE) : null;
        }
    }

    private long ramCapBytes = 256L << 20;
    private volatile Track track;
    private Thread audio;
    private long gen;                         // a play's thread runs while gen is unchanged
    private volatile boolean playing;
    private volatile boolean paused;
    private volatile boolean firstBuffer;
    private volatile double pos;              // media position in frames

    private volatile double tempo = 1;
    private volatile boolean inFlight;        // a rendered block is on its way to the bus
    private volatile boolean keyLock;
    private volatile float balance;
    private volatile float gain = 1;
    private volatile float volume = 1;
    private volatile EQProcessor eq;
    private volatile AudioInsert insert;
    private volatile int busSlot = -1;
    private volatile int cueSlot = -1;

    private volatile boolean scratching;      // the hand holds the deck
    private volatile double speed;            // the hand's (or release glide's) speed ratio
    private boolean handSpeed;                // the speed comes from the hand or a release glide
    private double handTarget = Double.NaN;
    private double handVelocity;
    private double glideFrom;
    private double glideTo;
    private long handNanos;                   // when the hand last said where it is
    private int glideBlock = -1;
    private int glideLen;
    private boolean glidePark;

    private boolean stretching;               // time-stretch state: last grain start and its tail
    private double grainStart;
    private final float[] tail = new float[2 * BLOCK];
    private final float[] ref = new float[CORR];
    private final float[] cand = new float[2 * SEARCH + CORR];

    private JavaSoundPlayer() {}

    /** A player for a deck; the deck reports to its sinks itself. */
    public static JavaSoundPlayer forDeck(PlayerSinks sinks) { return new JavaSoundPlayer(); }

    /** Reads the RAM cap setting. */
    public void init() { ramCapBytes = Long.getLong("qup.ramCapMB", 256) << 20; }

    /** Opens a wav or mp3; the previous track is stopped and dropped only when this one opens. */
    public boolean loadKaraokeMP3Track(String path) {
        File f = new File(path);
        Track t;
        double seconds;
        try {
            AudioFileFormat ff = AudioSystem.getAudioFileFormat(f);
            Object dur = ff.properties().get("duration");
            seconds = dur instanceof Long ? (Long) dur / 1e6
                    : ff.getFrameLength() > 0 ? ff.getFrameLength() / ff.getFormat().getFrameRate() : -1;
            long frames = seconds > 0 ? Math.round(seconds * RATE) : -1;
            t = new Track(frames > 0 && frames * 8 <= ramCapBytes, frames, open(f));
        } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException e) {
            System.err.println("[JavaSoundPlayer] cannot open " + path + ": " + e.getMessage());
            return false;
        }
        shutdownAndJoin();
        synchronized (this) {
            track = t;
            pos = 0;
            stretching = false;
        }
        songLengthSeconds = (int) Math.round(Math.max(0, seconds));
        if (t.ram) {
            Thread d = new Thread(() -> decode(t), "player-decode");
            d.setDaemon(true);
            d.setPriority(Thread.MIN_PRIORITY);
            d.start();
        }
        System.out.println("[JavaSoundPlayer] " + (t.ram ? "decoding into RAM: " : "streaming: ") + path);
        return true;
    }

    /** The file as 44100 Hz 16-bit little-endian stereo. */
    private static AudioInputStream open(File f) throws UnsupportedAudioFileException, IOException {
        AudioInputStream in = AudioSystem.getAudioInputStream(f);
        AudioFormat s = in.getFormat();
        if (!s.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) && !s.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)
                && !s.getEncoding().equals(AudioFormat.Encoding.PCM_FLOAT)) {      // mp3: decode first
            in = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, s.getSampleRate(), 16,
                    s.getChannels(), s.getChannels() * 2, s.getSampleRate(), false), in);
        }
        AudioFormat target = new AudioFormat(RATE, 16, 2, true, false);
        return in.getFormat().matches(target) ? in : AudioSystem.getAudioInputStream(target, in);
    }

    private static void toFloat(byte[] b, int samples, float[] d, int off) {
        for (int i = 0; i < samples; i++) d[off + i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8)) / 32768f;
    }

    /** The RAM decoder: fills the track's buffer and its peaks as it goes. */
    private static void decode(Track t) {
        byte[] b = new byte[4096 * 4];
        float[] d = new float[(int) Math.min(Integer.MAX_VALUE - 8, (t.frames + RATE) * 2)];
        long n = 0;
        try (AudioInputStream in = t.in) {
            for (int r; !t.cancelled && (r = in.readNBytes(b, 0, b.length)) > 0; ) {
                int frames = r / 4;
                if ((n + frames) * 2 > d.length) d = Arrays.copyOf(d, (int) Math.max(d.length * 2L, (n + frames) * 2));
                toFloat(b, frames * 2, d, (int) n * 2);
                t.data = d;
                t.peaks.add(d, n, frames);
                n += frames;
                t.decoded = n;
            }
        } catch (IOException e) {
            System.err.println("[JavaSoundPlayer] decode stopped: " + e.getMessage());
        }
        t.done = true;
    }

    /** Streamed: reads the file on until the window holds frame {@code need} (or the end). */
    private static void fill(Track t, long need) throws IOException {
        if (t.done || t.in == null || need <= t.base + t.len) return;
        float[] d = t.data.length == 0 ? (t.data = new float[WINDOW * 2]) : t.data;
        if (need - t.base > WINDOW) {
            int drop = Math.max(0, t.len - KEEP);
            System.arraycopy(d, drop * 2, d, 0, (t.len - drop) * 2);
            t.base += drop;
            t.len -= drop;
        }
        byte[] b = new byte[4096 * 4];
        while (t.base + t.len < need && t.len < WINDOW) {
            int r = t.in.readNBytes(b, 0, Math.min(b.length, (WINDOW - t.len) * 4));
            if (r <= 0) { t.done = true; return; }
            toFloat(b, r / 4 * 2, d, t.len * 2);
            t.len += r / 4;
        }
    }

    public synchronized boolean play() {
        Track t = track;
        if (t == null || (!t.ram && t.in == null)) return false;   // a used-up stream needs a re-open
        if (playing) return true;
        playing = true;
        paused = false;
        firstBuffer = false;
        long g = ++gen;
        audio = new Thread(() -> run(t, g), "player-audio");
        audio.setDaemon(true);
        audio.setPriority(Thread.MAX_PRIORITY - 1);
        audio.start();
        return true;
    }

    public synchronized void pause() { if (playing) paused = true; }

    public synchronized void resumePlay() {
        paused = false;
        notifyAll();
    }

    /** Stops and rewinds; a streamed track that was playing needs a re-open to play again. */
    public void stopPlayback() {
        Thread t;
        synchronized (this) {
            gen++;
            playing = paused = scratching = handSpeed = stretching = false;
            pos = 0;
            t = audio;
            audio = null;
            notifyAll();
        }
        if (t == null) return;
        if (t != Thread.currentThread()) {
            try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        synchronized (this) {
            if (track != null && !track.ram) closeStream(track);
        }
    }

    private static void closeStream(Track t) {
        try { if (t.in != null) t.in.close(); } catch (IOException ignored) {}
        t.in = null;
    }

    /** True from play until stop, the end of the track or a park; stays true while paused. */
    public boolean isPlaying() { return playing; }

    public boolean isPaused() { return paused; }

    /**
     * Media time in ms of what the output takes now: the render position less the frames still
     * waiting on the bus, so both decks read the same output moment; held at the render position
     * while paused. 0 while not playing.
     */
    public long getCurrentTime() {
        if (!playing) return 0;
        int slot = busSlot;
        double waiting = slot >= 0 && !paused ? MainsAsioBus.get().queuedFrames(slot) + (inFlight ? BLOCK : 0) : 0;
        return (long) (Math.max(0, pos - waiting * (handSpeed ? speed : tempo)) * 1000 / RATE);
    }

    public boolean isRamBacked() { Track t = track; return t != null && t.ram; }

    public long ramPlayheadFrames() { return isRamBacked() ? (long) pos : 0; }

    public double ramPlayheadSeconds() { return isRamBacked() ? pos / RATE : 0; }

    /** Seeks a RAM-backed track in place; false for a streamed one. */
    public synchronized boolean seekToSeconds(double seconds) {
        Track t = track;
        if (t == null || !t.ram) return false;
        double f = Math.max(0, seconds * RATE);
        pos = Math.min(f, t.done ? t.decoded : t.frames);
        stretching = false;
        return true;
    }

    /** Streamed: skips the freshly opened stream on to a second (before play). */
    public synchronized void skipToSeconds(int seconds) {
        Track t = track;
        if (t == null) return;
        long target = (long) Math.max(0, seconds) * RATE;
        if (t.ram) { seekToSeconds(seconds); return; }
        if (t.in == null) return;
        try {
            byte[] b = new byte[4096 * 4];
            long at = t.base + t.len;
            while (at < target) {
                int r = t.in.readNBytes(b, 0, (int) Math.min(b.length, (target - at) * 4));
                if (r <= 0) { t.done = true; break; }
                at += r / 4;
            }
            t.base = at;
            t.len = 0;
            pos = at;
            stretching = false;
        } catch (IOException e) {
            System.err.println("[JavaSoundPlayer] skip failed: " + e.getMessage());
        }
    }

    public float getPlaybackSampleRate() { return RATE; }

    public int getChannels() { return 2; }

    /** 0..100. */
    public void setVolume(int volume) { this.volume = Math.max(0, Math.min(100, volume)) / 100f; }

    public void setDeckTempo(double ratio, boolean keyLock) {
        tempo = ratio;
        this.keyLock = keyLock;
    }

    /** -1 (left only) .. 1 (right only). */
    public void setDeckBalance(float balance) { this.balance = Math.max(-1f, Math.min(1f, balance)); }

    public void setDeckGain(float gain) { this.gain = gain; }

    public void setEQProcessor(EQProcessor eq) { this.eq = eq; }

    public void setInsert(AudioInsert insert) { this.insert = insert; }

    public void setBusSlot(int slot) { busSlot = slot; }

    public void setCueSlot(int slot) { cueSlot = slot; }

    // ===== scratch =====

    public boolean canScratch() { return isRamBacked(); }

    public boolean isScratching() { return scratching; }

    public double scratchSpeed() { return speed; }

    /** The hand takes the deck, moving at {@code startSpeed} until it says where to. */
    public synchronized boolean beginScratch(double startSpeed) {
        if (!canScratch()) return false;
        scratching = handSpeed = true;
        speed = startSpeed;
        handTarget = Double.NaN;
        glideBlock = -1;
        notifyAll();
        return true;
    }

    public synchronized void cancelScratch() {
        scratching = handSpeed = false;
        glideBlock = -1;
    }

    /** The hand is at {@code targetFrames}, moving at {@code velocityRatio} (1 = normal speed). */
    public synchronized void scratchHand(double targetFrames, double velocityRatio) {
        if (!scratching) return;
        handTarget = targetFrames;
        handVelocity = Double.isFinite(velocityRatio) ? velocityRatio : 0;
        handNanos = System.nanoTime();
    }

    /** The hand lets go at {@code velocityRatio}: the deck glides to its tempo, or to rest and parks. */
    public synchronized void releaseScratch(double velocityRatio, boolean park) {
        if (!scratching) return;
        scratching = false;
        glideFrom = Double.isFinite(velocityRatio) ? Math.max(-MAX_SPEED, Math.min(MAX_SPEED, velocityRatio)) : 0;
        glideTo = park ? 0 : tempo;
        glidePark = park;
        glideLen = (int) Math.ceil(Math.abs(glideTo - glideFrom) * GLIDE_BLOCKS);   // ~0.23 s per unit of speed
        glideBlock = 0;
    }

    /** True once the first block of the current play has reached the bus. */
    public synchronized boolean awaitFirstBuffer(long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left; !firstBuffer && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return firstBuffer;
    }

    public PeakPyramid peakPyramid() { Track t = track; return t == null ? null : t.peaks; }

    /** Stops playback, ends the decode and closes the track's stream. */
    public void shutdownAndJoin() {
        stopPlayback();
        synchronized (this) {
            Track t = track;
            if (t == null) return;
            t.cancelled = true;
            if (!t.ram) closeStream(t);
        }
    }

    // ===== the audio thread =====

    private void run(Track t, long g) {
        float[] blk = new float[BLOCK * 2];
        try {
            while (true) {
                synchronized (this) {
                    while (gen == g && paused && !handSpeed) wait();
                    if (gen != g) return;
                }
                // RAM: wait for the decoder to get ahead of the playhead
                while (t.ram && !t.done && t.decoded < pos + MARGIN && gen == g) LockSupport.parkNanos(2_000_000);
                synchronized (this) {
                    if (gen != g) return;
                    if (!t.ram) fill(t, (long) pos + MARGIN);
                    if (!render(t, blk)) {      // ended or parked
                        playing = paused = handSpeed = stretching = false;
                        audio = null;
                        gen++;
                        return;
                    }
                    inFlight = true;
                }
                out(blk);
                inFlight = false;
                if (!firstBuffer) {
                    synchronized (this) { firstBuffer = true; notifyAll(); }
                }
            }
        } catch (InterruptedException | IOException e) {
            System.err.println("[JavaSoundPlayer] playback stopped: " + e);
            synchronized (this) {
                if (gen == g) { playing = paused = false; audio = null; }
            }
        }
    }

    private static float sample(float[] d, long base, long lim, long f, int c) {
        return f >= base && f < lim ? d[(int) (f - base) * 2 + c] : 0f;
    }

    /** Renders one block at the current speed; false when the track ended (rewound) or parked. */
    private boolean render(Track t, float[] out) {
        long lim = t.ram ? t.decoded : t.base + t.len;
        float[] d = t.data;
        long base = t.ram ? 0 : t.base;
        double end = t.done ? lim : Double.MAX_VALUE;
        double sp = tempo;
        if (handSpeed) {
            if (scratching) {
                if (!Double.isNaN(handTarget)) {
                    // chase the hand: its speed (a hand silent for 100 ms is still) plus the gap closed in ~50 ms
                    double v = System.nanoTime() - handNanos < 100_000_000L ? handVelocity : 0;
                    speed = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, v + (handTarget - pos) / (0.05 * RATE)));
                }
            } else if (glideBlock >= 0) {
                // release glide: the speed goes in a straight line from the hand's to the tempo, or to rest
                double k = glideBlock >= glideLen ? 1 : glideBlock++ / (double) glideLen;
                speed = glideFrom + (glideTo - glideFrom) * k;
                if (k >= 1) {
                    handSpeed = false;
                    glideBlock = -1;
                    if (glidePark) return false;
                }
            } else {
                handSpeed = false;
            }
            if (handSpeed) sp = speed;
        }
        // varispeed (rate and pitch together) unless key lock holds the pitch at a tempo other than 1
        boolean vari = handSpeed || !keyLock || Math.abs(sp - 1) < 1e-6;
        if (vari && stretching) {
            // the last grain's second half was never played: go on from its start
            pos = grainStart + BLOCK;
            stretching = false;
        }
        if (!handSpeed && pos >= end) {
            if (t.ram) pos = 0;
            else closeStream(t);
            return false;
        }
        if (vari) {
            float amp = handSpeed ? (float) Math.min(1, Math.abs(sp) * 4) : 1f;   // a still platter is silent
            // each output frame reads between two input frames, weighted by the fraction
            for (int i = 0; i < BLOCK; i++) {
                double p = pos + i * sp;
                long f = (long) Math.floor(p);
                float fr = (float) (p - f);
                for (int c = 0; c < 2; c++) {
                    out[2 * i + c] = amp * (sample(d, base, lim, f, c) * (1 - fr) + sample(d, base, lim, f + 1, c) * fr);
                }
            }
            pos = Math.max(0, Math.min(end, pos + BLOCK * sp));
            return true;
        }
        // key lock: WSOLA. Grains of 2 x BLOCK under a Hann window, one every BLOCK of output,
        // taken near the playhead where they best continue the previous grain.
        long playhead = Math.round(pos);
        if (!stretching) {
            // first grain: as if one had started a block ago, so its falling half begins at the playhead
            grainStart = playhead - BLOCK;
            for (int i = 0; i < 2 * BLOCK; i++) tail[i] = HANN[BLOCK + i / 2] * sample(d, base, lim, playhead + i / 2, i & 1);
            stretching = true;
        }
        // ref is where the previous grain would go on; cand is the input SEARCH either side of
        // the playhead (both as mono sums)
        long nat = Math.round(grainStart) + BLOCK;
        for (int i = 0; i < CORR; i++) ref[i] = sample(d, base, lim, nat + i, 0) + sample(d, base, lim, nat + i, 1);
        for (int i = 0; i < cand.length; i++) {
            cand[i] = sample(d, base, lim, playhead - SEARCH + i, 0) + sample(d, base, lim, playhead - SEARCH + i, 1);
        }
        int best = SEARCH;
        double bestScore = Double.NEGATIVE_INFINITY;
        // the offset whose input best matches ref (normalised cross-correlation)
        for (int k = 0; k <= 2 * SEARCH; k++) {
            double c = 0;
            double e = 1e-9;
            for (int i = 0; i < CORR; i++) {
                float u = cand[k + i];
                c += u * ref[i];
                e += u * u;
            }
            double score = c / Math.sqrt(e);
            if (score > bestScore) { bestScore = score; best = k; }
        }
        long s = playhead - SEARCH + best;
        // overlap-add: this grain's rising half onto the last one's falling half, which is kept
        // as the next tail
        for (int i = 0; i < 2 * BLOCK; i++) {
            int fi = i / 2;
            int c = i & 1;
            out[i] = tail[i] + HANN[fi] * sample(d, base, lim, s + fi, c);
            tail[i] = HANN[BLOCK + fi] * sample(d, base, lim, s + BLOCK + fi, c);
        }
        grainStart = s;
        // the output moved one block; the playhead moves by the tempo
        pos += BLOCK * sp;
        return true;
    }

    /** EQ, insert, the cue (pre-fader), then balance and gain to the mains strip input. */
    private void out(float[] blk) {
        EQProcessor e = eq;
        if (e != null) e.process(blk, BLOCK);
        AudioInsert fx = insert;
        if (fx != null) fx.process(blk, BLOCK, 2);
        HeadphoneCueBus cue = Main.headphoneCueBus;
        int cs = cueSlot;
        if (cue != null && cs >= 0) cue.write(cs, blk, BLOCK);
        float g = gain * volume;
        float l = g * Math.min(1f, 1f - balance);
        float r = g * Math.min(1f, 1f + balance);
        for (int i = 0; i < BLOCK; i++) {
            blk[2 * i] *= l;
            blk[2 * i + 1] *= r;
        }
        int slot = busSlot;
        if (slot >= 0) MainsAsioBus.get().write(slot, blk, BLOCK);
        else LockSupport.parkNanos(BLOCK * 1_000_000_000L / RATE);
    }
}
