/*
 * Checks that Deck A takes video from an mp4 with the same base name as its wav and shows the
 * frame at the playhead. Frames follow seeks in both directions and stay put while the deck is
 * grabbed for scratching. They catch up after release, recover after a seek past the clip's end,
 * and are gone when a track without video is loaded.
 */
package DrabeRel.Dj;

import DrabeRel.Audio.MainsAsioBus;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Deck A's video, as the DJ display takes it from the deck. */
class DeckVideoSourceTest {
    @TempDir File dir;

    /** 0 red, 1 green, 2 blue: the frame's strongest channel, or -1 with no frame. */
    private static int colour(Deck d) {
        BufferedImage f = d.video().currentFrame();
        if (f == null) return -1;
        Color c = new Color(f.getRGB(f.getWidth() / 2, f.getHeight() / 2));
        // Red wins only when it is strictly above both other channels; otherwise green wins if
        // above blue, else blue.
        return c.getRed() > c.getGreen() && c.getRed() > c.getBlue() ? 0 : c.getGreen() > c.getBlue() ? 1 : 2;
    }

    @Test
    void framesFollowTheDeckHoldWhileScratchingAndGoWithATrackWithoutVideo() throws Exception {
        System.setProperty("qup.home", dir.getPath());
        // one second each of red, green, blue at 10 fps, beside a 6 s track
        AWTSequenceEncoder enc = AWTSequenceEncoder.createSequenceEncoder(new File(dir, "clip.mp4"), 10);
        Color[] cs = { Color.RED, Color.GREEN, Color.BLUE };
        // Thirty frames at 10 fps make 3 s, and frame i gets colour i / 10, so second t shows
        // colour (int) t: 0–1 s red, 1–2 s green, 2–3 s blue.
        for (int i = 0; i < 30; i++) {
            BufferedImage im = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = im.createGraphics();
            g.setColor(cs[i / 10]);
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            enc.encodeImage(im);
        }
        enc.finish();
        MainsAsioBus.get().open(0);
        Deck a = DeckMixer.create().a();
        // The audio runs 6 s while the video stops at 3 s, leaving room to seek past the video's
        // end.
        assertTrue(a.load(GenTracks.wav(dir, "clip", 6, 0).getPath()), a.lastError());
        GenTracks.await("deck video", () -> colour(a) == 0);
        // 1.5 s gives green and 2.5 s gives blue; 0.5 s then jumps back to red.
        for (double t : new double[] { 1.5, 2.5, 0.5 }) {          // forward, then back
            a.seekToSeconds(t);
            GenTracks.await("frame at " + t, () -> colour(a) == (int) t);
        }
        assertTrue(a.grab());
        // 1.5 s would be green, but while grabbed the red frame must stay.
        a.scratchTo(1.5, 0);
        Thread.sleep(300);
        assertEquals(0, colour(a));                                  // held under the hand
        a.releaseScratch(0);
        // After release the deck is at the scratched position, so the frame moves on to green.
        GenTracks.await("frame after release", () -> colour(a) == 1);
        // 5.5 s is beyond the 3 s clip, where no video frame exists.
        a.seekToSeconds(5.5);                                        // past the video's last frame
        Thread.sleep(300);
        a.seekToSeconds(0.5);
        GenTracks.await("frame after a seek past the end", () -> colour(a) == 0);

        assertTrue(a.load(GenTracks.wav(dir, "bare", 1, 0).getPath()));
        assertNull(a.video().currentFrame());
    }
}
