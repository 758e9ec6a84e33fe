/*
 * Builds the main window, mixer and deck library menu by hand, then adds a generated wav to the
 * library's karaoke section. It picks the first item under the right-click menu's "Queue to Deck"
 * submenu and checks that Deck A loaded the file while Deck B stayed empty.
 */
package DrabeRel.MediaLibrary;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Dj.DeckLibraryMenu;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Dj.GenTracks;
import DrabeRel.Main;
import DrabeRel.MainWindow;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A karaoke row added in the library, queued to Deck A from its right-click menu. */
class MediaLibraryWindowTest {

    @Test
    void addedKaraokeRowQueuedToDeckAThroughTheLibraryMenu() throws Exception {
        File home = Files.createTempDirectory("qup-lib").toFile();
        System.setProperty("qup.home", home.getPath());
        File wav = GenTracks.wav(home, "song", 1, 0);
        MainsAsioBus.get().open(0);
        Main.mainWindow = new MainWindow();
        DeckMixer.create();
        // Installed before the library window is built; the test expects its "Queue to Deck"
        // submenu as the first component of the row menu.
        DeckLibraryMenu.install();
        MediaLibraryWindow w = new MediaLibraryWindow();
        MediaLibraryWindow.SongSection k = w.karaoke;
        // Adding rows, selecting and clicking all run in one EDT task, so the table is read before
        // anything else can change it.
        SwingUtilities.invokeAndWait(() -> {
            k.addFiles(new File[]{wav});
            assertEquals(1, k.table.getRowCount());
            // The first column shows the bare file name, not the full path.
            assertEquals("song.wav", k.table.getValueAt(0, 0));
            k.table.setRowSelectionInterval(0, 0);
            JMenu queue = (JMenu) k.menu().getComponent(0);
            assertEquals("Queue to Deck", queue.getText());
            // The submenu's first item targets Deck A, as the asserts that follow show.
            queue.getItem(0).doClick();
        });
        assertEquals(wav.getPath(), DeckMixer.get().a().loadedPath());
        assertNull(DeckMixer.get().b().loadedPath());
    }
}
