package DrabeRel.Dj;

import org.lwjgl.opengl.GL11;

/** The video backdrop: the same two-slot compositing as {@link DjCdgLayer}
 *  (its {@code Layer} is this class's too), filtered smoothly for video. */
final class DjVideoLayer extends DjCdgLayer {
    DjVideoLayer() { super(GL11.GL_LINEAR); }
}
