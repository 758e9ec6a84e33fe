package DrabeRel.Dj;

import DrabeRel.Audio.BeatGridAnalyzer;
import DrabeRel.Audio.PortAudioOutput;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives automatic two-deck mixing from one daemon "auto-dj" thread. Every 200 ms a tick checks
 * the active deck, and once its remaining time falls inside the trigger lead it runs a whole
 * transition on that same thread. A transition loads or reuses the incoming track, may engage SYNC
 * and wait for lock, fades the crossfader, stops the outgoing deck and swaps the active id. arm,
 * disarm and onManualTouch are synchronized on this instance and share the volatile state with the
 * tick thread.
 */
public final class AutoDj {

  /**
   * OFF makes every tick return at once. ARMED lets the tick watch the active deck. TRANSITIONING
   * is set by startTransition and returns to ARMED only when a transition completes or the crate
   * yields nothing.
   */
  public enum State {
    OFF,
    ARMED,
    TRANSITIONING
  }

  private static final int DEFAULT_TRIGGER_BARS = 16;
  private static final double DEFAULT_TRIGGER_FALLBACK_SECONDS = 30.0;
  private static final long FADE_STEP_MS = 100;
  private static final long FIRST_BUFFER_TIMEOUT_MS = 500;
  private static final long DEFAULT_SYNC_LOCK_TIMEOUT_MS = 15_000;
  /**
   * A lock needs two readings in a row under LOCK_DECLARE_BEATS. With 100 ms polling, the earliest
   * lock comes on the second poll, about 100 ms after the first.
   */
  private static final int LOCK_CONSECUTIVE_READINGS = 2;
  private static final double LOCK_DECLARE_BEATS = 0.008;

  /**
   * When a synced blend is clamped, it ends this many seconds before the outgoing runway runs out.
   */
  private static final double BLEND_RUNWAY_MARGIN_SECONDS = 0.5;
  private static final long BEND_SETTLE_TIMEOUT_MS = 400;
  /**
   * If less runway than this is left when the transition starts, SYNC is skipped and a plain
   * crossfade runs.
   */
  private static final double SHORT_TRACK_RUNWAY_FLOOR_SECONDS = 3.0;

  private final DeckMixer mixer;
  private final AutoDjCrateStore crateStore;
  /**
   * Replaced only through setActiveCrateRef, which ignores null. Each load takes the next entry
   * from whatever crate is current.
   */
  private volatile AutoDjCrate crate;

  private volatile State state = State.OFF;
  private volatile Deck.Id activeId = Deck.Id.A;
  /**
   * True while the idle deck holds a track already taken from the crate. kickStart and
   * runTransition consume it instead of pulling another entry.
   */
  private volatile boolean incomingPrefetched = false;

  /**
   * Raised only by disarm and onManualTouch during a transition, at the same time state becomes
   * OFF. Polled by the lock wait, the fade loop and the bend wait, and cleared at the start of
   * each transition.
   */
  private final AtomicBoolean abortFlag = new AtomicBoolean(false);
  private final AtomicBoolean transitionInFlight = new AtomicBoolean(false);

  private volatile int triggerBars = DEFAULT_TRIGGER_BARS;
  private volatile double triggerFallbackSeconds = DEFAULT_TRIGGER_FALLBACK_SECONDS;
  private volatile long syncLockTimeoutMs = DEFAULT_SYNC_LOCK_TIMEOUT_MS;

  /**
   * The deck Sync.engage made chase the outgoing one. yieldSyncedDeck commits its tempo if Auto DJ
   * is turned off while it is set.
   */
  private volatile Deck syncedIncoming = null;
  private volatile boolean lastTransitionSynced = false;
  private volatile String lastTransitionFallbackReason = null;
  private volatile int transitionsCompleted = 0;

  private ScheduledExecutorService tickExec;

  public int transitionsCompleted() {
    return transitionsCompleted;
  }

  /**
   * Ticks begin after 1 s and then run every 200 ms. Fixed-rate runs never overlap, so a tick
   * blocked in a transition delays the ones after it.
   */
  AutoDj(DeckMixer mixer) {
    this.mixer = mixer;
    this.crateStore = new AutoDjCrateStore(this);
    this.tickExec =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread t = new Thread(r, "auto-dj");
              t.setDaemon(true);
              t.setPriority(Thread.NORM_PRIORITY - 1);
              return t;
            });
    tickExec.scheduleAtFixedRate(this::tickSafely, 1000, 200, TimeUnit.MILLISECONDS);
  }

  /**
   * shutdownNow interrupts the tick thread. The sleeps in the fade and wait loops catch that and
   * return. Setting the field to null makes a second call do nothing.
   */
  void shutdown() {
    if (tickExec != null) {
      tickExec.shutdownNow();
      tickExec = null;
    }
  }

  public State state() {
    return state;
  }

  public Deck.Id activeId() {
    return activeId;
  }

  public AutoDjCrate crate() {
    return crate;
  }

  public AutoDjCrateStore crateStore() {
    return crateStore;
  }

  void setActiveCrateRef(AutoDjCrate c) {
    if (c != null) {
      this.crate = c;
    }
  }

  public boolean lastTransitionSynced() {
    return lastTransitionSynced;
  }

  public String lastTransitionFallbackReason() {
    return lastTransitionFallbackReason;
  }

  /**
   * Values below 1 become 1. Likewise the fallback lead has a floor of 0.5 s and the lock timeout
   * a floor of 200 ms.
   */
  public void setTriggerBars(int bars) {
    triggerBars = Math.max(1, bars);
  }

  public void setTriggerFallbackSeconds(double seconds) {
    triggerFallbackSeconds = Math.max(0.5, seconds);
  }

  public void setSyncLockTimeoutMs(long ms) {
    syncLockTimeoutMs = Math.max(200, ms);
  }

  /**
   * Choosing the active deck: only A playing gives A, only B playing gives B, both playing gives
   * A. With neither playing, kickStart loads, plays and prefetches by itself, hence the early
   * return.
   */
  public synchronized void arm() {
    if (state != State.OFF) return;
    Deck a = mixer.a(), b = mixer.b();
    boolean aPlaying = a.player().isPlaying();
    boolean bPlaying = b.player().isPlaying();
    state = State.ARMED;
    // A track prefetched before an earlier disarm is not counted on: arm() loads afresh.
    incomingPrefetched = false;
    if (aPlaying && !bPlaying) {
      activeId = Deck.Id.A;
    } else if (bPlaying && !aPlaying) {
      activeId = Deck.Id.B;
    } else if (!aPlaying) {
      activeId = Deck.Id.A;
      kickStart();
      return;
    } else {
      activeId = Deck.Id.A;
    }
    prefetchIdleDeck();
    log("armed -- currently on " + mixer.deck(activeId).label());
  }

  /**
   * State goes to OFF before the flag is raised, so the transition's final locked check sees OFF
   * and leaves Auto DJ off. The flag is skipped when not transitioning because no loop is polling
   * it then.
   */
  public synchronized void disarm() {
    if (state == State.OFF) return;
    boolean wasTransitioning = (state == State.TRANSITIONING);
    state = State.OFF;
    if (wasTransitioning) abortFlag.set(true);

    yieldSyncedDeck();
    log("disarmed");
  }

  public synchronized void onManualTouch() {
    if (state == State.OFF) return;
    boolean wasTransitioning = (state == State.TRANSITIONING);
    state = State.OFF;
    if (wasTransitioning) abortFlag.set(true);

    yieldSyncedDeck();
    log("yielded -- manual touch, decks left as found");
  }

  private void yieldSyncedDeck() {
    // The field is read and cleared first, so a repeated yield finds null and does nothing.
    Deck d = syncedIncoming;
    syncedIncoming = null;
    if (d != null && d.isSynced()) {
      d.commitTempoAndUnsync();
      log("SYNC yielded -- " + d.label() + " tempo committed, no snap");
    }
  }

  /**
   * Catching everything keeps the schedule alive, because an exception escaping a fixed-rate task
   * cancels all later runs.
   */
  private void tickSafely() {
    try {
      tick();
    } catch (Throwable t) {
      System.err.println("[AutoDj] tick failed: " + t);
    }
  }

  private void tick() {
    if (state != State.ARMED) return;
    Deck active = mixer.deck(activeId);
    if (active == null || !active.player().isPlaying()) {
      // Re-checked under the lock, so a tick never kick-starts beside arm()'s own kick-start.
      synchronized (this) {
        if (state == State.ARMED && !mixer.deck(activeId).player().isPlaying()) kickStart();
      }
      return;
    }
    double remaining = active.lengthSeconds() - active.elapsedSecondsExact();
    // At or past the end no transition starts here. Once the deck reports it is not playing, the
    // branch above kick-starts the next track.
    if (remaining <= 0) return;

    double lead = triggerLeadSeconds(active);
    if (remaining <= lead) {
      // Runs synchronously, so this tick returns only after the whole transition ends.
      startTransition(active, mixer.deck(other(activeId)));
    }
  }

  /**
   * Example: a grid of 120 BPM at tempo ratio 1.05 gives 126 BPM live. A bar is then 240/126 ≈
   * 1.905 s, so 16 bars ≈ 30.5 s. An unusable grid or a non-positive BPM uses the fallback seconds
   * instead.
   */
  private double triggerLeadSeconds(Deck deck) {
    Sync.Grid g = Sync.gridOf(deck);
    if (!g.usable()) return triggerFallbackSeconds;
    double liveBpm = g.bpm * deck.tempoRatio();
    if (liveBpm <= 0) return triggerFallbackSeconds;
    // Four beats per bar.
    double barSeconds = 240.0 / liveBpm;
    return triggerBars * barSeconds;
  }

  /**
   * Always called while holding this instance's lock, from arm or from tick's synchronized block.
   * The timings and the PortAudio underrun and write-error deltas feed only the log line.
   */
  private void kickStart() {
    Deck target = mixer.deck(activeId);
    long urBefore = PortAudioOutput.underrunCount();
    long weBefore = PortAudioOutput.writeErrorCount();
    long t0 = System.nanoTime();
    if (incomingPrefetched) {
      // The track already waiting on the idle deck starts first, so no crate track is skipped.
      target = mixer.deck(other(activeId));
      incomingPrefetched = false;
    } else if (!loadNextFromCrate(target)) {
      // Nothing could be loaded, so activeId and state stay as they were, and the next tick tries
      // again while the deck is still silent.
      return;
    }
    long tLoaded = System.nanoTime();
    target.play();
    long tPlayed = System.nanoTime();
    activeId = target.id();
    // The started deck is the one heard: the crossfader goes to its side.
    mixer.crossfader().setPosition(activeId == Deck.Id.A ? 0f : 1f);
    prefetchIdleDeck();
    long urAfter = PortAudioOutput.underrunCount();
    long weAfter = PortAudioOutput.writeErrorCount();
    log(
        String.format(
            "kick-start -- %s now playing from the crate "
                + "(load %.0fms, play() call %.0fms, underruns +%d, writeErrors +%d)",
            target.label(),
            (tLoaded - t0) / 1e6,
            (tPlayed - tLoaded) / 1e6,
            (urAfter - urBefore),
            (weAfter - weBefore)));
  }

  /**
   * Loads the next crate track onto the non-active deck. Beat-grid analysis then starts on a
   * low-priority daemon thread, so the grid may be ready by transition time. If it is not,
   * runTransition falls back to a plain crossfade.
   */
  private void prefetchIdleDeck() {
    Deck idle = mixer.deck(other(activeId));
    incomingPrefetched = loadNextFromCrate(idle);

    if (!incomingPrefetched) return;
    final String path = idle.analysisPath() != null ? idle.analysisPath() : idle.loadedPath();
    if (path == null) return;
    Thread t =
        new Thread(
            () -> BeatGridAnalyzer.get().analyzeOne(path), "auto-dj-prefetch-analyze");
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  /**
   * Tries at most 25 crate entries. Each entry tried is consumed, whether its load succeeds or
   * not. A null from takeNext means the crate has nothing left, and the method returns false at
   * once.
   */
  private boolean loadNextFromCrate(Deck target) {

    for (int attempt = 0; attempt < 25; attempt++) {
      String path = crate.takeNext();
      if (path == null) return false;
      if (target.load(path)) return true;
      System.err.println("[AutoDj] skipped (load failed): "
          + target.lastError() + " -- " + path);
    }
    return false;
  }

  private void startTransition(Deck outgoing, Deck incoming) {
    // compareAndSet turns away any call that overlaps a running one. The finally below clears the
    // flag even if the transition throws.
    if (!transitionInFlight.compareAndSet(false, true)) {
      log("startTransition refused -- one already in flight");
      return;
    }
    // Setting TRANSITIONING makes tick() skip while the fade runs. The transition also blocks the
    // single tick thread, so further ticks wait until it ends. It is set under the lock and only
    // while still ARMED, so a disarm since the tick's check stands.
    synchronized (this) {
      if (state != State.ARMED) {
        transitionInFlight.set(false);
        return;
      }
      state = State.TRANSITIONING;
      abortFlag.set(false);
    }
    syncedIncoming = null;
    try {
      runTransition(outgoing, incoming);
    } finally {
      transitionInFlight.set(false);
    }
  }

  private void runTransition(Deck outgoing, Deck incoming) {
    log("transition start: " + outgoing.label() + " -> " + incoming.label());

    if (incomingPrefetched) {
      incomingPrefetched = false;
    } else if (!loadNextFromCrate(incoming)) {
      log("transition aborted -- crate produced nothing playable");
      synchronized (this) {
        // Going back to ARMED lets later ticks retry while the outgoing track is still inside the
        // trigger lead.
        if (state == State.TRANSITIONING) state = State.ARMED;
      }
      return;
    }
    // The incoming deck starts at a base ratio of 1.0 before any SYNC decision.
    incoming.play();
    incoming.setTempoRatioBase(1.0);

    double preSyncRunwaySeconds =
        outgoing.lengthSeconds() - outgoing.elapsedSecondsExact();
    if (preSyncRunwaySeconds < SHORT_TRACK_RUNWAY_FLOOR_SECONDS) {
      String fallbackReason = String.format(
          "track too short for SYNC (%.1fs runway left at trigger, floor is %.1fs)",
          preSyncRunwaySeconds, SHORT_TRACK_RUNWAY_FLOOR_SECONDS);
      log("Auto DJ: " + fallbackReason + " -- shortened plain crossfade");

      // The preEngageBase of 0.0 is never applied, because finishTransition restores the base only
      // when synced is true. Example: 2.4 s left is below the 3.0 s floor, so the crossfade uses
      // all of the runway that remains.
      finishTransition(outgoing, incoming, false, fallbackReason, 0.0);
      return;
    }

    String fallbackReason = null;
    // Captured so that a SYNC that fails to lock, or is dropped later, can restore the base tempo
    // from before engaging.
    double preEngageBase = incoming.tempoBase();
    boolean synced;
    if (!Sync.gridOf(incoming).usable()) {
      fallbackReason = "no beatgrid ready yet for " + incoming.label();
      log("Auto DJ: " + fallbackReason + " -- plain crossfade");
      synced = false;
    } else {
      synced = Sync.engage(incoming, outgoing);
      if (synced) {
        syncedIncoming = incoming;
        log("SYNC engaged: " + incoming.label() + " chasing " + outgoing.label());
        boolean locked = waitForLock(incoming);
        // The flag rises only together with state OFF, so returning here leaves Auto DJ off and
        // both decks playing.
        if (abortFlag.get()) {
          log("transition yielded during SYNC -- decks left as found");
          return;
        }
        if (locked) {
          log("SYNC locked -- beatmatched blend");
        } else {
          // The timeout is shown in seconds, for example 15000 ms prints as 15.0s.
          fallbackReason = "SYNC did not lock within " + (syncLockTimeoutMs / 1e3) + "s";
          log("Auto DJ: " + fallbackReason + " -- plain crossfade");
          Sync.disengage(incoming);
          incoming.setTempoRatioBase(preEngageBase);
          syncedIncoming = null;
          synced = false;
        }
      } else {
        fallbackReason = "BPM mismatch (" + incoming.syncError() + ")";
        log("Auto DJ: " + fallbackReason + " -- plain crossfade");
        synced = false;
      }
    }

    finishTransition(outgoing, incoming, synced, fallbackReason, preEngageBase);
  }

  private void finishTransition(
      Deck outgoing, Deck incoming, boolean synced, String fallbackReason, double preEngageBase) {

    // If the incoming audio is not confirmed within 500 ms, SYNC is undone and the base tempo
    // restored before a plain fade.
    if (!incoming.player().awaitFirstBuffer(FIRST_BUFFER_TIMEOUT_MS)) {
      String reason = "incoming deck's audio didn't confirm within " + FIRST_BUFFER_TIMEOUT_MS
          + "ms";
      log("Auto DJ: " + reason + " -- plain crossfade"
          + (synced ? " (SYNC dropped)" : ""));
      if (synced) {
        Sync.disengage(incoming);
        incoming.setTempoRatioBase(preEngageBase);
        syncedIncoming = null;
      }
      synced = false;
      fallbackReason = reason;
    }

    // The runway is at least 1 s, and a plain blend spans all of it. Example for SYNC: at 128 BPM
    // live, 16 bars is 30 s. With 20 s of runway the blend is min(30, 19.5) = 19.5 s. With 1 s of
    // runway, min(30, 0.5) is raised to 1.0 s.
    double runwaySeconds =
        Math.max(1.0, outgoing.lengthSeconds() - outgoing.elapsedSecondsExact());
    double blendSeconds = runwaySeconds;
    if (synced) {
      Sync.Grid g = Sync.gridOf(incoming);
      double liveBpm = g.usable() ? g.bpm * incoming.tempoRatio() : 0;
      if (liveBpm > 0) {
        double barsSeconds = triggerBars * (240.0 / liveBpm);
        double clamped =
            Math.max(1.0, Math.min(barsSeconds, runwaySeconds - BLEND_RUNWAY_MARGIN_SECONDS));
        // The small tolerance keeps rounding from logging a clamp when the bars length fits
        // exactly.
        if (clamped < barsSeconds - 1e-6) {
          log(
              String.format(
                  "blend clamped to %.1fs of runway (wanted %.1fs for %d bars -- "
                      + "SYNC lock ate into the lead)",
                  clamped, barsSeconds, triggerBars));
        }
        blendSeconds = clamped;
      }
    }

    log(
        String.format(
            "crossfade: %s -> %s (%.1fs, %s)",
            outgoing.label(), incoming.label(), blendSeconds, synced ? "beatmatched" : "plain"));
    float startPos = mixer.crossfader().position();
    // The fader moves from wherever it stands toward the incoming side: an outgoing A ends at 1.0,
    // and an outgoing B ends at 0.0.
    float endPos = (outgoing.id() == Deck.Id.A) ? 1.0f : 0.0f;
    long startNanos = System.nanoTime(), durNanos = (long) (blendSeconds * 1e9);
    while (true) {
      if (abortFlag.get()) {
        log("transition yielded mid-fade -- decks left as found");
        return;
      }
      long elapsed = System.nanoTime() - startNanos;
      // Progress comes from elapsed wall time, not a count of steps, so a late wake-up does not
      // stretch the fade. Example: a 19.5 s blend starting from 0.0 is at 0.5 after 9.75 s. The
      // last pass sets endPos exactly, then the loop breaks.
      double frac = (durNanos <= 0) ? 1.0 : Math.min(1.0, (double) elapsed / durNanos);
      float pos = (float) (startPos + (endPos - startPos) * frac);
      mixer.crossfader().setPosition(pos);
      if (frac >= 1.0) break;
      try {
        Thread.sleep(FADE_STEP_MS);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return;
      }
    }

    outgoing.stop();
    if (synced) {
      // A deck that is no longer synced counts as settled. At 100 ms polling, the 400 ms limit
      // allows about four or five checks.
      boolean settled = waitForBendZero(incoming, BEND_SETTLE_TIMEOUT_MS);
      if (settled) {
        incoming.commitTempoAndUnsync();
      } else if (!abortFlag.get()) {
        // Drop the leftover bend instead of folding it into the base tempo.
        Sync.disengage(incoming);
        log(
            "commit: residual bend not settled after blend "
                + "-- dropped, not folded (anti-ratchet guard)");
      }
    }
    syncedIncoming = null;
    // activeId is written before state becomes ARMED, so a reader that sees ARMED also sees the
    // new active deck. Both are written under the lock and only while still TRANSITIONING, so a
    // disarm or manual touch after the fade keeps Auto DJ off.
    synchronized (this) {
      if (state != State.TRANSITIONING) {
        log("transition yielded after the fade -- Auto DJ stays off");
        return;
      }
      activeId = incoming.id();
      state = State.ARMED;
    }
    lastTransitionSynced = synced;
    lastTransitionFallbackReason = fallbackReason;
    transitionsCompleted++;
    log("transition complete -- now on " + incoming.label() + (synced ? " (beatmatched)" : " (plain)"));
    // Loads the next track now, so the next transition or kick-start can reuse it.
    prefetchIdleDeck();
  }
  /**
   * Polls the phase error every 100 ms until the timeout. A NaN reading or one outside the
   * tolerance resets the count. Losing sync or a raised abort flag ends the wait with false.
   */
  private boolean waitForLock(Deck me) {
    long deadline = System.nanoTime() + syncLockTimeoutMs * 1_000_000L;
    int consecutive = 0;
    while (System.nanoTime() < deadline) {
      if (abortFlag.get()) return false;
      if (!me.isSynced()) return false;
      double err = me.phaseErrorBeats();
      if (!Double.isNaN(err) && Math.abs(err) < LOCK_DECLARE_BEATS) {
        if (++consecutive >= LOCK_CONSECUTIVE_READINGS) return true;
      } else {
        consecutive = 0;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return false;
  }

  /**
   * Requires the bend to read exactly 0.0. An abort or an interrupt returns false, so the caller
   * neither commits nor disengages.
   */
  private boolean waitForBendZero(Deck me, long timeoutMs) {
    long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
    while (System.nanoTime() < deadline) {
      if (abortFlag.get()) return false;
      if (!me.isSynced()) return true;
      if (me.tempoBend() == 0.0) return true;
      try {
        Thread.sleep(100);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return false;
  }

  /**
   * Any id that is not A maps to A, so with two decks this swaps them.
   */
  private static Deck.Id other(Deck.Id id) {
    return id == Deck.Id.A ? Deck.Id.B : Deck.Id.A;
  }

  /**
   * Writes progress to standard output, while load and tick failures go to standard error.
   */
  private static void log(String msg) {
    System.out.println("[AutoDj] " + msg);
  }
}
