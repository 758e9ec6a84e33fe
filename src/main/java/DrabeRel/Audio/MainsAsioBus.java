package DrabeRel.Audio;

import DrabeRel.Plugin.AudioTapRegistry;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

/**
 * The mains bus: channel-strip inputs (decks, mic strips) mixed onto the mains output device.
 * A producer's {@link #write} blocks while its input is full, so producers run at the device's
 * pace; each mixed block also goes to the plugins' audio taps.
 */
public final class MainsAsioBus {
    private static final MainsAsioBus INSTANCE = new MainsAsioBus();
    private static final int INPUTS = 16;
    private static final int BLOCK = 512;
    private static final int INPUT_FRAMES = 4096;

    public static MainsAsioBus get() { return INSTANCE; }

    private final Fifo[] inputs = new Fifo[INPUTS];
    private volatile PortAudioOutput out;

    private MainsAsioBus() {}

    /** Opens the mains output device; true when it is open. */
    public synchronized boolean open(int outputDevice) {
        if (out != null) return true;
        try {
            out = new PortAudioOutput(outputDevice, BLOCK, "mains-out", this::mix);
            System.out.println("[MainsAsioBus] open on output " + outputDevice);
            return true;
        } catch (IOException e) {
            System.err.println("[MainsAsioBus] output " + outputDevice + " would not open: " + e.getMessage());
            return false;
        }
    }

    /** @return a strip input, or -1 when the bus is not open or full. */
    public synchronized int registerStripInput() {
        if (out == null) return -1;
        for (int i = 0; i < INPUTS; i++) {
            if (inputs[i] == null) { inputs[i] = new Fifo(INPUT_FRAMES); return i; }
        }
        return -1;
    }

    public synchronized void unregisterStripInput(int slot) {
        if (slot < 0 || slot >= INPUTS || inputs[slot] == null) return;
        inputs[slot].close();
        inputs[slot] = null;
    }

    /** Queues a block on a strip input; blocks while that input is full. */
    public void write(int slot, float[] interleavedStereo, int frames) {
        Fifo f = slot >= 0 && slot < INPUTS ? inputs[slot] : null;
        if (f == null || out == null) {        // nowhere to play: keep the producer at real time
            LockSupport.parkNanos(frames * 1_000_000_000L / PortAudioOutput.RATE);
            return;
        }
        f.put(interleavedStereo, frames, true);
    }

    /** Frames waiting on a strip input, not yet taken by the output. */
    public int queuedFrames(int slot) {
        Fifo f = slot >= 0 && slot < INPUTS ? inputs[slot] : null;
        return f == null ? 0 : f.frames();
    }

    private void mix(float[] block, int frames) {
        java.util.Arrays.fill(block, 0, frames * 2, 0f);
        for (Fifo f : inputs) if (f != null) f.take(block, frames, 1f);
        AudioTapRegistry.deliver(block, frames);
    }

    /** A stereo sample queue between one producer and the device thread. */
    static final class Fifo {
        private final float[] buf;
        private int head;                        // in samples
        private int count;                       // in samples
        private boolean closed;

        Fifo(int frames) { buf = new float[frames * 2]; }

        /** Adds a block; waits for room when {@code wait}, else drops what does not fit. */
        synchronized void put(float[] src, int frames, boolean wait) {
            int n = frames * 2;
            if (wait) {
                while (!closed && buf.length - count < Math.min(n, buf.length)) {
                    try { wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            }
            n = Math.min(n, buf.length - count);
            for (int i = 0; i < n; i++) buf[(head + count + i) % buf.length] = src[i];
            count += n;
        }

        /** Mixes up to {@code frames} waiting frames into {@code dst} at {@code gain}. */
        synchronized void take(float[] dst, int frames, float gain) {
            int n = Math.min(frames * 2, count);
            for (int i = 0; i < n; i++) dst[i] += buf[(head + i) % buf.length] * gain;
            head = (head + n) % buf.length;
            count -= n;
            notifyAll();
        }

        synchronized int frames() { return count / 2; }

        synchronized void clear() { count = 0; notifyAll(); }

        synchronized void close() { closed = true; clear(); }
    }
}
