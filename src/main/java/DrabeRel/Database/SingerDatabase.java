package DrabeRel.Database;

import java.sql.Connection;

/** The singers known to the program, on the connection DatabaseManager shares. */
public class SingerDatabase {

    private final Connection conn;

    public SingerDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the SINGERS table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        return Tables.verify(conn, "SingerDatabase", "SINGERS", "ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL UNIQUE");
    }
}
