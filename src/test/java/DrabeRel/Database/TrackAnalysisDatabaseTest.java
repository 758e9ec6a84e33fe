/*
 * Runs TrackAnalysisDatabase on an in-memory SQLite connection and checks its path keys and its
 * refusal of bad input. It also checks how auto and manual writes merge; each analysis row reads
 * as {bpm, grid offset, manual flag}.
 */
package DrabeRel.Database;

import DrabeRel.Audio.TrackAnalysis;
import org.junit.jupiter.api.Test;

import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.*;

class TrackAnalysisDatabaseTest {

    /** Path keying, URL and blank refused, manual/auto merge, the NO_GRID default. */
    @Test
    void keysAndMerges() throws Exception {
        TrackAnalysisDatabase.setConnectionForTest(DriverManager.getConnection("jdbc:sqlite::memory:"));
        TrackAnalysisDatabase db = TrackAnalysisDatabase.get();

        // The key is trimmed, lower-cased and uses backslashes.
        assertEquals("e:\\media\\song.mp4", TrackAnalysisDatabase.key(" E:/Media/Song.mp4 "));
        // Doubled and trailing slashes are dropped.
        assertEquals("e:\\dir", TrackAnalysisDatabase.key("E:/dir//"));
        // A bare drive root keeps its backslash.
        assertEquals("e:\\", TrackAnalysisDatabase.key("E:/"));
        for (String bad : new String[]{null, "  ", "http://h/a.mp3"}) {
            assertNull(TrackAnalysisDatabase.key(bad));
            assertFalse(db.setGridAuto(bad, 120, 0));
            assertFalse(db.setBpmManual(bad, 120));
            assertNull(db.analysis(bad));
        }
        assertNull(db.analysis("/m/none.mp3"));
        TrackAnalysis.Result miss = TrackAnalysis.forPath("/m/none.mp3");
        // An unknown path gives no usable grid.
        assertFalse(miss.bpm > 0 && miss.gridOffset >= 0);

        // auto results: bpm and offset re-stamped; bad values refused
        assertFalse(db.setGridAuto("/m/a.mp3", 0, 1));
        assertFalse(db.setGridAuto("/m/a.mp3", 120, -0.1));
        assertTrue(db.setGridAuto("/m/a.mp3", 120, 0));
        // Differs only in case and slashes, so it updates the same row.
        assertTrue(db.setGridAuto("/M/A.MP3", 121, 0.3));
        // Flag 0: the row holds only auto results.
        assertArrayEquals(new double[]{121, 0.3, 0}, db.analysis("\\m\\a.mp3"));

        // a manual tap: new row has no grid, later auto results move only the offset
        assertTrue(db.setBpmManual("/m/b.mp3", 100));
        assertArrayEquals(new double[]{100, TrackAnalysisDatabase.NO_GRID, 1}, db.analysis("/m/b.mp3"));
        assertTrue(db.setGridAuto("/m/b.mp3", 128, 0.5));
        // The manual 100 BPM stays; only the offset follows the auto result.
        assertArrayEquals(new double[]{100, 0.5, 1}, db.analysis("/m/b.mp3"));
        assertTrue(db.setBpmManual("/m/a.mp3", 90));
        assertArrayEquals(new double[]{90, 0.3, 1}, db.analysis("/m/a.mp3"));
        // Only a.mp3 and b.mp3 were stored; each spelling of a path shares one row.
        assertEquals(2, db.size());
    }
}
