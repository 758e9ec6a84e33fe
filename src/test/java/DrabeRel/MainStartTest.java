package DrabeRel;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DrabeRel.Dj.DeckMixer;
import DrabeRel.Dj.DjDisplayWindow;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the program starts with its console, database and DJ display. */
class MainStartTest {
    @TempDir
    static Path home;

    @Test
    void startShowsTheConsoleOpensTheDatabaseAndTheDisplay() throws Exception {
        System.setProperty("qup.home", home.toString());
        Main.main(new String[0]);

        assertTrue(Main.fp.isShowing(), "main window up");
        assertTrue(Main.fp.workspace().isDocked() && Main.fp.workspace().getDockedSlot().isShowing(),
                "DJ workspace docked in the main window");
        assertNotNull(DeckMixer.get());
        assertTrue(home.resolve("data/db/AKDJDB.sqlite").toFile().isFile(), "database file made");
        assertNotNull(Main.cp);
        assertNotNull(Main.mediaLibrary);
        assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof DjDisplayWindow && w.isShowing()),
                "DJ display window open");
    }
}
