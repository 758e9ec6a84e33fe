/*
 * Opens a DatabaseManager in a temporary home and checks the main SQLite file and its WAL journal
 * mode. Also checks that each sub-database verifies and how karaoke and filler song rows are
 * filled. Last, a checkpoint must empty the WAL file before the media database closes.
 */
package DrabeRel.Database;

import com.qupkaraoke.plugin.SongInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseManagerTest {

    @TempDir Path home;

    /** Opened with its pragmas, every sub-database usable, closed with a checkpoint. */
    @Test
    void opensVerifiesAndCloses() throws Exception {
        System.setProperty("qup.home", home.toString());
        DatabaseManager dbm = new DatabaseManager();
        // The main database file lives under data/db in the home directory.
        File db = home.resolve("data/db/AKDJDB.sqlite").toFile();
        assertTrue(db.isFile());
        try (Statement st = dbm.mdb.getConnection().createStatement();
             ResultSet rs = st.executeQuery("PRAGMA journal_mode")) {
            assertEquals("wal", rs.getString(1));
        }
        assertTrue(dbm.qdb.verifyDatabase() && dbm.mdb.verifyDatabase() && dbm.sdb.verifyDatabase()
                && dbm.tdb.verifyDatabase() && dbm.eqdb.verifyDatabase() && dbm.fdb.verifyDatabase());

        // song rows for the Media Library: karaoke PATH = folder, filler HASH = full path
        File song = Files.writeString(home.resolve("Song.mp3"), "x").toFile();
        assertTrue(dbm.mdb.addSong(song));
        // A second add of the same file and an add of a directory are both refused with false.
        assertFalse(dbm.mdb.addSong(song), "listed twice");
        assertFalse(dbm.mdb.addSong(home.toFile()), "a folder");
        assertTrue(dbm.fdb.addSong(song));
        List<SongInfo> k = dbm.mdb.listSongs(), f = dbm.fdb.listSongs();
        assertEquals(1, k.size());
        assertEquals(home.toFile().getAbsolutePath(), k.get(0).getPath());
        assertEquals("Song.mp3", k.get(0).getFilename());
        assertEquals("9dd4e461268c8034f5c8564e155c67a6", k.get(0).getHash());
        assertFalse(k.get(0).isFiller());
        assertEquals(song.getAbsolutePath(), f.get(0).getHash());
        assertTrue(f.get(0).isFiller());

        File wal = new File(db.getPath() + "-wal");
        // After the inserts the WAL file holds pages not yet copied into the main file.
        assertTrue(wal.length() > 0);
        dbm.mdb.walCheckpoint();
        // The checkpoint copies those pages back and leaves the WAL file empty.
        assertEquals(0, wal.length());
        assertTrue(dbm.closeMediaDatabase());
        // closeMediaDatabase closes the same connection that mdb hands out.
        assertTrue(dbm.mdb.getConnection().isClosed());
    }
}
