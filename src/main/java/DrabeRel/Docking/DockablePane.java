package DrabeRel.Docking;

import DrabeRel.Main;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

/**
 * A workspace pane that can be docked into the main window or floated as
 * its own OS window.
 *
 * <h2>Contract</h2>
 * A subclass owns a stable {@link #getContent content component} (built
 * once, reused across dock/undock) and describes itself via
 * {@link #getKey()} (the WindowLayoutConfig key), {@link #getTitle()} and
 * sizing hints. The dock/undock mechanics, the floating window (skinned,
 * context menu, geometry persistence) and the "Always on Top" flag are
 * handled here — subclasses only build the content.
 */
public abstract class DockablePane {

    // ==================================================================
    //  Identity (subclass surface)
    // ==================================================================

    /** Stable WindowLayoutConfig key, e.g. "library". Never change once shipped. */
    public abstract String getKey();

    /** Title shown in the floating window's title bar. */
    public abstract String getTitle();

    /** The content component — same instance every dock/undock. */
    public abstract JComponent getContent();

    /** Whether the floating window may be resized by the user. */
    public abstract boolean isResizable();

    /** Preferred floating-window size; null lets it pack around the content. */
    public abstract Dimension getFloatPreferredSize();

    /** Minimum floating-window size (defaults to a small sane bound). */
    public Dimension getMinFloatSize() { return new Dimension(200, 120); }

    /** Whether this pane is an anchor that never floats; false by default. */
    public boolean isAnchor() { return false; }

    // ==================================================================
    //  State
    // ==================================================================

    protected boolean docked = true;
    protected boolean alwaysOnTop = false;

    /**
     * Built once and then reused. Layout rebuilds re-embed this same panel.
     */
    private JPanel dockedSlot;        // lazily created slot in the main window
    /**
     * Non-null only between undock() and dock(). A hidden floater still counts as non-null.
     */
    private FloatingWindow floater;   // null while docked

    public final boolean isDocked()        { return docked; }
    public final boolean isAlwaysOnTop()   { return alwaysOnTop; }
    public final FloatingWindow getFloatingWindow() { return floater; }

    /**
     * The component the main layout embeds. Returns a stable slot panel
     * with a {@link DockedTitleStrip} pinned to its top, with
     * {@link #getContent()} in the fill area. Layout builders must use this
     * slot — never {@link #getContent()} directly.
     */
    public final JPanel getDockedSlot() {
        if (dockedSlot == null) {
            // Dock content follows the pane's resize policy: resizable panes
            // grow to fill the slot, non-resizable ones sit centered.
            dockedSlot = new JPanel(new MigLayout(
                "insets 0, gap 0, fillx, filly", "[grow,fill]", "[pref!][grow,fill]"));
            dockedSlot.add(new DockedTitleStrip(this), "growx, wrap");
            // A pane that starts undocked leaves its content out of the slot, because that content
            // belongs in its floater.
            if (docked) dockedSlot.add(getContent(), contentConstraint());
            // The slot stays hidden while floating, so the main layout shows no empty title strip.
            dockedSlot.setVisible(docked);
        }
        return dockedSlot;
    }

    /** Dock-content constraints per the pane's resize policy. */
    private String contentConstraint() {
        // Resizable content fills the slot. Fixed-size content keeps its preferred width and is
        // centred.
        return isResizable() ? "grow" : "growy, align center";
    }

    // ==================================================================
    //  Dock / undock transitions
    // ==================================================================

    /** Move the content into the docked slot and close the floating window. */
    public final void dock() {
        // Calling this while already docked is a no-op: no layout work, config write or rebuild.
        if (docked) return;
        docked = true;
        JComponent content = getContent();
        if (floater != null) {
            // Detached before the frame is disposed, so the content leaves the floater intact and
            // can be re-added below.
            floater.detachContent();
            floater.setVisible(false);
            floater.dispose();
            // Cleared so isWindowShowing and the floater-only verbs stop acting on a disposed
            // frame.
            floater = null;
        }
        JPanel slot = getDockedSlot();
        slot.add(content, contentConstraint());
        slot.setVisible(true);
        // Repaint the slot and whatever window owns it.
        slot.revalidate();
        slot.repaint();
        Window ancestor = SwingUtilities.getWindowAncestor(slot);
        if (ancestor != null) { ancestor.revalidate(); ancestor.repaint(); }
        onDocked();
        // Written only after the move succeeds, so the saved state follows the real one.
        WindowLayoutConfig.get().setDocked(getKey(), true);

        // A bulk transition rebuilds the layout once at the end instead.
        if (!bulkDocking) triggerLayoutRebuild();
    }

    /** Hide the docked slot and open the floating window. */
    public final void undock() {
        if (!docked) return;
        docked = false;
        JComponent content = getContent();
        if (dockedSlot != null) {
            dockedSlot.remove(content);
            dockedSlot.setVisible(false);
            dockedSlot.revalidate();
            dockedSlot.repaint();
        }
        // Every undock builds a fresh frame. Its size and position come from the saved float
        // bounds, not from a previous floater.
        floater = new FloatingWindow(this, content);
        // The always-on-top choice survives dock/undock cycles because it lives on the pane.
        floater.setAlwaysOnTop(alwaysOnTop);
        floater.setVisible(true);
        // Rebuild the layout like dock() does, guarded so the bulk-undock
        // loop triggers one rebuild, not one per pane.
        Window ancestor = dockedSlot != null
            ? SwingUtilities.getWindowAncestor(dockedSlot) : null;
        if (ancestor != null) { ancestor.revalidate(); ancestor.repaint(); }
        onUndocked();
        WindowLayoutConfig.get().setDocked(getKey(), false);
        if (!bulkDocking) triggerLayoutRebuild();
    }

    /** Toggle — moves every pane to the opposite of this pane's state. */
    public final void toggleDocked() {
        // This flips every registered pane based on this pane's state, so mixed states all end up
        // matching the flipped value.
        setAllDocked(!docked);
    }

    /** Dock/undock EVERY registered pane at once, with a single layout
     *  rebuild at the end. */
    public static void setAllDocked(boolean dockAll) {
        // A nested call during a bulk transition is dropped. The outer loop already moves every
        // pane.
        if (bulkDocking) return;                  // ignore re-entrance from float close
        bulkDocking = true;
        boolean changed = false;
        try {
            for (DockablePane p : WindowRegistry.all()) {
                // Panes already in the target state are left alone. If none move, no rebuild runs.
                if (p.docked != dockAll) {
                    if (dockAll) p.dock(); else p.undock();
                    changed = true;
                }
            }
        } finally {
            // The flag is cleared even when a dock or undock throws, so later calls are not all
            // ignored.
            bulkDocking = false;
        }
        // This runs after the flag is cleared. If a pane threw, the exception propagates and no
        // rebuild happens.
        if (changed) triggerLayoutRebuild();   // ONE rebuild for the whole transition
    }

    // ==================================================================
    //  Window-management policy
    // ==================================================================

    /** What closing this pane's floater means. REDOCK = dock all panes back into
     *  the main window; HIDE = hide the floater and keep the pane around;
     *  QUIT = ask to exit the whole app. */
    public enum FloatClose { REDOCK, HIDE, QUIT }

    /** The policy a floater's window-close X applies; subclasses override. */
    public FloatClose floatCloseAction() { return FloatClose.REDOCK; }

    /** Whether this pane offers the shade (collapse-to-titlebar) on the
     *  minimize button. Default: no shade. */
    public boolean supportsShade() { return false; }

    /** Whether the titlebar's minimize button is offered at all. */
    public boolean showMinimizeButton() { return true; }

    /** Close verb: hide the floater and keep the pane around for re-display. */
    public final void hideFloatingWindow() {
        // No-op while docked, since there is no floater.
        if (floater != null) floater.setVisible(false);
    }

    /** Re-show a hidden floater. */
    public final void showFloatingWindow() {
        if (floater != null) { floater.setVisible(true); floater.toFront(); }
    }

    /** Whether this pane's window is on screen — either docked in the main window,
     *  or its floater visible. */
    public final boolean isWindowShowing() {
        // A docked pane counts as showing whether or not the main window itself is visible.
        return docked || (floater != null && floater.isVisible());
    }

    /**
     * Set "Always on Top": applied to the floater if there is one, and
     * persisted in WindowLayoutConfig.
     */
    public final void setAlwaysOnTop(boolean on) {
        // The flag is stored and persisted even while docked. It takes effect on the next undock.
        alwaysOnTop = on;
        if (floater != null) floater.setAlwaysOnTop(on);
        WindowLayoutConfig.get().setAlwaysOnTop(getKey(), on);
    }

    // ==================================================================
    //  Context menu
    // ==================================================================

    /**
     * Attach the one shared context menu to {@code target}. The menu body is
     * rebuilt on every open from {@link #docked} / {@link #alwaysOnTop}, so
     * it can never be out of sync with the pane's actual state. "Always on
     * Top" is offered only while the pane is undocked.
     */
    public final void attachContextMenu(JComponent target) {
        JPopupMenu menu = new JPopupMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The items are rebuilt on each open, so labels and checkbox state follow the
                // current docked and always-on-top values.
                menu.removeAll();
                JMenuItem toggle = new JMenuItem(docked ? "Undock" : "Dock");
                toggle.addActionListener(a -> toggleDocked());
                menu.add(toggle);
                if (!docked) {
                    JCheckBoxMenuItem aot = new JCheckBoxMenuItem("Always on Top", alwaysOnTop);
                    aot.addActionListener(a -> setAlwaysOnTop(aot.isSelected()));
                    menu.add(aot);
                }
                // Whole-app entries from Main.
                Main.populateAppMenu(menu);
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            @Override public void popupMenuCanceled(PopupMenuEvent e) {}
        });
        target.setComponentPopupMenu(menu);
    }

    // ==================================================================
    //  Layout-rebuild hook
    // ==================================================================

    private static boolean bulkDocking = false;
    private static Runnable layoutRebuilder;

    public static void setLayoutRebuilder(Runnable r) { layoutRebuilder = r; }

    private static void triggerLayoutRebuild() {
        // Read into a local so a concurrent setLayoutRebuilder cannot swap the hook between the
        // null check and the call.
        Runnable r = layoutRebuilder;
        if (r != null) {
            // A failing rebuilder is only logged. Dock state and config changes made before this
            // point stay as they are.
            try { r.run(); } catch (RuntimeException ex) {
                System.err.println("[DockablePane] layout rebuilder threw: " + ex);
            }
        }
    }

    // ==================================================================
    //  Post-transition hooks
    // ==================================================================

    /** Called after the content is back in the docked slot (e.g. rebuild lists). */
    protected void onDocked() {}
    /** Called after the content has been moved into a floating window. */
    protected void onUndocked() {}

    /** Floating window closed while undocked → dock all panes back. */
    final void floaterClosed() {
        // A close arriving while already docked does nothing.
        if (!docked) DockablePane.setAllDocked(true);
    }
}
