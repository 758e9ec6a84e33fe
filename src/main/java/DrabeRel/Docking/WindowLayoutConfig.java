package DrabeRel.Docking;

import DrabeRel.Main;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Each pane's docked and always-on-top state and its floater's bounds, persisted in
 * {@code data/config/window_layout.properties}. Every call reads the file, and every change writes
 * it, so what a start restores is what the last run left on disk.
 */
public final class WindowLayoutConfig {
    private static final WindowLayoutConfig INSTANCE = new WindowLayoutConfig();

    private WindowLayoutConfig() {}

    public static WindowLayoutConfig get() { return INSTANCE; }

    private static File file() { return Main.appFile("data/config/window_layout.properties"); }

    private synchronized Properties load() {
        Properties p = new Properties();
        File f = file();
        if (f.isFile()) {
            try (Reader r = new FileReader(f)) {
                p.load(r);
            } catch (IOException e) {
                System.err.println("[WindowLayoutConfig] cannot read " + f + ": " + e);
            }
        }
        return p;
    }

    private synchronized void put(String key, String value) {
        Properties p = load();
        p.setProperty(key, value);
        File f = file();
        f.getParentFile().mkdirs();
        try (Writer w = new FileWriter(f)) {
            p.store(w, "Window layout");
        } catch (IOException e) {
            System.err.println("[WindowLayoutConfig] cannot write " + f + ": " + e);
        }
    }

    public void setDocked(String key, boolean docked) { put(key + ".docked", String.valueOf(docked)); }

    /** Whether the pane was docked when last changed; true when never saved. */
    public boolean isDocked(String key) {
        return Boolean.parseBoolean(load().getProperty(key + ".docked", "true"));
    }

    public void setAlwaysOnTop(String key, boolean on) { put(key + ".alwaysOnTop", String.valueOf(on)); }

    /** Whether the pane's floater stays on top; false when never saved. */
    public boolean isAlwaysOnTop(String key) {
        return Boolean.parseBoolean(load().getProperty(key + ".alwaysOnTop", "false"));
    }

    /** The floater's last bounds, or null when none were saved (or the entry is unreadable). */
    public Rectangle getFloatBounds(String key) {
        String v = load().getProperty(key + ".floatBounds");
        if (v == null) return null;
        String[] n = v.split(",");
        try {
            return new Rectangle(Integer.parseInt(n[0].trim()), Integer.parseInt(n[1].trim()),
                                 Integer.parseInt(n[2].trim()), Integer.parseInt(n[3].trim()));
        } catch (RuntimeException e) {
            System.err.println("[WindowLayoutConfig] bad bounds for " + key + ": " + v);
            return null;
        }
    }

    public void setFloatBounds(String key, Rectangle r) {
        put(key + ".floatBounds", r.x + "," + r.y + "," + r.width + "," + r.height);
    }

    /**
     * Moves {@code r} onto the usable area (bounds less task bars) of the screen it overlaps most,
     * the default screen when it overlaps none, shrinking it where it is larger than that area.
     */
    public static Rectangle clampToVisibleDesktop(Rectangle r) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle area = null;
        long best = 0;
        for (GraphicsDevice d : ge.getScreenDevices()) {
            GraphicsConfiguration gc = d.getDefaultConfiguration();
            Rectangle b = gc.getBounds();
            Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            Rectangle usable = new Rectangle(b.x + in.left, b.y + in.top,
                b.width - in.left - in.right, b.height - in.top - in.bottom);
            Rectangle common = usable.intersection(r);
            long overlap = common.isEmpty() ? 0 : (long) common.width * common.height;
            if (area == null || overlap > best) { area = usable; best = overlap; }
        }
        if (best == 0) area = ge.getMaximumWindowBounds();
        int w = Math.min(r.width, area.width);
        int h = Math.min(r.height, area.height);
        int x = Math.max(area.x, Math.min(r.x, area.x + area.width - w));
        int y = Math.max(area.y, Math.min(r.y, area.y + area.height - h));
        return new Rectangle(x, y, w, h);
    }
}
