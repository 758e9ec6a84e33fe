package DrabeRel.Dj;

import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Owns both decks, the crossfader, the Auto DJ, the per-deck queues and the
 * headphone cue bus.
 */
public final class DeckMixer {

    private static DeckMixer INSTANCE;

    /**
     * Returns null until create has run. Callers treat null as "nothing to do".
     */
    public static synchronized DeckMixer get() {
        return INSTANCE;
    }

    /**
     * Idempotent. Every caller gets the one mixer.
     */
    public static synchronized DeckMixer create() {
        if (INSTANCE == null) {
            INSTANCE = new DeckMixer();
        }
        return INSTANCE;
    }

    private final Deck deckA;
    private final Deck deckB;
    private final Crossfader crossfader;
    private final AutoDj autoDj;

    /** Each deck's pending-up-next queue. Synchronized lists. */
    private final java.util.List<String> queueA =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private final java.util.List<String> queueB =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private HeadphoneCueBus cue;

    /** The deck-sync chase loop. Null when not running. */
    private java.util.concurrent.ScheduledExecutorService syncExec;

    private DeckMixer() {
        deckA = new Deck(Deck.Id.A, new DeckSinks(Deck.Id.A));
        deckB = new Deck(Deck.Id.B, new DeckSinks(Deck.Id.B));
        deckA.registerOnBus();
        deckB.registerOnBus();
        crossfader = new Crossfader(deckA, deckB);
        autoDj = new AutoDj(this);
        // The chase runs from construction until shutdown.
        startSyncChase();
        System.out.println("[DeckMixer] ready: " + deckA + " " + deckB);
    }

    /**
     * Starts the deck-sync chase loop as soon as the mixer exists: after one
     * second, each deck is synced against the other every 100 ms.
     */
    private void startSyncChase() {
        syncExec = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "deck-sync-chase");
            // A daemon thread, so the chase never keeps the JVM alive.
            t.setDaemon(true);
            // Just below normal priority.
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
        // A tick corrects A against B and then B against A. At a fixed rate, an overrunning tick
        // delays the next one, but ticks never run concurrently.
        syncExec.scheduleAtFixedRate(() -> {
            try {
                Sync.tick(deckA, deckB);
                Sync.tick(deckB, deckA);
            } catch (Throwable t) {
                // A failing tick must not stop every future correction.
                System.err.println("[Sync] chase tick failed: " + t);
            }
        }, 1000, 100L, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void stopSyncChase() {
        if (syncExec != null) {
            syncExec.shutdownNow();
            syncExec = null;
        }
    }

    public Deck a() {
        return deckA;
    }

    public Deck b() {
        return deckB;
    }

    public Crossfader crossfader() {
        return crossfader;
    }

    public AutoDj autoDj() {
        return autoDj;
    }

    public HeadphoneCueBus cue() {
        return cue;
    }

    public Deck deck(Deck.Id id) {
        return id == Deck.Id.A ? deckA : deckB;
    }

    /**
     * Which deck an enqueue should target by default: Deck B when only Deck A
     * is playing, otherwise Deck A.
     */
    public Deck.Id defaultTarget() {
        // When both decks are playing, or neither is, the target is Deck A.
        boolean aPlaying = deckA.player().isPlaying();
        boolean bPlaying = deckB.player().isPlaying();
        if (aPlaying && !bPlaying) {
            return Deck.Id.B;
        }
        return Deck.Id.A;
    }

    public synchronized boolean startCue(int deviceIndex) {
        // The bus is created once and reused. If start fails, the object stays and a later call
        // retries it.
        if (cue == null) {
            cue = new HeadphoneCueBus();
        }
        // Calling again while the bus is running does not re-register the decks.
        if (cue.isRunning()) {
            return true;
        }
        if (!cue.start(deviceIndex, 1024)) {
            System.err.println("[DeckMixer] cue device " + deviceIndex + " would not open");
            return false;
        }
        // Decks are registered only after the device has opened.
        deckA.registerCue(cue);
        deckB.registerCue(cue);
        // Expose it to the rest of the app.
        Main.headphoneCueBus = cue;
        System.out.println("[DeckMixer] cue started on device " + deviceIndex
                + " (A=" + deckA.cueSlot() + " B=" + deckB.cueSlot() + ")");
        return true;
    }

    public synchronized void stopCue() {
        if (cue != null) {
            cue.stop();
        }
        // The global is cleared only while it still refers to this bus.
        if (Main.headphoneCueBus == cue) {
            Main.headphoneCueBus = null;
        }
    }

    /**
     * Sets the gain of both decks' cue sources on the cue bus, clamped to
     * [0, 1]. Does nothing while there is no cue bus.
     */
    public void setCueMix(float mix) {
        if (cue == null) {
            return;
        }
        // Examples: 1.4 becomes 1.0 and -0.2 becomes 0.0.
        float g = Math.max(0f, Math.min(1f, mix));
        // A negative slot means that deck has no cue source, so it is skipped.
        if (deckA.cueSlot() >= 0) {
            cue.setSourceGain(deckA.cueSlot(), g);
        }
        if (deckB.cueSlot() >= 0) {
            cue.setSourceGain(deckB.cueSlot(), g);
        }
    }

    // --- queue loading ---

    public java.util.List<String> queue(Deck.Id id) {
        return id == Deck.Id.A ? queueA : queueB;
    }

    public void enqueue(Deck.Id id, String path) {
        if (path == null || path.trim().isEmpty()) {
            return;
        }
        java.util.List<String> q = queue(id);
        q.add(path);
        Deck d = deck(id);
        // An empty deck loads straight away. The printed count is taken after that possible
        // removal.
        if (d.loadedPath() == null) {
            loadNext(id);
        }
        System.out.println("[DeckMixer] queued to " + d.label() + ": " + path
                + " (" + q.size() + " waiting)");
    }

    /**
     * Load the next queued path onto a deck. A file that will not open is
     * SKIPPED and the next one tried, up to 25 attempts. Returns true if
     * something was loaded.
     */
    public boolean loadNext(Deck.Id id) {
        java.util.List<String> q = queue(id);
        Deck d = deck(id);
        // Each failed path is removed, so one call drops at most 25 bad files. After that it
        // returns false and leaves the rest queued.
        for (int attempt = 0; attempt < 25; attempt++) {
            String next;
            // Peek first; the head is removed afterwards only if it is still
            // the path that was tried.
            synchronized (q) {
                if (q.isEmpty()) {
                    return false;
                }
                next = q.get(0);
            }
            // The load runs outside the lock, so enqueue is not blocked while a file opens.
            if (d.load(next)) {
                synchronized (q) {
                    // Between the peek and this point another thread may have removed or replaced
                    // the head. Removing only when it still equals the tried path avoids dropping
                    // a different entry.
                    if (!q.isEmpty() && q.get(0).equals(next)) {
                        q.remove(0);
                    }
                }
                return true;
            }
            // Drop the failed path, but surface the failure so a skipped track
            // is never invisible.
            synchronized (q) {
                if (!q.isEmpty() && q.get(0).equals(next)) {
                    q.remove(0);
                }
            }
            System.err.println("[DeckMixer] skipped on " + d.label()
                    + ": " + d.lastError() + " -- " + next);
        }
        return false;
    }

    public void shutdown() {
        // Auto DJ and the sync chase are stopped before either deck is closed.
        autoDj.shutdown();
        stopSyncChase();
        // Each step is independent: one deck failing to close must not strand
        // the other, or the crossfader position, or the cue bus.
        try {
            deckA.shutdown();
        } catch (Throwable t) {
            System.err.println("[DeckMixer] deck A shutdown: " + t);
        }
        try {
            deckB.shutdown();
        } catch (Throwable t) {
            System.err.println("[DeckMixer] deck B shutdown: " + t);
        }
        try {
            crossfader.savePosition();
        } catch (Throwable t) {
            System.err.println("[DeckMixer] crossfader save: " + t);
        }
        stopCue();
        deckA.releaseBus();
        deckB.releaseBus();
        System.err.println("[DeckMixer] shutdown complete");
    }
}
