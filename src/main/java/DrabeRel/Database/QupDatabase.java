package DrabeRel.Database;

import java.sql.Connection;

/** Program settings as name/value rows, on the connection DatabaseManager shares. */
public class QupDatabase {

    private final Connection conn;

    public QupDatabase(Connection conn) {
        this.conn = conn;
    }

    /** Creates the QUP_SETTINGS table when missing; true when it can be read. */
    public boolean verifyDatabase() {
        return Tables.verify(conn, "QupDatabase", "QUP_SETTINGS", "NAME TEXT PRIMARY KEY, VALUE TEXT");
    }
}
