/*
 * Checks the crossfader's constant-power curve on the two decks of a new DeckMixer, and the
 * clamping of positions. Also checks that the position saved at shutdown is read by the next
 * Crossfader.
 */
package DrabeRel.Dj;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class CrossfaderTest {
    @TempDir File dir;

    @Test
    void constantPowerCurveAndPositionSavedAtShutdown() {
        System.setProperty("qup.home", dir.getPath());
        DeckMixer m = DeckMixer.create();
        Crossfader x = m.crossfader();
        assertEquals(0.5f, x.position());                       // nothing saved yet: centred
        for (float p : new float[] { 0f, 0.25f, 0.5f, 1f }) {
            x.setPosition(p);
            double ga = m.a().faderGain(), gb = m.b().faderGain();
            // Deck A's gain is cos(p·π/2); at 0.5 each deck gets about 0.7071, and the squares sum
            // to 1.
            assertEquals(Math.cos(p * Math.PI / 2), ga, 1e-6);
            assertEquals(1.0, ga * ga + gb * gb, 1e-6);          // constant power across the throw
        }
        // Out of range: clamped to 1, which mutes deck A.
        x.setPosition(1.7f);
        assertEquals(1f, x.position());
        assertEquals(0f, m.a().faderGain(), 1e-6);
        x.setPosition(0.3f);
        m.shutdown();
        Crossfader next = new Crossfader(m.a(), m.b());          // the next start
        assertEquals(0.3f, next.position());
        assertEquals(Math.cos(0.3 * Math.PI / 2), m.a().faderGain(), 1e-6);
    }
}
