package jsfx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for the JSFX effect engine, which cannot be had here. It reads an effect file the
 * way the engine does far enough to accept or refuse it (a {@code desc:} line and an
 * {@code @sample} section are required) and passes the audio through unchanged.
 */
public final class JsfxEffect {
    private final String description;

    private JsfxEffect(String description) {
        this.description = description;
    }

    /** Reads a JSFX file; IOException with the reason when it is not one. */
    public static JsfxEffect load(File file, float sampleRate) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        String desc = null;
        boolean sample = false;
        for (String line : lines) {
            String s = line.trim();
            if (desc == null && s.startsWith("desc:")) desc = s.substring(5).trim();
            if (s.startsWith("@sample")) sample = true;
        }
        if (desc == null) throw new IOException("no desc: line");
        if (!sample) throw new IOException("no @sample section");
        return new JsfxEffect(desc);
    }

    /** The effect's {@code desc:} text. */
    public String description() { return description; }

    /** Runs one block of interleaved samples through the effect (passes it through). */
    public void process(float[] interleaved, int frames, int channels) {
    }
}
