/*
 * Checks how decks handle CDG graphics. One test runs the DeckCdgRenderTest harness in a child JVM
 * against a temporary qup.home, then checks its report and one screenshot it writes. The other
 * loads fixture audio on Deck A and checks that the matching .cdg is attached, then released when
 * the next track has none.
 */
package DrabeRel.Dj;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class DeckCdgTest {
    @TempDir File dir;

    /** The harness, run as its own program on the fixture discs and one disc added by -Dqup.cdg. */
    @Test
    void harnessPassesOnTheFixtureDiscs() throws Exception {
        String extra = CdgFixture.writeAll(new File(dir, "x"))[1];
        // The child uses this JVM's own java binary and classpath, so the harness runs against the
        // same compiled classes, with stderr merged into the captured output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dqup.home=" + dir,
                "-Dqup.cdg.out=" + new File(dir, "shots"), "-Dqup.cdg.fixtures=" + new File(dir, "fx"),
                "-Dqup.cdg= ;" + extra, "DrabeRel.Dj.DeckCdgRenderTest").redirectErrorStream(true).start();
        // Output is read to the end before waitFor so the child cannot stall on a full pipe, and
        // the text becomes the assertion message so a failure shows the harness log.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        // Exit code 0 alone is not enough: the disc count header and the ALL PASSED line must both
        // appear.
        assertTrue(out.contains("=== 3 disc(s)") && out.contains("ALL PASSED"), out);
        // Screenshots land under shots/<disc file name>/, so this path proves the ground fixture
        // was rendered at the 60 s mark.
        assertTrue(new File(dir, "shots/fixture-ground.wav/t60s.png").isFile());
    }

    /** A deck loading song.wav shows song.cdg; the next track without one leaves no CDG. */
    @Test
    void deckLoadPicksUpTheSiblingCdg() throws Exception {
        System.setProperty("qup.home", dir.getPath());
        String wav = CdgFixture.writeAll(dir)[0];
        File bare = new File(dir, "bare.wav");
        // The copy holds identical audio but has no .cdg beside it, so the sibling file is the
        // only difference between the two loads.
        Files.copy(new File(wav).toPath(), bare.toPath());
        Deck d = DeckMixer.create().a();
        assertTrue(d.load(wav), d.lastError());
        assertTrue(d.cdg().isLoaded());
        assertEquals(wav, d.cdg().loadedFor());
        assertTrue(d.load(bare.getPath()), d.lastError());
        // A load without a CDG must drop the previous disc rather than keep drawing it.
        assertFalse(d.cdg().isLoaded());
        assertNull(d.cdg().frame());
        d.shutdown();
    }
}
