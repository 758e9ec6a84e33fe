package DrabeRel.Database;

import com.qupkaraoke.plugin.SongInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The karaoke song rows (SONGS: PATH = the song's folder, FILENAME, HASH = MD5 of the file), on
 * the connection DatabaseManager shares. Its connection is the one other tables reach through
 * {@code Main.mainWindow.dbm.mdb.getConnection()}.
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
        return Tables.songs(conn, "MediaDatabase", "SONGS", false);
    }

    /** Adds one song file; false when it is not a readable file, is already listed or the write fails. */
    public boolean addSong(File file) {
        if (conn == null || file == null || !file.isFile()) return false;
        File f = file.getAbsoluteFile();
        try {
            return Tables.addSong(conn, "MediaDatabase", "SONGS", f, md5(f));
        } catch (IOException e) {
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
