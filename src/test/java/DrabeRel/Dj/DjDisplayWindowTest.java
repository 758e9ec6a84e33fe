package DrabeRel.Dj;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Audio.MainsAsioBus;

import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DJ display as the start opens it, drawing under Xvfb. */
class DjDisplayWindowTest {
    @TempDir Path home;

    @Test
    void displayDrawsPatternThenDeckCdgMixedByCrossfaderAndWritesShot() throws Exception {
        System.setProperty("qup.home", home.toString());
        MainsAsioBus.get().open(0);
        DeckMixer mixer = DeckMixer.create();
        mixer.crossfader().setPosition(0f);
        DjDisplayWindow w = new DjDisplayWindow(mixer);
        SwingUtilities.invokeAndWait(() -> w.setVisible(true));
        DjGlSurface s = w.surface;
        GenTracks.await("frames", () -> s.frameCounter() > 5 || s.fatal() != null);
        assertNull(s.fatal());
        long f0 = s.frameCounter();
        Thread.sleep(300);
        assertTrue(s.frameCounter() > f0, "frames keep coming");
        DjGlSurface.FrameProbe p = s.lastProbe();
        assertTrue(p.selfConsistent() && p.primariesCorrect(), p.toString());
        assertFalse(s.cdgDrewA() || s.cdgDrewB(), "no CDG loaded yet");

        // Deck A plays the disc that paints a full ground: it covers the pattern.
        String ground = CdgFixture.writeAll(home.toFile())[1];
        assertTrue(mixer.a().load(ground), mixer.a().lastError());
        assertTrue(mixer.a().play());
        GenTracks.await("deck A's CDG on screen", () -> s.cdgDrewA() && !s.lastProbe().primariesCorrect());
        assertFalse(s.cdgDrewB());

        // All the way to B: A's layer is faded out and the pattern shows again.
        mixer.crossfader().setPosition(1f);
        GenTracks.await("A faded out", () -> !s.cdgDrewA() && s.lastProbe().primariesCorrect());

        File shot = s.requestShot(home.resolve("shots/dj.png").toFile(), 5000);
        assertNotNull(shot);
        assertEquals(s.lastProbe().fbWidth, ImageIO.read(shot).getWidth());
        mixer.shutdown();
    }
}
