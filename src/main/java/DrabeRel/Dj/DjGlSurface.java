package DrabeRel.Dj;

import com.qupkaraoke.plugin.VisualizationPlugin;

import java.awt.Canvas;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.DoubleSupplier;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.awt.AWTGLCanvas;
import org.lwjgl.opengl.awt.GLData;

/** The DJ's GL display surface.
 *
 *  OWNERSHIP CONTRACT: all GL work (initGL / paintGL, readbacks,
 *  FBO work, swapBuffers) runs inside canvas.render(), which is only
 *  ever called from the dedicated daemon thread "DJ-GL". Swing only
 *  sees the Canvas as a component. assertGlThread() enforces this and
 *  reports a violation through paintedOffGlThread; the context
 *  generation counter shows each (re)creation of the context. */
final class DjGlSurface
{
    /** One frame's observable evidence, thread-free so a test can
     *  assert on it immediately after a shot completes. */
    static final class FrameProbe
    {
        final long   frame;
        final int    fbWidth, fbHeight;
        final int    compWidth, compHeight;
        /** Sampled centers of the four quadrants, RGB, when the test
         *  pattern ran. Quadrant colors encode position AND frame so
         *  tearing / stale frames / wrong assumptions are visible. */
        final int[] upperLeft, upperRight, lowerLeft, lowerRight;

        FrameProbe(long frame, int fbWidth, int fbHeight, int compWidth, int compHeight,
                   int[] upperLeft, int[] upperRight, int[] lowerLeft, int[] lowerRight)
        {
            this.frame = frame;
            this.fbWidth = fbWidth;
            this.fbHeight = fbHeight;
            this.compWidth = compWidth;
            this.compHeight = compHeight;
            this.upperLeft = upperLeft;
            this.upperRight = upperRight;
            this.lowerLeft = lowerLeft;
            this.lowerRight = lowerRight;
        }

        /** Fourth quadrant encodes frame & 0xFF in R and 128 in B --
         *  a probe that cannot see THIS frame's pixels is reading a
         *  stale or foreign buffer. */
        boolean selfConsistent()
        {
            // The lower-right quadrant is cleared to R = (frame & 0xFF)/255 and B = 128/255, so it
            // reads back as exactly those bytes. For example, frame 300 gives R = 44 and B = 128.
            // A mismatch means the probe read pixels from a different frame.
            return lowerRight[0] == (int) (frame & 0xFF) && lowerRight[2] == 128;
        }

        /** Orientation: UL red, UR green, LL blue. */
        boolean primariesCorrect()
        {
            // The 200/55 thresholds allow for rounding in the read-back while still telling the
            // three primaries apart.
            return upperLeft[0] > 200 && upperLeft[1] < 55 && upperLeft[2] < 55
                    && upperRight[1] > 200 && upperRight[0] < 55 && upperRight[2] < 55
                    && lowerLeft[2] > 200 && lowerLeft[0] < 55 && lowerLeft[1] < 55;
        }

        @Override
        public String toString()
        {
            return String.format(
                    "frame=%d fb=%dx%d comp=%dx%d UL=%s UR=%s LL=%s LR=%s",
                    frame, fbWidth, fbHeight, compWidth, compHeight,
                    java.util.Arrays.toString(upperLeft), java.util.Arrays.toString(upperRight),
                    java.util.Arrays.toString(lowerLeft), java.util.Arrays.toString(lowerRight));
        }
    }

    private final GlCanvas               canvas;
    private volatile Thread              glThread;     // owner thread; cleared after teardown
    private volatile boolean             running;

    private volatile int                 contextGeneration = 0;
    private volatile long                frameCounter      = 0;
    private volatile FrameProbe          lastProbe;
    private volatile String              glRenderer  = "(not yet)";
    private volatile String              glVersion   = "(not yet)";
    private volatile Throwable           fatal;
    private volatile boolean             paintedOffGlThread = false;
    private volatile double              fps = 0;
    /**
     * These two are touched only on the DJ-GL thread, so they are not volatile.
     */
    private long                         fpsWindowStart;
    private long                         fpsWindowFrames;

    /** Visualizer hook. */
    private volatile VisualizationPlugin viz;           // GL-direct, shared context
    private volatile DoubleSupplier      elapsedSource; // elapsed time handed to the visualizer

    /** Preview consumer: called on the DJ-GL thread with a finished
     *  320x180 frame. Two images alternate, so the one handed over is
     *  not written again until the call after next. The impl must be
     *  cheap. */
    private volatile java.util.function.Consumer<java.awt.image.BufferedImage> previewConsumer;

    /** Plugin adopted into the realized context, keyed by identity
     *  AND generation: a plugin adopted on a lost context is dead
     *  weight until released, a new plugin needs adoption, a new
     *  context forces re-adoption even for the same plugin. */
    private VisualizationPlugin adoptedPlugin;
    /**
     * -1 never matches a live generation, because the first initGL raises the counter from 0 to 1.
     */
    private int                 adoptedGeneration = -1;
    /** Did the last frame contain visualizer output? */
    private volatile boolean    vizRendering;

    /** Host readback target: a texture-backed FBO the back buffer is
     *  blitted into with linear filtering, then read back and flipped
     *  into a top-down host image. The same image feeds the preview
     *  consumer and the visualizer's publishHostFrame. */
    private static final int PREVIEW_W = 320;
    private static final int PREVIEW_H = 180;
    /** Preview cadence: ~15 fps readback. */
    private static final long PREVIEW_INTERVAL_MS = 66;
    private int                        previewFbo, previewTex;
    /**
     * -1 forces a build on the first read-back, as with adoptedGeneration.
     */
    private int                        previewFboGeneration = -1;
    private long                       lastPreviewMs;
    /** Double-buffered host images: the buffer we CONVERT into is
     *  never the one last published, so a paint of the published
     *  image during the next readback cannot see torn pixels. */
    private final java.awt.image.BufferedImage[] previewBuf = new java.awt.image.BufferedImage[2];
    private final int[][]               previewPixels = new int[2][];
    private int                          previewBack;
    /**
     * One buffer serves every read-back. It is only touched on the DJ-GL thread, inside
     * publishPreviewIfDue.
     */
    private java.nio.ByteBuffer          previewReadback;   // 320*180*4, shared scratch

    /** Frames presented with a real visualizer on screen. */
    private volatile long               vizFrames;
    /** Per-frame callback run on the DJ-GL thread before drawing. */
    private volatile Runnable           sceneTick;

    long vizFrames()
    {
        return vizFrames;
    }

    boolean vizRendering()
    {
        return vizRendering;
    }

    void setSceneTick(Runnable r)
    {
        sceneTick = r;
    }

    /** CDG rendering: two compositing layers, slots A and B, drawn
     *  after the visualizer and the video backdrop. The layers are
     *  filled each frame by cdgSource and rebuilt when the context
     *  generation changes. */
    private final DjCdgLayer             cdgLayer = new DjCdgLayer();
    private final DjCdgLayer.Layer       layerA   = new DjCdgLayer.Layer();
    private final DjCdgLayer.Layer       layerB   = new DjCdgLayer.Layer();
    private volatile java.util.function.BiConsumer<DjCdgLayer.Layer, DjCdgLayer.Layer> cdgSource;

    void setCdgSource(java.util.function.BiConsumer<DjCdgLayer.Layer, DjCdgLayer.Layer> s)
    {
        cdgSource = s;
    }

    /** Did layer A actually draw? */
    boolean cdgDrewA()
    {
        return cdgLayer.drewA();
    }

    /** Did layer B actually draw? */
    boolean cdgDrewB()
    {
        return cdgLayer.drewB();
    }

    /** Force the CDG layer to rebuild on its next draw. */
    void forceCdgRebuild()
    {
        cdgLayer.dispose();
    }

    /** Video backdrop: one layer pair drawn after the visualizer and
     *  before the CDG layers, filled each frame by videoSource. */
    private final DjVideoLayer                        videoLayer  = new DjVideoLayer();
    private final DjVideoLayer.Layer                  videoLayerA = new DjVideoLayer.Layer();
    private final DjVideoLayer.Layer                  videoLayerB = new DjVideoLayer.Layer();
    private volatile java.util.function.BiConsumer<DjVideoLayer.Layer, DjVideoLayer.Layer> videoSource;

    void setVideoSource(java.util.function.BiConsumer<DjVideoLayer.Layer, DjVideoLayer.Layer> s)
    {
        videoSource = s;
    }

    /** Layer-state evidence: did slot A's texture actually draw, did
     *  slot B. */
    boolean videoDrewA() { return videoLayer.drewA(); }
    boolean videoDrewB() { return videoLayer.drewB(); }

    void forceVideoRebuild()
    {
        videoLayer.dispose();
    }
    void setVisualization(VisualizationPlugin v)
    {
        viz = v;
    }
    void setElapsedSource(DoubleSupplier s)
    {
        elapsedSource = s;
    }
    void setPreviewConsumer(java.util.function.Consumer<java.awt.image.BufferedImage> c)
    {
        previewConsumer = c;
    }

    private final boolean                vsyncRequested;
    private final boolean                uncapped;

    DjGlSurface(boolean vsync, boolean uncapped)
    {
        // Uncapped overrides vsync, so the swap interval below is 0 whenever uncapped is set.
        this.vsyncRequested = vsync && !uncapped;
        this.uncapped = uncapped;
        GLData data = new GLData();
        data.doubleBuffer = true;
        data.swapInterval = vsyncRequested ? 1 : 0;
        canvas = new GlCanvas(data);
    }

    Canvas component()
    {
        return canvas;
    }

    int           contextGeneration() { return contextGeneration; }
    long          frameCounter()      { return frameCounter; }
    FrameProbe    lastProbe()         { return lastProbe; }
    double        fps()               { return fps; }
    String        glRenderer()        { return glRenderer; }
    String        glVersion()         { return glVersion; }
    Throwable     fatal()             { return fatal; }
    boolean       paintedOffGlThread(){ return paintedOffGlThread; }

    /** Ask the DJ-GL thread to write a PNG of the next presented
     *  frame. Blocks until written or the timeout expires, so the
     *  caller gets a synchronous answer. Returns the file, or null on
     *  timeout or interrupt. */
    private volatile File shotRequest;
    private volatile File shotWritten;

    File requestShot(File target, long timeoutMs)
    {
        // The old result is cleared before the new request is published, so a previous shot's file
        // is not returned for this one.
        shotWritten = null;
        shotRequest = target;
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline)
        {
            File done = shotWritten;
            if (done != null)
                return done;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /** Start the rendering thread. No-op while already running. */
    synchronized void start()
    {
        if (running)
            return;
        // running is set before the thread starts, so its loop condition is already true.
        running = true;
        Thread t = new Thread(this::loop, "DJ-GL");
        t.setDaemon(true);
        glThread = t;
        t.start();
    }

    /** Signal the thread, then WAIT for it to exit. True means the
     *  thread has finished, so no GL call can fire on the surface
     *  any more. */
    boolean stopAndJoin(long timeoutMs)
    {
        running = false;
        Thread t = glThread;
        if (t == null)
            return true;
        try
        {
            t.join(timeoutMs);
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
        // glThread is kept if the thread outlived the timeout.
        boolean stopped = !t.isAlive();
        if (stopped)
            glThread = null;
        return stopped;
    }

    /** Pace on a MONOTONIC schedule (drift-free), not fixed sleeps. */
    private void loop()
    {
        // 16_666_667 ns is one frame at 60 fps.
        final long frameNs = 16_666_667L;
        long next = System.nanoTime();
        fpsWindowStart = System.nanoTime();
        while (running)
        {
            try
            {
                // Nothing is rendered while the canvas is hidden or has zero size.
                if (!canvas.isShowing() || canvas.getWidth() <= 0 || canvas.getHeight() <= 0)
                {
                    Thread.sleep(30);
                    // Reset the schedule while hidden, so showing the canvas again does not
                    // trigger a burst of catch-up frames.
                    next = System.nanoTime();
                    continue;
                }
                canvas.render();
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                break;
            }
            catch (Throwable t)
            {
                // The first failure is kept as the surface's fatal error.
                if (fatal == null)
                {
                    fatal = t;
                }
                System.err.println("[DjGL] frame failed: " + t);
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                    break;
                }
            }
            // Swap interval 1 paces us when vsync is requested and
            // uncapped runs free; otherwise pace in software.
            if (vsyncRequested || uncapped)
            {
                continue;
            }
            // next advances by a fixed step rather than from "now", so late wake-ups don't
            // accumulate drift.
            next += frameNs;
            long sleepNs = next - System.nanoTime();
            if (sleepNs > 2_000_000)
            {
                try
                {
                    // Sleeps until about 2 ms before the deadline, then the spin below finishes
                    // the wait. For example, sleepNs = 10.5 ms gives an 8 ms sleep and about 2.5
                    // ms of spinning.
                    Thread.sleep((sleepNs - 2_000_000) / 1_000_000);
                }
                catch (InterruptedException ie)
                {
                    break;
                }
            }
            else if (sleepNs < 0)
            {
                // fell behind; don't try to catch up with a burst
                next = System.nanoTime();
            }
            while (System.nanoTime() < next)
                Thread.onSpinWait();
        }
        // Tear down on the owner thread: detach any adopted visualizer,
        // dispose the backdrop and compositing layers, drop the
        // readback FBO, then dispose the canvas.
        releaseAdoptedPlugin();
        videoLayer.dispose();
        cdgLayer.dispose();
        // Zeroing these makes ensurePreviewTarget rebuild the FBO in the next context, even if the
        // generation happens to match.
        previewFboGeneration = -1;
        previewFbo = 0;
        try
        {
            canvas.disposeCanvas();
        }
        catch (Throwable ignored)
        {
        }
        // Clear the base class's context handle and init flag so a
        // later render() creates a fresh context.
        canvas.forgetContext();
    }

    /** The AWT GL canvas whose callbacks do this surface's rendering. */
    private final class GlCanvas extends AWTGLCanvas
    {
        GlCanvas(GLData data)
        {
            super(data);
        }

        void forgetContext()
        {
            // With these reset, the next render() creates a context and calls initGL again, which
            // bumps contextGeneration.
            context     = 0;
            initCalled  = false;
        }

        @Override
        public void initGL()
        {
            assertGlThread("initGL");
            GL.createCapabilities();
            // Layers, the preview FBO and plugin adoption all compare against this value to know
            // when their GL objects belong to a dead context.
            contextGeneration++;
            glRenderer = String.valueOf(GL11.glGetString(GL11.GL_RENDERER));
            glVersion  = String.valueOf(GL11.glGetString(GL11.GL_VERSION));
            System.out.println("[DjGL] context generation " + contextGeneration
                    + " on " + Thread.currentThread().getName()
                    + " -- " + glRenderer + " / GL " + glVersion);
        }

        @Override
        public void paintGL()
        {
            assertGlThread("paintGL");
            int fbw = getFramebufferWidth();
            int fbh = getFramebufferHeight();
            // A zero-size framebuffer is still swapped, but nothing is drawn, probed or counted.
            if (fbw <= 0 || fbh <= 0)
            {
                swapBuffers();
                return;
            }
            // The counter advances only for frames that actually draw. The zero-size path above
            // swaps without counting.
            long frame = ++frameCounter;
            GL11.glViewport(0, 0, fbw, fbh);
            // The scene tick runs on THIS thread, before anything is drawn.
            Runnable tick = sceneTick;
            if (tick != null)
            {
                try
                {
                    tick.run();
                }
                catch (Throwable t)
                {
                    System.err.println("[DjGL] scene tick: " + t);
                }
            }
            // Visualizer FIRST (background); the test pattern only
            // paints when no visualizer rendered this frame.
            if (!renderVisualization(fbw, fbh))
            {
                paintTestPattern(fbw, fbh, frame);
            }
            // Video backdrop SECOND -- under the CDG layers. A failing
            // source is logged and drawing goes on.
            videoLayerA.clear();
            videoLayerB.clear();
            java.util.function.BiConsumer<DjVideoLayer.Layer, DjVideoLayer.Layer> vsrc = videoSource;
            if (vsrc != null)
            {
                try
                {
                    vsrc.accept(videoLayerA, videoLayerB);
                }
                catch (Throwable t)
                {
                    System.err.println("[DjGL] video source: " + t);
                }
            }
            videoLayer.draw(contextGeneration, videoLayerA, videoLayerB);
            // CDG compositing THIRD -- over the art and the backdrop,
            // under the preview copy and the probe.
            layerA.clear();
            // Same rule as the video slots: a missing or failing source leaves the layers empty
            // for this frame.
            layerB.clear();
            java.util.function.BiConsumer<DjCdgLayer.Layer, DjCdgLayer.Layer> src = cdgSource;
            if (src != null)
            {
                try
                {
                    src.accept(layerA, layerB);
                }
                catch (Throwable t)
                {
                    System.err.println("[DjGL] cdg source: " + t);
                }
            }
            cdgLayer.draw(contextGeneration, layerA, layerB);
            // Host copy AFTER composite, BEFORE probe/shot/swap: the
            // preview is the frame this swap presents.
            publishPreviewIfDue(fbw, fbh);
            // Read back from the BACK buffer: it is what this swap is
            // about to present, so the probe sees exactly the frame
            // the viewer will see.
            GL11.glReadBuffer(GL11.GL_BACK);
            lastProbe = probe(frame, fbw, fbh);
            File want = shotRequest;
            if (want != null)
            {
                // The request is cleared before writing, so each request leads to at most one
                // write attempt. If the write fails, shotWritten stays null and the caller times
                // out with null.
                shotRequest = null;
                try
                {
                    writePng(want, fbw, fbh);
                    shotWritten = want;
                }
                catch (Throwable t)
                {
                    System.err.println("[DjGL] shot failed: " + t);
                }
            }
            swapBuffers();
            countFrame();
        }

        /** Lifecycle + mount for the plugin, run ON the owner thread
         *  before the backdrop:
         *   - no plugin                       -> false (test pattern)
         *   - plugin without GL-direct support -> false; it is never
         *     handed a context.
         *   - plugin mounted for this context  -> true
         *  Adoption re-runs when the context generation moves, so a
         *  plugin never draws against a handle set from a dead
         *  context. */
        private boolean renderVisualization(int fbw, int fbh)
        {
            VisualizationPlugin want = viz;
            // Release when the wanted plugin changed or the context was recreated. Either way, the
            // old adoption's GL handles no longer apply.
            if (adoptedPlugin != null
                    && (adoptedPlugin != want || adoptedGeneration != contextGeneration))
            {
                releaseAdoptedPlugin();
            }
            if (want == null || !want.supportsDirectGl())
            {
                vizRendering = false;
                return false;
            }
            if (adoptedPlugin == null)
            {
                try
                {
                    // If glAdopt returns false, adoptedPlugin stays null, the check below returns
                    // false, and adoption is tried again on the next frame.
                    if (want.glAdopt(fbw, fbh))
                    {
                        want.onVisualizationStart(fbw, fbh);
                        adoptedPlugin = want;
                        adoptedGeneration = contextGeneration;
                    }
                }
                catch (Throwable t)
                {
                    System.err.println("[DjGL] visualizer adoption failed: " + t);
                    vizRendering = false;
                    // adoptedPlugin is still null here, so adoption is retried on the next frame.
                    return false;
                }
            }
            if (adoptedPlugin != want)
            {
                vizRendering = false;
                return false;
            }
            double elapsed = 0;
            DoubleSupplier es = elapsedSource;
            if (es != null)
            {
                try
                {
                    // elapsed stays 0 when no source is set or the source throws.
                    elapsed = es.getAsDouble();
                }
                catch (Throwable ignored)
                {
                }
            }
            try
            {
                want.glRenderFrame(fbw, fbh, elapsed);
            }
            catch (Throwable t)
            {
                // One misbehaving plugin must not take the compositor
                // with it.
                System.err.println("[DjGL] visualizer threw, dropping it: " + t);
                // Clearing viz makes the next frame release the adopted plugin, since
                // adoptedPlugin != want, and fall back to the test pattern.
                viz = null;
                vizRendering = false;
                return false;
            }
            // The layers drawn after the plugin rely on this known state, not on whatever the
            // plugin left bound.
            restoreOurGlState(fbw, fbh);
            vizRendering = true;
            vizFrames++;
            return true;
        }

        /** The restored state after a plugin draws: framebuffer,
         *  current program, VAO (best effort), active texture unit +
         *  unit-0 texture, blend, depth, scissor, cull, masks,
         *  viewport. */
        private void restoreOurGlState(int fbw, int fbh)
        {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL20.glUseProgram(0);
            try
            {
                // Failures here are swallowed, so this call never stops the remaining state reset.
                GL30.glBindVertexArray(0);
            }
            catch (Throwable ignored)
            {
            }
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glColorMask(true, true, true, true);
            GL11.glDepthMask(true);
            GL11.glViewport(0, 0, fbw, fbh);
        }

        /** Blit the back buffer down to the 320x180 FBO (linear) and,
         *  at most every PREVIEW_INTERVAL_MS, read it back into a host
         *  image for the preview consumer and the visualizer. */
        private void publishPreviewIfDue(int fbw, int fbh)
        {
            java.util.function.Consumer<java.awt.image.BufferedImage> consumer = previewConsumer;
            // Both the preview consumer and the visualizer are fed from
            // the same readback; with neither set, nothing is done.
            VisualizationPlugin v = viz;
            if (consumer == null && v == null)
                return;
            long now = System.currentTimeMillis();
            // At the 60 fps software pace, 4 frames span about 66.7 ms, so a read-back happens
            // roughly every fourth frame, about 15 per second.
            if (now - lastPreviewMs < PREVIEW_INTERVAL_MS)
                return;
            lastPreviewMs = now;
            try
            {
                ensurePreviewTarget();
                // Blit FROM the default framebuffer TO the preview FBO,
                // with explicit bindings on both sides.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previewFbo);
                // The full framebuffer is scaled to 320x180 whatever its aspect ratio.
                GL30.glBlitFramebuffer(0, 0, fbw, fbh, 0, 0, PREVIEW_W, PREVIEW_H,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previewFbo);
                GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
                previewReadback.rewind();
                GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
                // BGRA with UNSIGNED_INT_8_8_8_8_REV packs each pixel as one 0xAARRGGBB int. Read
                // through a native-order IntBuffer, that matches TYPE_INT_RGB's int layout, which
                // ignores the alpha byte.
                GL11.glReadPixels(0, 0, PREVIEW_W, PREVIEW_H, GL12.GL_BGRA,
                        GL12.GL_UNSIGNED_INT_8_8_8_8_REV, previewReadback);
                // GL rows are BOTTOM-UP; the host image is top-down.
                // Flip HERE, into the back image, so consumers are
                // handed an already top-down image.
                int back = previewBack;
                int[] dst = previewPixels[back];
                java.nio.IntBuffer src = previewReadback.asIntBuffer();
                for (int y = 0; y < PREVIEW_H; y++)
                {
                    src.position(y * PREVIEW_W);
                    // GL row y lands in host row PREVIEW_H-1-y. For example, GL row 0 (the bottom)
                    // becomes host row 179.
                    src.get(dst, (PREVIEW_H - 1 - y) * PREVIEW_W, PREVIEW_W);
                }
                // The index flips before the image is handed out, so the next read-back writes
                // into the other array, not the one just published.
                previewBack = 1 - back;
                java.awt.image.BufferedImage published = previewBuf[back];
                if (consumer != null)
                    consumer.accept(published);
                // Hand the same frame to the visualizer; its failures
                // are ignored.
                if (v != null)
                    try
                    {
                        v.publishHostFrame(published);
                    }
                    catch (Throwable ignored)
                    {
                    }
            }
            catch (Throwable t)
            {
                // A failed readback is logged; the framebuffer binding
                // is still reset in finally.
                System.err.println("[DjGL] preview readback failed: " + t);
                return;
            }
            finally
            {
                // Resets both read and draw bindings to the default framebuffer. This runs after
                // success and after the logged failure alike.
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            }
        }

        /** Create the preview target + readback lazily and rebuild the
         *  FBO on a new context generation: the FBO handle is a context
         *  resource like any other. Linear filtering without mipmaps
         *  keeps the texture complete. */
        private void ensurePreviewTarget()
        {
            // Rebuild when the context generation moved, or when teardown zeroed previewFbo.
            if (previewFboGeneration == contextGeneration && previewFbo != 0)
                return;
            previewTex = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previewTex);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                    PREVIEW_W, PREVIEW_H, 0, GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            previewFbo = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previewFbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, previewTex, 0);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            // The read-back buffer and host images are host memory, not context resources, so they
            // are made once and outlive context changes.
            if (previewReadback == null)
            {
                previewReadback = ByteBuffer.allocateDirect(PREVIEW_W * PREVIEW_H * 4)
                        .order(ByteOrder.nativeOrder());
                // Host images and their pixel arrays are created once
                // per surface, alongside the readback buffer.
                for (int i = 0; i < 2; i++)
                {
                    previewBuf[i] = new java.awt.image.BufferedImage(
                            PREVIEW_W, PREVIEW_H, java.awt.image.BufferedImage.TYPE_INT_RGB);
                    // This array is the image's own backing store. Writing into it changes the
                    // image directly, without setRGB.
                    previewPixels[i] = ((java.awt.image.DataBufferInt)
                            previewBuf[i].getRaster().getDataBuffer()).getData();
                }
            }
            previewFboGeneration = contextGeneration;
        }

        /** Full-window quadrant test pattern, color keyed to frame. */
        private void paintTestPattern(int w, int h, long frame)
        {
            // With odd sizes the right and upper quadrants take the extra pixel. For example, w =
            // 1281 gives hw = 640, so the right quadrant is 641 wide.
            int hw = w / 2, hh = h / 2;
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            // GL's origin is bottom-left, so y >= hh is the upper half.
            quadrant(0, hh, hw, h - hh, 1, 0, 0);                       // upper-left      red
            quadrant(hw, hh, w - hw, h - hh, 0, 1, 0);                  // upper-right     green
            quadrant(0, 0, hw, hh, 0, 0, 1);                            // lower-left      blue
            // 0.5019608f is 128/255, so the read-back blue byte is exactly 128, which
            // selfConsistent() checks. Red cycles with the frame: frame 257 gives R = 1.
            quadrant(hw, 0, w - hw, hh, (frame & 0xFF) / 255f, 0, 0.5019608f); // lower-right  frame byte
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        private void quadrant(int x, int y, int w, int h, float r, float g, float b)
        {
            GL11.glScissor(x, y, w, h);
            GL11.glClearColor(r, g, b, 1);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }

        /** Sample quadrant centers from the current read buffer (the
         *  back buffer, about to be presented). */
        private FrameProbe probe(long frame, int w, int h)
        {
            // Samples at the quarter and three-quarter points land in each quadrant's centre. For
            // a 1280x720 framebuffer, upper-left is sampled at (320, 540).
            return new FrameProbe(frame, w, h,
                    getWidth(), getHeight(),
                    readPixel(w / 4, 3 * h / 4),     // window top-left     (GL y is up)
                    readPixel(3 * w / 4, 3 * h / 4),
                    readPixel(w / 4, h / 4),
                    readPixel(3 * w / 4, h / 4));
        }

        private int[] readPixel(int x, int y)
        {
            // Only the first three bytes (R, G, B) are returned. Alpha is dropped.
            ByteBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
            return new int[] { px.get(0) & 0xFF, px.get(1) & 0xFF, px.get(2) & 0xFF };
        }

        /** glReadBuffer still names the BACK buffer: this reads the
         *  frame that has NOT been presented yet. */
        private void writePng(File target, int w, int h) throws IOException
        {
            // One RGBA byte quad per pixel. For example, 1920x1080 needs 8,294,400 bytes.
            ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // glReadPixels rows are bottom-up; PNG rows are top-down.
            for (int y = 0; y < h; y++)
            {
                // PNG row y comes from GL row h-1-y, so the saved image is upright.
                int srcRow = (h - 1 - y) * w * 4;
                for (int x = 0; x < w; x++)
                {
                    int i = srcRow + x * 4;
                    img.setRGB(x, y, ((buf.get(i) & 0xFF) << 16)
                            | ((buf.get(i + 1) & 0xFF) << 8) | (buf.get(i + 2) & 0xFF));
                }
            }
            File parent = target.getParentFile();
            if (parent != null)
                parent.mkdirs();
            javax.imageio.ImageIO.write(img, "png", target);
        }
    }

    /** Detach the adopted plugin and reset the adoption key. Runs on
     *  the owner thread at teardown or when the plugin or context
     *  generation changes. Best-effort: a plugin that throws on
     *  release still has its adoption cleared. */
    private void releaseAdoptedPlugin()
    {
        VisualizationPlugin held = adoptedPlugin;
        // The key is reset before the plugin is called, so a release that throws still leaves the
        // surface unadopted.
        adoptedPlugin = null;
        adoptedGeneration = -1;
        vizRendering = false;
        if (held == null)
            return;
        try
        {
            held.onVisualizationStop();
            held.glRelease();
        }
        catch (Throwable t)
        {
            System.err.println("[DjGL] visualizer release failed: " + t);
        }
    }

    private void assertGlThread(String where)
    {
        // glThread is null after a successful stopAndJoin, so any GL callback after that fails
        // this check too.
        if (Thread.currentThread() != glThread)
        {
            paintedOffGlThread = true;
            throw new IllegalStateException("[DjGL] " + where + " ran on "
                    + Thread.currentThread().getName() + ", not DJ-GL -- "
                    + "one thread owns the context for its lifetime");
        }
    }

    private void countFrame()
    {
        fpsWindowFrames++;
        long now = System.nanoTime();
        long elapsed = now - fpsWindowStart;
        // Example: 61 frames in 1.0166 s gives 61 * 1e9 / 1_016_600_000, about 60.0 fps. The
        // window then restarts.
        if (elapsed >= 1_000_000_000L)
        {
            fps = fpsWindowFrames * 1e9 / elapsed;
            fpsWindowFrames = 0;
            fpsWindowStart = now;
        }
    }
}
