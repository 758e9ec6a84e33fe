package DrabeRel.Database;

import com.qupkaraoke.plugin.SongInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The karaoke song rows (SONGS: PATH = the song's folder, FILENAME, HASH = MD5 of the file), on
 * the connection DatabaseManager shares. Its connection is the one other tables reach through
 * {@code Main.fp.dbm.mdb.getConnection()}.
 */
public class MediaDatabase {

    private final Connection conn;

    public MediaDatabase(Connection conn) {
        this.conn = conn;
    }

    public Connection getConnection() {
        return conn;
    }

    /** Creates the SONGS table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        return Tables.verify(conn, "MediaDatabase", "SONGS", "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " PATH TEXT NOT NULL, FILENAME TEXT NOT NULL, HASH TEXT,"
                + " UNIQUE (PATH, FILENAME)");
    }

    /** Moves the WAL file's pages back into the database file and empties it. */
    public void walCheckpoint() {
        if (conn == null) return;
        try (Statement st = conn.createStatement()) {
            st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
        } catch (SQLException e) {
            System.err.println("[MediaDatabase] WAL checkpoint failed: " + e.getMessage());
        }
    }

    /** Every karaoke row, by file name; empty when there is no connection. */
    public List<SongInfo> listSongs() {
        List<SongInfo> out = new ArrayList<>();
        if (conn == null) return out;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT PATH, FILENAME, HASH FROM SONGS ORDER BY FILENAME")) {
            while (rs.next())
                out.add(new SongInfo(rs.getString(1), rs.getString(2), rs.getString(3), false));
        } catch (SQLException e) {
            System.err.println("[MediaDatabase] listSongs failed: " + e.getMessage());
        }
        return out;
    }

    /** Adds one song file; false when it is not a readable file, is already listed or the write fails. */
    public boolean addSong(File file) {
        if (conn == null || file == null || !file.isFile()) return false;
        File f = file.getAbsoluteFile();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO SONGS (PATH, FILENAME, HASH) VALUES (?, ?, ?)")) {
            ps.setString(1, f.getParent());
            ps.setString(2, f.getName());
            ps.setString(3, md5(f));
            return ps.executeUpdate() > 0;
        } catch (SQLException | IOException e) {
            System.err.println("[MediaDatabase] addSong failed for " + f + ": " + e.getMessage());
            return false;
        }
    }

    private static String md5(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
