package DrabeRel.Database;

import java.sql.Connection;

/** Named EQ presets (band gains as text), on the connection DatabaseManager shares. */
public class EQPresetDatabase {

    private final Connection conn;

    public EQPresetDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the EQ_PRESETS table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        return Tables.verify(conn, "EQPresetDatabase", "EQ_PRESETS", "NAME TEXT PRIMARY KEY, GAINS TEXT");
    }
}
