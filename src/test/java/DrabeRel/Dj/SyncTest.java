/*
 * Pins Sync's pure beat maths with worked cases. It covers phase within a beat from time, BPM and
 * grid offset, the signed shortest phase error, and a tempo ratio that treats half and double time
 * as a match. It also covers the chase bend, which pulls phase back within a cap. Zero or negative
 * BPM yields 0.
 */
package DrabeRel.Dj;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SyncTest {

    @Test
    void beatPhaseAndPhaseError() {
        // At 120 BPM a beat lasts 0.5 s; (1.3 - 0.1) / 0.5 = 2.4 beats, giving phase 0.4.
        assertEquals(0.4, Sync.beatPhase(1.3, 120, 0.1), 1e-9);
        // (0 - 0.2) / 0.5 = -0.4 beats, which wraps to 0.6 rather than staying negative.
        assertEquals(0.6, Sync.beatPhase(0, 120, 0.2), 1e-9);   // before the offset
        assertEquals(0.0, Sync.beatPhase(2.75, 120, 0.25), 1e-9); // on a beat: half-open
        assertEquals(0, Sync.beatPhase(1.3, 0, 0.1));
        // From 0.9 to 0.1 the shorter way is 0.2 forward around the wrap, so the error is -0.2,
        // not 0.8.
        assertEquals(-0.2, Sync.phaseErrorBeats(0.9, 0.1), 1e-9);
        assertEquals(0.2, Sync.phaseErrorBeats(0.1, 0.9), 1e-9);
        // An exact half beat comes out as +0.5 in both directions.
        assertEquals(0.5, Sync.phaseErrorBeats(0.25, 0.75), 1e-9);
        assertEquals(0.5, Sync.phaseErrorBeats(0.75, 0.25), 1e-9);
    }

    @Test
    void tempoRatioAndChaseBend() {
        assertEquals(1.0, Sync.matchRatio(70, 140), 1e-9);
        assertEquals(1.0, Sync.matchRatio(140, 70), 1e-9);
        assertEquals(1.02, Sync.matchRatio(128, 130.56), 1e-9);
        // 190 halved is 95, and 95 / 100 = 0.95, so the half-time match is chosen.
        assertEquals(0.95, Sync.matchRatio(100, 190), 1e-9);
        assertEquals(0, Sync.matchRatio(0, 120));
        assertEquals(0, Sync.matchRatio(120, -1));
        // 0.1 beat at 120 BPM is 0.05 s, spread over CHASE_SECONDS with the sign reversed; 0.4
        // beat exceeds the cap and clamps to MAX_BEND.
        assertEquals(-0.1 * 0.5 / Sync.CHASE_SECONDS, Sync.chaseBend(0.1, 120), 1e-9);
        assertEquals(-Sync.MAX_BEND, Sync.chaseBend(0.4, 120), 1e-9);
        assertEquals(Sync.MAX_BEND, Sync.chaseBend(-0.4, 120), 1e-9);
        assertEquals(0, Sync.chaseBend(0.1, 0));
        assertFalse(Sync.gridOf(null).usable());
    }
}
