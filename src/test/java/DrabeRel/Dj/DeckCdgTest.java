package DrabeRel.Dj;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DeckCdgTest {
    @TempDir File dir;

    /** The harness's checks on every fixture disc, through DeckCdg. */
    @Test
    void fixtureDiscsPassTheHarnessChecks() throws Exception {
        System.setProperty("qup.home", dir.getPath());
        String[] discs = CdgFixture.writeAll(dir);
        assertEquals(2, discs.length);
        boolean fullGround = false;
        for (String disc : discs) {
            DeckCdg cdg = new DeckCdg();
            assertTrue(cdg.loadFor(disc), disc);
            assertEquals(0, opaque(cdg.frame()), "fresh decoder is transparent");
            List<Integer> frames = new ArrayList<>();
            for (int ms : new int[] {1_000, 5_000, 15_000, 30_000, 60_000}) {
                cdg.advanceTo(ms);
                byte[] idx = cdg.colourIndexPlane();
                BufferedImage f = cdg.frame();
                Set<Integer> colours = new HashSet<>();
                int lawBroken = 0;
                for (int i = 0; i < idx.length; i++) {
                    int argb = f.getRGB(i % DeckCdg.W, i / DeckCdg.W);
                    if ((argb >>> 24) != ((idx[i] & 0x0F) == 0 ? 0 : 0xFF)) lawBroken++;
                    colours.add(argb);
                }
                assertEquals(0, lawBroken, disc + ": transparent exactly where the index is 0, at " + ms);
                assertTrue(colours.size() >= 2, disc + " content at " + ms);
                fullGround |= opaque(f) == idx.length;
                frames.add(hash(f));
            }
            assertTrue(new HashSet<>(frames).size() >= 4, disc + " changes over time");
            cdg.advanceTo(5_000);
            assertEquals(frames.get(1), hash(cdg.frame()), "seek back reproduces 5 s");
            cdg.advanceTo(30_000);
            assertEquals(frames.get(3), hash(cdg.frame()), "and forward 30 s");
        }
        assertTrue(fullGround, "one disc paints a full ground");
    }

    /** A deck loading song.wav shows song.cdg; the next track without one leaves no CDG. */
    @Test
    void deckLoadPicksUpTheSiblingCdg() throws Exception {
        System.setProperty("qup.home", dir.getPath());
        String wav = CdgFixture.writeAll(dir)[0];
        File bare = new File(dir, "bare.wav");
        Files.copy(new File(wav).toPath(), bare.toPath());
        Deck d = new Deck(Deck.Id.A, null);
        assertTrue(d.load(wav), d.lastError());
        assertTrue(d.cdg().isLoaded());
        assertEquals(wav, d.cdg().loadedFor());
        assertTrue(d.load(bare.getPath()), d.lastError());
        assertFalse(d.cdg().isLoaded());
        assertNull(d.cdg().frame());
        d.shutdown();
    }

    private static int opaque(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, y) >>> 24) != 0) n++;
        return n;
    }

    private static int hash(BufferedImage img) {
        return java.util.Arrays.hashCode(img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()));
    }
}
