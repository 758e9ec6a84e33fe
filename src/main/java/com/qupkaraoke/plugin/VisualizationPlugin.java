package com.qupkaraoke.plugin;

import java.awt.image.BufferedImage;

/** A background drawn by the DJ display, directly into its GL context. */
public interface VisualizationPlugin extends QUPPlugin {
    String getDescription();
    boolean supportsDirectGl();
    /** The host's GL context is current; false = not ready, asked again next frame. */
    boolean glAdopt(int width, int height);
    void onVisualizationStart(int width, int height);
    void glRenderFrame(int width, int height, double elapsedSeconds);
    /** A top-down copy of the display's last frame. */
    void publishHostFrame(BufferedImage frame);
    void onVisualizationStop();
    void glRelease();
}
