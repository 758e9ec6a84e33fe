package DrabeRel.Dj;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The Auto DJ's list of tracks to play, in order. Every change is reported to its store. */
public final class AutoDjCrate {
    private final List<String> paths = new ArrayList<>();
    private final Runnable onChange;

    AutoDjCrate(List<String> initial, Runnable onChange) {
        paths.addAll(initial);
        this.onChange = onChange;
    }

    /** Removes and returns the next track, or null when the crate is empty. */
    public String takeNext() {
        String next;
        synchronized (this) {
            if (paths.isEmpty()) return null;
            next = paths.remove(0);
        }
        onChange.run();
        return next;
    }

    /** Adds one track at the end. */
    public void add(String path) {
        synchronized (this) {
            paths.add(path);
        }
        onChange.run();
    }

    /**
     * Adds the entries of an .m3u/.m3u8 list: blank and {@code #} lines are skipped, relative
     * entries are taken against the list's folder.
     *
     * @return how many entries were added
     */
    public int addM3u(File m3u) {
        List<String> lines;
        try {
            lines = Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[AutoDjCrate] cannot read " + m3u + ": " + e);
            return 0;
        }
        File dir = m3u.getAbsoluteFile().getParentFile();
        List<String> found = new ArrayList<>();
        for (String line : lines) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            File f = new File(s);
            found.add(f.isAbsolute() ? s : new File(dir, s).getPath());
        }
        synchronized (this) {
            paths.addAll(found);
        }
        onChange.run();
        System.out.println("[AutoDjCrate] " + found.size() + " from " + m3u);
        return found.size();
    }

    /** A copy of the crate's tracks, in order. */
    synchronized List<String> snapshot() {
        return new ArrayList<>(paths);
    }
}
