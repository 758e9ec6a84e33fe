package QUPKaraokePlayer;

import java.util.Arrays;

/**
 * A track's waveform peaks, built as the track decodes: min/max per 64 frames, and each level
 * above pairs up the one below, so any frame range reads in a few steps per column.
 */
public final class PeakPyramid {
    private static final int BASE = 64;
    private static final int LEVELS = 32;
    private final float sampleRate;
    private final short[][] min = new short[LEVELS][];
    private final short[][] max = new short[LEVELS][];
    private final int[] count = new int[LEVELS];
    private long covered;
    private int accN;
    private short accMin = Short.MAX_VALUE;
    private short accMax = Short.MIN_VALUE;

    PeakPyramid(float sampleRate) { this.sampleRate = sampleRate; }

    public float sampleRate() { return sampleRate; }

    /** Frames decoded so far. */
    public synchronized long coveredFrames() { return covered; }

    /** Adds decoded frames (interleaved stereo from {@code frame}). */
    synchronized void add(float[] stereo, long frame, int frames) {
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < 2; c++) {
                short v = (short) Math.max(-32768, Math.min(32767, Math.round(stereo[(int) (frame + i) * 2 + c] * 32767f)));
                if (v < accMin) accMin = v;
                if (v > accMax) accMax = v;
            }
            if (++accN == BASE) {
                push(0, accMin, accMax);
                accN = 0;
                accMin = Short.MAX_VALUE;
                accMax = Short.MIN_VALUE;
            }
        }
        covered += frames;
    }

    private void push(int level, short lo, short hi) {
        if (level >= LEVELS) return;
        int n = count[level];
        if (min[level] == null || n == min[level].length) {
            min[level] = Arrays.copyOf(min[level] == null ? new short[0] : min[level], Math.max(1024, n * 2));
            max[level] = Arrays.copyOf(max[level] == null ? new short[0] : max[level], Math.max(1024, n * 2));
        }
        min[level][n] = lo;
        max[level][n] = hi;
        count[level] = ++n;
        if ((n & 1) == 0) {
            push(level + 1, (short) Math.min(lo, min[level][n - 2]), (short) Math.max(hi, max[level][n - 2]));
        }
    }

    /**
     * Min/max of [fromFrame, toFrame) in {@code cols} equal columns (16-bit scale).
     *
     * @return the columns filled: fewer than {@code cols} where the range runs past the decoded part
     */
    public synchronized int peaks(long fromFrame, long toFrame, int cols, short[] min, short[] max) {
        cols = Math.min(cols, Math.min(min.length, max.length));
        if (cols <= 0 || toFrame <= fromFrame) return 0;
        double span = (toFrame - fromFrame) / (double) cols;
        int level = 0;
        while (level + 1 < LEVELS && count[level + 1] > 0 && ((long) BASE << (level + 1)) <= span) level++;
        long size = (long) BASE << level;
        int n = 0;
        for (; n < cols; n++) {
            long b0 = (long) (fromFrame + span * n) / size;
            long b1 = Math.max(b0 + 1, (long) Math.ceil((fromFrame + span * (n + 1)) / size));
            b1 = Math.min(b1, count[level]);
            if (b0 >= b1) break;
            short lo = Short.MAX_VALUE;
            short hi = Short.MIN_VALUE;
            for (long b = b0; b < b1; b++) {
                lo = (short) Math.min(lo, this.min[level][(int) b]);
                hi = (short) Math.max(hi, this.max[level][(int) b]);
            }
            min[n] = lo;
            max[n] = hi;
        }
        return n;
    }
}
