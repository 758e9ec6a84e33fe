package DrabeRel.Dj;

import QUPKaraokePlayer.AudioInsert;

import jsfx.JsfxEffect;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A deck's FX rack: the JSFX effects loaded on it, run in load order on every player block. */
public final class DeckFx implements AudioInsert {
    private final Deck.Id id;
    private final float sampleRate;
    private final List<JsfxEffect> rack = new CopyOnWriteArrayList<>();

    public DeckFx(Deck.Id id, float sampleRate) {
        this.id = id;
        this.sampleRate = sampleRate;
    }

    /** Adds a JSFX effect to the rack; false when the file is missing or not a JSFX effect. */
    public boolean load(File jsfx) {
        if (jsfx == null || !jsfx.isFile()) {
            System.err.println("[DeckFx " + id + "] no such effect file: " + jsfx);
            return false;
        }
        try {
            JsfxEffect fx = JsfxEffect.load(jsfx, sampleRate);
            rack.add(fx);
            System.out.println("[DeckFx " + id + "] loaded " + fx.description() + " (" + jsfx + ")");
            return true;
        } catch (Exception e) {
            System.err.println("[DeckFx " + id + "] not a JSFX effect: " + jsfx + " -- " + e.getMessage());
            return false;
        }
    }

    @Override
    public void process(float[] interleaved, int frames, int channels) {
        for (JsfxEffect fx : rack) fx.process(interleaved, frames, channels);
    }
}
