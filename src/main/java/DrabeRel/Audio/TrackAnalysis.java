package DrabeRel.Audio;

import DrabeRel.Database.TrackAnalysisDatabase;

/** A track's beat grid as the analysis cache holds it. */
public final class TrackAnalysis {

    private TrackAnalysis() {}

    /** A beat grid: tempo in BPM and the first beat's time in seconds (-1 = no grid). */
    public static final class Result {
        public final double bpm;
        public final double gridOffset;
        /** True when the BPM was set by hand, not analysed. */
        public final boolean manual;

        Result(double bpm, double gridOffset, boolean manual) {
            this.bpm = bpm;
            this.gridOffset = gridOffset;
            this.manual = manual;
        }
    }

    /** The cached grid for {@code path}; a miss or an unkeyable path gives (0, NO_GRID). */
    public static Result forPath(String path) {
        double[] a = TrackAnalysisDatabase.get().analysis(path);
        if (a == null) return new Result(0, TrackAnalysisDatabase.NO_GRID, false);
        return new Result(a[0], a[1], a[2] == 1);
    }
}
