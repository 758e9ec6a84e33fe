package DrabeRel.Dj;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class DeckVideoSourceTest {
    @TempDir File dir;
    private volatile double clock;

    /** 0 red, 1 green, 2 blue: the frame's strongest channel, or -1 with no frame. */
    private static int colour(DeckVideoSource v) {
        BufferedImage f = v.currentFrame();
        if (f == null) return -1;
        Color c = new Color(f.getRGB(f.getWidth() / 2, f.getHeight() / 2));
        return c.getRed() > c.getGreen() && c.getRed() > c.getBlue() ? 0 : c.getGreen() > c.getBlue() ? 1 : 2;
    }

    @Test
    void framesFollowTheDeckClockHoldWhileScratchingAndGoOnUnload() throws Exception {
        System.setProperty("qup.home", dir.getPath());
        // one second each of red, green, blue at 10 fps, beside a 3 s track
        AWTSequenceEncoder enc = AWTSequenceEncoder.createSequenceEncoder(new File(dir, "clip.mp4"), 10);
        Color[] cs = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 0; i < 30; i++) {
            BufferedImage im = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = im.createGraphics();
            g.setColor(cs[i / 10]);
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            enc.encodeImage(im);
        }
        enc.finish();
        String track = GenTracks.wav(dir, "clip", 3, 0).getPath();

        Deck d = new Deck(Deck.Id.A, null);
        assertTrue(d.load(track), d.lastError());
        GenTracks.await("deck video", () -> colour(d.video()) == 0);
        d.shutdown();
        assertNull(d.video().currentFrame());

        AtomicBoolean scratching = new AtomicBoolean();
        DeckVideoSource v = new DeckVideoSource("T", () -> clock, scratching::get);
        v.loadFor(track);
        for (double t : new double[] { 0.2, 1.5, 2.5, 0.5 }) {     // forward, then back
            clock = t;
            GenTracks.await("frame at " + t, () -> colour(v) == (int) t);
        }
        scratching.set(true);
        clock = 1.5;
        Thread.sleep(300);
        assertEquals(0, colour(v));                                  // held under the hand
        scratching.set(false);
        GenTracks.await("frame after release", () -> colour(v) == 1);
        clock = 10;                                                  // past the last frame
        Thread.sleep(300);
        clock = 0.5;
        GenTracks.await("frame after a seek past the end", () -> colour(v) == 0);
        v.unload();
        assertNull(v.currentFrame());
    }
}
