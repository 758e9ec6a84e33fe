/*
 * Builds a panel for editing mic effect strips held by StripRack and a shared tempo held by
 * MicPresetManager. Each strip becomes a small panel with an input selector, five Knobs and a
 * VuMeter; rebuild recreates them all whenever StripRack or MicInputBus report a change, and a 60
 * ms Swing timer copies each strip's input level into its meter. The BPM bar's field, tap button,
 * halve/double buttons, checkboxes and note combo write into MicPresetManager, while refreshBpmUi
 * copies the model back into those widgets and the delay knobs with the refreshing flag set, so
 * that programmatic updates are not written back.
 */
package DrabeRel.Config;

import DrabeRel.Audio.MicInputBus;
import DrabeRel.Audio.MicPresetManager;
import DrabeRel.Audio.MicStrip;
import DrabeRel.Audio.StripRack;
import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Config tab "MIC EFFECTS": per-strip reverb / delay on the mic inputs,
 * and a BPM bar where you set the tempo manually, Tap to it, or let it auto-detect
 * from the song. Strips can auto-sync their echo timing to the BPM.
 *
 * <p>THREADING: knob callbacks fire on the EDT; the live VU timer also runs on the EDT.</p>
 */
public class MicStripsConfigPane extends JPanel {

    /**
     * Delay knobs map 0..1 to 0..2500 ms: a knob at 0.4 means 1000 ms.
     */
    private static final float MAX_DELAY_MS = 2500f;

    private JPanel rack;
    /**
     * Each entry pairs a strip id with its meter; the timer finds the strip by id on every tick,
     * so a meter whose id matches no strip reads 0.
     */
    private final List<Object[]> vuMeters   = new ArrayList<>(); // [Integer stripId, VuMeter]
    /**
     * Delay knob per strip id, refilled by rebuild, so refreshBpmUi can push model-side delay
     * changes into the knobs.
     */
    private final java.util.Map<Integer, Knob> delayKnobs = new java.util.HashMap<>();
    private Timer vuTimer;

    // BPM bar
    private JTextField bpmField;
    private LedDot preLed;
    private JComboBox<String> noteCombo;
    private JCheckBox useBpmCheck;
    private JCheckBox usePresetsCheck;
    /**
     * True only inside refreshBpmUi; the combo, checkbox and field handlers check it, so events
     * caused by setting widgets from the model (e.g. the combo's action event from
     * setSelectedItem) do not write back.
     */
    private boolean refreshing = false;
    /**
     * Tap times in milliseconds; after each tap at most eight are kept.
     */
    private final ArrayList<Long> taps = new ArrayList<>();

    public MicStripsConfigPane() {
        SkinTheme t = SkinTheme.get();
        putClientProperty("qup.noLightTheme", Boolean.TRUE);
        setLayout(new MigLayout("insets 14, gap 8 8", "[grow,fill]", ""));
        setOpaque(true);
        setBackground(t.panelBg);

        JLabel title = new JLabel("MIC EFFECTS");
        title.setFont(new Font("SansSerif", Font.BOLD, 16));
        title.setForeground(t.accentBright);
        add(title, "split 4");

        JButton addBtn = darkButton("+  Add Strip");
        addBtn.addActionListener(e -> {
            java.util.List<MicInputBus.Slot> slots = MicInputBus.get().slots();
            // A new strip takes the first bus slot's id, or -1 when the bus has no slots.
            StripRack.get().addStrip(slots.isEmpty() ? -1 : slots.get(0).id);
            rebuild();
        });
        add(addBtn, "");

        // Saves the current strip settings as the current song's preset.
        JButton savePresetBtn = darkButton("Save Preset");
        savePresetBtn.setToolTipText("Save all strip settings as this song's preset");
        savePresetBtn.addActionListener(e -> MicPresetManager.get().savePresetForCurrentSong());
        add(savePresetBtn, "align right");

        usePresetsCheck = darkCheck("Use presets");
        usePresetsCheck.setToolTipText("Auto-load a song's saved preset when it starts");
        usePresetsCheck.addActionListener(e -> {
            if (!refreshing) MicPresetManager.get().setUsePresets(usePresetsCheck.isSelected());
        });
        add(usePresetsCheck, "align right, wrap");

        JLabel note = new JLabel("<html><span style='color:#8899aa'>Reverb / delay on your mic inputs "
            + "(Input/Outputs). Wet-only — dry stays on the hardware monitor. Lock the echo to the "
            + "song tempo with the BPM bar below.</span></html>");
        add(note, "gapbottom 6, wrap");

        add(buildBpmBar(t), "growx, wrap");

        rack = new JPanel(new MigLayout("insets 0, gap 10", "", "[top]"));
        rack.setOpaque(false);
        add(rack, "growx, wrap");
        add(new JLabel(), "pushy, growy");

        // invokeLater runs the rebuild on the EDT whichever thread reports the change.
        StripRack.get().addChangeListener(() -> SwingUtilities.invokeLater(this::rebuild));
        MicInputBus.get().addChangeListener(() -> SwingUtilities.invokeLater(this::rebuild));
        // Unlike the two listeners above, this one calls refreshBpmUi directly, without
        // invokeLater.
        MicPresetManager.get().setUiListener(this::refreshBpmUi);
        rebuild();
        refreshBpmUi();

        // EDT-driven VU refresh.
        vuTimer = new Timer(60, e -> {
            for (Object[] vm : vuMeters) {
                int id = (Integer) vm[0];
                VuMeter meter = (VuMeter) vm[1];
                float lvl = 0f;
                for (MicStrip s : StripRack.get().strips()) {
                    if (s.getId() == id) { lvl = s.inputLevel(); break; }
                }
                meter.setLevel(lvl);
            }
        });
        vuTimer.start();
    }

    // ── BPM bar ────────────────────────────────────────────────────────────
    private JPanel buildBpmBar(SkinTheme t) {
        JPanel bar = new JPanel(new MigLayout("insets 6, gap 6", "", "[center]"));
        bar.setOpaque(true);
        bar.setBackground(t.panelBgDark);
        bar.setBorder(BorderFactory.createLineBorder(t.panelBorder, 1, true));

        JLabel lbl = new JLabel("BPM");
        lbl.setForeground(t.accentBright);
        lbl.setFont(new Font("SansSerif", Font.BOLD, 12));
        bar.add(lbl);

        bpmField = new JTextField(4);
        bpmField.setBackground(t.buttonBg);
        bpmField.setForeground(t.textActive);
        bpmField.setCaretColor(t.textActive);
        bpmField.setHorizontalAlignment(SwingConstants.CENTER);
        bpmField.setFont(new Font("SansSerif", Font.BOLD, 13));
        bpmField.setBorder(BorderFactory.createLineBorder(t.buttonBd, 1));
        // Commits on Enter and again on focus loss; the unchanged-text check in commitBpmField
        // makes the second commit a no-op.
        bpmField.addActionListener(e -> commitBpmField());
        bpmField.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commitBpmField(); }
        });
        bar.add(bpmField, "w 54!");

        JButton tap = darkButton("Tap");
        tap.setToolTipText("Tap 4+ beats to set the tempo");
        tap.addActionListener(e -> onTap());
        bar.add(tap);

        preLed = new LedDot();   // "preprocessed" indicator — green only when BPM was auto-detected
        preLed.setToolTipText("Green = BPM auto-detected; clears when you tap or edit");
        bar.add(preLed, "w 16!, h 16!");

        JButton save = darkButton("Save");
        save.setToolTipText("Save this BPM to the song");
        save.addActionListener(e -> MicPresetManager.get().saveBpm());
        bar.add(save);

        JButton half = darkButton("÷2");
        half.setToolTipText("Halve the BPM (octave fix)");
        // scaleBpm changes only the model; refreshBpmUi re-reads it so the field shows the new
        // tempo. The ×2 button does the same.
        half.addActionListener(e -> { MicPresetManager.get().scaleBpm(0.5); refreshBpmUi(); });
        bar.add(half);

        JButton dbl = darkButton("×2");
        dbl.setToolTipText("Double the BPM (octave fix)");
        dbl.addActionListener(e -> { MicPresetManager.get().scaleBpm(2.0); refreshBpmUi(); });
        bar.add(dbl, "gapright 14");

        useBpmCheck = darkCheck("Use BPM to set delay");
        useBpmCheck.addActionListener(e -> {
            if (!refreshing) MicPresetManager.get().setUseBpmDelay(useBpmCheck.isSelected());
        });
        bar.add(useBpmCheck);

        // The entries are turned into factors by noteFactor and back by factorNote.
        noteCombo = new JComboBox<>(new String[] { "1/2", "1/4", "1/8" });
        styleCombo(noteCombo, t);
        noteCombo.setToolTipText("Note value the echo lands on");
        noteCombo.addActionListener(e -> {
            if (!refreshing) MicPresetManager.get().setNoteFactor(noteFactor(noteCombo.getSelectedItem()));
        });
        bar.add(noteCombo, "w 62!");
        return bar;
    }

    /**
     * Anything other than "1/2" or "1/8", including a null selection, which String.valueOf turns
     * into "null", counts as 1/4.
     */
    private static double noteFactor(Object sel) {
        String s = String.valueOf(sel);
        if ("1/2".equals(s)) return 2.0;   // one echo per two beats
        if ("1/8".equals(s)) return 0.5;   // eighth notes
        return 1.0;                        // 1/4 — one echo per beat
    }

    /**
     * Thresholds lie between the three factors, so a stored factor that is not exactly 2, 1 or 0.5
     * snaps to the nearest entry: 1.8 shows "1/2", 0.6 "1/8", 1.2 "1/4".
     */
    private static String factorNote(double f) {
        if (f >= 1.75) return "1/2";
        if (f <= 0.75) return "1/8";
        return "1/4";
    }

    private void commitBpmField() {
        // Empty, non-numeric, zero or negative input leaves the BPM unchanged, and so does the
        // BPM as shown, unedited. Accepted values are rounded to one decimal, so 120.46 becomes
        // 120.5.
        if (refreshing) return;
        try {
            String t = bpmField.getText().trim();
            if (t.isEmpty() || t.equals(trimBpm(MicPresetManager.get().getCurrentBpm()))) return;
            double v = Double.parseDouble(t);
            if (v > 0) {
                MicPresetManager.get().setBpmManualEntry(Math.round(v * 10.0) / 10.0);
                refreshBpmUi();
            }
        } catch (NumberFormatException ignore) { /* ignore bad input */ }
    }

    /**
     * Averages the intervals from the first kept tap to the latest: taps at 0, 500, 1000 and 1500
     * ms span 1500 ms over 3 intervals, i.e. 500 ms each, giving 60000 / 500 = 120 BPM. A BPM is
     * set from the second tap on. A gap over 2000 ms starts a fresh sequence, and results outside
     * 40..240 are dropped.
     */
    private void onTap() {
        long now = System.currentTimeMillis();
        if (!taps.isEmpty() && now - taps.get(taps.size() - 1) > 2000) taps.clear();
        taps.add(now);
        if (taps.size() >= 2) {
            long span = taps.get(taps.size() - 1) - taps.get(0);
            double avg = span / (double) (taps.size() - 1);
            // Guards the division when all kept taps fall in the same millisecond.
            if (avg > 0) {
                double bpm = 60000.0 / avg;
                if (bpm >= 40 && bpm <= 240) {
                    MicPresetManager.get().setBpmManualEntry(Math.round(bpm * 10.0) / 10.0);
                    refreshBpmUi();
                }
            }
        }
        // Removal happens after the calculation, so up to nine taps (eight intervals) feed each
        // average.
        if (taps.size() > 8) taps.remove(0);
    }

    /** Sync the BPM bar widgets + every delay knob to the live model. */
    private void refreshBpmUi() {
        if (bpmField == null) return;                         // not built yet
        refreshing = true;
        try {
            MicPresetManager m = MicPresetManager.get();
            double bpm = m.getCurrentBpm();
            // A BPM of zero or less shows an empty field and keeps the LED off; the LED is lit
            // only for a positive, auto-detected BPM.
            bpmField.setText(bpm > 0 ? trimBpm(bpm) : "");
            preLed.setOn(bpm > 0 && m.isBpmAuto());
            useBpmCheck.setSelected(m.isUseBpmDelay());
            usePresetsCheck.setSelected(m.isUsePresets());
            noteCombo.setSelectedItem(factorNote(m.getNoteFactor()));
            for (MicStrip s : StripRack.get().strips()) {
                Knob k = delayKnobs.get(s.getId());
                if (k != null) {
                    // setValueSilent keeps the knob's listener from writing the delay back and
                    // persisting it; the text needs its own update because setValueSilent leaves
                    // it alone. A 1250 ms delay sets the knob to 0.5 and shows "1250ms".
                    k.setValueSilent(s.getDelayMs() / MAX_DELAY_MS);
                    k.setDisplay((int) s.getDelayMs() + "ms");
                }
            }
        } finally { refreshing = false; }
    }

    /**
     * Whole numbers drop the decimal part; others round to one decimal: 120.0 gives "120", 120.46
     * gives "120.5", and 119.96 gives "120.0".
     */
    private static String trimBpm(double b) {
        return b == Math.floor(b) ? Integer.toString((int) b) : String.valueOf(Math.round(b * 10.0) / 10.0);
    }

    // ── Strip rack ─────────────────────────────────────────────────────────
    private void rebuild() {
        if (rack == null) return;   // not built yet
        // Meters and delay knobs are cleared along with the components, so the timer and
        // refreshBpmUi only touch widgets that are still shown.
        rack.removeAll();
        vuMeters.clear();
        delayKnobs.clear();

        java.util.List<MicStrip> strips = StripRack.get().strips();
        if (strips.isEmpty()) {
            JLabel empty = new JLabel("No strips. Click “Add Strip”.");
            empty.setForeground(SkinTheme.get().textDim);
            rack.add(empty);
        }
        for (MicStrip s : strips) rack.add(buildStrip(s), "top");
        rack.revalidate();
        rack.repaint();
        refreshBpmUi();   // populate per-strip delay knobs with the current values
    }

    private JPanel buildStrip(MicStrip strip) {
        SkinTheme t = SkinTheme.get();
        // Two fixed 66 px columns match the Knob's preferred width; "wrap 2" lays the knobs out
        // two per row.
        JPanel p = new JPanel(new MigLayout("insets 8, gap 6 4, wrap 2", "[66!][66!]", ""));
        p.setOpaque(true);
        p.setBackground(t.panelBgDark);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(t.panelBorder, 1, true),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        JLabel name = new JLabel(strip.getLabel());
        name.setFont(new Font("SansSerif", Font.BOLD, 11));
        name.setForeground(t.textActive);
        // The name and the remove button share the first row.
        p.add(name, "span 2, split 2, growx");
        JButton rm = darkButton("✕");
        rm.setMargin(new java.awt.Insets(0, 4, 0, 4));
        int id = strip.getId();
        rm.addActionListener(e -> { StripRack.get().removeStrip(id); rebuild(); });
        p.add(rm, "align right, wrap");

        // input source from the bus; the shown label is cut at the first " — "
        JComboBox<MicInputBus.Slot> inCombo = new JComboBox<>();
        for (MicInputBus.Slot sl : MicInputBus.get().slots()) inCombo.addItem(sl);
        styleCombo(inCombo, t);
        inCombo.setRenderer(new DefaultListCellRenderer() {
            @Override public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean foc) {
                super.getListCellRendererComponent(l, v, i, sel, foc);
                if (v instanceof MicInputBus.Slot sl)
                    setText(sl.label.replaceFirst(" — .*", "") + (sl.available ? "" : " (n/a)"));
                setBackground(sel ? t.accentMid : t.buttonBg);
                setForeground(t.textActive);
                return this;
            }
        });
        // Selection is set before the action listener is added, so restoring it neither changes
        // the strip nor persists; if no slot matches, the combo keeps its default first item.
        for (int i = 0; i < inCombo.getItemCount(); i++)
            if (inCombo.getItemAt(i).id == strip.getInputSlot()) inCombo.setSelectedIndex(i);
        inCombo.addActionListener(e -> {
            Object sel = inCombo.getSelectedItem();
            if (sel instanceof MicInputBus.Slot) {
                strip.setInputSlot(((MicInputBus.Slot) sel).id);
                // Each change of input is persisted right away, like every knob change below.
                StripRack.get().persist();
            }
        });
        p.add(inCombo, "span 2, growx, gapbottom 4, wrap");

        // five knobs: wet, delay, feedback, reverb, size
        addKnob(p, "WET", strip.getWet(), v -> { strip.setWet((float) v); StripRack.get().persist(); },
                v -> pct(v));
        // The delay display shows milliseconds rather than a percentage: 0.5 reads "1250ms".
        Knob delay = addKnob(p, "DELAY", strip.getDelayMs() / MAX_DELAY_MS,
                v -> { strip.setDelayMs((float) (v * MAX_DELAY_MS)); StripRack.get().persist(); },
                v -> (int) (v * MAX_DELAY_MS) + "ms");
        delayKnobs.put(id, delay);   // tracked so refreshBpmUi can resync it
        // Feedback 0..0.9 maps to the full knob range: a feedback of 0.45 sets the knob to 0.5 and
        // shows "50%", a percentage of the knob, not of the feedback value.
        addKnob(p, "FDBK", strip.getDelayFb() / 0.9,
                v -> { strip.setDelayFb((float) (v * 0.9)); StripRack.get().persist(); },
                v -> pct(v));
        addKnob(p, "REVERB", strip.getReverbMix(), v -> { strip.setReverbMix((float) v); StripRack.get().persist(); }, v -> pct(v));
        addKnob(p, "SIZE", strip.getReverbSize(), v -> { strip.setReverbSize((float) v); StripRack.get().persist(); }, v -> pct(v));

        // VU meter for visual "audio activity" feedback. The component renders itself
        // via paintComponent reading an in-instance level value (set by the EDT timer).
        VuMeter vu = new VuMeter();
        p.add(vu, "w 30!, h 92!");
        // The id, not the strip object, is stored; the timer looks the strip up again each tick.
        vuMeters.add(new Object[] { id, vu });
        return p;
    }

    private Knob addKnob(JPanel p, String label, double init,
                         DoubleSetter setter, DoubleFmt fmt) {
        Knob k = new Knob(label, init);
        k.setDisplay(fmt.fmt(init));
        // The listener writes to the model first and then updates the text; Knob.setValue repaints
        // after the listener returns.
        k.setListener(v -> { setter.set(v); k.setDisplay(fmt.fmt(v)); });
        p.add(k);
        return k;
    }

    private interface DoubleSetter { void set(double v); }
    private interface DoubleFmt { String fmt(double v); }

    /**
     * Rounds to whole percent: 0.256 gives "26%".
     */
    private static String pct(double v) { return Math.round(v * 100) + "%"; }

    private void styleCombo(JComboBox<?> c, SkinTheme t) {
        c.setBackground(t.buttonBg);
        c.setForeground(t.textActive);
        c.setFont(new Font("SansSerif", Font.PLAIN, 10));
    }

    private JButton darkButton(String text) {
        SkinTheme t = SkinTheme.get();
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setBackground(t.buttonBg);
        b.setForeground(t.textActive);
        b.setFont(new Font("SansSerif", Font.BOLD, 11));
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(t.buttonBd, 1),
                BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        return b;
    }

    private JCheckBox darkCheck(String text) {
        SkinTheme t = SkinTheme.get();
        JCheckBox cb = new JCheckBox(text);
        cb.setOpaque(false);
        cb.setForeground(t.textPrimary);
        cb.setFont(new Font("SansSerif", Font.PLAIN, 11));
        cb.setFocusPainted(false);
        return cb;
    }

    /** Round pre-processed-BPM indicator: green when the BPM was auto-detected, dark otherwise. */
    private static final class LedDot extends JComponent {
        private boolean on = false;
        /**
         * Repaints only when the state actually changes.
         */
        void setOn(boolean b) { if (b != on) { on = b; repaint(); } }
        @Override protected void paintComponent(Graphics g) {
            SkinTheme t = SkinTheme.get();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Diameter is the shorter side minus 2 so the outline is not clipped: a 16x16 LED
            // draws a 14 px dot.
            int d = Math.min(getWidth(), getHeight()) - 2;
            int x = (getWidth() - d) / 2, y = (getHeight() - d) / 2;
            g2.setColor(on ? new Color(0x33, 0xDD, 0x55) : new Color(0x20, 0x30, 0x20));
            g2.fillOval(x, y, d, d);
            g2.setColor(t.panelBorder);
            g2.drawOval(x, y, d, d);
            g2.dispose();
        }
    }

    /** Vertical segmented VU meter. Owns its level (0..1).
     *  setLevel from the EDT sampler, repaint(). */
    private static final class VuMeter extends JComponent {
        /**
         * Volatile so a level written outside the EDT is seen by paintComponent.
         */
        private volatile float level = 0f;
        VuMeter() { setOpaque(false); }
        void setLevel(float l) { level = (l < 0f) ? 0f : (l > 1f ? 1f : l); repaint(); }
        @Override protected void paintComponent(Graphics g) {
            SkinTheme t = SkinTheme.get();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            g2.setColor(t.vfdBg);
            g2.fillRoundRect(0, 0, w, h, 6, 6);
            // Segmented bar — drawn bottom-up.
            int segs = 14;
            int gap = 2;
            // Fourteen segments with 2 px gaps share the height left after a 3 px margin at top
            // and bottom: at 92 px, (92 - 6 - 26) / 14 = 4 px each.
            int sh = (h - 6 - gap * (segs - 1)) / segs;
            // Rounded to whole segments: a level of 0.5 lights 7, and anything below about 0.036
            // lights none.
            int lit = Math.round(level * segs);
            for (int i = 0; i < segs; i++) {
                // Index 0 is the bottom segment: its y is 3 + 13 * (sh + gap).
                int y = 3 + (segs - 1 - i) * (sh + gap);
                boolean on = i < lit;
                Color c;
                // The top two segments are red and the next three yellow when lit; the lower nine
                // use the accent colour. Unlit segments use the border colour.
                if (i >= segs - 2)          c = on ? new Color(0xFF, 0x55, 0x44) : t.panelBorder;  // hot
                else if (i >= segs - 5)     c = on ? new Color(0xE0, 0xC0, 0x40) : t.panelBorder;  // warm
                else                        c = on ? t.accentBright       : t.panelBorder;
                g2.setColor(c);
                g2.fillRoundRect(4, y, w - 8, sh, 2, 2);
            }
            g2.setColor(t.panelBorder);
            g2.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
            g2.dispose();
        }
    }
}
