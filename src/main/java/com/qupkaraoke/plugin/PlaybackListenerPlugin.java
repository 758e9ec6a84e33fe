package com.qupkaraoke.plugin;

import java.io.File;
import java.util.List;

/** Told what plays; may provide background videos. */
public interface PlaybackListenerPlugin extends QUPPlugin {
    void onSongStarted(PlaybackEvent event);
    void onSongEnded();
    void onNextSongPrefetch(PlaybackEvent event);
    void onQueuePrefetch(List<PlaybackEvent> upcoming);
    boolean isVideoProvider();
    boolean startVideoWithAudio();
    /** 0..1, NaN = no opinion. */
    float getVideoDimLevel();
    /** An existing video file for the song's hash, or null. */
    File getVideoForSong(String songHash);
}
