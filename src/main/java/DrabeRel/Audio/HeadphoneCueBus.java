package DrabeRel.Audio;

import DrabeRel.Dj.CueDevice;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The headphone cue: named sources (decks), each with a live flag and a gain, mixed onto the
 * cue output device. A source that is not live is dropped; a device that will not open leaves
 * the reason in {@link CueDevice#lastError()}.
 */
public final class HeadphoneCueBus {
    private static final int SOURCE_FRAMES = 4096;

    private static final class Source {
        final MainsAsioBus.Fifo fifo = new MainsAsioBus.Fifo(SOURCE_FRAMES);
        volatile float gain;
        volatile boolean live;
        Source(float gain) { this.gain = gain; }
    }

    private final List<Source> sources = new CopyOnWriteArrayList<>();
    private volatile PortAudioOutput out;

    public HeadphoneCueBus() {}

    /** Opens the cue device with blocks of {@code frames}; false (with the reason kept) when it will not open. */
    public synchronized boolean start(int device, int frames) {
        if (out != null) return true;
        try {
            out = new PortAudioOutput(device, frames, "cue-out", this::mix);
            CueDevice.setLastError(null);
            System.out.println("[HeadphoneCueBus] cue on output " + device);
            return true;
        } catch (IOException e) {
            CueDevice.setLastError(e.getMessage());
            System.err.println("[HeadphoneCueBus] " + e.getMessage());
            return false;
        }
    }

    public boolean isRunning() { return out != null; }

    public synchronized void stop() {
        if (out == null) return;
        out.close();
        out = null;
    }

    /** @return the new source's index. */
    public int register(String name, float gain) {
        synchronized (sources) {
            sources.add(new Source(gain));
            System.out.println("[HeadphoneCueBus] source " + (sources.size() - 1) + ": " + name);
            return sources.size() - 1;
        }
    }

    public void setSourceLive(int source, boolean live) {
        Source s = source(source);
        if (s == null) return;
        s.live = live;
        if (!live) s.fifo.clear();
    }

    public void setSourceGain(int source, float gain) {
        Source s = source(source);
        if (s != null) s.gain = gain;
    }

    /** A player's block for this source; dropped while the source is off or the bus is stopped. */
    public void write(int source, float[] interleavedStereo, int frames) {
        Source s = source(source);
        if (s != null && s.live && out != null) s.fifo.put(interleavedStereo, frames, false);
    }

    private Source source(int i) { return i >= 0 && i < sources.size() ? sources.get(i) : null; }

    private void mix(float[] block, int frames) {
        java.util.Arrays.fill(block, 0, frames * 2, 0f);
        for (Source s : sources) if (s.live) s.fifo.take(block, frames, s.gain);
    }
}
