package QUPKaraokePlayer.CDG.CommandProcessors;

import java.awt.Color;

/** Load Colour Table (low: entries 0-7, high: 8-15). */
public final class ColorTable {
    private ColorTable() { }

    /**
     * Decodes 8 entries of 12-bit colour, two bytes each ({@code --RRRRGG --GGBBBB}), into
     * {@code map[first..first+7]}. Each 4-bit channel is scaled to 0..255.
     */
    public static void setColormap(byte[] data, int first, Color[] map) {
        for (int i = 0; i < 8; i++) {
            int hi = data[2 * i] & 0x3F;
            int lo = data[2 * i + 1] & 0x3F;
            int r = hi >> 2;
            int g = ((hi & 0x03) << 2) | (lo >> 4);
            int b = lo & 0x0F;
            map[first + i] = new Color(r * 17, g * 17, b * 17);
        }
    }
}
