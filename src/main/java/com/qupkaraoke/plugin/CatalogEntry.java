/*
 * Holds the artist, title and song id of one catalog entry; the constructor stores all three
 * unchecked, so nulls pass through to the getters, and nothing changes them afterwards.
 */
package com.qupkaraoke.plugin;

/** One song a plugin's catalog offers. */
public class CatalogEntry {
    private final String artist;
    private final String title;
    private final String songId;

    public CatalogEntry(String artist, String title, String songId) {
        this.artist = artist;
        this.title = title;
        this.songId = songId;
    }

    public String getArtist() { return artist; }
    public String getTitle() { return title; }
    public String getSongId() { return songId; }
}
