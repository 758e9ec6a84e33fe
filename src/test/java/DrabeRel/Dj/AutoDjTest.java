package DrabeRel.Dj;

import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Database.TrackAnalysisDatabase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.*;

/** Auto DJ on two short generated tracks, from arm() through a transition, on the stand-in sound card. */
class AutoDjTest {
    @TempDir static File dir;
    static DeckMixer m;
    static AutoDj dj;

    @BeforeAll
    static void start() {
        System.setProperty("qup.home", dir.getPath());
        assertTrue(MainsAsioBus.get().open(0));
        m = DeckMixer.create();
        dj = m.autoDj();
    }

    @BeforeEach
    void idle() {
        dj.disarm();
        m.a().stop();
        m.b().stop();
        m.crossfader().setPosition(0f);
    }

    @Test
    void plainTransitionMovesTheFaderAcrossAndAManualTouchYields() throws Exception {
        TrackAnalysisDatabase.setConnectionForTest(null);        // no grids anywhere
        for (int i = 1; i <= 3; i++) dj.crate().add(GenTracks.wav(dir, "plain" + i, i == 2 ? 5 : 3, 0).getPath());
        dj.setTriggerFallbackSeconds(1.5);
        m.crossfader().setPosition(1f);                          // left at B by an earlier session
        dj.arm();
        assertTrue(m.a().player().isPlaying());
        assertEquals(0f, m.crossfader().position());             // the kick-started deck is heard
        assertEquals(new File(dir, "plain2.wav").getPath(), m.b().loadedPath());   // prefetched
        GenTracks.await("first transition", () -> dj.transitionsCompleted() == 1);
        assertEquals(1f, m.crossfader().position());
        assertEquals(Deck.Id.B, dj.activeId());
        assertFalse(m.a().player().isPlaying());
        assertTrue(m.b().player().isPlaying());
        assertFalse(dj.lastTransitionSynced());

        GenTracks.await("second fade", () -> m.crossfader().position() < 0.9f);
        dj.onManualTouch();
        float held = m.crossfader().position();
        Thread.sleep(500);
        assertEquals(AutoDj.State.OFF, dj.state());
        assertEquals(held, m.crossfader().position());           // decks left as found
        assertEquals(1, dj.transitionsCompleted());
    }

    /** Two 12 s tracks at 120 BPM, with their grids, into the crate. */
    static void gridCrate(String name) throws Exception {
        TrackAnalysisDatabase.setConnectionForTest(
                DriverManager.getConnection("jdbc:sqlite:" + new File(dir, name + ".db")));
        for (int i = 1; i <= 2; i++) {
            String p = GenTracks.wav(dir, name + i, 12, 120).getPath();
            assertTrue(TrackAnalysisDatabase.get().setGridAuto(p, 120, 0));
            dj.crate().add(p);
        }
        // 10 s before the end at 120 BPM: the chase may need 8 s to lock from half a beat off
        dj.setTriggerBars(5);
    }

    @Test
    void aDisarmAsTheFadeEndsKeepsAutoDjOff() throws Exception {
        gridCrate("off");
        dj.arm();
        long end = System.currentTimeMillis() + 20000;
        // The user's disarm lands the moment the fader reaches B, before the transition completes.
        while (m.crossfader().position() < 1f && System.currentTimeMillis() < end) Thread.onSpinWait();
        assertEquals(1f, m.crossfader().position(), "the fade ran to B");
        dj.disarm();
        Thread.sleep(500);
        assertEquals(AutoDj.State.OFF, dj.state());
    }

    @Test
    void gridsGiveABeatmatchedTransition() throws Exception {
        gridCrate("beat");
        int before = dj.transitionsCompleted();
        dj.arm();
        GenTracks.await("beatmatched transition", () -> dj.transitionsCompleted() == before + 1);
        assertTrue(dj.lastTransitionSynced(), dj.lastTransitionFallbackReason());
        assertEquals(1f, m.crossfader().position());
        assertFalse(m.b().isSynced());                            // committed after the blend
    }
}
