package DrabeRel.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Named EQ presets (band gains as text), on the connection DatabaseManager shares. */
public class EQPresetDatabase {

    private final Connection conn;

    public EQPresetDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the EQ_PRESETS table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        if (conn == null) return false;
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS EQ_PRESETS (NAME TEXT PRIMARY KEY, GAINS TEXT)");
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM EQ_PRESETS")) {
                return rs.next();
            }
        } catch (SQLException e) {
            System.err.println("[EQPresetDatabase] verify failed: " + e.getMessage());
            return false;
        }
    }
}
