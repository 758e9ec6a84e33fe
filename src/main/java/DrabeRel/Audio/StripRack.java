package DrabeRel.Audio;

import DrabeRel.Main;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The mic effect strips. Each strip reads its input slot; the strips' wet outputs are summed onto
 * one mains strip input by a single audio thread, which runs while there are strips. The strips
 * and their settings persist in data/config/mic_strips.txt, one strip a line:
 * {@code id,inputSlot,wet,delayMs,delayFb,reverbMix,reverbSize}.
 */
public final class StripRack {

    private static final String FILE = "data/config/mic_strips.txt";
    private static final int BLOCK = 512;
    private static StripRack instance;

    public static synchronized StripRack get() {
        if (instance == null) {
            instance = new StripRack();
            Thread t = new Thread(instance::run, "MicStripRack");
            t.setDaemon(true);
            t.start();
        }
        return instance;
    }

    private final List<MicStrip> strips = new CopyOnWriteArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** A rack holding the persisted strips; only {@link #get()}'s rack runs audio. */
    StripRack() {
        try {
            File f = Main.appFile(FILE);
            if (f.exists()) setStrips(String.join(";", Files.readAllLines(f.toPath())));
        } catch (Exception e) {
            System.err.println("[StripRack] could not read " + FILE + ": " + e.getMessage());
        }
    }

    public List<MicStrip> strips() { return new ArrayList<>(strips); }

    public MicStrip addStrip(int inputSlot) {
        int id = 1;
        for (MicStrip s : strips) id = Math.max(id, s.getId() + 1);
        MicStrip s = new MicStrip(id, inputSlot);
        strips.add(s);
        changed();
        return s;
    }

    public void removeStrip(int id) {
        strips.removeIf(s -> s.getId() == id);
        changed();
    }

    /** Writes every strip's settings to data/config/mic_strips.txt. */
    public void persist() {
        File f = Main.appFile(FILE);
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), List.of(snapshot().split(";")));
        } catch (Exception e) {
            System.err.println("[StripRack] could not write " + f + ": " + e.getMessage());
        }
    }

    public void addChangeListener(Runnable r) { listeners.add(r); }

    /** All strips' settings as one string (strips separated by ';'). */
    String snapshot() {
        StringBuilder b = new StringBuilder();
        for (MicStrip s : strips) {
            if (b.length() > 0) b.append(';');
            b.append(s.getId()).append(',').append(s.getInputSlot()).append(',').append(s.getWet())
             .append(',').append(s.getDelayMs()).append(',').append(s.getDelayFb())
             .append(',').append(s.getReverbMix()).append(',').append(s.getReverbSize());
        }
        return b.toString();
    }

    /** Replaces the strips with those of a {@link #snapshot()}, persists them and tells the listeners. */
    void restore(String snapshot) {
        setStrips(snapshot);
        changed();
    }

    private void setStrips(String snapshot) {
        List<MicStrip> l = new ArrayList<>();
        for (String line : snapshot.split(";")) {
            String[] v = line.trim().split(",");
            if (v.length != 7) continue;
            try {
                MicStrip s = new MicStrip(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
                s.setWet(Float.parseFloat(v[2]));
                s.setDelayMs(Float.parseFloat(v[3]));
                s.setDelayFb(Float.parseFloat(v[4]));
                s.setReverbMix(Float.parseFloat(v[5]));
                s.setReverbSize(Float.parseFloat(v[6]));
                l.add(s);
            } catch (NumberFormatException e) {
                System.err.println("[StripRack] bad strip line skipped: " + line);
            }
        }
        List<MicStrip> old = strips();
        strips.addAll(l);
        strips.removeAll(old);
    }

    private void changed() {
        persist();
        synchronized (this) { notifyAll(); }
        for (Runnable r : listeners) r.run();
    }

    /** The audio thread: reads each used input once per block, sums the strips' wet outputs to the mains. */
    private void run() {
        float[] mix = new float[BLOCK * 2];
        Map<Integer, float[]> bufs = new HashMap<>();
        Map<Integer, float[]> ins = new HashMap<>();
        int mains = -1;
        while (true) {
            List<MicStrip> now = strips();
            if (now.isEmpty()) {
                MicInputBus.get().retain(java.util.Set.of());
                if (mains >= 0) MainsAsioBus.get().unregisterStripInput(mains);
                mains = -1;
                synchronized (this) {
                    while (strips.isEmpty()) {
                        try { wait(); } catch (InterruptedException e) { return; }
                    }
                }
                continue;
            }
            if (mains < 0) mains = MainsAsioBus.get().registerStripInput();
            ins.clear();
            for (MicStrip s : now) {
                int slot = s.getInputSlot();
                if (ins.containsKey(slot)) continue;
                float[] b = bufs.computeIfAbsent(slot, k -> new float[BLOCK * 2]);
                ins.put(slot, MicInputBus.get().read(slot, b, BLOCK) ? b : null);
            }
            MicInputBus.get().retain(ins.keySet());
            java.util.Arrays.fill(mix, 0f);
            for (MicStrip s : now) s.process(ins.get(s.getInputSlot()), mix, BLOCK);
            if (mains >= 0) MainsAsioBus.get().write(mains, mix, BLOCK);
            // Nothing paced this block (no input read, no mains input): wait one block's time.
            if (mains < 0 && ins.values().stream().allMatch(b -> b == null)) {
                try { Thread.sleep(BLOCK * 1000L / PortAudioOutput.RATE); } catch (InterruptedException e) { return; }
            }
        }
    }
}
