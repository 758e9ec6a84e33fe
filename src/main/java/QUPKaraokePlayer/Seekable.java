package QUPKaraokePlayer;

/** Something whose playing position can be moved. */
public interface Seekable {
    void seekTo(int targetSeconds);

    void seekToSeconds(double targetSeconds);
}
