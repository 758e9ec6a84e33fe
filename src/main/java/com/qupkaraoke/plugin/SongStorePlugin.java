package com.qupkaraoke.plugin;

/** Marks a plugin as a song store. */
public interface SongStorePlugin extends QUPPlugin {
}
