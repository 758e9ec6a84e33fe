package DrabeRel.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The check every sub-database makes: its table exists (made when missing) and can be read. */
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
}
