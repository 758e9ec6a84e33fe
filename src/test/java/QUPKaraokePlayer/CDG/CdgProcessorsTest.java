/*
 * Checks the CD+G command processors against a 300×216 buffer that holds one palette index per
 * pixel. Each test builds a 16-byte command payload with data(), calls a processor, and reads
 * pixels back by the index y * W + x. The tests run colour-table loading, normal and XOR tile
 * drawing, wrapping and filling scrolls, and full-screen and border presets. They also confirm
 * that out-of-range or malformed commands leave the buffer untouched.
 */
package QUPKaraokePlayer.CDG;

import QUPKaraokePlayer.CDG.CommandProcessors.BorderPreset;
import QUPKaraokePlayer.CDG.CommandProcessors.ColorTable;
import QUPKaraokePlayer.CDG.CommandProcessors.MemoryPreset;
import QUPKaraokePlayer.CDG.CommandProcessors.ScrollCopy;
import QUPKaraokePlayer.CDG.CommandProcessors.ScrollPreset;
import QUPKaraokePlayer.CDG.CommandProcessors.TileBlock;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class CdgProcessorsTest {
    static final int W = 300, H = 216;

    /**
     * Bytes past the given values stay zero, and each value keeps only its low eight bits.
     */
    static byte[] data(int... v) {
        byte[] d = new byte[16];
        for (int i = 0; i < v.length; i++) d[i] = (byte) v[i];
        return d;
    }

    @Test
    void colourTableDecodesTwelveBitEntriesFromItsIndex() {
        Color[] map = new Color[16];
        // red 15; green 15 split over both bytes; blue 15; (1,2,3); the top two bits are ignored
        ColorTable.setColormap(data(0x3C, 0x00, 0x03, 0x30, 0x00, 0x0F, 0xC4, 0xE3), 8, map);
        assertEquals(new Color(255, 0, 0), map[8]);
        assertEquals(new Color(0, 255, 0), map[9]);
        assertEquals(new Color(0, 0, 255), map[10]);
        assertEquals(new Color(17, 34, 51), map[11]);
        // Entries with no data decode to black, so loading at index 8 fills slots 8 to 15.
        assertEquals(Color.BLACK, map[15]);
        // Slots below the start index are never written.
        assertNull(map[7]);
    }

    @Test
    void normalTileWritesColoursAndXorTileXorsThem() {
        byte[] px = new byte[W * H];
        Arrays.fill(px, (byte) 5);
        // row 1, column 2: the tile's top-left pixel is (12, 12); bit 5 is the leftmost pixel
        TileBlock.drawTile(data(1, 2, 1, 2, 0b100000), px, false);
        // A set bit takes the second colour (2) and a clear bit the first (1), over a 6×12 tile.
        assertEquals(2, px[12 * W + 12]);
        assertEquals(1, px[12 * W + 13]);
        assertEquals(1, px[23 * W + 17]);
        assertEquals(5, px[12 * W + 18]);
        assertEquals(5, px[24 * W + 12]);
        TileBlock.drawTile(data(0, 3, 1, 2, 0b100001), px, true);
        // In XOR mode a set bit XORs the second colour (3) and a clear bit XORs the first (0), so
        // pixel 13 keeps its value.
        assertEquals(2 ^ 3, px[12 * W + 12]);
        assertEquals(1, px[12 * W + 13]);
        assertEquals(1 ^ 3, px[12 * W + 17]);
        byte[] before = px.clone();
        TileBlock.drawTile(data(1, 2, 18, 2, 0x3F), px, false);   // row past the canvas: ignored
        // Row 18 starts at y = 216 and column 50 at x = 300, both outside the canvas.
        TileBlock.drawTile(data(1, 2, 0, 50, 0x3F), px, true);
        assertArrayEquals(before, px);
    }

    @Test
    void scrollCopyWrapsAndScrollPresetFills() {
        byte[] px = new byte[W * H];
        px[0] = 7;
        // Code 2 in the high nibble moves left or up, code 1 moves right or down, and code 3 is
        // rejected.
        assertTrue(ScrollCopy.scroll(data(9, 2 << 4, 0), px));       // 6 px left, wrapped
        assertEquals(7, px[W - 6]);
        assertTrue(ScrollCopy.scroll(data(9, 0, 2 << 4), px));       // 12 px up, wrapped
        assertEquals(7, px[(H - 12) * W + W - 6]);
        assertTrue(ScrollPreset.scroll(data(3, 1 << 4, 0), px));     // 6 px right, filled
        assertEquals(3, px[(H - 12) * W]);
        assertEquals(3, px[212 * W + 5]);                           // the new left band is colour 3
        assertEquals(0, px[(H - 12) * W + W - 6]);                   // the 7 went off the edge
        assertTrue(ScrollPreset.scroll(data(4, 0, 1 << 4), px));     // 12 px down, filled
        assertEquals(4, px[11 * W + 100]);
        // Row 12 still holds the colour 3 left band, which the downward scroll carried from row 0.
        assertEquals(3, px[12 * W]);
        byte[] before = px.clone();
        assertFalse(ScrollCopy.scroll(data(0, 3 << 4, 0), px));      // malformed commands
        assertFalse(ScrollPreset.scroll(data(0, 0, 3 << 4), px));
        assertArrayEquals(before, px);
    }

    @Test
    void presetsFillTheScreenOrOnlyTheBorderBand() {
        byte[] px = new byte[W * H];
        MemoryPreset.clearScreen(data(0x32, 0x0F), px);              // colour 2, high bits dropped
        for (byte b : px) assertEquals(2, b);
        BorderPreset.drawBorder(data(6), px);
        int band = 0;
        for (byte b : px) if (b == 6) band++;
        // The 6-pixel sides and 12-pixel top and bottom bands leave a 288×192 interior at colour
        // 2.
        assertEquals(W * H - 288 * 192, band);
        assertEquals(6, px[100 * W + 5]);
        assertEquals(2, px[100 * W + 6]);
        assertEquals(6, px[100 * W + 294]);
        assertEquals(2, px[100 * W + 293]);
        assertEquals(6, px[11 * W + 150]);
        assertEquals(2, px[12 * W + 150]);
        assertEquals(6, px[204 * W + 150]);
        assertEquals(2, px[203 * W + 150]);
    }
}
