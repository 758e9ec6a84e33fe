/*
 * The constructor reads the saved lines, builds the crate with save as its change callback and
 * hands it to the Auto DJ. From then on, each crate change rewrites the whole file from the
 * crate's snapshot.
 */
package DrabeRel.Dj;

import DrabeRel.Main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the Auto DJ crate in data/autodj-crate.txt (one path a line): loads it into the Auto
 * DJ at start and writes it again after every change.
 */
public final class AutoDjCrateStore {
    private final AutoDjCrate crate;

    AutoDjCrateStore(AutoDj autoDj) {
        List<String> saved = new ArrayList<>();
        File f = file();
        if (f.isFile()) {
            try {
                for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    // Blank lines are dropped, but kept paths are stored untrimmed.
                    if (!s.trim().isEmpty()) saved.add(s);
                }
            } catch (Exception e) {
                System.err.println("[AutoDjCrateStore] cannot read " + f + ": " + e);
            }
        }
        crate = new AutoDjCrate(saved, this::save);
        autoDj.setActiveCrateRef(crate);
        System.out.println("[AutoDjCrateStore] crate loaded: " + saved.size() + " tracks");
    }

    /**
     * Synchronized so saves from different threads never write the file at once.
     */
    private synchronized void save() {
        File f = file();
        f.getParentFile().mkdirs();
        try {
            // Replaces the whole file; an empty crate leaves an empty file, which loads as zero
            // tracks.
            Files.write(f.toPath(), crate.snapshot(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[AutoDjCrateStore] cannot save " + f + ": " + e);
        }
    }

    private static File file() {
        return Main.appFile("data/autodj-crate.txt");
    }
}
