package DrabeRel.MediaLibrary;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Dj.DeckLibraryMenu;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Main;
import DrabeRel.MainWindow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Jobs 23 and 4: a karaoke row added in the library, queued to Deck A from its right-click menu. */
class MediaLibraryWindowTest {

    @Test
    void addedKaraokeRowQueuedToDeckAThroughTheLibraryMenu() throws Exception {
        File home = Files.createTempDirectory("qup-lib").toFile();
        System.setProperty("qup.home", home.getPath());
        File wav = new File(home, "song.wav");
        AudioFormat f = new AudioFormat(44100, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44100 * 4]), f, 44100),
                AudioFileFormat.Type.WAVE, wav);
        MainsAsioBus.get().open(0);
        Main.fp = new MainWindow();
        DeckMixer.create();
        DeckLibraryMenu.install();
        MediaLibraryWindow w = new MediaLibraryWindow();
        MediaLibraryWindow.SongSection k = w.karaoke;
        SwingUtilities.invokeAndWait(() -> {
            k.addFiles(new File[]{wav});
            assertEquals(1, k.table.getRowCount());
            assertEquals("song.wav", k.table.getValueAt(0, 0));
            k.table.setRowSelectionInterval(0, 0);
            JMenu queue = (JMenu) k.menu().getComponent(0);
            assertEquals("Queue to Deck", queue.getText());
            queue.getItem(0).doClick();
        });
        assertEquals(wav.getPath(), DeckMixer.get().a().loadedPath());
        assertNull(DeckMixer.get().b().loadedPath());
    }
}
