package DrabeRel.Docking;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Snaps a moved or resized window's edges to the screens' usable edges and to the edges of the
 * other registered, visible windows when they come within {@link #SNAP} pixels.
 */
public final class WindowSnapController {
    /** How near, in pixels, an edge must come to snap. */
    private static final int SNAP = 10;

    private static final List<Window> WINDOWS = new CopyOnWriteArrayList<>();

    private WindowSnapController() {}

    public static void register(Window w)   { if (!WINDOWS.contains(w)) WINDOWS.add(w); }
    public static void unregister(Window w) { WINDOWS.remove(w); }

    /** The location to use when {@code w} is dragged to (x, y): each axis snaps by its nearer edge. */
    public static Point snapLocation(Window w, int x, int y) {
        Rectangle r = new Rectangle(x, y, w.getWidth(), w.getHeight());
        List<Rectangle> t = targets(w);
        return new Point(x + shift(r, t, true, x, x + r.width), y + shift(r, t, false, y, y + r.height));
    }

    /** The bounds to use when {@code w} is resized from its bottom-right corner to {@code r}. */
    public static Rectangle snapBounds(Window w, Rectangle r) {
        List<Rectangle> t = targets(w);
        return new Rectangle(r.x, r.y, r.width + shift(r, t, true, r.x + r.width),
                             r.height + shift(r, t, false, r.y + r.height));
    }

    /** The screens' usable areas (less task bars) and the other registered, visible windows. */
    private static List<Rectangle> targets(Window self) {
        List<Rectangle> out = new ArrayList<>();
        for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration gc = d.getDefaultConfiguration();
            Rectangle b = gc.getBounds();
            Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            out.add(new Rectangle(b.x + in.left, b.y + in.top,
                b.width - in.left - in.right, b.height - in.top - in.bottom));
        }
        for (Window o : WINDOWS) {
            if (o != self && o.isVisible()) out.add(o.getBounds());
        }
        return out;
    }

    /**
     * The shift (0 when none) along x ({@code horizontal}) or y that brings one of {@code edges} of
     * {@code r} onto the nearest target edge within SNAP. A target counts only while {@code r}
     * overlaps it on the other axis.
     */
    private static int shift(Rectangle r, List<Rectangle> targets, boolean horizontal, int... edges) {
        int best = SNAP + 1;
        for (Rectangle a : targets) {
            boolean overlaps = horizontal
                ? r.y < a.y + a.height && a.y < r.y + r.height
                : r.x < a.x + a.width && a.x < r.x + r.width;
            if (!overlaps) continue;
            int s = horizontal ? a.x : a.y;
            int e = s + (horizontal ? a.width : a.height);
            for (int edge : edges) {
                if (Math.abs(s - edge) < Math.abs(best)) best = s - edge;
                if (Math.abs(e - edge) < Math.abs(best)) best = e - edge;
            }
        }
        return Math.abs(best) <= SNAP ? best : 0;
    }
}
