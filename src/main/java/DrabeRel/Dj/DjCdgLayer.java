package DrabeRel.Dj;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Two compositing slots, A then B, each an image drawn as one textured quad
 *  with its alpha over whatever the frame already holds. The image keeps its
 *  aspect and is centred (CDG colour 0 is transparent, so the art shows
 *  around the lyrics).
 *
 *  <p>All calls but {@link #dispose} run on the DJ-GL thread. The textures
 *  belong to one context generation: a new generation makes fresh ones (the
 *  old handles died with their context), and {@link #dispose} makes the next
 *  draw free and rebuild them.</p> */
class DjCdgLayer {

    /** One slot's content for this frame: an image and its alpha. */
    static final class Layer {
        private BufferedImage image;
        private float alpha;

        void clear() { image = null; alpha = 0f; }

        /** A null image, or an alpha too small to show in 8 bits, leaves the slot empty. */
        void set(BufferedImage image, float alpha) {
            this.image = image;
            this.alpha = Math.max(0f, Math.min(1f, alpha));
        }
    }

    private final int filter;
    private final int[] tex = new int[2];
    private final int[] texW = new int[2];
    private final int[] texH = new int[2];
    /** Generation the textures were made in; -1 = none. */
    private int builtGeneration = -1;
    /** Set by dispose on any thread; the next draw rebuilds. */
    private volatile boolean stale;
    private volatile boolean drewA;
    private volatile boolean drewB;
    /** Scratch image for types GL cannot take as they are. */
    private final BufferedImage[] scratch = new BufferedImage[2];

    DjCdgLayer() { this(GL11.GL_NEAREST); }   // CDG pixels stay crisp when scaled up

    DjCdgLayer(int filter) { this.filter = filter; }

    boolean drewA() { return drewA; }
    boolean drewB() { return drewB; }

    /** Forget the textures; the next draw frees them (same context) and makes new ones. */
    void dispose() {
        stale = true;
        drewA = false;
        drewB = false;
    }

    void draw(int contextGeneration, Layer a, Layer b) {
        if (builtGeneration != contextGeneration || stale) {
            // Handles from an older generation died with their context; only live ones are freed.
            if (builtGeneration == contextGeneration && tex[0] != 0) GL11.glDeleteTextures(tex);
            GL11.glGenTextures(tex);
            texW[0] = texW[1] = texH[0] = texH[1] = 0;
            builtGeneration = contextGeneration;
            stale = false;
        }
        int[] vp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        boolean da = drawSlot(0, a, vp[2], vp[3]);
        boolean db = drawSlot(1, b, vp[2], vp[3]);
        drewA = da;
        drewB = db;
    }

    private boolean drawSlot(int i, Layer l, int fbw, int fbh) {
        BufferedImage img = l.image;
        if (img == null || l.alpha < 1f / 255f || fbw <= 0 || fbh <= 0) return false;
        int w = img.getWidth();
        int h = img.getHeight();
        int type = img.getType();
        if (type != BufferedImage.TYPE_INT_ARGB && type != BufferedImage.TYPE_INT_RGB) {
            // Anything else (e.g. a decoder's 3-byte BGR) is drawn into an ARGB copy first.
            if (scratch[i] == null || scratch[i].getWidth() != w || scratch[i].getHeight() != h)
                scratch[i] = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scratch[i].createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            img = scratch[i];
            type = BufferedImage.TYPE_INT_ARGB;
        }
        int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex[i]);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        // 0xAARRGGBB ints are BGRA with 8_8_8_8_REV; an RGB image's unused top byte is
        // dropped by the RGB8 internal format, so it draws opaque.
        if (texW[i] != w || texH[i] != h) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0,
                    type == BufferedImage.TYPE_INT_RGB ? GL11.GL_RGB8 : GL11.GL_RGBA8,
                    w, h, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, px);
            texW[i] = w;
            texH[i] = h;
        } else {
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, w, h,
                    GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, px);
        }
        // Fit inside the frame, centred, in normalised device coordinates.
        double s = Math.min((double) fbw / w, (double) fbh / h);
        float x = (float) (w * s / fbw);
        float y = (float) (h * s / fbh);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(1f, 1f, 1f, l.alpha);
        // Image rows run top-down, so texture row 0 goes at the top of the quad.
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0, 1); GL11.glVertex2f(-x, -y);
        GL11.glTexCoord2f(1, 1); GL11.glVertex2f(x, -y);
        GL11.glTexCoord2f(1, 0); GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(0, 0); GL11.glVertex2f(-x, y);
        GL11.glEnd();
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return true;
    }
}
