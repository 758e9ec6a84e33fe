package DrabeRel.Docking;

import static DrabeRel.Dj.GenTracks.await;
import static DrabeRel.Dj.GenTracks.find;
import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Dj.DeckMixer;
import DrabeRel.Dj.DjWorkspaceWindow;
import DrabeRel.Main;
import DrabeRel.MainWindow;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Docking of the DJ workspace in the main window Main starts: float, dock, persistence, always on top, shade, snap. */
class DockingTest {
    @BeforeAll
    static void start() throws Exception {
        System.setProperty("qup.home", Files.createTempDirectory("dock").toString());
        Main.main(new String[0]);
    }

    /** The strip's button floats the workspace; closing docks it; a restart restores it floating. */
    @Test
    void djWorkspaceFloatsDocksAndComesBackFloating() throws Exception {
        MainWindow first = Main.mainWindow;
        DjWorkspaceWindow pane = first.workspace();
        edt(() -> { button(pane.getDockedSlot(), "Undock").doClick(); return 0; });
        FloatingWindow fw = pane.getFloatingWindow();
        assertFalse(pane.isDocked());
        assertTrue(fw.isVisible() && fw.isUndecorated());
        assertTrue(SwingUtilities.isDescendingFrom(pane.getContent(), fw));
        assertFalse(pane.getDockedSlot().isVisible());
        assertFalse(WindowLayoutConfig.get().isDocked(DjWorkspaceWindow.KEY));

        // The title bar's close applies REDOCK: back in the slot, floater gone, state saved.
        edt(() -> { button(fw, "\u00d7").doClick(); return 0; });
        assertTrue(pane.isDocked());
        assertNull(pane.getFloatingWindow());
        assertFalse(fw.isDisplayable());
        assertTrue(SwingUtilities.isDescendingFrom(pane.getContent(), first));
        assertTrue(WindowLayoutConfig.get().isDocked(DjWorkspaceWindow.KEY));

        // Float again, move it and pin it on top; then quit without docking.
        Rectangle want = new Rectangle(60, 40, 500, 300);
        FloatingWindow fw2 = edt(() -> { pane.undock(); pane.getFloatingWindow().setBounds(want); return pane.getFloatingWindow(); });
        await("float bounds saved", () -> want.equals(WindowLayoutConfig.get().getFloatBounds(DjWorkspaceWindow.KEY)));
        edt(() -> { pane.setAlwaysOnTop(true); return 0; });
        assertTrue(fw2.isAlwaysOnTop());
        edt(() -> { fw2.dispose(); first.dispose(); return 0; });

        // Second start, the main window built as Main builds it: the workspace floats, on top, where it was.
        MainWindow mw = edt(() -> {
            Main.mainWindow = new MainWindow();
            Main.mainWindow.buildDj(DeckMixer.get());
            Main.mainWindow.setVisible(true);
            Main.mainWindow.restoreLayout();
            return Main.mainWindow;
        });
        DjWorkspaceWindow again = mw.workspace();
        assertFalse(again.isDocked());
        assertEquals(want, again.getFloatingWindow().getBounds());
        assertTrue(again.getFloatingWindow().isAlwaysOnTop());
        // Floaters snap to the main window: the floater's left edge meets its right edge.
        edt(() -> { mw.setBounds(50, 50, 200, 150); return 0; });
        assertEquals(250, WindowSnapController.snapLocation(again.getFloatingWindow(), 257, 60).x);
        edt(() -> { DockablePane.setAllDocked(true); return 0; });
    }

    /** Shade and unshade, snapping near a screen edge, off-screen bounds clamped. */
    @Test
    void shadeSnapAndClampedBounds() throws Exception {
        DjWorkspaceWindow dj = Main.mainWindow.workspace();
        WindowLayoutConfig.get().setFloatBounds(DjWorkspaceWindow.KEY, new Rectangle(-900, 20000, 300, 200));
        edt(() -> { DockablePane.setAllDocked(false); return 0; });
        FloatingWindow fw = dj.getFloatingWindow();
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        assertTrue(screen.contains(fw.getBounds()), "saved off-screen bounds are clamped");

        edt(() -> { fw.setBounds(100, 100, 500, 300); return 0; });
        edt(() -> { fw.toggleShade(); return 0; });
        assertTrue(fw.getHeight() < 60 && fw.getWidth() == 500, "shaded to the title bar");
        assertEquals(300, WindowLayoutConfig.get().getFloatBounds(DjWorkspaceWindow.KEY).height, "saved open");
        edt(() -> { fw.toggleShade(); return 0; });
        assertEquals(300, fw.getHeight());

        // Dragging the title bar to 6 px from the left edge lands on the edge; 25 px stays put.
        JComponent bar = (JComponent) button(fw, "\u00d7").getParent();
        drag(bar, fw, screen.x + 6, screen.y + 100);
        assertEquals(screen.x, fw.getX());
        drag(bar, fw, screen.x + 25, screen.y + 100);
        assertEquals(screen.x + 25, fw.getX());
        edt(() -> { DockablePane.setAllDocked(true); return 0; });
    }

    static void drag(JComponent bar, JFrame f, int x, int y) throws Exception {
        edt(() -> {
            int sx = f.getX() + 5, sy = f.getY() + 5;
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                5, 5, sx, sy, 1, false, MouseEvent.BUTTON1));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                5, 5, x + 5, y + 5, 0, false, MouseEvent.NOBUTTON));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0, 0,
                5, 5, x + 5, y + 5, 1, false, MouseEvent.BUTTON1));
            return 0;
        });
    }

    static AbstractButton button(Component c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { out.set(c.call()); } catch (Exception e) { err.set(e); }
        });
        if (err.get() != null) throw err.get();
        new Robot().waitForIdle();   // let the window system settle before the next step
        return out.get();
    }
}
