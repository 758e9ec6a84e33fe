/*
 * Starts the whole program through Main.main with a temporary qup.home and checks what comes up:
 * the main window with the DJ workspace docked, the mixer, the SQLite database file, the config
 * and library windows, and a showing DJ display window. It then paints the wave strip 4000 times
 * on the EDT. After each paint, one pixel near the strip's bottom-right corner must still have the
 * skin's waveform background colour.
 */
package DrabeRel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Dj.DeckMixer;
import DrabeRel.Dj.DeckScrollStrip;
import DrabeRel.Dj.DjDisplayWindow;
import DrabeRel.Dj.GenTracks;
import DrabeRel.Skin.SkinTheme;

import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program starts with its console, database and DJ display. */
class MainStartTest {
    @TempDir
    static Path home;

    @Test
    void startShowsTheConsoleOpensTheDatabaseAndTheDisplay() throws Exception {
        System.setProperty("qup.home", home.toString());
        // Main.main builds the windows itself; the assertions that follow read the static fields
        // it fills.
        Main.main(new String[0]);

        assertTrue(Main.mainWindow.isShowing(), "main window up");
        assertTrue(Main.mainWindow.workspace().isDocked() && Main.mainWindow.workspace().getDockedSlot().isShowing(),
                "DJ workspace docked in the main window");
        assertNotNull(DeckMixer.get());
        assertTrue(home.resolve("data/db/AKDJDB.sqlite").toFile().isFile(), "database file made");
        assertNotNull(Main.configWindow);
        assertNotNull(Main.mediaLibrary);
        assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof DjDisplayWindow && w.isShowing()),
                "DJ display window open");

        // The wave strip shows whole frames only: lane B's ground is never caught half-drawn.
        DeckScrollStrip strip = GenTracks.find(Main.mainWindow.getContentPane(), DeckScrollStrip.class, s -> true);
        BufferedImage shot = new BufferedImage(strip.getWidth(), strip.getHeight(), BufferedImage.TYPE_INT_RGB);
        // A half-drawn frame would show only on some paints, so thousands of repaints are needed
        // to catch it; a single paint would rarely hit it.
        for (int i = 0; i < 4000; i++) {
            SwingUtilities.invokeAndWait(() -> {
                Graphics g = shot.getGraphics();
                strip.paint(g);
                g.dispose();
            });
            // The sample point, 8 px in from the right and 6 px up from the bottom, must match the
            // background colour on every paint.
            assertEquals(SkinTheme.get().waveformBg.getRGB(), shot.getRGB(shot.getWidth() - 8, shot.getHeight() - 6));
        }
    }
}
