package DrabeRel.Dj;

import DrabeRel.Main;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * The A/B crossfader: position 0 is all Deck A, 1 is all Deck B. A constant-power curve sets
 * both decks' faders (cos/sin), so the sum of powers stays 1 across the throw. The position is
 * saved under data/config and restored when the next crossfader is built.
 */
public final class Crossfader {
    private final Deck a;
    private final Deck b;
    private volatile float position = 0.5f;

    public Crossfader(Deck a, Deck b) {
        this.a = a;
        this.b = b;
        setPosition(loadPosition());
    }

    /** 0 = all A, 1 = all B. */
    public float position() { return position; }

    /** Moves the fader (clamped to 0..1) and applies the constant-power gains to both decks. */
    public void setPosition(float p) {
        p = Math.max(0f, Math.min(1f, p));
        position = p;
        double angle = p * Math.PI / 2;
        a.setFaderGain((float) Math.cos(angle));
        b.setFaderGain((float) Math.sin(angle));
    }

    /** Writes the current position to data/config, for the next start. */
    public void savePosition() {
        File f = file();
        f.getParentFile().mkdirs();
        Properties p = new Properties();
        p.setProperty("position", Float.toString(position));
        try (Writer w = new FileWriter(f)) {
            p.store(w, "crossfader");
        } catch (Exception e) {
            System.err.println("[Crossfader] could not save the position: " + e);
        }
    }

    private static float loadPosition() {
        File f = file();
        if (!f.isFile()) return 0.5f;
        Properties p = new Properties();
        try (Reader r = new FileReader(f)) {
            p.load(r);
            return Float.parseFloat(p.getProperty("position", "0.5"));
        } catch (Exception e) {
            System.err.println("[Crossfader] saved position unreadable, centred: " + e);
            return 0.5f;
        }
    }

    private static File file() {
        return Main.appFile("data/config/crossfader.properties");
    }
}
