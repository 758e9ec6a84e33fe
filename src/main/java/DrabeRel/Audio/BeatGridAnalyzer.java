package DrabeRel.Audio;

import DrabeRel.Database.TrackAnalysisDatabase;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds a track's beat grid - tempo and first-beat offset - and stores it in TRACK_ANALYSIS
 * under the path it was given (for a pack, the zip's own path).
 *
 * <p>The track is decoded, mixed to mono and cut into {@link #HOP}-sample frames; the rise of
 * each frame's RMS over the previous one is the onset envelope. Its autocorrelation over
 * {@link #MIN_BPM}..{@link #MAX_BPM} gives the beat period to the frame, a comb over the whole
 * envelope refines it to a hundredth of a frame, and the comb's best phase places the beats; the
 * first of them that carries an onset is the offset.</p>
 */
public final class BeatGridAnalyzer {

    private static final BeatGridAnalyzer INSTANCE = new BeatGridAnalyzer();

    /** Frame length in samples (about 5.8 ms at 44100 Hz). */
    private static final int HOP = 256;
    /** The tempo range searched: one octave, so a tempo and its double never compete. */
    private static final double MIN_BPM = 88;
    private static final double MAX_BPM = 176;
    /** How far the median beat's onset must stand above the envelope's mean for a measured grid. */
    private static final double BEAT_CONTRAST = 5;

    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

    public static BeatGridAnalyzer get() {
        return INSTANCE;
    }

    /** One daemon worker at the lowest priority drains the queue. */
    private BeatGridAnalyzer() {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    analyzeOne(queue.take());
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable e) {
                    System.err.println("[BeatGridAnalyzer] " + e);
                }
            }
        }, "beatgrid-analyzer");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Queues {@code path} for analysis in the background; returns at once. */
    public void request(String path) {
        if (path != null) queue.offer(path);
    }

    /**
     * Analyses {@code path} now, unless it already has a grid. A manual BPM is kept: its tempo
     * places the grid and the database keeps it over the measured one.
     *
     * @return true when the path has a stored grid afterwards
     */
    public synchronized boolean analyzeOne(String path) {
        if (TrackAnalysisDatabase.key(path) == null) return false;
        TrackAnalysisDatabase db = TrackAnalysisDatabase.get();
        double[] have = db.analysis(path);
        if (have != null && have[1] >= 0) return true;   // analysed before
        try {
            float[] env;
            double fps;
            try (AudioInputStream in = openPcm(path)) {
                fps = in.getFormat().getSampleRate() / HOP;
                env = onsetEnvelope(in);
            }
            int maxLag = (int) Math.ceil(fps * 60 / MIN_BPM);
            if (env.length < 4 * maxLag) {
                System.err.println("[BeatGridAnalyzer] too short to analyse: " + path);
                return false;
            }
            boolean manual = have != null && have[2] == 1 && have[0] > 0;
            double period = manual ? fps * 60 / have[0] : beatPeriod(env, fps);
            double[] phase = new double[1];
            double strength = comb(env, period, phase);
            // A manual BPM is the user's word that the track has a beat (a grid at twice the
            // tempo leaves every other beat empty), so only a measured tempo is checked.
            if (strength <= 0 || !manual && !hasBeats(env, period, phase[0])) {
                System.err.println("[BeatGridAnalyzer] no beats found: " + path);
                return false;
            }
            // walk from the best phase to the first beat that carries an onset
            double t = phase[0];
            while (t + period < env.length - 1 && onsetNear(env, t) < strength / 2) t += period;
            double bpm = fps * 60 / period;
            double offset = t / fps;
            System.out.println(String.format("[BeatGridAnalyzer] %.2f BPM, first beat %.3f s: %s",
                    bpm, offset, path));
            return db.setGridAuto(path, bpm, offset);
        } catch (Exception e) {
            System.err.println("[BeatGridAnalyzer] could not analyse " + path + ": " + e);
            return false;
        }
    }

    /** The track (for a zip, its first .mp3/.wav entry) as 16-bit little-endian PCM. */
    private static AudioInputStream openPcm(String path) throws Exception {
        AudioInputStream src;
        if (path.toLowerCase().endsWith(".zip")) {
            try (ZipFile zip = new ZipFile(path)) {
                ZipEntry audio = zip.stream()
                        .filter(e -> !e.isDirectory() && e.getName().toLowerCase().matches(".*\\.(mp3|wav)"))
                        .findFirst().orElseThrow(() -> new IOException("no audio track inside the zip"));
                try (InputStream in = zip.getInputStream(audio)) {
                    src = AudioSystem.getAudioInputStream(new ByteArrayInputStream(in.readAllBytes()));
                }
            }
        } else {
            src = AudioSystem.getAudioInputStream(new File(path));
        }
        AudioFormat f = src.getFormat();
        return AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                f.getSampleRate(), 16, f.getChannels(), f.getChannels() * 2, f.getSampleRate(), false), src);
    }

    /** Per frame: how far the mono RMS rose over the previous frame (0 when it fell). */
    private static float[] onsetEnvelope(AudioInputStream in) throws IOException {
        int ch = in.getFormat().getChannels();
        byte[] buf = new byte[HOP * ch * 2];
        float[] env = new float[4096];
        int n = 0;
        double prev = 0;
        while (in.readNBytes(buf, 0, buf.length) == buf.length) {
            double sum = 0;
            for (int i = 0; i < HOP; i++) {
                int m = 0;
                for (int c = 0; c < ch; c++) {
                    int o = (i * ch + c) * 2;
                    m += (short) ((buf[o] & 0xff) | (buf[o + 1] << 8));
                }
                double s = (double) m / ch;
                sum += s * s;
            }
            double rms = Math.sqrt(sum / HOP);
            if (n == env.length) env = Arrays.copyOf(env, n * 2);
            env[n++] = (float) Math.max(0, rms - prev);
            prev = rms;
        }
        return Arrays.copyOf(env, n);
    }

    /** The beat period in frames: autocorrelation peak over the tempo range, refined by the comb. */
    private static double beatPeriod(float[] env, double fps) {
        int minLag = (int) Math.ceil(fps * 60 / MAX_BPM);
        int maxLag = (int) Math.floor(fps * 60 / MIN_BPM);
        double mean = 0;
        for (float v : env) mean += v;
        mean /= env.length;
        int bestLag = minLag;
        double best = Double.NEGATIVE_INFINITY;
        // the lag at which the envelope best matches itself shifted: onsets a beat apart line up
        for (int lag = minLag; lag <= maxLag; lag++) {
            double s = 0;
            for (int i = 0; i + lag < env.length; i++) s += (env[i] - mean) * (env[i + lag] - mean);
            s /= env.length - lag;
            if (s > best) { best = s; bestLag = lag; }
        }
        // the lag is whole frames: try periods a hundredth of a frame apart around it
        double period = bestLag;
        double bestComb = -1;
        double[] unused = new double[1];
        for (double p = bestLag - 1; p <= bestLag + 1; p += 0.01) {
            double c = comb(env, p, unused);
            if (c > bestComb) { bestComb = c; period = p; }
        }
        return period;
    }

    /**
     * True when the grid's median beat carries an onset that stands out of the envelope. A
     * steady tone or noise only flickers from frame to frame, so no beat of its grid does.
     */
    private static boolean hasBeats(float[] env, double period, double phase) {
        double mean = 0;
        for (float v : env) mean += v;
        mean /= env.length;
        float[] onBeat = new float[(int) ((env.length - 1 - phase) / period) + 1];
        for (int k = 0; k < onBeat.length; k++) onBeat[k] = env[(int) Math.round(phase + k * period)];
        Arrays.sort(onBeat);
        return onBeat[onBeat.length / 2] >= BEAT_CONTRAST * mean;
    }

    /** The biggest rise at {@code t}'s frame and its neighbours: a beat between two frames splits its rise. */
    private static float onsetNear(float[] env, double t) {
        int i = (int) Math.round(t);
        return Math.max(env[Math.max(0, i - 1)], Math.max(env[i], env[Math.min(env.length - 1, i + 1)]));
    }

    /** Mean envelope on a grid of {@code period} frames at its best phase (put in phaseOut[0]). */
    private static double comb(float[] env, double period, double[] phaseOut) {
        double best = -1;
        for (int ph = 0; ph < period; ph++) {
            double s = 0;
            int k = 0;
            // beat k lies at ph + k * period, read at its nearest frame
            for (double t = ph; t < env.length - 0.5; t = ph + ++k * period) s += env[(int) Math.round(t)];
            if (k > 0 && s / k > best) { best = s / k; phaseOut[0] = ph; }
        }
        return best;
    }
}
