package com.qupkaraoke.plugin;

import java.util.List;
import java.util.function.ObjIntConsumer;

import javax.swing.JPanel;

/** What the host offers a plugin; every call is filed under the plugin's id. */
public interface PluginContext {
    /** Replaces this plugin's catalog with a copy of the entries. */
    void registerCatalog(List<CatalogEntry> entries);
    void clearCatalog();
    /** This plugin's one tab on the kiosk/performer panel (a second call replaces it). */
    void registerKioskTab(String title, JPanel panel);
    /** A menu on song rows of the Media Library surface(s) named by target. */
    void registerLibraryMenu(LibraryTarget target, LibraryMenuProvider provider);
    /** The tap is handed every mixed mains block (interleaved stereo float[], frames). */
    void addAudioTap(ObjIntConsumer<float[]> tap);
}
