package DrabeRel.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The singers known to the program, on the connection DatabaseManager shares. */
public class SingerDatabase {

    private final Connection conn;

    public SingerDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the SINGERS table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        if (conn == null) return false;
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS SINGERS (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL UNIQUE)");
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM SINGERS")) {
                return rs.next();
            }
        } catch (SQLException e) {
            System.err.println("[SingerDatabase] verify failed: " + e.getMessage());
            return false;
        }
    }
}
