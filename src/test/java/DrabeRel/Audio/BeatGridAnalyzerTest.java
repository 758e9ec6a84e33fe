package DrabeRel.Audio;

import DrabeRel.Database.TrackAnalysisDatabase;
import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Dj.GenTracks;
import DrabeRel.Main;
import DrabeRel.MainWindow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Runs under Xvfb: the database comes from the main window, as the program joins them. */
class BeatGridAnalyzerTest {

    @TempDir static Path home;

    @BeforeAll
    static void start() {
        System.setProperty("qup.home", home.toString());
        MainsAsioBus.get().open(0);
        Main.mainWindow = new MainWindow();
    }

    /** A mono 44.1 kHz wav of 10 ms clicks on a grid of {@code bpm} from {@code offset} s. */
    static File clicks(String name, double bpm, double offset, double seconds) throws Exception {
        return GenTracks.wav(home.resolve(name).toFile(), 44100, 1, seconds, t -> {
            double p = (t - offset) % (60 / bpm);   // seconds since the last click
            return t < offset || p >= 0.01 ? 0 : 0.8 * Math.exp(-p * 441) * Math.sin(2 * Math.PI * 1000 * p);
        });
    }

    static void assertGrid(String path, double bpm, double offset) {
        TrackAnalysis.Result r = TrackAnalysis.forPath(path);
        assertEquals(bpm, r.bpm, 0.1, "bpm of " + path);
        assertEquals(offset, r.gridOffset, 0.02, "offset of " + path);
    }

    /** A track loaded on a deck gets its grid in the background. */
    @Test
    void loadedTrackGetsItsGrid() throws Exception {
        File f = clicks("deck.wav", 128, 0.12, 8);
        Deck a = DeckMixer.create().a();
        assertTrue(a.load(f.getPath()), a.lastError());
        GenTracks.await("the grid", () -> TrackAnalysis.forPath(f.getPath()).gridOffset >= 0);
        assertGrid(f.getPath(), 128, 0.12);
    }

    @Test
    void temposPacksAndManualBpm() throws Exception {
        BeatGridAnalyzer an = BeatGridAnalyzer.get();
        File slow = clicks("slow.wav", 97, 0.31, 10);
        assertTrue(an.analyzeOne(slow.getPath()));
        assertGrid(slow.getPath(), 97, 0.31);
        // an analysed path is not decoded again
        assertTrue(slow.delete());
        assertTrue(an.analyzeOne(slow.getPath()));

        File inner = clicks("inner.wav", 174, 0.05, 8);
        File zip = home.resolve("pack.zip").toFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("pack.cdg"));
            z.write(new byte[96]);
            z.putNextEntry(new ZipEntry("pack.wav"));
            z.write(Files.readAllBytes(inner.toPath()));
        }
        assertTrue(an.analyzeOne(zip.getPath()));
        assertGrid(zip.getPath(), 174, 0.05);
        assertEquals(TrackAnalysisDatabase.NO_GRID, TrackAnalysis.forPath(inner.getPath()).gridOffset);

        // a manual BPM stays; the analysis only places the grid
        File tapped = clicks("tapped.wav", 120, 0.2, 8);
        assertTrue(TrackAnalysisDatabase.get().setBpmManual(tapped.getPath(), 240));
        assertTrue(an.analyzeOne(tapped.getPath()));
        assertGrid(tapped.getPath(), 240, 0.2);

        // the first beat, not a later one, though its rise falls between two frames
        File late = clicks("late.wav", 128, 0.8, 12);
        assertTrue(an.analyzeOne(late.getPath()));
        assertGrid(late.getPath(), 128, 0.8);

        // no beat, no grid: a steady tone, as silence
        File tone = GenTracks.wav(home.toFile(), "tone", 12, 0);
        assertFalse(an.analyzeOne(tone.getPath()));
        assertEquals(TrackAnalysisDatabase.NO_GRID, TrackAnalysis.forPath(tone.getPath()).gridOffset);
        File silent = clicks("silent.wav", 120, 99, 8);
        assertFalse(an.analyzeOne(silent.getPath()));
        assertFalse(an.analyzeOne(home.resolve("missing.wav").toString()));
    }
}
