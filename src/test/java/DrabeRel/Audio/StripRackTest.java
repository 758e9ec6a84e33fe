package DrabeRel.Audio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StripRackTest {
    @TempDir static Path home;

    @BeforeAll static void setUp() { System.setProperty("qup.home", home.toString()); }

    @Test void stripsAddedChangedRemovedAndRestoredByANewRack() throws Exception {
        StripRack rack = StripRack.get();
        AtomicInteger told = new AtomicInteger();
        rack.addChangeListener(told::incrementAndGet);
        MicStrip a = rack.addStrip(0), b = rack.addStrip(1);
        assertEquals(2, b.getId());
        b.setInputSlot(0);
        b.setWet(0.8f);
        b.setDelayMs(1000);
        b.setDelayFb(2f);          // beyond the knob's range: a runaway echo
        b.setReverbMix(0.25f);
        b.setReverbSize(0.75f);
        rack.persist();
        rack.removeStrip(a.getId());
        assertEquals(3, told.get());

        List<MicStrip> back = new StripRack().strips();
        assertEquals(1, back.size());
        MicStrip r = back.get(0);
        assertEquals(2, r.getId());
        assertEquals(0, r.getInputSlot());
        assertEquals(0.8f, r.getWet());
        assertEquals(1000f, r.getDelayMs());
        assertEquals(0.9f, r.getDelayFb());
        assertEquals(0.25f, r.getReverbMix());
        assertEquals(0.75f, r.getReverbSize());
        assertEquals(3, new StripRack().addStrip(0).getId());

        // A damaged line is skipped, the rest still load.
        Files.writeString(home.resolve("data/config/mic_strips.txt"), "junk\n5,1,0.1,100,0.2,0.3,0.4\n");
        List<MicStrip> l = new StripRack().strips();
        assertEquals(1, l.size());
        assertEquals(5, l.get(0).getId());
        assertEquals(100f, l.get(0).getDelayMs());
    }
}
