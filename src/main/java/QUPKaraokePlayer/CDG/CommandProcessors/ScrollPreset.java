package QUPKaraokePlayer.CDG.CommandProcessors;

import static QUPKaraokePlayer.CDG.CommandProcessors.MemoryPreset.H;
import static QUPKaraokePlayer.CDG.CommandProcessors.MemoryPreset.W;

/** Scroll Preset: moves the canvas as {@link ScrollCopy} does and fills the uncovered band. */
public final class ScrollPreset {
    private ScrollPreset() { }

    /**
     * data[0] = the fill colour; data[1], data[2] as for {@link ScrollCopy}.
     *
     * @return false for a malformed packet.
     */
    public static boolean scroll(byte[] data, byte[] pixels) {
        if (!ScrollCopy.scroll(data, pixels)) return false;
        byte c = (byte) (data[0] & 0x0F);
        int h = (data[1] & 0x30) >> 4;
        int v = (data[2] & 0x30) >> 4;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean band = (h == 1 && x < 6) || (h == 2 && x >= W - 6)
                        || (v == 1 && y < 12) || (v == 2 && y >= H - 12);
                if (band) pixels[y * W + x] = c;
            }
        }
        return true;
    }
}
