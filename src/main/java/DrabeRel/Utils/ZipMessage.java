package DrabeRel.Utils;

/** What an {@link Unzip} found in a pack: the audio and {@code .cdg} entry names, relative to its folder. */
public class ZipMessage {
    private final String mp3Name;
    private final String cdgName;

    ZipMessage(String mp3Name, String cdgName) {
        this.mp3Name = mp3Name;
        this.cdgName = cdgName;
    }

    /** The extracted audio entry (mp3 or wav), or null when the pack has none. */
    public String getMP3Name() { return mp3Name; }

    /** The extracted {@code .cdg} entry, or null when the pack has none. */
    public String getCDGName() { return cdgName; }
}
