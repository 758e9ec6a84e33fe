package DrabeRel.Filler;

import DrabeRel.Database.Tables;

import com.qupkaraoke.plugin.SongInfo;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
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
        List<SongInfo> out = new ArrayList<>();
        if (conn == null) return out;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT PATH, FILENAME, HASH FROM FILLER ORDER BY FILENAME")) {
            while (rs.next())
                out.add(new SongInfo(rs.getString(1), rs.getString(2), rs.getString(3), true));
        } catch (SQLException e) {
            System.err.println("[FillerSQLDatabase] listSongs failed: " + e.getMessage());
        }
        return out;
    }

    /** Adds one filler file; false when it is not a file, is already listed or the write fails. */
    public boolean addSong(File file) {
        if (conn == null || file == null || !file.isFile()) return false;
        File f = file.getAbsoluteFile();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO FILLER (PATH, FILENAME, HASH) VALUES (?, ?, ?)")) {
            ps.setString(1, f.getParent());
            ps.setString(2, f.getName());
            ps.setString(3, f.getPath());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("[FillerSQLDatabase] addSong failed for " + f + ": " + e.getMessage());
            return false;
        }
    }
}
