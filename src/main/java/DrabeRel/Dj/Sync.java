package DrabeRel.Dj;

import DrabeRel.Audio.TrackAnalysis;

/**
 * Beat-sync math: tempo match + beat-phase alignment across the two decks.
 *
 * Model — each deck has a constant beatgrid (bpm, offsetSec) from
 * {@link TrackAnalysis.Result}. A position's beat-phase ∈ [0,1) says where in
 * its beat the playhead sits. Phase error is the signed distance between the
 * two, in beats, in (-0.5, 0.5] — negative = this deck is BEHIND the other.
 *
 * Two corrections do the work:
 *   tempo ratio (varispeed)  → tempo match   ({@link #matchRatio})
 *   chase bend (≤ ±{@value #MAX_BEND})     → beat-phase lock ({@link #chaseBend})
 * A deck that can't chase fast enough simply reports a bigger residual
 * phase error — nothing fakes lock.
 */
public final class Sync {
    /** Max chase bend (±6%). */
    public static final double MAX_BEND = 0.06;
    /** {@link #chaseBend} covers the current grid error in about this many
     *  seconds: shorter = snappier lock, longer = gentler music. */
    public static final double CHASE_SECONDS = 1.5;
    /** Phase error (beats) below which the deck is "phase locked". */
    public static final double LOCK_TOLERANCE_BEATS = 0.004;

    private Sync() {}

    // ------------------------------------------------------------------
    //  Beat phase + error (pure)
    // ------------------------------------------------------------------

    /** Beat-phase ∈ [0,1) of {@code positionSec} against the (bpm, offsetSec)
     *  beatgrid; 0 for a non-positive bpm. The floor-based wrap keeps it
     *  half-open for negative offsets too. */
    public static double beatPhase(double positionSec, double bpm, double offsetSec) {
        // A non-positive bpm would give a zero, infinite or negative beat period, so such a grid
        // has no phase.
        if (bpm <= 0) return 0;
        double periodSec = 60.0 / bpm;
        // Example: 120 BPM gives a 0.5 s period. Position 1.3 s with offset 0.1 s gives 2.4 beats,
        // so the phase is 0.4.
        double beats = (positionSec - offsetSec) / periodSec;
        // Floor, not a cast, handles positions before the offset. For position 0 and offset 0.2 at
        // 120 BPM, beats is -0.4, floor gives -1, and the phase is 0.6.
        double frac = beats - Math.floor(beats);
        return frac < 0 ? frac + 1.0 : frac;
    }

    /** Signed phase error in beats, in (-0.5, 0.5]: negative = {@code phaseSelf}
     *  is behind {@code phaseOther} (wrapped so the short way around wins). */
    public static double phaseErrorBeats(double phaseSelf, double phaseOther) {
        // Example: self 0.9, other 0.1 gives 0.8, which wraps to -0.2, so self is 0.2 beats
        // behind. An exact half beat always comes out as +0.5.
        double e = phaseSelf - phaseOther;
        while (e > 0.5) e -= 1.0;
        while (e <= -0.5) e += 1.0;
        return e;
    }

    /** Tempo ratio matching {@code myBpm} onto {@code targetBpm}, allowing
     *  octave doubling/halving (the ratio closest to 1 wins).
     *  Returns 0 when either bpm is not positive. */
    public static double matchRatio(double myBpm, double targetBpm) {
        if (myBpm <= 0 || targetBpm <= 0) return 0;
        double best = 0, bestDist = Double.MAX_VALUE;
        // The ratio is scored by |log r|, so halving and doubling count as equally far. Example:
        // 70 BPM onto 140 BPM gives 1.0, 2.0 and 4.0; 1.0 wins.
        for (double m : new double[] { 0.5, 1.0, 2.0 }) {
            double r = targetBpm * m / myBpm;
            double d = Math.abs(Math.log(r));
            if (d < bestDist) { bestDist = d; best = r; }
        }
        return best;
    }

    /** Chase bend (ratio delta) that eats {@code errorBeats} in about
     *  {@link #CHASE_SECONDS}, capped at ±{@link #MAX_BEND}. Positive error
     *  (deck ahead) → negative bend (play slower) and vice versa. */
    public static double chaseBend(double errorBeats, double bpm) {
        if (bpm <= 0) return 0;
        double periodSec = 60.0 / bpm;
        // Example: an error of 0.1 beats at 120 BPM gives -0.1 × 0.5 / 1.5 ≈ -0.033, about -3.3%.
        // An error of 0.4 beats gives -0.133, which is clamped to -0.06.
        double bend = -errorBeats * periodSec / CHASE_SECONDS;
        return Math.max(-MAX_BEND, Math.min(MAX_BEND, bend));
    }

    // ------------------------------------------------------------------
    //  Grid lookup
    // ------------------------------------------------------------------

    /** A deck's analysed grid, or a null-object when analysis isn't available. */
    public static final class Grid {
        public final double bpm, offsetSec;
        Grid(double bpm, double offsetSec) { this.bpm = bpm; this.offsetSec = offsetSec; }
        /**
         * The null-object grid uses offset -1, so it is never usable. An analysed grid with a
         * negative offset is also rejected.
         */
        public boolean usable() { return bpm > 0 && offsetSec >= 0; }
    }

    /** Look the deck's grid up via {@link TrackAnalysis}, preferring the
     *  deck's analysis path over its loaded path. */
    public static Grid gridOf(Deck d) {
        if (d == null) return new Grid(0, -1);
        // The analysis path wins over the loaded path when both are set.
        String p = d.analysisPath() != null ? d.analysisPath() : d.loadedPath();
        if (p == null) return new Grid(0, -1);
        try {
            TrackAnalysis.Result r = TrackAnalysis.forPath(p);
            return new Grid(r.bpm, r.gridOffset);
        } catch (Throwable t) {
            return new Grid(0, -1); // analysis failed
        }
    }

    // ------------------------------------------------------------------
    //  Engage / disengage / per-tick chase
    // ------------------------------------------------------------------

    /**
     * Lock {@code me} onto {@code other}: match tempo, then phase-chase from
     * the next tick.
     *
     * @return true locked; false when tempo can't be matched (reason passed to setSynced).
     */
    public static boolean engage(Deck me, Deck other) {
        if (me == null) return false;
        if (other == null || me == other) {
            me.setSynced(false, "no other deck to sync to");
            return false;
        }
        Grid g = gridOf(me), go = gridOf(other);
        if (!g.usable())  { me.setSynced(false, "no beatgrid for this track yet"); return false; }
        if (!go.usable()) { me.setSynced(false, "no beatgrid on the other deck"); return false; }

        // The target is the other deck's playing tempo, not its analysed tempo. Example: 128 BPM
        // at ratio 1.02 gives 130.56 BPM.
        double otherEffective = go.bpm * other.tempoRatio();
        double ratio = matchRatio(g.bpm, otherEffective);
        if (ratio <= 0) { me.setSynced(false, "tempo not usable"); return false; }

        // The match must fall within this deck's tempo range.
        double lim = me.tempoRangePercent() / 100.0;
        // Example: with an 8% range the ratio must lie in [0.92, 1.08]. Matching 120 onto 130.56
        // BPM needs 1.088, so it is refused.
        if (ratio < 1.0 - lim || ratio > 1.0 + lim) {
            me.setSynced(false, String.format("%.1f -> %.1f BPM needs %+.1f%%, outside ±%d%%",
                g.bpm, otherEffective, (ratio - 1.0) * 100,
                me.tempoRangePercent()));
            return false;
        }

        // The base ratio carries the tempo match. The bend is zeroed so the chase starts from no
        // offset.
        me.setTempoRatioBase(ratio);
        me.setTempoBendPercent(0);
        me.setSynced(true, null);
        // NaN until the first tick measures a real error.
        me.setPhaseErrorBeats(Double.NaN);
        System.out.println(String.format("[Sync] Deck %s %.2f -> %.2f BPM (ratio %.5f)",
            me.id(), g.bpm, otherEffective, ratio));
        return true;
    }

    /** Drop the bend and the synced state. */
    public static void disengage(Deck me) {
        if (me == null) return;
        me.setTempoBendPercent(0);
        me.setSynced(false, null);
    }

    /**
     * Per-tick chase: recompute phase error and steer the bend.
     * Returns the signed error in beats (NaN when not synced, either deck has
     * no usable grid, isn't playing or is scratching).
     */
    public static double tick(Deck me, Deck other) {
        // The result is always stored on the deck, NaN included.
        double err = tickInternal(me, other);
        // A null deck gets nothing stored, but the NaN is still returned.
        if (me != null) me.setPhaseErrorBeats(err);
        return err;
    }

    /** @return the deck's phase error in beats (signed), or NaN if Sync is not
     *  engaged, a deck isn't playing or is scratching, or a beatgrid is missing. */
    private static double tickInternal(Deck me, Deck other) {
        if (me == null || other == null || !me.isSynced()) return Double.NaN;
        // A scratching deck is under manual control — don't chase while
        // either deck is scratching.
        if (!me.player().isPlaying() || !other.player().isPlaying()) return Double.NaN;
        if (me.player().isScratching() || other.player().isScratching()) return Double.NaN;
        Grid g = gridOf(me), go = gridOf(other);
        if (!g.usable() || !go.usable()) return Double.NaN;
        // Player time is divided by 1000 to give seconds, the unit the grid uses.
        double posMe    = me.player().getCurrentTime()    / 1000.0;
        double posOther = other.player().getCurrentTime() / 1000.0;
        // A negative position has no meaningful phase, so no bend is applied.
        if (posMe < 0 || posOther < 0) return Double.NaN;
        double err = phaseErrorBeats(
            beatPhase(posMe, g.bpm, g.offsetSec),
            beatPhase(posOther, go.bpm, go.offsetSec));
        // Locked within tolerance: no bend.
        me.setChaseBendPercent(Math.abs(err) < LOCK_TOLERANCE_BEATS
            ? 0 : chaseBend(err, g.bpm) * 100.0);
        return err;
    }
}
