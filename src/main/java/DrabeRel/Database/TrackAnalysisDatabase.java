package DrabeRel.Database;

import DrabeRel.Main;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Persistent cache of per-track audio-analysis results - BPM, grid offset
 * and the manual-BPM flag - keyed by normalized file path.
 *
 * <p><b>Keying:</b> normalized file path - lowercased, {@code /} converted to
 * {@code \}, trailing slashes stripped (never from a bare drive root) - so
 * {@code E:/Media/song.mp4} and {@code e:\Media\song.mp4} share one cache
 * entry.</p>
 *
 * <p><b>Merge contract:</b></p>
 * <ul>
 *   <li>a manual tap sets {@code BPM_MANUAL} = 1 - from then on an
 *       auto-analysis result updates the grid offset but NOT {@code BPM};</li>
 *   <li>every auto-analysis result re-stamps the grid offset.</li>
 * </ul>
 */
public final class TrackAnalysisDatabase {

    /**
     * Created eagerly; all callers share this one instance and its ensured flag.
     */
    private static final TrackAnalysisDatabase INSTANCE = new TrackAnalysisDatabase();

    /** Sentinel for "no grid" - matches the GRID_OFFSET column default. */
    public static final double NO_GRID = -1;

    public static TrackAnalysisDatabase get() {
        return INSTANCE;
    }

    private TrackAnalysisDatabase() {
    }

    private static final String CREATE =
            "CREATE TABLE IF NOT EXISTS TRACK_ANALYSIS ("
            + "  PATH        TEXT PRIMARY KEY,"
            + "  BPM         REAL    DEFAULT 0,"
            + "  BPM_MANUAL  INTEGER DEFAULT 0,"
            + "  GRID_OFFSET REAL    DEFAULT -1,"
            + "  ANALYZED_AT INTEGER DEFAULT 0"
            + ")";

    /**
     * Set only after CREATE succeeds, so a failed create is retried on the next call.
     */
    private volatile boolean ensured = false;

    /** Connection override for tests; when set it is used instead of
     *  Main.mainWindow's database connection. */
    private static volatile Connection override;

    /**
     * Clears ensured so the table is created on the new connection.
     */
    public static void setConnectionForTest(Connection c) {
        override = c;
        INSTANCE.ensured = false;
    }

    /**
     * Any failure while reaching the application's connection yields null, and callers treat that
     * as "no cache".
     */
    private Connection conn() {
        Connection o = override;
        if (o != null)
            return o;
        try {
            if (Main.mainWindow == null || Main.mainWindow.dbm == null || Main.mainWindow.dbm.mdb == null)
                return null;
            return Main.mainWindow.dbm.mdb.getConnection();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Synchronized so concurrent first calls run CREATE one at a time.
     */
    private synchronized void ensure(Connection c) {
        if (ensured || c == null)
            return;
        try (Statement st = c.createStatement()) {
            st.execute(CREATE);
            ensured = true;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] could not create TRACK_ANALYSIS: "
                    + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    //  Path keying
    // ------------------------------------------------------------------

    /** Normalize a file path to its cache key, or null when no key can be
     *  made (null / blank) or the reference is a URL. */
    public static String key(String path) {
        // Example: " E:/Media/Song.mp4 " gives "e:\media\song.mp4", "E:/dir//" gives "e:\dir", and
        // "E:/" gives "e:\".
        if (path == null)
            return null;
        String p = path.trim();
        if (p.isEmpty() || isUrl(p))
            return null;
        p = p.replace('/', '\\');
        // strip trailing slashes, stopping at length 3 so a drive root
        // like "E:\" keeps its slash
        while (p.length() > 3 && p.endsWith("\\"))
            p = p.substring(0, p.length() - 1);
        return p.toLowerCase();
    }

    /** True for http, https, rtsp, rtmp, mms and icy URLs. */
    public static boolean isUrl(String path) {
        if (path == null)
            return false;
        String p = path.trim().toLowerCase();
        return p.startsWith("http://") || p.startsWith("https://")
                || p.startsWith("rtsp://") || p.startsWith("rtmp://")
                || p.startsWith("mms://") || p.startsWith("icy://");
    }

    // ------------------------------------------------------------------
    //  Reads / writes
    // ------------------------------------------------------------------

    /** Cached analysis for one track: [bpm, offset, bpmManual(0|1)], or null
     *  (miss, no connection, error, or an unkeyable path). */
    public double[] analysis(String path) {
        String k = key(path);
        Connection c = conn();
        if (c == null || k == null)
            return null;
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT BPM, GRID_OFFSET, BPM_MANUAL FROM TRACK_ANALYSIS WHERE PATH = ?")) {
            ps.setString(1, k);
            try (ResultSet rs = ps.executeQuery()) {
                // PATH is the primary key, so there is at most one row.
                if (rs.next())
                    return new double[]{rs.getDouble(1), rs.getDouble(2),
                            rs.getInt(3)};
                return null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /** Row count, or 0 when there is no connection or the query fails. */
    public int size() {
        // Returns 0 both for an empty table and on failure.
        Connection c = conn();
        if (c == null)
            return 0;
        ensure(c);
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TRACK_ANALYSIS")) {
            if (rs.next())
                return rs.getInt(1);
        } catch (SQLException e) {
        }
        return 0;
    }

    /**
     * Persist one auto-analysis result. {@code gridOffset} must be >= 0 and
     * is re-stamped on every call. The measured BPM writes only to rows that
     * do not carry a manual tap.
     *
     * @return true when a row was written
     */
    public boolean setGridAuto(String path, double bpm, double gridOffset) {
        String k = key(path);
        Connection c = conn();
        // A BPM of 0 or below is refused, while an offset of exactly 0 is accepted.
        if (c == null || k == null || bpm <= 0 || gridOffset < 0)
            return false;
        ensure(c);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO TRACK_ANALYSIS (PATH, BPM, BPM_MANUAL, GRID_OFFSET, "
                        + "ANALYZED_AT) VALUES (?, ?, 0, ?, ?) "
                        + "ON CONFLICT(PATH) DO UPDATE SET "
                        + "  BPM = CASE WHEN TRACK_ANALYSIS.BPM_MANUAL = 0 THEN excluded.BPM "
                        + "             ELSE TRACK_ANALYSIS.BPM END, "
                        + "  GRID_OFFSET = excluded.GRID_OFFSET, "
                        + "  ANALYZED_AT = excluded.ANALYZED_AT")) {
            ps.setString(1, k);
            ps.setDouble(2, bpm);
            ps.setDouble(3, gridOffset);
            // ANALYZED_AT is stored in whole seconds since the epoch.
            ps.setLong(4, System.currentTimeMillis() / 1000L);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] setGridAuto failed for " + k
                    + ": " + e.getMessage());
            return false;
        }
    }

    /** Persist a manual BPM correction (one tap): no auto-analysis
     *  overwrites it. @return true when the row was written */
    public boolean setBpmManual(String path, double bpm) {
        String k = key(path);
        Connection c = conn();
        if (c == null || k == null || bpm <= 0)
            return false;
        ensure(c);
        // A new row gets GRID_OFFSET -1 (NO_GRID). On conflict, the offset and ANALYZED_AT are
        // left unchanged. Nothing in this class sets BPM_MANUAL back to 0.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO TRACK_ANALYSIS (PATH, BPM, BPM_MANUAL, ANALYZED_AT) "
                        + "VALUES (?, ?, 1, ?) "
                        + "ON CONFLICT(PATH) DO UPDATE SET BPM = excluded.BPM, "
                        + "BPM_MANUAL = 1")) {
            ps.setString(1, k);
            ps.setDouble(2, bpm);
            ps.setLong(3, System.currentTimeMillis() / 1000L);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("[TrackAnalysis] setBpmManual failed for " + k
                    + ": " + e.getMessage());
            return false;
        }
    }
}
