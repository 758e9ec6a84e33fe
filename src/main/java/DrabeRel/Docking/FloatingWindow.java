package DrabeRel.Docking;

import DrabeRel.BuildInfo;
import DrabeRel.Main;
import DrabeRel.Utils.SkinnedTitleBar;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The native window a {@link DockablePane} lives in while undocked: a
 * skinned title bar, the shared context menu, and geometry persistence
 * wired to {@link WindowLayoutConfig}. Closing it applies the pane's
 * {@link DockablePane#floatCloseAction() close policy}.
 */
public class FloatingWindow extends JFrame {

    private final DockablePane pane;
    private final JPanel contentHolder;

    public FloatingWindow(DockablePane pane, JComponent content) {
        super(pane.getTitle());
        this.pane = pane;
        setIconImages(DrabeRel.Utils.AppIcon.images());
        SkinnedTitleBar.ResizeMode mode = pane.isResizable()
            ? SkinnedTitleBar.ResizeMode.CORNER_ONLY
            : SkinnedTitleBar.ResizeMode.NONE;
        // Closing is handled by the window listener below, per the pane's
        // close policy.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        JPanel skinnedContent = SkinnedTitleBar.install(
            this, pane.getTitle(), BuildInfo.version, false, mode);

        // The pane's content fills the skinned content panel.
        contentHolder = new JPanel(new java.awt.BorderLayout(0, 0));
        contentHolder.setOpaque(false);
        contentHolder.add(content, java.awt.BorderLayout.CENTER);
        skinnedContent.add(contentHolder, java.awt.BorderLayout.CENTER);

        SkinnedTitleBar.setContextMenu(this, buildContextMenu());

        // The minimize button shades panes that support it; panes that opt
        // out of the button get it hidden.
        if (pane.supportsShade()) SkinnedTitleBar.setMinimizeAction(this, this::toggleShade);
        if (!pane.showMinimizeButton()) SkinnedTitleBar.setMinimizeButtonVisible(this, false);


        // Geometry: saved float bounds → preferred size → pack.
        Dimension pref = pane.getFloatPreferredSize();
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        Rectangle persisted = cfg.getFloatBounds(pane.getKey());
        // Saved sizes are used only for resizable panes and are never below the minimum. Example:
        // saved 150×100 with minimum 200×120 becomes 200×120.
        if (pane.isResizable()) {
            if (persisted != null) {
                setSize(Math.max(persisted.width, pane.getMinFloatSize().width),
                        Math.max(persisted.height, pane.getMinFloatSize().height));
            } else if (pref != null) {
                setSize(pref);
            } else {
                pack();
            }
        } else {
            // Fixed-size panes ignore any saved size; only the saved position is reused.
            setResizable(false);
            if (pref != null) setSize(pref); else pack();
        }
        if (persisted != null) {
            // The saved position is combined with the size just chosen, then clamped. Clamping may
            // also shrink the window.
            Rectangle want = new Rectangle(persisted.x, persisted.y, getWidth(), getHeight());
            Rectangle use = WindowLayoutConfig.clampToVisibleDesktop(want);
            setLocation(use.x, use.y);
            if (use.width != getWidth() || use.height != getHeight()) {
                setSize(use.width, use.height);
            }
        } else {
            // With no saved bounds, the window is centred on screen.
            setLocationRelativeTo(null);
        }

        // Moves and resizes from the title bar snap via WindowSnapController.
        SkinnedTitleBar.setLocationInterceptor(this,
            (w, x, y) -> WindowSnapController.snapLocation(w, x, y));
        SkinnedTitleBar.setBoundsInterceptor(this,
            (w, r) -> WindowSnapController.snapBounds(w, r));

        // These events also fire while the frame is being set up. persistGeometry skips them until
        // the window is visible.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent e)   { persistGeometry(); }
            @Override public void componentResized(ComponentEvent e) { persistGeometry(); }
        });
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // One close policy per pane: QUIT asks to exit the app, HIDE
                // hides the floater, anything else docks all panes back.
                switch (pane.floatCloseAction()) {
                    case QUIT  -> Main.confirmAndExit(FloatingWindow.this);
                    case HIDE  -> pane.hideFloatingWindow();
                    // REDOCK, and any value without its own case, docks every pane back.
                    default    -> DockablePane.setAllDocked(true);
                }
            }
            @Override public void windowOpened(WindowEvent e) {
                // Registered on open and unregistered on close. Closing via dispose in dock() also
                // reaches windowClosed.
                WindowSnapController.register(FloatingWindow.this);
                WindowGroup.register(FloatingWindow.this);
            }
            @Override public void windowClosed(WindowEvent e) {
                // The interceptors are cleared so the closed frame is no longer routed through
                // snapping.
                SkinnedTitleBar.setLocationInterceptor(FloatingWindow.this, null);
                SkinnedTitleBar.setBoundsInterceptor(FloatingWindow.this, null);
                WindowSnapController.unregister(FloatingWindow.this);
                WindowGroup.unregister(FloatingWindow.this);
            }
        });
    }

    /** Removes the content from this window so it can be re-docked. */
    public void detachContent() {
        contentHolder.removeAll();
        contentHolder.revalidate();
        contentHolder.repaint();
    }

    // ==================================================================
    //  Shade (minimize)
    // ==================================================================

    private boolean shaded = false;
    private int preShadeHeight = -1;

    /** Toggle shade for this floater: the content collapses and only the
     *  title bar stays; unshading restores the previous height. */
    public void toggleShade() {
        if (!shaded) {
            // Saved before pack() collapses the frame, so unshading can restore it.
            preShadeHeight = getHeight();
            int w = getWidth();
            contentHolder.setVisible(false);
            shaded = true;
            // Packs with the content hidden to get the title-bar-only height, then restores the
            // old width.
            pack();                          // collapses to the strip
            setSize(w, getHeight());
            Main.setShadeTitleTarget(this);
        } else {
            contentHolder.setVisible(true);
            shaded = false;
            int w = getWidth();
            // If no height was saved, the preferred height with content visible is used instead.
            setSize(w, preShadeHeight > 0 ? preShadeHeight : getPreferredSize().height);
            Main.setShadeTitleTarget(null);
            // The title text is set back to the pane title after the shade title target is
            // cleared.
            SkinnedTitleBar.setTitleText(this, pane.getTitle());
        }
    }

    private void persistGeometry() {
        // Moves and resizes during construction, before the window is shown, are not saved.
        if (!isVisible()) return; // ignore the hidden, unpositioned phase
        Rectangle b = getBounds();
        if (shaded) b.height = preShadeHeight;   // a shaded floater keeps its open height
        WindowLayoutConfig.get().setFloatBounds(pane.getKey(), b);
    }

    // ==================================================================
    //  Shared context menu
    // ==================================================================

    private JPopupMenu buildContextMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                menu.removeAll();
                JMenuItem dock = new JMenuItem("Dock");
                // Dock here always docks every pane, not just this one.
                dock.addActionListener(a -> DockablePane.setAllDocked(true));
                menu.add(dock);
                JCheckBoxMenuItem aot = new JCheckBoxMenuItem("Always on Top", pane.isAlwaysOnTop());
                aot.addActionListener(a -> pane.setAlwaysOnTop(aot.isSelected()));
                menu.add(aot);
                // Whole-app entries from Main.
                Main.populateAppMenu(menu);
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            @Override public void popupMenuCanceled(PopupMenuEvent e) {}
        });
        return menu;
    }
}
