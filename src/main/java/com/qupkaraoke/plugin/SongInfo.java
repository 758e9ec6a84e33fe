package com.qupkaraoke.plugin;

/** A song row of the Media Library (karaoke: path = folder; filler: hash = full path). */
public class SongInfo {
    private final String path;
    private final String filename;
    private final String hash;
    private final boolean filler;

    public SongInfo(String path, String filename, String hash, boolean filler) {
        this.path = path;
        this.filename = filename;
        this.hash = hash;
        this.filler = filler;
    }

    public String getPath() { return path; }
    public String getFilename() { return filename; }
    public String getHash() { return hash; }
    public boolean isFiller() { return filler; }
}
