package com.qupkaraoke.plugin;

import java.io.File;
import java.util.Set;

/** Plays files of the extensions it claims. */
public interface PlaybackSourcePlugin extends QUPPlugin {
    /** Lowercase extensions with their dot, e.g. ".mp4". */
    Set<String> supportedExtensions();
    boolean canPlay(File file);
}
