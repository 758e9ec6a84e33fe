package DrabeRel.Dj;

import DrabeRel.Skin.SkinTheme;

import QUPKaraokePlayer.PeakPyramid;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JPanel;

/** Scrolling wave strip: Deck A's lane over Deck B's lane.
 *
 *  <p>A 60 Hz render thread composes the whole strip (both deck lanes, their
 *  beat markers and the shared centre line) off-screen every tick and
 *  {@code repaint()}s. The waveform comes from {@link PeakPyramid#peaks} into
 *  pre-allocated column buffers. A failed frame is logged and the loop goes
 *  on.</p>
 *
 *  <p>Mouse gestures on a lane use {@link Deck#grab} / {@link Deck#scratchTo} /
 *  {@link Deck#releaseScratch} / {@link Deck#seekToSeconds}: a press grabs the
 *  deck under the cursor, a drag scratches or seeks, and the release hands the
 *  cursor's velocity to {@link Deck#releaseScratch}.</p> */
public final class DeckScrollStrip extends JPanel {

    /** Preferred and minimum strip height. Each deck lane is
     *  {@code (height - INSET·2 - LANE_GAP)/2} tall (see {@link #laneHeight});
     *  the waveform is drawn centred in its lane. */
    public static final int BAR_H = 102;
    /** Viewport seconds across the strip. This number also drives the drag
     *  scale in {@link #installSeek}. */
    public static final double VIEW_SECONDS = 8.0;

    /** Render cadence (60 Hz) — one thread composes both lanes. */
    private static final long FRAME_NS = 1_000_000_000L / 60;

    private static final int LANE_GAP = 4;
    private static final int INSET = 3;

    private final DeckMixer mixer;

    /** The composed strip image — allocated lazily in {@link #compose()}
     *  and re-allocated only on a size change. */
    private BufferedImage canvas;
    /** Column buffers for {@link PeakPyramid#peaks} — reused, grown
     *  lazily to the strip width. */
    private short[] peakMin = new short[16];
    private short[] peakMax = new short[16];

    /** The image the EDT paints. Volatile — written on the render thread,
     *  read on the EDT. */
    private volatile BufferedImage shown;
    private volatile boolean running;
    private Thread renderThread;
    /** Frames composed so far. */
    private volatile long framesRendered;

    /** Per-deck beat grid cache. Rebuilt when the deck's path changes; an
     *  unusable grid re-polls at most every {@link #GRID_REPOLL_NS}. */
    private static final class GridCache {
        volatile String path;
        volatile Sync.Grid grid;
        volatile long lastPollNs; // nanotime of the last rebuild attempt
    }

    private final GridCache gridA = new GridCache();
    private final GridCache gridB = new GridCache();
    private static final long GRID_REPOLL_NS = 2_000_000_000L;

    public DeckScrollStrip(DeckMixer mixer) {
        this.mixer = mixer;
        setOpaque(true);
        setBackground(SkinTheme.get().waveformBg);
        setPreferredSize(new Dimension(600, BAR_H));
        setMinimumSize(new Dimension(200, BAR_H));
        setToolTipText("Deck A over Deck B — click or drag to seek");
        installSeek();
    }

    /* ---------- render thread ---------- */

    /** Start the render thread. Idempotent. */
    public synchronized void start() {
        if (running) return;
        running = true;
        // Starts a new fps window so time spent stopped does not lower the first reading.
        fpsWindowStartNs = System.nanoTime();
        fpsWindowFrames = 0;
        renderThread = new Thread(this::renderLoop, "DJ-WaveStrip");
        renderThread.setDaemon(true);
        renderThread.start();
    }

    public synchronized void stop() {
        running = false;
        Thread t = renderThread;
        renderThread = null;
        if (t != null) {
            t.interrupt();
            try {
                // Waits at most 500 ms, so stop can return before the thread has finished.
                t.join(500);
            } catch (InterruptedException ie) {
                // Restores the caller's interrupt flag.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The render thread runs only while the panel is in a displayable hierarchy.
        start();
    }

    @Override
    public void removeNotify() {
        // Stops rendering before the peer is released.
        stop();
        super.removeNotify();
    }

    /** Strip frames composed so far. */
    public long framesRendered() {
        return framesRendered;
    }

    /** Frame rate measured over the last half-second window. */
    public double lastFps() {
        return lastFps;
    }

    private volatile double lastFps;
    private long fpsWindowStartNs;
    private long fpsWindowFrames;

    private void renderLoop() {
        long next = System.nanoTime();
        // Exits when stop clears running or interrupts the thread.
        while (running && !Thread.currentThread().isInterrupted()) {
            try {
                BufferedImage img = compose();
                if (img != null) {
                    // Published through the volatile field for paintComponent on the EDT.
                    shown = img;
                    repaint();
                    framesRendered++;
                    fpsWindowFrames++;
                }
            } catch (Throwable t) { // a failed frame must not stop the loop
                System.err.println("[WaveStrip] frame failed: " + t);
            }
            long now = System.nanoTime();
            long elapsed = now - fpsWindowStartNs;
            if (elapsed >= 500_000_000L) { // refresh the fps read twice a second
                // Example: 30 frames over 0.5 s reads as 60 fps.
                lastFps = fpsWindowFrames * 1e9 / elapsed;
                fpsWindowStartNs = now;
                fpsWindowFrames = 0;
            }
            next += FRAME_NS;
            // FRAME_NS is 16,666,666 ns, so a loop more than about 67 ms late takes a fresh
            // deadline from now instead of rendering the missed ticks back to back.
            if (System.nanoTime() - next > FRAME_NS * 4) {
                next = System.nanoTime(); // fell far behind — re-anchor, don't burst
            } else {
                parkUntil(next);
            }
        }
    }

    /** Deadline wait: coarse {@code parkNanos} then {@code onSpinWait} for the
     *  last 2 ms. */
    private void parkUntil(long deadlineNs) {
        while (running && !Thread.currentThread().isInterrupted()) {
            long left = deadlineNs - System.nanoTime();
            if (left <= 0) return;
            // Parks until 2 ms before the deadline and spins for the rest, since parkNanos can
            // wake late. The loop re-checks the time after each wake.
            if (left > 2_000_000L) LockSupport.parkNanos(left - 2_000_000L);
            else Thread.onSpinWait();
        }
    }

    /* ---------- compositing ---------- */

    /** Compose both lanes + the shared centre line into {@link #canvas}.
     *  @return the image to publish, or {@code null} for a zero-size strip. */
    private BufferedImage compose() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return null;
        BufferedImage img = canvas;
        if (img == null || img.getWidth() != w || img.getHeight() != h) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            canvas = img;
        }
        // Both buffers are replaced together and only grow, so they always hold at least w
        // columns.
        if (peakMin.length < w) { peakMin = new short[w]; peakMax = new short[w]; }
        final SkinTheme sk = SkinTheme.get();
        // The EDT paints this same image under its lock, so it never shows a half-drawn frame.
        synchronized (img) {
            Graphics2D g = img.createGraphics();
            try {
                g.setColor(sk.panelBgDark);
                g.fillRect(0, 0, w, h);
                g.setFont(BADGE_FONT);

                int laneH = laneHeight(h);
                // Lane A shows Deck A, lane B shows Deck B; both share the playhead
                // time axis and each has its own grid cache. A missing mixer leaves
                // both lanes as empty decks.
                drawLane(g, sk, mixer == null ? null : mixer.a(), gridA,
                    "A", INSET, w, laneH);
                drawLane(g, sk, mixer == null ? null : mixer.b(), gridB,
                    "B", INSET + laneH + LANE_GAP, w, laneH);

                // The shared playhead line at the viewport centre.
                int cx = w / 2;
                g.setColor(sk.waveformPlayhead);
                g.drawLine(cx, INSET, cx, INSET + laneH * 2 + LANE_GAP);
            } finally {
                g.dispose();
            }
        }
        return img;
    }

    private static final Font BADGE_FONT = new Font("SansSerif", Font.BOLD, 9);

    /** The deck held by the current gesture and the press anchor (EDT-only). */
    private Deck gestureDeck;
    private double gestureAnchorSec;
    private int gestureAnchorX;
    /** Whether the deck was playing at press; a non-scratch gesture resumes
     *  it on release. */
    private boolean gestureWasPlaying;
    /** Whether the gesture has become an audible scratch. */
    private volatile boolean gestureScratching;
    /** Sample rate of the grabbed deck (one lookup per gesture, not per
     *  move). */
    private volatile float gestureSampleRate;
    /** Cursor samples kept for the velocity estimate. */
    private static final int VEL_SAMPLES = 8;

    /** Each deck lane's height for a strip of height {@code h} (what remains
     *  after the {@link #INSET} gutters and {@link #LANE_GAP}, split in two). */
    private int laneHeight(int h) {
        // At BAR_H this is (102 − 6 − 4)/2 = 46. The floor of 12 keeps lanes drawable on very
        // short strips.
        return Math.max(12, (h - INSET * 2 - LANE_GAP) / 2);
    }

    /** One scrolling deck lane over {@code [y, y + laneH)}: backdrop (a
     *  placeholder text when there is no waveform), the centred envelope, then
     *  this deck's beat markers and the lane label. */
    private void drawLane(Graphics2D g, SkinTheme sk, Deck deck,
                          GridCache gc, String label, int y, int w, int laneH) {
        g.setColor(sk.waveformBg);
        g.fillRect(0, y, w, laneH);
        if (deck == null) return;
        int mid = y + laneH / 2;
        int cx = w / 2;

        PeakPyramid p = deck.waveform();
        // Playhead time in seconds, never negative.
        double posSec = Math.max(0.0, deck.elapsedSecondsExact());

        if (p == null) {
            g.setColor(sk.textDim);
            g.drawString(deck.loadedPath() == null
                    ? "DECK " + label + " — empty"
                    : "DECK " + label + " — no waveform (over the buffer cap)",
                16, mid + 4);
        } else {
            float sr = p.sampleRate();
            if (sr > 0f) drawWaveform(g, sk, p, sr, posSec, y, w, laneH, mid, cx);
        }

        drawBeatMarkers(g, sk, deck, gc, posSec, y, w, laneH);

        g.setColor(sk.textPrimary);
        g.drawString(label, INSET + 1, y + 11);
    }

    /** The scrolling centred envelope for one lane: the playhead at the strip
     *  centre, {@link #VIEW_SECONDS} across the width, one min/max column per
     *  pixel over the frames decoded so far. */
    private void drawWaveform(Graphics2D g, SkinTheme sk, PeakPyramid p, float sr,
                              double posSec, int y, int w, int laneH, int mid, int cx) {
        // Example: sr 44100 and w 600 give 588 frames per pixel. At posSec 2 the left edge is
        // 88200 − 300·588 = −88200, so the waveform starts at column 150.
        double framesPerPx = VIEW_SECONDS * sr / w;
        double leftFrame = posSec * sr - (w / 2.0) * framesPerPx;
        double rightFrame = leftFrame + w * framesPerPx;
        long covered = p.coveredFrames();

        double fromF = Math.max(0, leftFrame);
        double toF = Math.min(covered, rightFrame);
        if (toF > fromF) {
            int x0 = clampX((int) Math.floor((fromF - leftFrame) / framesPerPx), w);
            int x1 = clampX((int) Math.ceil((toF - leftFrame) / framesPerPx), w);
            int cols = x1 - x0;
            if (cols > 0) {
                // peaks may return fewer than cols columns, so only the first got entries of the
                // buffers are read.
                int got = p.peaks((long) fromF, (long) toF, cols, peakMin, peakMax);
                int half = Math.max(1, laneH / 2 - 2);
                for (int c = 0; c < got; c++) {
                    int x = x0 + c;
                    g.setColor(x < cx ? sk.waveformPlayed : sk.waveformUnplayed);
                    // Peaks are scaled from the 16-bit range to half the lane (21 px for a 46 px
                    // lane); positive values go up. The swap below keeps top at or above bot.
                    int top = mid - (int) (peakMax[c] / 32768.0 * half);
                    int bot = mid - (int) (peakMin[c] / 32768.0 * half);
                    if (bot < top) { int t = top; top = bot; bot = t; }
                    g.drawLine(x, top, x, bot);
                }
            }
        }
        // End of the decoded range: a dim vertical line.
        if (covered < rightFrame) {
            // The x where decoded data ends, drawn only when it falls inside the strip.
            int xEnd = (int) ((covered - leftFrame) / framesPerPx);
            if (xEnd >= 0 && xEnd < w) {
                g.setColor(sk.textDim);
                g.drawLine(xEnd, y + 1, xEnd, y + laneH - 2);
            }
        }
    }

    private static int clampX(int x, int w) {
        // The upper bound is w, not w − 1, so x1 is an exclusive end and cols never exceeds the
        // peak buffer length grown in compose.
        return Math.max(0, Math.min(w, x));
    }

    /* ---------- beat markers ---------- */

    /** The x column a time lands in — the inverse of {@link #timeForX},
     *  {@code x = (t − t_l)/viewport·w}. */
    static int xForTime(double t, double posSec, int w) {
        // Example: posSec 10 and w 600 put t = 11 at (11 − 6)/8·600 = 375.
        return (int) Math.round((t - (posSec - VIEW_SECONDS / 2.0))
            / VIEW_SECONDS * w);
    }

    /** The media time at a strip column: head dead centre, the viewport
     *  spanning {@code [posSec − VIEW/2, posSec + VIEW/2]}. */
    static double timeForX(int x, double posSec, int w) {
        // Example: x 300 on a 600-wide strip at posSec 10 gives 6 + 4 = 10, the centre.
        return posSec - VIEW_SECONDS / 2.0
            + (x / (double) w) * VIEW_SECONDS;
    }

    /** The beat-grid marks for one lane, from the lane's grid cache: taller
     *  ticks on downbeats, at the top and bottom edges of the lane. */
    private void drawBeatMarkers(Graphics2D g, SkinTheme sk, Deck deck,
                                 GridCache gc, double posSec,
                                 int y, int w, int laneH) {
        // A deck's analysis path takes precedence over its loaded path as the grid key.
        String path = deck.analysisPath() != null
            ? deck.analysisPath() : deck.loadedPath();
        if (path == null) { // empty deck — nothing to grid, nothing to cache
            gc.path = null;
            gc.grid = null;
            return;
        }
        boolean pathChanged = !path.equals(gc.path);
        // A new path rebuilds at once. A null or unusable grid for the same path re-polls at most
        // every GRID_REPOLL_NS. A usable grid is kept until the path changes.
        boolean stillUnusable = !pathChanged && (gc.grid == null
            || !gc.grid.usable());
        long now = System.nanoTime();
        if (pathChanged || (stillUnusable
                && now - gc.lastPollNs >= GRID_REPOLL_NS)) {
            gc.grid = Sync.gridOf(deck);
            gc.path = path;
            gc.lastPollNs = now;
        }
        Sync.Grid grid = gc.grid;
        if (grid == null || !grid.usable()) return;

        double period = 60.0 / grid.bpm;
        double left = posSec - VIEW_SECONDS / 2.0;
        double right = left + VIEW_SECONDS;
        // floor and ceil can each reach one beat past the viewport; the time checks below drop
        // those beats.
        long first = (long) Math.floor((left - grid.offsetSec) / period);
        long last = (long) Math.ceil((right - grid.offsetSec) / period);
        // Over the 8 s viewport, 4096 beats would need about 30,720 bpm.
        if (last - first > 4096) return; // corrupt-grid guard: never loop unbounded

        for (long b = first; b <= last; b++) {
            double t = grid.offsetSec + b * period;
            // Beats before media time 0 are not drawn.
            if (t < 0) continue;
            if (t < left || t > right) continue;
            int x = xForTime(t, posSec, w);
            if (x < 0 || x >= w) continue;
            // Java's % keeps the sign of b, so adding 4 maps negative indices into 0..3. b = -4 is
            // a downbeat and b = -1 gives 3.
            boolean downbeat = ((b % 4) + 4) % 4 == 0;
            g.setColor(downbeat ? sk.textActive : sk.textDim);
            int tick = downbeat ? laneH / 3 : laneH / 6;
            g.drawLine(x, y + 1, x, y + 1 + tick);
            g.drawLine(x, y + laneH - 2 - tick, x, y + laneH - 2);
        }
    }

    /** The cached beat grid for a deck id. Null until the first poll. */
    Sync.Grid cachedGrid(Deck.Id id) {
        // Any id other than A maps to the B cache.
        return (id == Deck.Id.A ? gridA : gridB).grid;
    }

    /** The path the cached grid was built for (null when no deck is loaded). */
    String cachedGridPath(Deck.Id id) {
        return (id == Deck.Id.A ? gridA : gridB).path;
    }

    /* ---------- gestures ---------- */
    /* mouse DOWN grabs the deck under the cursor; when the grab does not
       start a scratch, a playing deck pauses. A DRAG either scratches
       (scratchTo with the hand position and velocity) or seeks the track
       under the hand. The drag uses VIEW_SECONDS per strip width, so it
       moves the same window the beat markers are drawn over (see
       {@link #timeForX}). RELEASE ends a scratch with the measured release
       velocity, or seeks once more and resumes a deck that was playing. */

    /** Ring of recent cursor samples (time, x) for the velocity estimate. */
    private final long[] velT = new long[VEL_SAMPLES];
    private final int[] velX = new int[VEL_SAMPLES];
    private int velCount;
    /** Live drag velocity in frames/sec (a rightward drag moves backwards in
     *  time, so it is negative). */
    private volatile double dragVelocityFps;
    /** The velocity the gesture released at, in frames/sec. */
    private volatile double releaseVelocityFps;

    /** The last live drag velocity (frames/sec). */
    public double dragVelocityFramesPerSec() {
        return dragVelocityFps;
    }

    /** The velocity the last gesture released at (frames/sec). */
    public double releaseVelocityFramesPerSec() {
        return releaseVelocityFps;
    }

    /** The released velocity as a ratio of the sample rate (1.0 = normal
     *  speed); NaN when no sample rate is known. */
    public double releaseVelocityRatio() {
        float sr = gestureSampleRate;
        // Outside a gesture, Deck A's rate is used.
        if (sr <= 0f) sr = sampleRateOf(mixer == null ? null : mixer.a());
        return sr > 0f ? releaseVelocityFps / sr : Double.NaN;
    }

    private static float sampleRateOf(Deck d) {
        PeakPyramid p = d == null ? null : d.waveform();
        return p == null ? 0f : p.sampleRate();
    }

    /** The deck a gesture is currently grabbing (null when no grab). */
    public Deck grabbedDeck() {
        return gestureDeck;
    }

    private void installSeek() {
        MouseAdapter m = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                Deck d = deckAt(e.getY());
                // gestureDeck stays null, so drags and the release of this gesture are ignored.
                if (d == null || d.loadedPath() == null) {
                    gestureDeck = null; // empty deck: ignore the gesture
                    return;
                }
                gestureDeck = d;
                gestureAnchorX = e.getX();
                // Every later hand position is measured from this press time and x.
                gestureAnchorSec = Math.max(0, d.elapsedSecondsExact());
                // A paused player counts as not playing, so release does not resume it.
                gestureWasPlaying = d.player().isPlaying() && !d.player().isPaused();
                gestureSampleRate = sampleRateOf(d);
                velCount = 0;
                dragVelocityFps = 0;
                sampleVelocity(e);
                // grab reports whether this gesture scratches. The velocity ring is reset before
                // it so the press is the first sample.
                gestureScratching = d.grab();
                // Only a non-scratch grab pauses, and only when the deck was actually playing.
                if (!gestureScratching && gestureWasPlaying) d.pause();
            }
            @Override public void mouseDragged(MouseEvent e) {
                Deck d = gestureDeck;
                if (d == null) return;
                sampleVelocity(e);
                if (gestureScratching) {
                    d.scratchTo(handSeconds(e.getX()), dragVelocityRatio());
                } else {
                    // No scratch: move the track under the hand.
                    moveTrackUnderHand(d, e.getX());
                }
            }
            @Override public void mouseReleased(MouseEvent e) {
                Deck d = gestureDeck;
                if (d == null) return;
                sampleVelocity(e);
                // Falls back to the wall clock when the event carries no timestamp.
                long now = e.getWhen() > 0 ? e.getWhen() : System.currentTimeMillis();
                if (gestureScratching) {
                    // Last hand position, then hand the release velocity to
                    // the deck to end the scratch.
                    d.scratchTo(handSeconds(e.getX()), dragVelocityRatio());
                    // releaseVelocityFps has to be set before releaseVelocityRatio reads it on the
                    // next line.
                    releaseVelocityFps = measureVelocity(now);
                    d.releaseScratch(releaseVelocityRatio());
                } else {
                    moveTrackUnderHand(d, e.getX());
                    releaseVelocityFps = measureVelocity(now);
                    if (gestureWasPlaying) d.resume();
                }
                // Clears the gesture state so the next press starts fresh.
                dragVelocityFps = 0;
                gestureScratching = false;
                gestureDeck = null;
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    /** The media time under the hand: the press anchor moved by the drag
     *  distance, never below zero. */
    private double handSeconds(int x) {
        int w = getWidth();
        // Without a width the hand stays at the anchor.
        if (w <= 0) return gestureAnchorSec;
        // Dragging right moves back in time. On a 600 px strip, 75 px right is one second earlier.
        return Math.max(0.0, gestureAnchorSec
            - (x - gestureAnchorX) * VIEW_SECONDS / w);
    }

    /** The cursor's live signed velocity as a ratio of the sample rate
     *  (1.0 = normal speed); 0 when no rate is known. */
    private double dragVelocityRatio() {
        return gestureSampleRate > 0f ? dragVelocityFps / gestureSampleRate : 0.0;
    }

    /** Seek the track under the hand. No-op without a usable width. */
    private void moveTrackUnderHand(Deck d, int x) {
        int w = getWidth();
        if (w <= 0) return;
        double target = gestureAnchorSec
            - (x - gestureAnchorX) * VIEW_SECONDS / w;
        d.seekToSeconds(Math.max(0, target));
    }

    /** Record a cursor sample and refresh the live velocity. */
    private void sampleVelocity(MouseEvent e) {
        long t = e.getWhen() > 0 ? e.getWhen() : System.currentTimeMillis();
        // Once the ring is full, the oldest sample is shifted out so the newest always sits at
        // velCount − 1.
        if (velCount == VEL_SAMPLES) {
            System.arraycopy(velT, 1, velT, 0, VEL_SAMPLES - 1);
            System.arraycopy(velX, 1, velX, 0, VEL_SAMPLES - 1);
            velCount--;
        }
        velT[velCount] = t;
        velX[velCount] = e.getX();
        velCount++;
        dragVelocityFps = measureVelocity(t);
    }

    /**
     * The signed cursor velocity over the most recent ~80 ms of samples,
     * converted from px/sec to frames/sec via {@code framesPerPixel}. Zero
     * with fewer than two samples, a zero time span, or when the newest
     * sample is more than 120 ms older than {@code now}.
     */
    private double measureVelocity(long now) {
        if (velCount < 2) return 0.0;
        final long WINDOW_MS = 80;    // span of samples used for the estimate
        final long STALE_MS = 120;    // a pause longer than this means stopped
        // A hand held still for more than 120 ms before the event reads as velocity 0.
        if (now - velT[velCount - 1] > STALE_MS) return 0.0; // stopped before release
        int i = velCount - 1;
        while (i > 0 && (velT[velCount - 1] - velT[i - 1]) < WINDOW_MS) i--;
        long dt = velT[velCount - 1] - velT[i];
        if (dt <= 0) return 0.0;
        // Example: 60 px over 50 ms is 1200 px/s. With 588 frames per pixel that is 705,600
        // frames/s, and the next line negates it.
        double pxPerSec = (velX[velCount - 1] - velX[i]) * 1000.0 / dt;
        return -pxPerSec * framesPerPixel(); // dragging right moves back in time
    }

    /** Media frames per strip pixel for the grabbed (else Deck A) deck;
     *  0 without a width, mixer or sample rate. */
    private double framesPerPixel() {
        int w = getWidth();
        if (w <= 0 || mixer == null) return 0.0;
        // Outside a gesture, Deck A's rate sets the scale.
        Deck d = gestureDeck != null ? gestureDeck : mixer.a();
        PeakPyramid p = d == null ? null : d.waveform();
        float sr = p == null ? 0f : p.sampleRate();
        return sr > 0 ? (VIEW_SECONDS * sr / w) : 0.0;
    }

    /** The deck a y-position on the strip belongs to (lane A above lane B). */
    public Deck deckAt(int y) {
        if (mixer == null) return null;
        int laneH = laneHeight(getHeight());
        // Anything at or below the end of lane A, including the gap, belongs to Deck B.
        return y < INSET + laneH ? mixer.a() : mixer.b();
    }

    @Override
    protected void paintComponent(Graphics g) {
        BufferedImage img = shown;
        // No frame has been composed yet, so the plain background is painted.
        if (img == null) { // before the first frame lands
            super.paintComponent(g);
            return;
        }
        synchronized (img) { g.drawImage(img, 0, 0, null); }
    }
}
