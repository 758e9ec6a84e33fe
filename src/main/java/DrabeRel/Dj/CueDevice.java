package DrabeRel.Dj;

/** Why the headphone cue device last failed to open; the mixer strip shows it. */
public final class CueDevice {
    private static volatile String lastError;

    private CueDevice() {}

    /** @return the reason the cue device last failed, or null after a good open. */
    public static String lastError() { return lastError; }

    public static void setLastError(String why) { lastError = why; }
}
