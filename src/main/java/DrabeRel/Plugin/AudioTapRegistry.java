package DrabeRel.Plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ObjIntConsumer;

/** The plugins' audio taps: each is handed every mixed mains block. */
public final class AudioTapRegistry {

    private static final List<ObjIntConsumer<float[]>> taps = new CopyOnWriteArrayList<ObjIntConsumer<float[]>>();

    private AudioTapRegistry() {
    }

    static void add(ObjIntConsumer<float[]> tap) {
        if (tap != null) taps.add(tap);
    }

    /** Called by the mains bus on its thread for every mixed block (interleaved stereo). */
    public static void deliver(float[] interleavedStereo, int frames) {
        for (ObjIntConsumer<float[]> tap : taps) {
            // A failing tap is dropped so it cannot stall or flood the audio thread.
            try {
                tap.accept(interleavedStereo, frames);
            } catch (Throwable t) {
                taps.remove(tap);
                System.err.println("[AudioTapRegistry] tap removed after it threw: " + t);
            }
        }
    }

    /** Detaches every tap. */
    public static void clear() {
        taps.clear();
    }
}
