/*
 * Fills the Auto DJ crate through the library menu from an M3U list and a plain song. Then
 * rebuilds the crate store as at a new start and checks that both the crate order and what has
 * been taken survive.
 */
package DrabeRel.Dj;

import com.qupkaraoke.plugin.SongInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AutoDjCrateTest {
    @TempDir File dir;

    @Test
    void libraryRowsAndM3uFillTheCrateWhichSurvivesANewStore() throws Exception {
        System.setProperty("qup.home", dir.getPath());
        AutoDj dj = DeckMixer.create().autoDj();
        File lists = new File(dir, "lists");
        lists.mkdirs();
        Files.writeString(new File(lists, "set.m3u").toPath(),
                "#EXTM3U\n#EXTINF:3,A - B\nsub/a.wav\n\n  /abs/b.mp3  \n");
        // Three entries: the two from the list, then c.wav.
        assertEquals(3, DeckLibraryMenu.queueToCrate(List.of(
                new SongInfo(lists.getPath(), "set.m3u", "h1", false),
                new SongInfo(dir.getPath(), "c.wav", "h2", false))));
        assertEquals(0, dj.crate().addM3u(new File(dir, "missing.m3u")));

        new AutoDjCrateStore(dj);                                  // as at the next start
        AutoDjCrate c = dj.crate();
        // The relative entry resolves against the list's folder; the padded entry is trimmed.
        assertEquals(new File(lists, "sub/a.wav").getPath(), c.takeNext());
        assertEquals("/abs/b.mp3", c.takeNext());
        new AutoDjCrateStore(dj);                                  // what was taken stays taken
        assertEquals(new File(dir, "c.wav").getPath(), dj.crate().takeNext());
        assertNull(dj.crate().takeNext());
    }
}
