/*
 * Checks that Deck B's effect rack accepts a small JSFX script but refuses a plain text file and a
 * path that does not exist, each reported through loadEffect's boolean result.
 */
package DrabeRel.Dj;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class DeckFxTest {
    @TempDir File dir;

    @Test
    void jsfxLoadsIntoTheDeckRackAndOtherFilesAreRefused() throws Exception {
        System.setProperty("qup.home", dir.getPath());
        File good = new File(dir, "chorus.jsfx"), bad = new File(dir, "notes.txt");
        // A minimal valid effect: one description line, one slider and a pass-through sample
        // section.
        Files.writeString(good.toPath(), "desc: Test chorus\nslider1:0.5<0,1>Mix\n@sample\nspl0 = spl0;\n");
        Files.writeString(bad.toPath(), "just some text\n");
        Deck d = DeckMixer.create().b();
        assertTrue(d.loadEffect(good));
        assertFalse(d.loadEffect(bad));
        assertFalse(d.loadEffect(new File(dir, "missing.jsfx")));
    }
}
