package QUPKaraokePlayer.CDG.CommandProcessors;

import static QUPKaraokePlayer.CDG.CommandProcessors.MemoryPreset.H;
import static QUPKaraokePlayer.CDG.CommandProcessors.MemoryPreset.W;

/** Border Preset: the band outside the 288x192 screen (6 px left/right, 12 px top/bottom). */
public final class BorderPreset {
    private BorderPreset() { }

    /** data[0] = the colour (low four bits); the screen inside the border is left alone. */
    public static void drawBorder(byte[] data, byte[] pixels) {
        byte c = (byte) (data[0] & 0x0F);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (x < 6 || x >= W - 6 || y < 12 || y >= H - 12) pixels[y * W + x] = c;
            }
        }
    }
}
