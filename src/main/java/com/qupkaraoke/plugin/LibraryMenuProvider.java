package com.qupkaraoke.plugin;

import java.util.List;

import javax.swing.JMenuItem;

/** Builds the menu item shown for the selected song rows. */
@FunctionalInterface
public interface LibraryMenuProvider {
    JMenuItem createMenuItem(List<SongInfo> selected);
}
