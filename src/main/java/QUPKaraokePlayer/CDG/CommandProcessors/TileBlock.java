package QUPKaraokePlayer.CDG.CommandProcessors;

/** Tile Block (normal or XOR): a 6x12 two-colour tile. */
public final class TileBlock {
    private TileBlock() { }

    /**
     * data[0] = colour for 0 bits, data[1] = colour for 1 bits, data[2] = tile row (0-17),
     * data[3] = tile column (0-49), data[4..15] = the 12 lines, bit 5 the leftmost pixel. Normal
     * writes the colours, XOR xors them into the canvas. A tile outside the canvas is ignored.
     */
    public static void drawTile(byte[] data, byte[] pixels, boolean xor) {
        int c0 = data[0] & 0x0F;
        int c1 = data[1] & 0x0F;
        int row = data[2] & 0x1F;
        int col = data[3] & 0x3F;
        if (row >= MemoryPreset.H / 12 || col >= MemoryPreset.W / 6) return;
        for (int j = 0; j < 12; j++) {
            int bits = data[4 + j] & 0x3F;
            int p = (row * 12 + j) * MemoryPreset.W + col * 6;
            for (int i = 0; i < 6; i++, p++) {
                int c = ((bits >> (5 - i)) & 1) != 0 ? c1 : c0;
                pixels[p] = (byte) (xor ? (pixels[p] ^ c) : c);
            }
        }
    }
}
