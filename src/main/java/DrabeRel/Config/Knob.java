/*
 * Holds a value clamped to 0..1 that vertical drags, the mouse wheel and a double-click reset
 * change, and paints it as an arc and pointer over a shaded dial with the display text and label
 * beneath. Mouse-driven changes all go through setValue, which clamps, ignores no-op changes,
 * notifies the single Listener and repaints; setValueSilent bypasses the listener, and the release
 * callback runs on mouse release or on fireRelease.
 */
package DrabeRel.Config;

import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;

import javax.swing.JComponent;

/**
 * Rotary knob. Vertical drag changes value (up = +), mouse wheel nudges it,
 * double-click resets to the value you set via {@link #setResetValue}. The knob
 * draws the arc + pointer, the display text set via {@link #setDisplay} and the label.
 */
public class Knob extends JComponent {

    public interface Listener { void onChange(double value); }

    /**
     * Every writer (constructor, setValue, setValueSilent) passes through clamp01, so value never
     * leaves 0..1.
     */
    private double value;            // 0..1
    private double resetValue;       // 0..1 target for double-click
    private final String label;
    private String display = "";
    private Listener listener;
    private Runnable released;
    /**
     * Y of the last press or drag event; each drag event moves the value only by the distance
     * since the previous event, not since the press.
     */
    private int lastY;

    // Sweep: 225° (lower-left) clockwise to -45° (lower-right)
    private static final double START_DEG = 225;
    /**
     * Negative sweep makes Arc2D run clockwise over 270 degrees, so a value of 0.5 points at 225 -
     * 135 = 90 degrees, straight up.
     */
    private static final double SWEEP_DEG = -270;

    public Knob(String label, double initial) {
        this.label = label;
        this.value = clamp01(initial);
        // Until setResetValue is called, a double-click returns to the clamped initial value.
        this.resetValue = this.value;
        setPreferredSize(new Dimension(66, 92));
        setOpaque(false);

        MouseAdapter m = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                lastY = e.getY();
                // Only the second press of a double-click resets; the reset goes through setValue,
                // so the listener fires.
                if (e.getClickCount() == 2) setValue(resetValue);
            }
            @Override public void mouseDragged(MouseEvent e) {
                int dy = lastY - e.getY();
                lastY = e.getY();
                // 0.006 per pixel: a 50 px upward drag adds 0.3, and the full range takes about
                // 167 px.
                setValue(value + dy * 0.006);
            }
            @Override public void mouseReleased(MouseEvent e) {
                if (released != null) released.run();
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
        // getWheelRotation is negative when the wheel turns away from the user, so that direction
        // raises the value by 0.03 per notch.
        addMouseWheelListener(e -> setValue(value - e.getWheelRotation() * 0.03));
    }

    public void setListener(Listener l) { this.listener = l; }
    public void setReleaseListener(Runnable r) { this.released = r; }

    public void setResetValue(double v) { this.resetValue = clamp01(v); }

    public void setDisplay(String d) { this.display = d == null ? "" : d; repaint(); }

    public double getValue() { return value; }

    /** Setter that doesn't fire listener — for syncing from outside. */
    public void setValueSilent(double v) { this.value = clamp01(v); repaint(); }

    /**
     * Lets code outside the mouse handler run the same release callback.
     */
    public void fireRelease() {
        if (released != null) released.run();
    }

    public void setValue(double v) {
        double nv = clamp01(v);
        // Exact comparison after clamping skips the listener and repaint when nothing changed,
        // e.g. dragging further up while already at 1.
        if (nv == value) return;
        value = nv;
        if (listener != null) listener.onChange(value);
        repaint();
    }

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    @Override
    protected void paintComponent(java.awt.Graphics g) {
        SkinTheme t = SkinTheme.get();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int w = getWidth();
        // Dial diameter is the width minus 8, capped at 52: at the preferred width of 66 that
        // gives size 52, r 26, centre y 32.
        int size = Math.min(w - 8, 52);
        int cx = w / 2, cy = 6 + size / 2;
        int r = size / 2;

        // track
        g2.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(t.panelBorder);
        g2.draw(new Arc2D.Double(cx - r, cy - r, size, size, START_DEG, SWEEP_DEG, Arc2D.OPEN));
        // fill arc from start to current value
        g2.setColor(t.accentBright);
        // Scaling the sweep by value draws the filled part: 0.25 fills -67.5 degrees from the
        // start.
        g2.draw(new Arc2D.Double(cx - r, cy - r, size, size, START_DEG, SWEEP_DEG * value, Arc2D.OPEN));

        // knob body
        int br = r - 7;  // knob body radius (slightly inset from arc)
        java.awt.RadialGradientPaint rg = new java.awt.RadialGradientPaint(
                cx - br * 0.3f, cy - br * 0.4f, br * 1.6f,
                new float[]{0f, 1f},
                new Color[]{t.buttonBgTop, t.buttonBd});
        g2.setPaint(rg);
        g2.fillOval(cx - br, cy - br, br * 2, br * 2);
        g2.setColor(t.panelBorder);
        g2.drawOval(cx - br, cy - br, br * 2, br * 2);

        // pointer line
        double a = Math.toRadians(START_DEG + SWEEP_DEG * value);
        int px = (int) Math.round(cx + (br - 3) * Math.cos(a));
        // Subtracting the sine turns the counter-clockwise math angle into screen coordinates,
        // where y grows downward.
        int py = (int) Math.round(cy - (br - 3) * Math.sin(a));
        g2.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(t.accentBright);
        g2.drawLine(cx, cy, px, py);

        // value + label below
        int baseY = cy + r + 12;
        if (!display.isEmpty()) {
            g2.setFont(getFont().deriveFont(java.awt.Font.BOLD, 10f));
            g2.setColor(t.textActive);
            drawCentered(g2, display, cx, baseY);
        }
        g2.setFont(getFont().deriveFont(java.awt.Font.PLAIN, 9f));
        g2.setColor(t.textPrimary);
        drawCentered(g2, label, cx, baseY + 12);

        g2.dispose();
    }

    private void drawCentered(Graphics2D g2, String s, int cx, int y) {
        // Centring subtracts half the string width measured in the font just set.
        int sw = g2.getFontMetrics().stringWidth(s);
        g2.drawString(s, cx - sw / 2, y);
    }
}
