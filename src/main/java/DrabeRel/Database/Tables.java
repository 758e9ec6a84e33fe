package DrabeRel.Database;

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
 * What the sub-databases share: the table check each makes, and the song rows (PATH, FILENAME, HASH)
 * that the karaoke and filler tables both hold.
 */
public final class Tables {

    private Tables() {}

    /** Creates {@code table} with {@code columns} when missing; true when it can be read. */
    public static boolean verify(Connection conn, String owner, String table, String columns) {
        if (conn == null) return false;
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
                return rs.next();
            }
        } catch (SQLException e) {
            System.err.println("[" + owner + "] verify failed: " + e.getMessage());
            return false;
        }
    }

    /** Every row of a song table, by file name; empty when there is no connection. */
    public static List<SongInfo> songs(Connection conn, String owner, String table, boolean filler) {
        List<SongInfo> out = new ArrayList<>();
        if (conn == null) return out;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT PATH, FILENAME, HASH FROM " + table + " ORDER BY FILENAME")) {
            while (rs.next())
                out.add(new SongInfo(rs.getString(1), rs.getString(2), rs.getString(3), filler));
        } catch (SQLException e) {
            System.err.println("[" + owner + "] listSongs failed: " + e.getMessage());
        }
        return out;
    }

    /** Adds a song row for {@code f} (its folder, name and hash); false when listed already or the write fails. */
    public static boolean addSong(Connection conn, String owner, String table, File f, String hash) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO " + table + " (PATH, FILENAME, HASH) VALUES (?, ?, ?)")) {
            ps.setString(1, f.getParent());
            ps.setString(2, f.getName());
            ps.setString(3, hash);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("[" + owner + "] addSong failed for " + f + ": " + e.getMessage());
            return false;
        }
    }
}
