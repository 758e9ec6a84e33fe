package com.qupkaraoke.plugin;

/** Marks a plugin as an audio processor. */
public interface AudioDspPlugin extends QUPPlugin {
}
