/*
 * Shows one deck as a Swing column: readouts are pulled from the Deck by refresh, and each control
 * calls a Deck method and then usually refreshes. Every user action except the headphone cue first
 * calls touch, so Auto DJ yields. The syncing flag is the state shared between refresh and the
 * tempo slider's listener; it stops refresh's own slider updates from being taken as user moves.
 * Track loads run on a daemon thread and hand the refresh back to the EDT. The status line shows
 * one refusal reason at a time: sync, then FX, then load.
 */
package DrabeRel.Dj;

import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Config.Knob;
import DrabeRel.Skin.SkinTheme;

import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import net.miginfocom.swing.MigLayout;

/**
 * One deck's column: what is loaded, where it is, its tempo, and the controls
 * that drive the deck through its own public methods. A refused load or sync
 * shows its reason in the status line; any user action while Auto DJ runs makes
 * it yield ({@link AutoDj#onManualTouch}).
 */
public final class DeckPanel extends JPanel {
    private final DeckMixer mixer;
    private final Deck deck;

    private final JLabel title = new JLabel(" ");
    private final JLabel time = new JLabel("0:00 / 0:00");
    private final JLabel bpm = new JLabel("--- BPM");
    private final JLabel tempo = new JLabel("+0.0%");
    private final JLabel status = new JLabel(" ");
    private final JButton play = button(new JButton("Play"));
    private final JToggleButton cue = button(new JToggleButton("CUE"));
    private final JToggleButton sync = button(new JToggleButton("SYNC"));
    private final JToggleButton keyLock = button(new JToggleButton("KEY LOCK"));
    private final JButton range = button(new JButton("±8%"));
    /** Tenths of a percent. */
    private final JSlider tempoSlider = new JSlider(-80, 80, 0);
    private final Knob trim = new Knob("TRIM", 1.0);
    private final Knob bal = new Knob("BAL", 0.5);
    /**
     * Made on first use in choose and then reused, so later dialogs open in the directory last
     * browsed.
     */
    private JFileChooser chooser;
    /** Why the last FX file was refused, or null. */
    private String fxError;
    /** True while refresh sets the controls, so their listeners do not act. */
    private boolean syncing;

    public DeckPanel(DeckMixer mixer, Deck deck) {
        this.mixer = mixer;
        this.deck = deck;
        SkinTheme sk = SkinTheme.get();
        setLayout(new MigLayout("insets 8, fillx", "[grow,fill]", ""));
        setBackground(sk.panelBg);

        JLabel hdr = new JLabel(deck.label());
        hdr.setFont(hdr.getFont().deriveFont(Font.BOLD, 13f));
        hdr.setForeground(sk.textActive);
        add(hdr, "wrap 4");
        title.setForeground(sk.textPrimary);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 12f));
        add(title, "wrap 2");
        for (JLabel l : new JLabel[] { time, bpm, tempo }) {
            l.setForeground(sk.textActive);
            l.setFont(new Font(Font.MONOSPACED, Font.BOLD, 13));
        }
        add(time, "split 3");
        add(bpm);
        add(tempo, "wrap 2");
        status.setForeground(sk.textDim);
        status.setFont(status.getFont().deriveFont(10f));
        add(status, "wrap 6");

        JButton load = button(new JButton("Load…"));
        load.addActionListener(e -> { File f = choose("Load track"); if (f != null) load(f.getPath()); });
        play.addActionListener(e -> {
            touch();
            // Pauses only when the deck is playing and not paused; from stopped or paused it
            // plays.
            if (deck.player().isPlaying() && !deck.player().isPaused()) deck.pause(); else deck.play();
            refresh();
        });
        JButton stop = button(new JButton("Stop"));
        stop.addActionListener(e -> { touch(); deck.stop(); refresh(); });
        JButton next = button(new JButton("Next"));
        next.addActionListener(e -> { touch(); deck.advanceToNext(); });
        // Headphone cue is not heard on the mains, so it is no manual touch.
        cue.addActionListener(e -> deck.setCued(mixer.cue(), cue.isSelected()));
        add(load, "split 5");
        add(play);
        add(stop);
        add(next);
        add(cue, "wrap 6");

        sync.addActionListener(e -> {
            touch();
            // SYNC always takes the opposite deck as its reference: A follows B and B follows A.
            // Deselecting calls commitTempoAndUnsync.
            if (sync.isSelected()) Sync.engage(deck, mixer.deck(deck.id() == Deck.Id.A ? Deck.Id.B : Deck.Id.A));
            else deck.commitTempoAndUnsync();
            refresh();
        });
        keyLock.addActionListener(e -> { touch(); deck.setKeyLock(keyLock.isSelected()); });
        range.addActionListener(e -> {
            touch();
            // Flips between the two ranges: 16 becomes 8, and 8 or any other value becomes 16. The
            // refresh that follows rescales the slider limits to match.
            deck.setTempoRangePercent(deck.tempoRangePercent() == 16 ? 8 : 16);
            refresh();
        });
        add(sync, "split 3");
        add(keyLock);
        add(range, "wrap 6");

        tempoSlider.setOpaque(false);
        tempoSlider.addChangeListener(e -> {
            // refresh sets the slider's value and limits, which fire this listener. Without this
            // guard, each refresh would call touch and write the tempo back to the deck.
            if (syncing) return;
            touch();
            // Slider units are tenths, so 35 sets +3.5%. The label shows the tempo as the deck
            // reports it after the call.
            deck.setTempoPercent(tempoSlider.getValue() / 10.0);
            tempo.setText(String.format("%+.1f%%", deck.tempoPercent()));
        });
        add(tempoSlider, "wrap 6");

        trim.setValueSilent(deck.trim());
        trim.setResetValue(1.0);
        // A trim of 1.0 shows as "100%", and 0.85 as "85%".
        trim.setDisplay(Math.round(deck.trim() * 100) + "%");
        trim.setListener(v -> { touch(); deck.setTrim((float) v); trim.setDisplay(Math.round(v * 100) + "%"); });
        // Maps balance −100…100 onto the knob's 0…1, so −50 gives 0.25 and centre gives the 0.5
        // reset value. The listener inverts this: 0.25·200−100 = −50.
        bal.setValueSilent((deck.balancePercent() + 100) / 200.0);
        bal.setResetValue(0.5);
        bal.setDisplay(balText(deck.balancePercent()));
        bal.setListener(v -> {
            touch();
            deck.setBalancePercent((int) Math.round(v * 200 - 100));
            bal.setDisplay(balText(deck.balancePercent()));
        });
        JButton fx = button(new JButton("FX…"));
        fx.addActionListener(e -> {
            File f = choose("Load JSFX effect");
            if (f == null) return;
            touch();
            // fxError persists until the next FX attempt or track load. refresh shows it unless a
            // sync refusal takes priority.
            fxError = deck.loadEffect(f) ? null : "not a JSFX effect: " + f.getName();
            refresh();
        });
        add(trim, "split 3");
        add(bal);
        add(fx, "wrap");

        // A file dropped anywhere on the column loads like Load….
        setTransferHandler(new TransferHandler() {
            @Override public boolean canImport(TransferSupport s) {
                return s.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
            @Override public boolean importData(TransferSupport s) {
                try {
                    // Only the first dropped file is loaded; the others are ignored, and an empty
                    // list refuses the drop.
                    List<?> files = (List<?>) s.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if (files.isEmpty()) return false;
                    load(((File) files.get(0)).getPath());
                    return true;
                } catch (Exception ex) {
                    System.err.println("[DeckPanel] drop failed: " + ex);
                    return false;
                }
            }
        });
        // An initial refresh makes the new panel show the deck's current state, not the
        // placeholder texts.
        refresh();
    }

    /** Pull the deck's state into the readouts and controls (cheap; on the EDT). */
    public void refresh() {
        // Set inside try/finally, so an exception in a deck getter cannot leave the slider
        // listener disabled.
        syncing = true;
        try {
            String t = deck.loadedTitle();
            title.setText(t == null ? "(empty)" : t);
            time.setText(mss(deck.elapsedSeconds()) + " / " + mss(deck.lengthSeconds()));
            // Looked up each time, so a BPM saved meanwhile shows as SYNC will use it.
            Sync.Grid grid = Sync.gridOf(deck);
            // The analysed BPM at the deck's set tempo (sync's passing phase bend left out).
            bpm.setText(grid.usable()
                    ? String.format("%.1f BPM", grid.bpm * deck.tempoBase()) : "--- BPM");
            tempo.setText(String.format("%+.1f%%", deck.tempoPercent()));
            play.setText(deck.player().isPlaying() && !deck.player().isPaused() ? "Pause" : "Play");
            HeadphoneCueBus c = mixer.cue();
            cue.setEnabled(c != null && c.isRunning());
            cue.setSelected(deck.isCued());
            sync.setSelected(deck.isSynced());
            keyLock.setSelected(deck.isKeyLock());
            int r = deck.tempoRangePercent();
            range.setText("±" + r + "%");
            // Skipped while the user is dragging, so a refresh does not yank the thumb. With r = 8
            // the limits become −80…80.
            if (!tempoSlider.getValueIsAdjusting()) {
                tempoSlider.setMinimum(-r * 10);
                tempoSlider.setMaximum(r * 10);
                tempoSlider.setValue((int) Math.round(deck.tempoPercent() * 10));
            }
            // Only one reason fits, so the order decides which one shows: sync refusal, then FX
            // refusal, then load refusal, else a blank.
            String why = deck.syncError() != null ? "SYNC refused: " + deck.syncError()
                    : fxError != null ? "FX refused: " + fxError
                    : deck.lastError() != null ? "Load refused: " + deck.lastError() : " ";
            status.setText(why);
        } finally {
            syncing = false;
        }
    }

    /** Loads off the EDT (a RAM-backed track decodes first), then shows the result. */
    private void load(String path) {
        touch();
        // A new load drops any earlier FX refusal. The "Loading…" text stays until the refresh
        // queued after deck.load replaces it.
        fxError = null;
        status.setText("Loading " + new File(path).getName() + "…");
        // deck.load may decode first, so it runs here instead of blocking the EDT. The thread is a
        // daemon, so it does not keep the JVM alive. The follow-up refresh goes through
        // invokeLater because Swing components are updated on the EDT.
        Thread t = new Thread(() -> {
            deck.load(path);
            SwingUtilities.invokeLater(this::refresh);
        }, "DeckPanel-" + deck.id() + "-load");
        t.setDaemon(true);
        t.start();
    }

    private void touch() {
        // Every manual control path routes through here so that Auto DJ stops acting on this deck.
        mixer.autoDj().onManualTouch();
    }

    private File choose(String what) {
        if (chooser == null) chooser = new JFileChooser();
        // The title is prefixed with the deck's label so that the two decks' dialogs can be told
        // apart.
        chooser.setDialogTitle(deck.label() + ": " + what);
        return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    private static String mss(int s) {
        // Whole seconds as minutes and padded seconds: 125 gives "2:05".
        return String.format("%d:%02d", s / 60, s % 60);
    }

    private static String balText(int p) {
        // Zero shows "C", and otherwise the side and magnitude: −30 gives "L30" and 45 gives
        // "R45".
        return p == 0 ? "C" : (p < 0 ? "L" : "R") + Math.abs(p);
    }

    private static <B extends AbstractButton> B button(B b) {
        SkinTheme t = SkinTheme.get();
        b.setFocusPainted(false);
        b.setBackground(t.buttonBg);
        b.setForeground(t.textActive);
        b.setFont(new Font("SansSerif", Font.BOLD, 11));
        if (b instanceof JToggleButton) {
            // The look's own "selected" paint ignores the skin, so the state is shown by colour.
            b.setContentAreaFilled(false);
            b.setOpaque(true);
            // refresh's setSelected calls also fire this listener, so the colour follows the
            // deck's state as well as clicks.
            b.addItemListener(e -> b.setBackground(b.isSelected() ? t.accentMid : t.buttonBg));
        }
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(t.buttonBd, 1),
                BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        return b;
    }
}
