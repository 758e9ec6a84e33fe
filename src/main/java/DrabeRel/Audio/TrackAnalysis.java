package DrabeRel.Audio;

import DrabeRel.Database.TrackAnalysisDatabase;

/** A track's beat grid as the analysis cache holds it. */
public final class TrackAnalysis {

    private TrackAnalysis() {}

    /** A beat grid: tempo in BPM and the first beat's time in seconds (-1 = no grid). */
    public static final class Result {
        public final double bpm, gridOffset;

        Result(double bpm, double gridOffset) {
            this.bpm = bpm;
            this.gridOffset = gridOffset;
        }
    }

    /** The cached grid for {@code path}; a miss or an unkeyable path gives (0, NO_GRID). */
    public static Result forPath(String path) {
        double[] a = TrackAnalysisDatabase.get().analysis(path);
        if (a == null) return new Result(0, TrackAnalysisDatabase.NO_GRID);
        return new Result(a[0], a[1]);
    }
}
