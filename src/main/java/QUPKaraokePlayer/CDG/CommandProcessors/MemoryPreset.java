package QUPKaraokePlayer.CDG.CommandProcessors;

import java.util.Arrays;

/** Memory Preset: the whole canvas to one colour. */
public final class MemoryPreset {
    private MemoryPreset() { }

    /** Canvas size, border included. */
    static final int W = 300;
    static final int H = 216;

    /** data[0] = the colour (low four bits). */
    public static void clearScreen(byte[] data, byte[] pixels) {
        Arrays.fill(pixels, (byte) (data[0] & 0x0F));
    }
}
