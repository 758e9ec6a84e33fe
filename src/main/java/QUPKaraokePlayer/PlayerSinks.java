package QUPKaraokePlayer;

/** Where a player reports what it loaded: the waveform, the title and its EQ. */
public interface PlayerSinks {
    /** Reports nothing. */
    PlayerSinks NONE = new PlayerSinks() {};

    default void waveformLoad(String path, int seconds) {}

    default void trackTitle(String title) {}

    default void attachEq(EQProcessor eq) {}
}
