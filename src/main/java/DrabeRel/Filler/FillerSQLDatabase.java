package DrabeRel.Filler;

import DrabeRel.Database.Tables;

import com.qupkaraoke.plugin.SongInfo;

import java.io.File;
import java.sql.Connection;
import java.util.List;

/**
 * The filler (background music) rows (FILLER: PATH = folder, FILENAME, HASH = the full path, which
 * is what DeckLibraryMenu.resolvePath plays), on the connection DatabaseManager shares.
 */
public class FillerSQLDatabase {

    private final Connection conn;

    public FillerSQLDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the FILLER table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        return Tables.verify(conn, "FillerSQLDatabase", "FILLER", "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " PATH TEXT, FILENAME TEXT, HASH TEXT NOT NULL UNIQUE");
    }

    /** Every filler row, by file name; empty when there is no connection. */
    public List<SongInfo> listSongs() {
        return Tables.songs(conn, "FillerSQLDatabase", "FILLER", true);
    }

    /** Adds one filler file; false when it is not a file, is already listed or the write fails. */
    public boolean addSong(File file) {
        if (conn == null || file == null || !file.isFile()) return false;
        File f = file.getAbsoluteFile();
        return Tables.addSong(conn, "FillerSQLDatabase", "FILLER", f, f.getPath());
    }
}
