package DrabeRel.Dj;

import DrabeRel.Config.Knob;
import DrabeRel.Skin.SkinTheme;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The centre column: the headphone-cue control.
 */
public final class MixerStrip extends JPanel {
    private final DeckMixer mixer;
    private final Knob cueMix = new Knob("CUE", 1.0);
    private final JLabel cueState = new JLabel(" ");
    private boolean syncing;

    public MixerStrip(DeckMixer mixer) {
        this.mixer = mixer;
        SkinTheme sk = SkinTheme.get();
        setLayout(new MigLayout("insets 8, fillx", "[grow,fill]", "[][][][][][][]"));
        setBackground(sk.panelBg);
        // The width cap and preferred width match the fixed 240 px column the workspace gives this
        // strip.
        setMaximumSize(new Dimension(240, Integer.MAX_VALUE));
        setPreferredSize(new Dimension(240, 320));

        JLabel hdr = new JLabel("Mixer");
        hdr.setFont(hdr.getFont().deriveFont(Font.BOLD, 13f));
        hdr.setForeground(sk.textActive);
        add(hdr, "wrap 8");

        JLabel cl = new JLabel("Headphone cue"); cl.setForeground(sk.textPrimary);
        cl.setFont(cl.getFont().deriveFont(Font.BOLD, 11f)); add(cl, "wrap 2");
        cueState.setForeground(sk.textDim); cueState.setFont(cueState.getFont().deriveFont(10f));
        add(cueState, "wrap 6");
        // The knob's double value is narrowed to float for the mixer.
        cueMix.setListener(v -> { mixer.setCueMix((float) v); });
        cueMix.setResetValue(1.0);
        JPanel knobRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        knobRow.setBackground(sk.panelBg);
        knobRow.add(cueMix);
        add(knobRow, "wrap");

        // Runs once at build time so the label and knob state are right before the first timer
        // tick.
        refresh();
    }

    /** Pull the current mixer state into the controls + status (cheap). */
    public void refresh() {
        // A missing cue device counts the same as one that is not running.
        boolean up = mixer.cue() != null && mixer.cue().isRunning();
        // The decks' cue taps start at gain 0, so the knob's gain is handed on while the cue runs.
        if (up) mixer.setCueMix((float) cueMix.getValue());
        // Say why the cue is off right in the strip.
        String why = CueDevice.lastError();
        // The stored error is shown only while the cue is down. With the cue running, a leftover
        // error text is ignored.
        if (!up && why != null) {
            cueState.setText("Cue OFF — " + why);
            // Here up is always false, so the knob is always disabled on this path.
            cueMix.setEnabled(up);
            return;
        }
        cueState.setText(up
            ? "Cue running — CUE buttons are live"
            : "No cue device — CUE buttons are disabled");
        cueMix.setEnabled(up);
    }
}
