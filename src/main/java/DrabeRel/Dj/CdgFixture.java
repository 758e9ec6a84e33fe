package DrabeRel.Dj;

import QUPKaraokePlayer.CDG.IO.DataChunkReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Fixture discs for the CDG harness: each is a short silent wav beside a generated {@code .cdg}
 * that runs past 60 s. The same bytes are written on every run.
 *
 * <p>Both discs load both colour tables and paint a red and a white block with normal tiles
 * (0.2 s). "overlay" keeps index 0 inside a green border, and its only change is XOR tiles
 * clearing the red block (10 s). "ground" paints the whole canvas blue, and its only changes are
 * a scroll copy (10 s) and a scroll preset (20 s), each moving the blocks 6 px to the right. So a
 * disc whose tiles or scrolls are not decoded shows one colour or never changes.
 */
public final class CdgFixture {

    private CdgFixture() {
    }

    /** CDG packets per second. */
    private static final int PPS = 300;

    /** Writes the discs into {@code dir}; returns the audio paths. */
    public static String[] writeAll(File dir) throws IOException {
        dir.mkdirs();
        return new String[] {write(dir, "fixture-overlay", false), write(dir, "fixture-ground", true)};
    }

    private static String write(File dir, String name, boolean ground) throws IOException {
        byte[] cdg = new byte[61 * PPS * 24];
        // 1 blue, 2 red; 8 green, 9 white (--RRRRGG --GGBBBB a colour)
        put(cdg, 0, DataChunkReader.CDG_LOAD_COL_TABLE_LOW, 0, 0, 0x00, 0x0F, 0x3C, 0x00);
        put(cdg, 1, DataChunkReader.CDG_LOAD_COL_TABLE_HIGH, 0x03, 0x30, 0x3F, 0x3F);
        put(cdg, 2, DataChunkReader.CDG_MEMORY_PRESET, ground ? 1 : 0);
        put(cdg, 3, DataChunkReader.CDG_BORDER_PRESET, ground ? 1 : 8);
        block(cdg, PPS / 5, DataChunkReader.CDG_TILE_NORMAL, 2, 5);
        block(cdg, PPS / 5 + 50, DataChunkReader.CDG_TILE_NORMAL, 9, 30);
        if (ground) {
            put(cdg, 10 * PPS, DataChunkReader.CDG_SCROLL_COPY, 0, 1 << 4, 0);
            // the band the preset uncovers, at the left edge, is filled with the ground's blue
            put(cdg, 20 * PPS, DataChunkReader.CDG_SCROLL_PRESET, 1, 1 << 4, 0);
        } else {
            // xor with the block's own colour gives index 0 again
            block(cdg, 10 * PPS, DataChunkReader.CDG_TILE_XOR, 2, 5);
        }

        File wav = new File(dir, name + ".wav");
        Files.write(new File(dir, name + ".cdg").toPath(), cdg);
        Files.write(wav.toPath(), silentWav(2));
        return wav.getPath();
    }

    /** A CD+G graphics packet at {@code packet}, with its first data bytes. */
    private static void put(byte[] cdg, int packet, byte instr, int... data) {
        cdg[packet * 24] = 0x09;
        cdg[packet * 24 + 1] = instr;
        for (int i = 0; i < data.length; i++) cdg[packet * 24 + 4 + i] = (byte) data[i];
    }

    /** 50 solid tiles of colour {@code c}, tile rows 4-8 and ten columns from {@code col}. */
    private static void block(byte[] cdg, int packet, byte instr, int c, int col) {
        int[] data = new int[16];
        Arrays.fill(data, 4, 16, 0x3F);
        data[1] = c;
        for (int k = 0; k < 50; k++) {
            data[2] = 4 + k / 10;
            data[3] = col + k % 10;
            put(cdg, packet + k, instr, data);
        }
    }

    private static byte[] silentWav(int seconds) {
        int dataLen = seconds * 44100 * 4;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(dataLen);
        return b.array();
    }
}
