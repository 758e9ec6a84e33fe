package DrabeRel.Audio;

import soundcard.SoundCard;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An output stream to a sound-card device: its own thread asks a renderer for each block and
 * hands it to the device, whose writes block, so the device sets the pace. Counts underruns
 * (the device ran dry before the next block came) and failed writes for all outputs.
 */
public final class PortAudioOutput {
    static final int RATE = 44100;

    /** Fills one interleaved stereo block. */
    interface Renderer { void render(float[] block, int frames); }

    private static final AtomicLong underruns = new AtomicLong();
    private static final AtomicLong writeErrors = new AtomicLong();

    public static long underrunCount() { return underruns.get(); }

    public static long writeErrorCount() { return writeErrors.get(); }

    private final SoundCard.Output out;
    private final Thread thread;
    private volatile boolean running = true;

    PortAudioOutput(int device, int frames, String name, Renderer renderer) throws IOException {
        out = SoundCard.openOutput(device, RATE, 2);
        thread = new Thread(() -> run(frames, renderer), name);
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private void run(int frames, Renderer renderer) {
        float[] block = new float[frames * 2];
        long t0 = 0;
        long sent = 0;
        while (running) {
            renderer.render(block, frames);
            long now = System.nanoTime();
            // the device has played everything sent so far: it ran dry waiting for this block
            if (sent > 0 && now > t0 + sent * 1_000_000_000L / RATE) {
                underruns.incrementAndGet();
                t0 = now - sent * 1_000_000_000L / RATE;
            }
            if (sent == 0) t0 = now;
            try {
                out.write(block, frames);
            } catch (RuntimeException e) {
                if (writeErrors.incrementAndGet() == 1) System.err.println("[PortAudioOutput] write failed: " + e);
            }
            sent += frames;
        }
    }

    void close() {
        running = false;
        try { thread.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        out.close();
    }
}
