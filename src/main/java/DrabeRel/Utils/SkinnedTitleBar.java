package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.function.BiFunction;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * A skinned title bar for an undecorated frame: title, version, minimize and close buttons, drag to
 * move, an optional bottom-right resize corner and a right-click menu. All calls are keyed by the
 * frame the bar was installed on.
 */
public final class SkinnedTitleBar {

    /** How the user may resize the frame: by a drag corner at the bottom right, or not at all. */
    public enum ResizeMode { CORNER_ONLY, NONE }

    /** Turns a wanted frame location (from a title-bar drag) into the one to use. */
    public interface LocationInterceptor { Point intercept(Window w, int x, int y); }

    private SkinnedTitleBar() {}

    /** The per-frame state, kept as a client property of the frame's root pane. */
    private static final class Bar extends JPanel {
        final JFrame frame;
        final JLabel title = new JLabel();
        final JButton minimize = button("\u2013");
        Runnable minimizeAction;
        LocationInterceptor locationInterceptor;
        BiFunction<Window, Rectangle, Rectangle> boundsInterceptor;

        Bar(JFrame frame) { this.frame = frame; }
    }

    private static Bar bar(JFrame frame) {
        return (Bar) frame.getRootPane().getClientProperty(Bar.class);
    }

    private static JButton button(String text) {
        SkinTheme sk = SkinTheme.get();
        JButton b = new JButton(text);
        b.setFocusable(false);
        b.setForeground(sk.textPrimary);
        b.setBackground(sk.buttonBg);
        b.setBorder(BorderFactory.createLineBorder(sk.buttonBd));
        b.setPreferredSize(new Dimension(22, 18));
        return b;
    }

    /**
     * Makes {@code frame} undecorated, puts the title bar on top and returns the (BorderLayout)
     * panel below it for the frame's content. Must run before the frame is first shown.
     *
     * @param maximizeButton whether to offer a maximize button; its only caller passes false, and
     *                       only that (no maximize button) is implemented
     */
    public static JPanel install(JFrame frame, String title, String version,
                                 boolean maximizeButton, ResizeMode mode) {
        SkinTheme sk = SkinTheme.get();
        frame.setUndecorated(true);

        Bar bar = new Bar(frame);
        bar.setLayout(new MigLayout("insets 3 8 3 4, gap 6", "[][grow][][]", "[center]"));
        bar.setBackground(sk.panelBgDark);
        bar.title.setText(title);
        bar.title.setForeground(sk.textPrimary);
        bar.title.setInheritsPopupMenu(true);
        JLabel ver = new JLabel(version == null ? "" : "v" + version);
        ver.setForeground(sk.textDim);
        ver.setInheritsPopupMenu(true);
        bar.add(bar.title);
        bar.add(ver, "growx");
        bar.minimize.addActionListener(e -> {
            if (bar.minimizeAction != null) bar.minimizeAction.run();
            else frame.setExtendedState(frame.getExtendedState() | Frame.ICONIFIED);
        });
        JButton close = button("\u00d7");
        // Closing goes through the frame's own close handling (its window listeners).
        close.addActionListener(e ->
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        bar.add(bar.minimize);
        bar.add(close);

        MouseAdapter drag = new MouseAdapter() {
            private Point grab;   // pointer offset inside the frame at press
            @Override public void mousePressed(MouseEvent e) {
                grab = SwingUtilities.isLeftMouseButton(e)
                    ? new Point(e.getXOnScreen() - frame.getX(), e.getYOnScreen() - frame.getY()) : null;
            }
            @Override public void mouseDragged(MouseEvent e) {
                if (grab == null) return;
                int x = e.getXOnScreen() - grab.x;
                int y = e.getYOnScreen() - grab.y;
                LocationInterceptor li = bar.locationInterceptor;
                Point p = li != null ? li.intercept(frame, x, y) : new Point(x, y);
                frame.setLocation(p);
            }
            @Override public void mouseReleased(MouseEvent e) { grab = null; }
        };
        bar.addMouseListener(drag);
        bar.addMouseMotionListener(drag);
        frame.getRootPane().putClientProperty(Bar.class, bar);

        JPanel content = new JPanel(new BorderLayout(0, 0));
        content.setBackground(sk.panelBg);
        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBorder(BorderFactory.createLineBorder(sk.panelBorder));
        root.add(bar, BorderLayout.NORTH);
        root.add(content, BorderLayout.CENTER);
        if (mode == ResizeMode.CORNER_ONLY) {
            JPanel south = new JPanel(new BorderLayout(0, 0));
            south.setBackground(sk.panelBg);
            south.add(corner(bar), BorderLayout.EAST);
            root.add(south, BorderLayout.SOUTH);
        }
        frame.setContentPane(root);
        return content;
    }

    /** The bottom-right drag corner: resizes through the bounds interceptor, never below the minimum. */
    private static JComponent corner(Bar bar) {
        JFrame frame = bar.frame;
        Color line = SkinTheme.get().textDim;
        JComponent grip = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                g.setColor(line);
                int w = getWidth();
                int h = getHeight();
                for (int i = 3; i < w; i += 4) g.drawLine(w - i, h - 1, w - 1, h - i);
            }
        };
        grip.setPreferredSize(new Dimension(12, 12));
        grip.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        MouseAdapter resize = new MouseAdapter() {
            private Point start;
            private Rectangle startBounds;
            @Override public void mousePressed(MouseEvent e) {
                start = e.getLocationOnScreen();
                startBounds = frame.getBounds();
            }
            @Override public void mouseDragged(MouseEvent e) {
                if (start == null) return;
                Dimension min = frame.getMinimumSize();
                Rectangle r = new Rectangle(startBounds.x, startBounds.y,
                    Math.max(min.width, startBounds.width + e.getXOnScreen() - start.x),
                    Math.max(min.height, startBounds.height + e.getYOnScreen() - start.y));
                BiFunction<Window, Rectangle, Rectangle> bi = bar.boundsInterceptor;
                frame.setBounds(bi != null ? bi.apply(frame, r) : r);
                frame.validate();
            }
            @Override public void mouseReleased(MouseEvent e) { start = null; }
        };
        grip.addMouseListener(resize);
        grip.addMouseMotionListener(resize);
        return grip;
    }

    /** The menu shown on a right-click on the title bar. */
    public static void setContextMenu(JFrame frame, JPopupMenu menu) {
        bar(frame).setComponentPopupMenu(menu);
    }

    /** Replaces iconifying as the minimize button's action. */
    public static void setMinimizeAction(JFrame frame, Runnable action) {
        bar(frame).minimizeAction = action;
    }

    public static void setMinimizeButtonVisible(JFrame frame, boolean visible) {
        bar(frame).minimize.setVisible(visible);
    }

    /** Title-bar drags go through {@code i}; null removes it. */
    public static void setLocationInterceptor(JFrame frame, LocationInterceptor i) {
        bar(frame).locationInterceptor = i;
    }

    /** Corner resizes go through {@code i}; null removes it. */
    public static void setBoundsInterceptor(JFrame frame, BiFunction<Window, Rectangle, Rectangle> i) {
        bar(frame).boundsInterceptor = i;
    }

    /** Shows {@code text} as the bar's title. */
    public static void setTitleText(JFrame frame, String text) {
        bar(frame).title.setText(text);
    }
}
