package DrabeRel.Audio;

import DrabeRel.Database.TrackAnalysisDatabase;
import DrabeRel.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * The BPM bar's model and the per-song mic presets. The start's timer tells it the song playing
 * now; its BPM comes from the track analysis (auto) until you type, tap or scale it. With "Use
 * BPM to set delay" each strip's delay is noteFactor x one beat. A preset is every strip's
 * settings saved for one song, loaded when that song starts while "Use presets" is on.
 * Settings and presets persist in data/config/mic_presets.properties.
 */
public final class MicPresetManager {

    private static final String FILE = "data/config/mic_presets.properties";
    private static MicPresetManager instance;

    public static synchronized MicPresetManager get() {
        if (instance == null) instance = new MicPresetManager();
        return instance;
    }

    private final Properties props = new Properties();
    private String currentSong;
    private double currentBpm;
    private boolean bpmAuto;
    private boolean useBpmDelay;
    private double noteFactor = 1.0;
    private boolean usePresets;
    private Runnable uiListener;

    MicPresetManager() {
        File f = Main.appFile(FILE);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            } catch (Exception e) {
                System.err.println("[MicPresetManager] could not read " + f + ": " + e.getMessage());
            }
        }
        useBpmDelay = Boolean.parseBoolean(props.getProperty("useBpmDelay"));
        usePresets = Boolean.parseBoolean(props.getProperty("usePresets"));
        try {
            noteFactor = Double.parseDouble(props.getProperty("noteFactor", "1.0"));
        } catch (NumberFormatException e) {
            noteFactor = 1.0;
        }
    }

    /**
     * The song playing now (null when nothing plays). A new song takes its BPM from the track
     * analysis and, with "Use presets" on, loads its preset. While the song has no BPM yet, each
     * call looks again, so a BPM analysed after the start still arrives.
     */
    public synchronized void setCurrentSong(String path) {
        boolean same = Objects.equals(path, currentSong);
        if (same && (path == null || currentBpm > 0)) return;
        currentSong = path;
        TrackAnalysis.Result analysis = path == null ? null : TrackAnalysis.forPath(path);
        double bpm = analysis == null ? 0 : analysis.bpm;
        if (same && bpm <= 0) return;
        currentBpm = Math.max(bpm, 0);
        bpmAuto = bpm > 0 && !analysis.manual;
        if (!same && usePresets && path != null) {
            String preset = props.getProperty(presetKey(path));
            if (preset != null) {
                StripRack.get().restore(preset);
                System.out.println("[MicPresetManager] preset loaded for " + path);
            }
        }
        if (useBpmDelay) applyBpmDelay();
        tellUi();
    }

    public void setUiListener(Runnable r) { uiListener = r; }

    public synchronized double getCurrentBpm() { return currentBpm; }

    public synchronized boolean isBpmAuto() { return bpmAuto; }

    /** A typed or tapped BPM: no longer auto. */
    public synchronized void setBpmManualEntry(double bpm) {
        if (bpm <= 0) return;
        currentBpm = bpm;
        bpmAuto = false;
        if (useBpmDelay) applyBpmDelay();
    }

    /** ÷2 / ×2 octave fix. */
    public synchronized void scaleBpm(double f) {
        if (currentBpm <= 0) return;
        setBpmManualEntry(currentBpm * f);
    }

    /** Saves the BPM to the playing song as a manual BPM. */
    public synchronized void saveBpm() {
        if (currentSong == null || currentBpm <= 0) {
            System.out.println("[MicPresetManager] no song or BPM to save");
            return;
        }
        if (TrackAnalysisDatabase.get().setBpmManual(currentSong, currentBpm))
            System.out.println("[MicPresetManager] BPM " + currentBpm + " saved to " + currentSong);
    }

    public synchronized boolean isUseBpmDelay() { return useBpmDelay; }

    public synchronized void setUseBpmDelay(boolean b) {
        useBpmDelay = b;
        save();
        if (b) applyBpmDelay();
    }

    public synchronized double getNoteFactor() { return noteFactor; }

    public synchronized void setNoteFactor(double f) {
        noteFactor = f;
        save();
        if (useBpmDelay) applyBpmDelay();
    }

    public synchronized boolean isUsePresets() { return usePresets; }

    public synchronized void setUsePresets(boolean b) {
        usePresets = b;
        save();
    }

    /** Saves every strip's settings as the playing song's preset. */
    public synchronized void savePresetForCurrentSong() {
        String key = currentSong == null ? null : presetKey(currentSong);
        if (key == null) {
            System.out.println("[MicPresetManager] no song playing: preset not saved");
            return;
        }
        props.setProperty(key, StripRack.get().snapshot());
        save();
        System.out.println("[MicPresetManager] preset saved for " + currentSong);
    }

    /** Sets each strip's delay to noteFactor beats (clamped to the delay range). */
    private void applyBpmDelay() {
        if (currentBpm <= 0) return;
        float ms = (float) (noteFactor * 60000.0 / currentBpm);
        for (MicStrip s : StripRack.get().strips()) s.setDelayMs(ms);
        StripRack.get().persist();
        tellUi();
    }

    private void tellUi() {
        Runnable r = uiListener;
        if (r != null) SwingUtilities.invokeLater(r);
    }

    private static String presetKey(String path) {
        String k = TrackAnalysisDatabase.key(path);
        return k == null ? null : "preset." + k;
    }

    private void save() {
        props.setProperty("useBpmDelay", Boolean.toString(useBpmDelay));
        props.setProperty("usePresets", Boolean.toString(usePresets));
        props.setProperty("noteFactor", Double.toString(noteFactor));
        File f = Main.appFile(FILE);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "Mic effects: BPM bar settings and per-song presets");
        } catch (Exception e) {
            System.err.println("[MicPresetManager] could not write " + f + ": " + e.getMessage());
        }
    }
}
