package DrabeRel.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Song rows of the Tricera library, on the connection DatabaseManager shares. */
public class TriceraDatabase {

    private final Connection conn;

    public TriceraDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the TRICERA_SONGS table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        if (conn == null) return false;
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS TRICERA_SONGS (ID INTEGER PRIMARY KEY AUTOINCREMENT, PATH TEXT, FILENAME TEXT, HASH TEXT)");
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TRICERA_SONGS")) {
                return rs.next();
            }
        } catch (SQLException e) {
            System.err.println("[TriceraDatabase] verify failed: " + e.getMessage());
            return false;
        }
    }
}
