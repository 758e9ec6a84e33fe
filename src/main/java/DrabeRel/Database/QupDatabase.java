package DrabeRel.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Program settings as name/value rows, on the connection DatabaseManager shares. */
public class QupDatabase {

    private final Connection conn;

    public QupDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the QUP_SETTINGS table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        if (conn == null) return false;
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS QUP_SETTINGS (NAME TEXT PRIMARY KEY, VALUE TEXT)");
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM QUP_SETTINGS")) {
                return rs.next();
            }
        } catch (SQLException e) {
            System.err.println("[QupDatabase] verify failed: " + e.getMessage());
            return false;
        }
    }
}
