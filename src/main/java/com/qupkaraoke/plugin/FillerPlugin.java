package com.qupkaraoke.plugin;

/** A source of filler (background) music. */
public interface FillerPlugin extends QUPPlugin {
    boolean isActiveFillerSource();
    void onFillerPlaylistLow(int remainingSongs);
    void onFillerSongEnded(SongInfo song);
}
