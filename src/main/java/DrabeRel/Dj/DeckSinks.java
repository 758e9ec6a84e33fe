package DrabeRel.Dj;

import QUPKaraokePlayer.EQProcessor;
import QUPKaraokePlayer.PlayerSinks;

/** A deck's {@link PlayerSinks}: logs what loaded and keeps the deck's current EQ. */
public final class DeckSinks implements PlayerSinks {
    private final Deck.Id id;
    /** The EQ of the deck's current stream, or null before the first load. */
    private volatile EQProcessor eq;

    public DeckSinks(Deck.Id id) {
        this.id = id;
    }

    @Override
    public void waveformLoad(String path, int seconds) {
        System.out.println("[Deck " + id + "] loaded " + path
                + String.format(" (%d:%02d)", seconds / 60, seconds % 60));
    }

    @Override
    public void trackTitle(String title) {
        System.out.println("[Deck " + id + "] title: " + title);
    }

    @Override
    public void attachEq(EQProcessor eq) {
        this.eq = eq;
    }
}
