package QUPKaraokePlayer;

/** An effect the player runs its blocks through, in place (the deck's FX rack). */
public interface AudioInsert {
    void process(float[] interleaved, int frames, int channels);
}
