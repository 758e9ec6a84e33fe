package DrabeRel.Database;

import java.sql.Connection;

/** Song rows of the Tricera library, on the connection DatabaseManager shares. */
public class TriceraDatabase {

    private final Connection conn;

    public TriceraDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the TRICERA_SONGS table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        return Tables.verify(conn, "TriceraDatabase", "TRICERA_SONGS", "ID INTEGER PRIMARY KEY AUTOINCREMENT, PATH TEXT, FILENAME TEXT, HASH TEXT");
    }
}
