/*
 * Drives one DeckPanel bound to the real Deck A through its Swing controls and drop handler, then
 * checks the deck and mixer react. It covers drop refusal and load, Play, Auto DJ yielding to a
 * tempo move, SYNC refused and then engaged once both tracks have grids, and the display of a
 * manual BPM. It ends with Next skipping a queued file that will not open. The analysis database
 * is an in-memory SQLite connection, so grids set here are visible to the panel. Every UI action
 * runs on the EDT and is followed by a refresh, because labels update only when the panel
 * refreshes.
 */
package DrabeRel.Dj;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Database.TrackAnalysisDatabase;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One deck column driving the real Deck A. */
class DeckPanelTest {
    @TempDir Path home;
    private DeckPanel panel;

    /** True when a label of the column shows {@code text}. */
    private boolean shows(String text) {
        // Searches the whole column tree and matches on a substring, so "refused" finds any
        // refusal message.
        return GenTracks.find(panel, JLabel.class, l -> l.getText().contains(text)) != null;
    }

    private AbstractButton button(String text) {
        // Exact text match; returns null when no such button exists, which then fails inside click
        // as an exception from invokeAndWait.
        return GenTracks.find(panel, AbstractButton.class, b -> text.equals(b.getText()));
    }

    private void click(String text) throws Exception {
        // The refresh runs in the same EDT task, so labels and toggle states are current when
        // invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> { button(text).doClick(); panel.refresh(); });
    }

    private void drop(String path) throws Exception {
        // Offers only the file list flavour with a single file, which is the shape of a file
        // dropped from the desktop.
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return List.of(new File(path)); }
        };
        SwingUtilities.invokeAndWait(() ->
                assertTrue(panel.getTransferHandler().importData(new TransferHandler.TransferSupport(panel, t))));
    }

    private void refreshed(BooleanSupplier c, String what) throws Exception {
        // Each poll refreshes on the EDT and then checks, every 20 ms for up to 20 s; the checked
        // exception is wrapped because BooleanSupplier cannot throw it.
        GenTracks.await(what, () -> {
            try { SwingUtilities.invokeAndWait(panel::refresh); } catch (Exception e) { throw new RuntimeException(e); }
            return c.getAsBoolean();
        });
    }

    @Test
    void panelLoadsPlaysSyncsAndYieldsAutoDj() throws Exception {
        System.setProperty("qup.home", home.toString());
        MainsAsioBus.get().open(0);
        TrackAnalysisDatabase.setConnectionForTest(DriverManager.getConnection("jdbc:sqlite::memory:"));
        DeckMixer mixer = DeckMixer.create();
        Deck a = mixer.a(), b = mixer.b();
        SwingUtilities.invokeAndWait(() -> panel = new DeckPanel(mixer, a));
        String[] discs = CdgFixture.writeAll(home.toFile());

        // A missing file dropped on the column is refused and says why.
        drop(home.resolve("nope.wav").toString());
        refreshed(() -> shows("Load refused: file is missing"), "refusal shown");
        drop(discs[0]);
        refreshed(() -> shows("fixture-overlay"), "title shown");
        assertEquals(discs[0], a.loadedPath());
        // A successful load must clear the earlier refusal text.
        assertFalse(shows("refused"));

        click("Play");
        assertTrue(a.player().isPlaying());
        assertNotNull(button("Pause"));

        // Any control while Auto DJ runs makes it yield.
        mixer.autoDj().arm();
        assertEquals(AutoDj.State.ARMED, mixer.autoDj().state());
        // The first JSlider found is the tempo slider; a value of 40 gives 4.0 %, so one slider
        // step is a tenth of a percent.
        SwingUtilities.invokeAndWait(() -> GenTracks.find(panel, JSlider.class, x -> true).setValue(40));
        assertEquals(4.0, a.tempoPercent(), 1e-9);
        assertEquals(AutoDj.State.OFF, mixer.autoDj().state());

        // SYNC without a grid is refused with the reason; with grids on both decks it engages.
        assertTrue(b.load(discs[1]));
        click("SYNC");
        assertFalse(a.isSynced());
        assertTrue(shows("SYNC refused: no beatgrid for this track yet"));
        assertFalse(button("SYNC").isSelected());
        // With A's grid at 120 BPM and B's at 123, SYNC sets A's ratio to 123 / 120 = 1.025, so A
        // plays at B's 123 BPM.
        TrackAnalysisDatabase.get().setGridAuto(discs[0], 120, 0.1);
        TrackAnalysisDatabase.get().setGridAuto(discs[1], 123, 0.1);
        click("SYNC");
        assertTrue(a.isSynced() && button("SYNC").isSelected());
        assertEquals(123 / 120.0, a.tempoRatio(), 1e-3);
        assertTrue(shows("123.0 BPM"));
        click("SYNC");
        assertFalse(a.isSynced());
        // Turning SYNC off keeps the matched speed as the new base instead of falling back to 1.0.
        assertEquals(123 / 120.0, a.tempoBase(), 1e-3);
        // A BPM saved by hand shows at once, as SYNC will use it.
        assertTrue(TrackAnalysisDatabase.get().setBpmManual(discs[0], 130));
        SwingUtilities.invokeAndWait(panel::refresh);
        // The display multiplies the manual BPM by the base: 130 × 1.025 ≈ 133.3, formatted
        // exactly as the panel shows it.
        assertTrue(shows(String.format("%.1f BPM", 130 * a.tempoBase())));

        // Next skips a queued file that will not open, then loads the next one and plays it.
        mixer.enqueue(Deck.Id.A, discs[1] + ".missing");
        mixer.enqueue(Deck.Id.A, discs[1]);
        click("Next");
        GenTracks.await("next track playing", () -> discs[1].equals(a.loadedPath()) && a.player().isPlaying());
        mixer.shutdown();
    }
}
