package DrabeRel;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Dj.AutoDj;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Dj.DeckScrollStrip;
import DrabeRel.Dj.DjWorkspaceWindow;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowGroup;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Docking.WindowRegistry;
import DrabeRel.Docking.WindowSnapController;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.AppIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

/**
 * The main window: the wave strip on top, the DJ workspace's docked slot in the middle and the
 * crossfader / Auto DJ bar with the DJ display's preview at the bottom.
 */
public final class MainWindow extends JFrame {
    public DatabaseManager dbm;

    private DeckMixer mixer;
    private DjWorkspaceWindow workspace;
    private final JPanel centre = new JPanel(new BorderLayout());
    private final JSlider fader = new JSlider(0, 1000, 500);
    private final JToggleButton autoDj = new JToggleButton("Auto DJ");
    private final JLabel autoDjState = new JLabel("OFF");
    /** True while the bar is being set from the mixer, so the change is not taken as a user's. */
    private boolean refreshing;
    private volatile BufferedImage preview;
    private final JComponent previewView = new JComponent() {
        @Override protected void paintComponent(Graphics g) {
            BufferedImage img = preview;
            g.setColor(SkinTheme.get().vfdBg);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (img != null) g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
        }
    };

    public MainWindow() {
        super("DJ Console");
        dbm = new DatabaseManager();
        setIconImages(AppIcon.images());
        WindowSnapController.register(this);   // floaters snap to the main window's edges
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { Main.confirmAndExit(MainWindow.this); }
            @Override public void windowIconified(WindowEvent e) { WindowGroup.setIconified(true); }
            @Override public void windowDeiconified(WindowEvent e) { WindowGroup.setIconified(false); }
        });
    }

    /** Builds the wave strip, the DJ workspace's docked slot and the bottom bar. */
    public void buildDj(DeckMixer mixer) {
        this.mixer = mixer;
        SkinTheme sk = SkinTheme.get();
        workspace = new DjWorkspaceWindow(mixer);
        WindowRegistry.register(workspace);
        DockablePane.setLayoutRebuilder(this::rebuildLayout);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(sk.panelBg);
        root.add(new DeckScrollStrip(mixer), BorderLayout.NORTH);
        centre.setBackground(sk.panelBg);
        root.add(centre, BorderLayout.CENTER);
        root.add(buildBar(sk), BorderLayout.SOUTH);
        attachAppMenu(root);
        attachAppMenu(centre);
        setContentPane(root);
        rebuildLayout();
        setSize(1280, 860);
        setLocationRelativeTo(null);
    }

    private JPanel buildBar(SkinTheme sk) {
        JPanel bar = new JPanel(new MigLayout("insets 6", "[][grow,fill][][][][320!]", "[180!]"));
        bar.setBackground(sk.panelBgDark);
        JLabel a = new JLabel("A");
        JLabel b = new JLabel("B");
        a.setForeground(sk.textPrimary);
        b.setForeground(sk.textPrimary);
        autoDjState.setForeground(sk.textDim);
        fader.setOpaque(false);
        fader.setValue(Math.round(mixer.crossfader().position() * 1000f));
        fader.addChangeListener(e -> {
            if (refreshing) return;
            mixer.crossfader().setPosition(fader.getValue() / 1000f);
            mixer.autoDj().onManualTouch();
        });
        autoDj.addActionListener(e -> {
            if (autoDj.isSelected()) mixer.autoDj().arm(); else mixer.autoDj().disarm();
            refreshBar();
        });
        bar.add(a);
        bar.add(fader);
        bar.add(b);
        bar.add(autoDj, "gapleft 16");
        bar.add(autoDjState, "w 110!");
        previewView.setPreferredSize(new Dimension(320, 180));
        bar.add(previewView);
        attachAppMenu(bar);
        return bar;
    }

    /** Right-click shows the whole-app entries. */
    private static void attachAppMenu(JComponent target) {
        JPopupMenu menu = new JPopupMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                menu.removeAll();
                Main.populateAppMenu(menu);
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            @Override public void popupMenuCanceled(PopupMenuEvent e) {}
        });
        target.setComponentPopupMenu(menu);
    }

    /** Re-embeds the workspace's docked slot; the pane hides it while it floats. */
    private void rebuildLayout() {
        centre.removeAll();
        centre.add(workspace.getDockedSlot(), BorderLayout.CENTER);
        centre.revalidate();
        centre.repaint();
    }

    /** Restores the workspace's saved always-on-top and docked state; call once the window shows. */
    public void restoreLayout() {
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        if (cfg.isAlwaysOnTop(DjWorkspaceWindow.KEY)) workspace.setAlwaysOnTop(true);
        if (!cfg.isDocked(DjWorkspaceWindow.KEY)) workspace.undock();
    }

    public DjWorkspaceWindow workspace() { return workspace; }

    /** Pulls the crossfader position and the Auto DJ state into the bar. */
    public void refreshBar() {
        refreshing = true;
        try {
            if (!fader.getValueIsAdjusting()) fader.setValue(Math.round(mixer.crossfader().position() * 1000f));
            AutoDj.State st = mixer.autoDj().state();
            autoDj.setSelected(st != AutoDj.State.OFF);
            autoDjState.setText(st.name());
        } finally {
            refreshing = false;
        }
    }

    /** Shows a frame of the DJ display in the bottom bar's preview. */
    public void setPreview(BufferedImage frame) {
        preview = frame;
        previewView.repaint();
    }
}
