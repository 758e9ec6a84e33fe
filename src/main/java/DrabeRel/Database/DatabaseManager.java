package DrabeRel.Database;

import DrabeRel.Filler.FillerSQLDatabase;
import DrabeRel.Main;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseManager {

    private static final String DRIVER = "org.sqlite.JDBC";

    // DB location, resolved against the app dir via Main.appFile.
    private static final String DB_REL_PATH = "data/db/AKDJDB.sqlite";

    // Process-wide lock for serializing database writes.
    public static final Object DB_WRITE_LOCK = new Object();

    private boolean driverLoaded = false;

    public MediaDatabase mdb;
    public SingerDatabase sdb;
    public TriceraDatabase tdb;
    public QupDatabase qdb;
    public EQPresetDatabase eqdb;
    public FillerSQLDatabase fdb;

    /**
     * Static, so a second DatabaseManager replaces the connection seen by getConnection. The
     * sub-databases built by earlier instances keep the connection they were given.
     */
    private static Connection conn = null;
    private Logger logger = Main.LOG;

    ArrayList statements = new ArrayList();
    PreparedStatement psInsert = null;
    PreparedStatement psUpdate = null;
    Statement st = null;
    ResultSet rs= null;

    public DatabaseManager() {
        initDatabaseManager();
    }

    /**
     * Returns false at once when the driver cannot load, and then no database objects are created.
     * Otherwise the result is the outcome of opening the connection. The verify results are
     * printed but never change the return value.
     */
    public boolean initDatabaseManager() {
        boolean ok = loadDriver();
        if (!ok) {
            return false;
        }
        // The database objects below are built whatever this returns. If opening failed, conn
        // keeps its previous value, which is null on first start.
        ok = openDatabaseConnection();

        qdb = new QupDatabase(conn);
        mdb = new MediaDatabase(conn);
        sdb = new SingerDatabase(conn);
        tdb = new TriceraDatabase(conn);
        eqdb = new EQPresetDatabase(conn);
        fdb = new FillerSQLDatabase(conn);

        // Runs in the same order as construction, so schema checks run one after another on the
        // one connection.
        verifyQUPDatabase();
        verifyMediaDatabase();
        verifySingerDatabase();
        verifyTricerasoftDatabase();
        eqdb.verifyDatabase();
        fdb.verifyDatabase();

        return ok;
    }

    private boolean loadDriver() {
        try {
            // Loading the class by name gives the driver its chance to register with DriverManager
            // before getConnection is called. Creating an instance also surfaces reflection
            // errors, which the generic catch handles.
            Class.forName(DRIVER).getDeclaredConstructor().newInstance();
            System.out.println("Loaded SQLite JDBC driver");
            driverLoaded = true;
        } catch (ClassNotFoundException cnfe) {
            System.err.println("SQLite driver not found - ensure sqlite-jdbc.jar is in lib/");
            driverLoaded = false;
        } catch (Exception e) {
            System.err.println("SQLite driver load error: " + e.getMessage());
            driverLoaded = false;
        }
        return driverLoaded;
    }
    private boolean openDatabaseConnection() {
        try {
            // Also creates the data/db directories on first start, so the SQLite file can be made
            // inside them.
            File dbFile = Main.appFile(DB_REL_PATH);
            dbFile.getParentFile().mkdirs();   // ensure data/db/ exists
            String dbUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            conn = DriverManager.getConnection(dbUrl);

            // ---- PRAGMAs ----
            // WAL journal: readers don't block the writer, writers don't block readers.
            // foreign_keys: enable FK enforcement.
            // synchronous=NORMAL: safe with WAL, cheaper fsyncs than FULL.
            // busy_timeout: retry on SQLITE_BUSY for up to 5 s before failing.
            try (Statement st = conn.createStatement()) {
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA foreign_keys=ON");
                st.execute("PRAGMA synchronous=NORMAL");
                st.execute("PRAGMA busy_timeout=5000");
            }

            // Each statement commits by itself unless a caller switches this off on the shared
            // connection.
            conn.setAutoCommit(true);
            System.out.println("SQLite database opened: " + dbFile.getAbsolutePath());
            return true;
        } catch (SQLException sqle) {
            logger.log(Level.SEVERE, "Could not open SQLite database", sqle);
            printSQLException(sqle);
            return false;
        }
    }

    /**
     * Returns null until a connection has been opened. After closeMediaDatabase it returns the
     * closed connection.
     */
    public static Connection getConnection(){
        return conn;
    }

    /** Returns the JDBC protocol string. */
    public static String getProtocol() {
        return "jdbc:sqlite:";
    }

    /** SQLite needs no connection properties - returns an empty set. */
    public static Properties getProperties() {
        return new Properties();
    }

    private boolean verifyQUPDatabase(){
        System.out.println("Now verifying QUP-DB");
        boolean ok = qdb.verifyDatabase();
        System.out.println(ok ? "QUPDatabase verified" : "ERROR - QUPDatabase verification failed");
        return ok;
    }
    private boolean verifyMediaDatabase(){
        System.out.println("Now verifying MediaDB");
        boolean ok = mdb.verifyDatabase();
        System.out.println(ok ? "MediaDatabase verified" : "ERROR - MediaDatabase verification failed");
        return ok;
    }
    private boolean verifySingerDatabase(){
        System.out.println("Now verifying SingerDB");
        boolean ok = sdb.verifyDatabase();
        System.out.println(ok ? "SingerDatabase verified" : "ERROR - SingerDatabase verification failed");
        return ok;
    }
    private boolean verifyTricerasoftDatabase(){
        System.out.println("Now verifying TricerasoftDB");
        boolean ok = tdb.verifyDatabase();
        System.out.println(ok ? "TricerasoftDatabase verified" : "ERROR - TricerasoftDatabase verification failed");
        return ok;
    }

    /**
     * Despite the name, this closes the connection shared by every database object, not only the
     * media one. The WAL is checkpointed first, while the connection is still open. It always
     * returns true, even when close throws.
     */
    public boolean closeMediaDatabase(){
        // Checkpoint the WAL file back into the main db, then close the connection.
        if (mdb != null) {
            mdb.walCheckpoint();
        }
        if (conn != null) {
            try {
                conn.close();
                System.out.println("SQLite database connection closed");
            } catch (SQLException e) {
                System.out.println("Error closing database: " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Walks the chain of getNextException so batched or chained SQLite errors are all printed, not
     * only the first.
     */
    public static void printSQLException(SQLException e) {
        while (e != null) {
            System.err.println("\n----- SQLException -----");
            System.err.println("  SQL State:  " + e.getSQLState());
            System.err.println("  Error Code: " + e.getErrorCode());
            System.err.println("  Message:    " + e.getMessage());
            e = e.getNextException();
        }
    }

}
