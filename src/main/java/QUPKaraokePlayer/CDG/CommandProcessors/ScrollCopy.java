package QUPKaraokePlayer.CDG.CommandProcessors;

import static QUPKaraokePlayer.CDG.CommandProcessors.MemoryPreset.H;
import static QUPKaraokePlayer.CDG.CommandProcessors.MemoryPreset.W;

/** Scroll Copy: moves the canvas, what leaves one edge comes back at the other. */
public final class ScrollCopy {
    private ScrollCopy() { }

    /**
     * data[1] bits 4-5: 1 = 6 px right, 2 = 6 px left; data[2] bits 4-5: 1 = 12 px down,
     * 2 = 12 px up; 0 = none (the low offset bits only move the display, not the canvas).
     *
     * @return false for a malformed packet (a command of 3, or a canvas of the wrong size).
     */
    public static boolean scroll(byte[] data, byte[] pixels) {
        int h = (data[1] & 0x30) >> 4;
        int v = (data[2] & 0x30) >> 4;
        if (h == 3 || v == 3 || pixels.length != W * H) return false;
        int dx = h == 1 ? 6 : h == 2 ? -6 : 0;
        int dy = v == 1 ? 12 : v == 2 ? -12 : 0;
        if (dx == 0 && dy == 0) return true;
        byte[] src = pixels.clone();
        for (int y = 0; y < H; y++) {
            int ty = Math.floorMod(y + dy, H);
            for (int x = 0; x < W; x++) {
                pixels[ty * W + Math.floorMod(x + dx, W)] = src[y * W + x];
            }
        }
        return true;
    }
}
