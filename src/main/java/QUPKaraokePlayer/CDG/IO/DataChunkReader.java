package QUPKaraokePlayer.CDG.IO;

import java.util.Arrays;

/**
 * One 24-byte subcode packet of a .cdg file: command (byte 0), instruction (byte 1), two parity
 * bytes, 16 data bytes (4..19) and four parity bytes. Only the low six bits of each byte carry
 * data.
 */
public class DataChunkReader {

    /** Packet size in a .cdg file. */
    static final int SIZE = 24;

    // CD+G instruction numbers (command 0x09).
    public static final byte CDG_MEMORY_PRESET = 1;
    public static final byte CDG_BORDER_PRESET = 2;
    public static final byte CDG_TILE_NORMAL = 6;
    public static final byte CDG_SCROLL_PRESET = 20;
    public static final byte CDG_SCROLL_COPY = 24;
    public static final byte CDG_LOAD_COL_TABLE_LOW = 30;
    public static final byte CDG_LOAD_COL_TABLE_HIGH = 31;
    public static final byte CDG_TILE_XOR = 38;

    private final byte command;
    private final byte instruction;
    private final byte[] data;

    /** Reads the packet starting at {@code offset} of {@code buf}. */
    public DataChunkReader(byte[] buf, int offset) {
        command = (byte) (buf[offset] & 0x3F);
        instruction = (byte) (buf[offset + 1] & 0x3F);
        data = Arrays.copyOfRange(buf, offset + 4, offset + 20);
    }

    /** @return the command, 0x09 for CD+G graphics. */
    public byte getCdgCommand() { return command; }

    public byte getCdgInstruction() { return instruction; }

    /** @return the 16 data bytes. */
    public byte[] getCdgData() { return data; }
}
