package DrabeRel.Dj;

import DrabeRel.Docking.DockablePane;
import DrabeRel.Skin.SkinTheme;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * The DJ-mode layout: Deck A, the mixer strip in the middle, Deck B — a single
 * dockable pane.
 *
 * The mixer strip refreshes on a timer while visible, so its cue status
 * follows the cue device starting or stopping while the window is open.
 */
public final class DjWorkspaceWindow extends DockablePane {
    public static final String KEY = "dj_workspace";

    private final JPanel root = new JPanel();
    private final DeckPanel panelA;
    private final DeckPanel panelB;
    private final MixerStrip strip;
    private final Timer tick;

    public DjWorkspaceWindow(DeckMixer mixer) {
        SkinTheme sk = SkinTheme.get();
        panelA = new DeckPanel(mixer, mixer.a());
        panelB = new DeckPanel(mixer, mixer.b());
        strip = new MixerStrip(mixer);

        // Both deck columns share the leftover width equally. The middle column is pinned at
        // exactly 240 px, which matches the size MixerStrip sets on itself.
        root.setLayout(new MigLayout("insets 0, fill", "[grow,fill][240!][grow,fill]", "[grow,fill]"));
        root.setBackground(sk.panelBg);
        root.add(panelA, "grow");
        root.add(strip, "growy");
        root.add(panelB, "grow");

        // Refresh the mixer strip twice a second, only while visible
        // (start/stop on hierarchy changes).
        tick = new Timer(500, e -> { if (root.isShowing()) strip.refresh(); });
        tick.setRepeats(true);
        // Hierarchy events fire when showing-state changes, such as docking, floating or hiding.
        // The timer runs only while the root is on screen, so a hidden workspace does no refresh
        // work.
        root.addHierarchyListener(e -> { if (root.isShowing()) tick.start(); else tick.stop(); });
    }

    @Override public String  getKey()            { return KEY; }
    @Override public String  getTitle()          { return "DJ Decks"; }
    @Override public JComponent getContent()     { return root; }
    @Override public boolean isResizable()       { return true; }
    @Override public Dimension getFloatPreferredSize() { return new Dimension(1100, 520); }
    @Override public boolean supportsShade()    { return true; }

    /** Refresh both deck panels and the mixer strip. */
    public void refreshAll() {
        // Unlike the timer, which refreshes only the strip, this also refreshes both deck panels.
        panelA.refresh();
        panelB.refresh();
        strip.refresh();
    }
}
