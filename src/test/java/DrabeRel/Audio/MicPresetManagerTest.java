/*
 * Exercises the MicPresetManager, StripRack and TrackAnalysisDatabase singletons, which both tests
 * share, so the order of changes carries from one test to the next. The first test traces a song's
 * BPM into a strip's delay. The numbers show that delay equals 60000 / BPM times the note factor,
 * capped at 2500 ms. The second test saves the rack as a per-song preset and restores it when that
 * song is set again. Fresh MicPresetManager instances check what was persisted.
 */
package DrabeRel.Audio;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Database.TrackAnalysisDatabase;

import java.nio.file.Path;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicPresetManagerTest {
    @TempDir static Path home;
    /**
     * Fetched at class load; setUp then gives the database an in-memory SQLite connection, so the
     * analysis rows written here reach no file.
     */
    static final TrackAnalysisDatabase db = TrackAnalysisDatabase.get();

    @BeforeAll static void setUp() throws Exception {
        // Set before any rack or manager is built, so their settings land in the temporary
        // directory.
        System.setProperty("qup.home", home.toString());
        TrackAnalysisDatabase.setConnectionForTest(DriverManager.getConnection("jdbc:sqlite::memory:"));
    }

    @Test void bpmFromAnalysisScaledSavedAndSettingTheDelay() {
        MicStrip s = StripRack.get().addStrip(0);
        MicPresetManager m = MicPresetManager.get();
        db.setGridAuto("/songs/a.mp3", 128, 0.2);
        m.setCurrentSong("/songs/a.mp3");
        assertEquals(128, m.getCurrentBpm());
        assertTrue(m.isBpmAuto());

        m.setNoteFactor(0.5);
        m.setUseBpmDelay(true);
        // 60000 / 128 = 468.75 ms a beat, times the 0.5 note factor, gives 234.375 ms.
        assertEquals(234.375f, s.getDelayMs(), 0.01f);
        m.scaleBpm(0.5);
        assertEquals(64, m.getCurrentBpm());
        assertFalse(m.isBpmAuto());
        // Halving to 64 BPM doubles the beat to 937.5 ms, so the delay doubles too.
        assertEquals(468.75f, s.getDelayMs(), 0.01f);
        m.saveBpm();
        // The third value 1 marks a manual row, as setBpmManual rows read in
        // TrackAnalysisDatabaseTest; the 0.2 grid offset is kept.
        assertArrayEquals(new double[] { 64, 0.2, 1 }, db.analysis("/songs/a.mp3"));
        m.setNoteFactor(2.0);
        assertEquals(1875f, s.getDelayMs(), 0.01f);
        m.setBpmManualEntry(25);                         // 4800 ms: past the delay's range
        assertEquals(2500f, s.getDelayMs(), 0.01f);
        MicPresetManager fresh = new MicPresetManager();
        assertTrue(fresh.isUseBpmDelay());
        assertEquals(2.0, fresh.getNoteFactor());

        m.setCurrentSong(null);
        assertEquals(0, m.getCurrentBpm());
        m.setCurrentSong("/songs/a.mp3");                // plays again: the saved BPM is no auto BPM
        assertEquals(64, m.getCurrentBpm());
        assertFalse(m.isBpmAuto());
        m.setCurrentSong("/songs/b.mp3");                // not analysed yet
        assertEquals(0, m.getCurrentBpm());
        db.setGridAuto("/songs/b.mp3", 100, 0);
        m.setCurrentSong("/songs/b.mp3");                // the analysis arrives while it plays
        assertEquals(100, m.getCurrentBpm());
        // 60000 / 100 = 600 ms a beat, times the note factor 2 still set from above.
        assertEquals(1200f, s.getDelayMs(), 0.01f);
        // Leaves the shared manager with the BPM delay off, so the next test's strip delays are
        // not rewritten.
        m.setUseBpmDelay(false);
    }

    @Test void presetSavedForOneSongLoadedWhenItPlaysAgain() {
        MicPresetManager m = MicPresetManager.get();
        m.setUseBpmDelay(false);
        m.setUsePresets(true);
        StripRack rack = StripRack.get();
        // Clears strips left by the other test on the shared rack.
        for (MicStrip s : rack.strips()) rack.removeStrip(s.getId());
        MicStrip s = rack.addStrip(1);
        s.setWet(0.2f);
        s.setDelayMs(700);
        m.setCurrentSong("/songs/c.mp3");
        m.savePresetForCurrentSong();
        s.setWet(0.9f);
        rack.addStrip(0);
        m.setCurrentSong("/songs/d.mp3");                // no preset: the rack stays
        assertEquals(2, rack.strips().size());
        m.setCurrentSong("\\songs\\C.MP3");          // the same song, spelt otherwise
        // The preset replaces the whole rack: the second strip is gone, and the 0.9 wet set after
        // saving is undone.
        assertEquals(1, rack.strips().size());
        assertEquals(0.2f, rack.strips().get(0).getWet());
        assertEquals(700f, rack.strips().get(0).getDelayMs());
        assertEquals(1, rack.strips().get(0).getInputSlot());

        rack.strips().get(0).setWet(0.9f);
        // With presets off, a song change leaves the rack alone, so the 0.9 survives.
        m.setUsePresets(false);
        m.setCurrentSong("/songs/d.mp3");
        m.setCurrentSong("/songs/c.mp3");
        assertEquals(0.9f, rack.strips().get(0).getWet());
        MicPresetManager fresh = new MicPresetManager(); // presets persisted
        fresh.setUsePresets(true);
        fresh.setCurrentSong("/songs/c.mp3");
        assertEquals(0.2f, rack.strips().get(0).getWet());
    }
}
