/*
 * Builds a rack in a temporary home and changes it. Checks that a new StripRack reads the same
 * strips back from the saved file, skipping lines it cannot parse.
 */
package DrabeRel.Audio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StripRackTest {
    @TempDir Path home;

    /** Every change to the rack is written out and a new rack reads it back; a damaged line is skipped. */
    @Test void stripsOutliveTheRackAndADamagedLineIsSkipped() throws Exception {
        System.setProperty("qup.home", home.toString());
        StripRack rack = StripRack.get();
        MicStrip a = rack.addStrip(0), b = rack.addStrip(1);
        b.setWet(0.8f);
        rack.removeStrip(a.getId());
        List<MicStrip> back = new StripRack().strips();
        assertEquals(1, back.size());
        // Strip a took id 1 and b id 2; removing a does not renumber b.
        assertEquals(2, back.get(0).getId());
        assertEquals(1, back.get(0).getInputSlot());
        assertEquals(0.8f, back.get(0).getWet());

        // The first line cannot be parsed and is dropped; the seven-field line yields strip 5.
        Files.writeString(home.resolve("data/config/mic_strips.txt"), "junk\n5,1,0.1,100,0.2,0.3,0.4\n");
        List<MicStrip> l = new StripRack().strips();
        assertEquals(1, l.size());
        assertEquals(5, l.get(0).getId());
    }
}
