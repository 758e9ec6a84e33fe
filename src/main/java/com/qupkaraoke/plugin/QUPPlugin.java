package com.qupkaraoke.plugin;

import javax.swing.JPanel;

/** A plugin found by ServiceLoader in a JAR under plugins/. */
public interface QUPPlugin {
    String getId();
    String getName();
    String getVersion();
    String getAuthor();
    /** Called once after loading; the context reaches the host's registries. */
    void init(PluginContext context);
    /** The settings pane shown under Plugins in the config window, or null. */
    JPanel getConfigPanel();
    /** The config window closed (or the program exits): persist settings. */
    void onConfigPanelClosed();
    void shutdown();
}
