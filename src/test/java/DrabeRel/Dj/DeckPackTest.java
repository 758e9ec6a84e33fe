/*
 * Tests loading a zip pack onto Deck A. The audio entry is unpacked under the deck's data folder,
 * while analysis uses the zip's own path and the title comes from the zip name. The .cdg named
 * like the audio is attached. Zips with no audio, or files that are not zips, are refused with a
 * message, and the earlier load stays intact.
 */
package DrabeRel.Dj;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class DeckPackTest {
    @TempDir File dir;

    /**
     * Entries alternate an entry name (String) and its bytes (byte[]), so they must come in pairs.
     */
    private File zip(String name, Object... entries) throws Exception {
        File z = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
        return z;
    }

    @Test
    void packLoadsItsAudioAndCdgAndOneWithoutAudioIsRefused() throws Exception {
        System.setProperty("qup.home", dir.getPath());
        // At bpm 0 the helper writes one second of quiet tone, and only its bytes are reused
        // inside the pack.
        byte[] wav = Files.readAllBytes(GenTracks.wav(dir, "src", 1, 0).toPath());
        // the .cdg in another folder and after an unrelated one: the one named like the audio wins
        File pack = zip("My Song.zip", "other.cdg", new byte[240], "cdg/song.cdg", new byte[24 * 300],
                "k/song.wav", wav);
        Deck d = DeckMixer.create().a();
        assertTrue(d.load(pack.getPath()), d.lastError());
        // The entry keeps its folder inside the zip, k/song.wav, under data/deck/A/0.
        assertEquals(new File(dir, "data/deck/A/0/k/song.wav").getAbsolutePath(), d.loadedPath());
        assertEquals(pack.getPath(), d.analysisPath());
        assertEquals("My Song", d.loadedTitle());
        assertTrue(d.cdg().isLoaded());
        // 7200 bytes / 24 = 300 packets, whereas other.cdg at 240 bytes would give 10, so the
        // count proves which file was picked.
        assertEquals(300, d.cdg().packetCount());

        assertFalse(d.load(zip("empty.zip", "readme.txt", new byte[3]).getPath()));
        assertEquals("no audio track inside that zip", d.lastError());
        // A refused load must not delete the files unpacked for the pack already on the deck.
        assertTrue(new File(d.loadedPath()).isFile());   // the loaded pack stays whole
        File notZip = new File(dir, "bad.zip");
        // Three bytes with no zip header, so opening fails rather than finding no audio.
        Files.write(notZip.toPath(), new byte[] { 1, 2, 3 });
        assertFalse(d.load(notZip.getPath()));
        assertTrue(d.lastError().startsWith("could not open that zip"), d.lastError());
    }
}
