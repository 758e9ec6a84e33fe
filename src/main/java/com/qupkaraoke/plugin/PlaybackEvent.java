package com.qupkaraoke.plugin;

/** The song a playback notification is about. */
public class PlaybackEvent {
    private final SongInfo song;

    public PlaybackEvent(SongInfo song) { this.song = song; }

    public SongInfo getSong() { return song; }
}
