package DrabeRel.Dj;

import QUPKaraokePlayer.CDG.CommandProcessors.BorderPreset;
import QUPKaraokePlayer.CDG.CommandProcessors.MemoryPreset;
import QUPKaraokePlayer.CDG.CommandProcessors.ScrollCopy;
import QUPKaraokePlayer.CDG.CommandProcessors.ScrollPreset;
import QUPKaraokePlayer.CDG.CommandProcessors.TileBlock;
import QUPKaraokePlayer.CDG.IO.DataChunkReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fixture discs for the CDG harness: each is a short silent wav beside a generated {@code .cdg}
 * that runs past 60 s. The same bytes are written on every run.
 *
 * <p>Both discs load colour tables, paint a scene with normal and XOR tiles (0.2-5 s), wipe a
 * lyric line from white to cyan with XOR tiles (6-26 s), scroll (31-45 s), swap the low colour
 * table (50 s) and clear the screen (62 s). "overlay" keeps index 0 around its picture and
 * scrolls by copy; "ground" paints a full sky-and-hills ground and scrolls by preset.
 */
public final class CdgFixture {

    private CdgFixture() {
    }

    private static final int W = DeckCdg.W, H = DeckCdg.H, PPS = 300, SECONDS = 63;

    /** 4-bit r,g,b per entry; the first set is the start palette, then the 50 s low table. */
    private static final int[][] PALETTE = {
            {0, 0, 0}, {1, 2, 6}, {4, 8, 14}, {15, 14, 3}, {1, 6, 2}, {4, 11, 3}, {15, 15, 15}, {3, 3, 4},
            {14, 2, 2}, {15, 8, 1}, {13, 3, 12}, {2, 14, 15}, {7, 4, 2}, {15, 9, 11}, {6, 2, 10}, {15, 15, 10}};
    private static final int[][] SUNSET = {
            {0, 0, 0}, {5, 1, 6}, {14, 7, 6}, {15, 10, 2}, {2, 3, 2}, {5, 6, 2}, {15, 13, 12}, {2, 1, 3}};

    /** "SING ALONG", 5x7 glyphs drawn at twice the size from (TX, TY), 12 px a character. */
    private static final String TEXT = "SING ALONG";
    private static final String GLYPHS = "SINGALO";
    private static final String[] FONT = {
            "01111100001000001110000010000111110", "11111001000010000100001000010011111",
            "10001110011010110101100111000110001", "01110100011000010111100011000101110",
            "01110100011000111111100011000110001", "10000100001000010000100001000011111",
            "01110100011000110001100011000101110"};
    private static final int TX = 90, TY = 112;

    /** Writes the discs into {@code dir}; returns the audio paths. */
    public static String[] writeAll(File dir) throws IOException {
        dir.mkdirs();
        return new String[] {write(dir, "fixture-overlay", false), write(dir, "fixture-ground", true)};
    }

    private static String write(File dir, String name, boolean ground) throws IOException {
        Disc d = new Disc();
        d.put(DataChunkReader.CDG_LOAD_COL_TABLE_LOW, table(PALETTE, 0));
        d.put(DataChunkReader.CDG_LOAD_COL_TABLE_HIGH, table(PALETTE, 8));
        d.put(DataChunkReader.CDG_MEMORY_PRESET, bytes(ground ? 1 : 0));
        d.put(DataChunkReader.CDG_BORDER_PRESET, bytes(ground ? 4 : 0));
        d.at(0.2);
        d.paint(scene(ground, TX));
        for (int k = 1; k <= 20; k++) {
            d.at(5 + k);
            d.paint(scene(ground, TX + 6 * k));
        }
        for (int k = 0; k < 15; k++) {
            d.at(31 + k);
            if (!ground) {
                d.put(DataChunkReader.CDG_SCROLL_COPY, bytes(0, 2 << 4, k % 5 == 4 ? 1 << 4 : 0));
            } else if (k % 4 == 0) {
                d.put(DataChunkReader.CDG_SCROLL_PRESET, bytes(4, 0, 2 << 4));
                d.put(DataChunkReader.CDG_BORDER_PRESET, bytes(4));
            }
        }
        d.at(50);
        d.put(DataChunkReader.CDG_LOAD_COL_TABLE_LOW, table(SUNSET, 0));
        if (!ground) {
            d.at(55);
            d.put(DataChunkReader.CDG_SCROLL_PRESET, bytes(0, 0, 1 << 4));
        }
        d.at(62);
        d.put(DataChunkReader.CDG_MEMORY_PRESET, bytes(0));

        File wav = new File(dir, name + ".wav");
        Files.write(new File(dir, name + ".cdg").toPath(), d.file);
        Files.write(wav.toPath(), silentWav(2));
        return wav.getPath();
    }

    /** The picture as colour indices; lyric letters left of {@code wipeX} are sung (cyan). */
    private static byte[] scene(boolean ground, int wipeX) {
        byte[] img = new byte[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c = 0;
                if (ground) {
                    c = y < 50 || (y < 70 && ((x + y) & 1) == 0) ? 1 : 2;
                    if (y > 150 + 18 * StrictMath.sin(x / 35.0)) c = 5;
                    if (y > 178 + 10 * StrictMath.sin(x / 19.0 + 2)) c = 4;
                }
                if (inEllipse(x, y, 80, 55, 38, 12) || inEllipse(x, y, 135, 38, 28, 9)) c = 6;
                int sun = (x - 225) * (x - 225) + (y - 70) * (y - 70);
                if (sun < 30 * 30) c = sun < 26 * 26 ? 3 : 9;
                if (letter(x, y)) c = x < wipeX ? 11 : 6;
                else if (letter(x - 1, y) || letter(x + 1, y) || letter(x, y - 1) || letter(x, y + 1)) c = 7;
                img[y * W + x] = (byte) c;
            }
        }
        return img;
    }

    private static boolean inEllipse(int x, int y, int cx, int cy, int rx, int ry) {
        double u = (x - cx) / (double) rx, v = (y - cy) / (double) ry;
        return u * u + v * v < 1;
    }

    private static boolean letter(int x, int y) {
        if (x < TX || y < TY || y >= TY + 14 || x >= TX + 12 * TEXT.length()) return false;
        int g = GLYPHS.indexOf(TEXT.charAt((x - TX) / 12));
        int px = ((x - TX) % 12) / 2, py = (y - TY) / 2;
        return g >= 0 && px < 5 && FONT[g].charAt(py * 5 + px) == '1';
    }

    /** Eight palette entries from {@code first} as a colour-table packet's data. */
    private static byte[] table(int[][] pal, int first) {
        byte[] data = new byte[16];
        for (int i = 0; i < 8; i++) {
            int[] c = pal[first + i];
            data[2 * i] = (byte) ((c[0] << 2) | (c[1] >> 2));
            data[2 * i + 1] = (byte) (((c[1] & 3) << 4) | c[2]);
        }
        return data;
    }

    private static byte[] bytes(int... v) {
        byte[] data = new byte[16];
        for (int i = 0; i < v.length; i++) data[i] = (byte) v[i];
        return data;
    }

    private static byte[] silentWav(int seconds) {
        int dataLen = seconds * 44100 * 4;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(dataLen);
        return b.array();
    }

    /** A .cdg being written, with the canvas its packets draw so far. */
    private static final class Disc {
        final byte[] file = new byte[SECONDS * PPS * 24];
        final byte[] canvas = new byte[W * H];
        int pos;

        /** Next packets go no earlier than {@code seconds}. */
        void at(double seconds) {
            pos = Math.max(pos, (int) (seconds * PPS));
        }

        void put(byte instr, byte[] data) {
            file[pos * 24] = 0x09;
            file[pos * 24 + 1] = instr;
            System.arraycopy(data, 0, file, pos * 24 + 4, 16);
            pos++;
            if (instr == DataChunkReader.CDG_TILE_NORMAL) TileBlock.drawTile(data, canvas, false);
            else if (instr == DataChunkReader.CDG_TILE_XOR) TileBlock.drawTile(data, canvas, true);
            else if (instr == DataChunkReader.CDG_MEMORY_PRESET) MemoryPreset.clearScreen(data, canvas);
            else if (instr == DataChunkReader.CDG_BORDER_PRESET) BorderPreset.drawBorder(data, canvas);
            else if (instr == DataChunkReader.CDG_SCROLL_COPY) ScrollCopy.scroll(data, canvas);
            else if (instr == DataChunkReader.CDG_SCROLL_PRESET) ScrollPreset.scroll(data, canvas);
        }

        /**
         * Sends the tiles of the screen (border excluded) that differ from {@code img}: one XOR
         * tile when every changed pixel changes by the same value, else a normal tile of the
         * tile's first two colours and XOR tiles for what remains.
         */
        void paint(byte[] img) {
            for (int row = 1; row < H / 12 - 1; row++) {
                for (int col = 1; col < W / 6 - 1; col++) {
                    Set<Integer> diffs = diffs(img, row, col);
                    if (diffs.isEmpty()) continue;
                    if (diffs.size() > 1) {
                        int c0 = img[row * 12 * W + col * 6], c1 = c0;
                        for (int p = 0; p < 72; p++) {
                            int c = img[(row * 12 + p / 6) * W + col * 6 + p % 6];
                            if (c != c0) c1 = c;
                        }
                        tile(DataChunkReader.CDG_TILE_NORMAL, row, col, c0, c1, img, -1);
                        diffs = diffs(img, row, col);
                    }
                    for (int dv : diffs) tile(DataChunkReader.CDG_TILE_XOR, row, col, 0, dv, img, dv);
                }
            }
        }

        /** Bits set where the target is c1 (normal) or where canvas ^ target == xorValue (XOR). */
        private void tile(byte instr, int row, int col, int c0, int c1, byte[] img, int xorValue) {
            byte[] data = bytes(c0, c1, row, col);
            for (int j = 0; j < 12; j++) {
                int bits = 0;
                for (int i = 0; i < 6; i++) {
                    int p = (row * 12 + j) * W + col * 6 + i;
                    boolean on = xorValue < 0 ? img[p] == c1 : (canvas[p] ^ img[p]) == xorValue;
                    if (on) bits |= 1 << (5 - i);
                }
                data[4 + j] = (byte) bits;
            }
            put(instr, data);
        }

        private Set<Integer> diffs(byte[] img, int row, int col) {
            Set<Integer> out = new LinkedHashSet<>();
            for (int j = 0; j < 12; j++) {
                for (int i = 0; i < 6; i++) {
                    int p = (row * 12 + j) * W + col * 6 + i;
                    if (canvas[p] != img[p]) out.add(canvas[p] ^ img[p]);
                }
            }
            return out;
        }
    }
}
