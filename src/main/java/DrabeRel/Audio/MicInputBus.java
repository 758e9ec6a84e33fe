package DrabeRel.Audio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import soundcard.SoundCard;

/**
 * The mic inputs: the sound card's input devices as slots (slot id = device index). A slot's
 * device is opened when a strip first reads it and closed when no strip uses it any more.
 * Reads block in real time (44100 Hz stereo).
 */
public final class MicInputBus {

    /** One input: id, "Name — detail" label, and whether it can be opened. */
    public static final class Slot {
        public final int id;
        public final String label;
        public final boolean available;

        Slot(int id, String label, boolean available) {
            this.id = id;
            this.label = label;
            this.available = available;
        }

        @Override public String toString() { return label; }
    }

    private static final MicInputBus INSTANCE = new MicInputBus();

    public static MicInputBus get() { return INSTANCE; }

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile List<Slot> slots;
    /** Open inputs by slot; touched only by the rack's audio thread. */
    private final Map<Integer, SoundCard.Input> open = new HashMap<>();

    private MicInputBus() {
        List<String> names = SoundCard.inputDevices();
        List<Slot> l = new ArrayList<>();
        for (int i = 0; i < names.size(); i++)
            l.add(new Slot(i, names.get(i) + " — input " + (i + 1), true));
        slots = Collections.unmodifiableList(l);
    }

    public List<Slot> slots() { return slots; }

    public void addChangeListener(Runnable r) { listeners.add(r); }

    /**
     * Reads one block of the slot's input into {@code buf} (interleaved stereo), waiting in real
     * time. Returns false, leaving {@code buf} alone, when the slot has no input.
     */
    boolean read(int slot, float[] buf, int frames) {
        SoundCard.Input in = open.get(slot);
        if (in == null) {
            Slot s = null;
            for (Slot x : slots) if (x.id == slot) s = x;
            if (s == null || !s.available) return false;
            try {
                in = SoundCard.openInput(slot, 44100, 2);
            } catch (IOException e) {
                System.err.println("[MicInputBus] could not open " + s.label + ": " + e.getMessage());
                setUnavailable(s, e.getMessage());
                return false;
            }
            open.put(slot, in);
        }
        int n = in.read(buf, frames);
        if (n < frames) java.util.Arrays.fill(buf, Math.max(n, 0) * 2, frames * 2, 0f);
        return true;
    }

    /** Closes every open input whose slot is not in {@code used}. */
    void retain(Set<Integer> used) {
        for (Iterator<Map.Entry<Integer, SoundCard.Input>> it = open.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, SoundCard.Input> e = it.next();
            if (!used.contains(e.getKey())) {
                e.getValue().close();
                it.remove();
            }
        }
    }

    private void setUnavailable(Slot s, String why) {
        List<Slot> l = new ArrayList<>(slots);
        l.set(l.indexOf(s), new Slot(s.id, s.label.replaceFirst(" — .*", "") + " — " + why, false));
        slots = Collections.unmodifiableList(l);
        for (Runnable r : listeners) r.run();
    }
}
