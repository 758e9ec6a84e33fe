package DrabeRel.Dj;

import QUPKaraokePlayer.CDG.CommandProcessors.BorderPreset;
import QUPKaraokePlayer.CDG.CommandProcessors.ColorTable;
import QUPKaraokePlayer.CDG.CommandProcessors.MemoryPreset;
import QUPKaraokePlayer.CDG.CommandProcessors.ScrollCopy;
import QUPKaraokePlayer.CDG.CommandProcessors.ScrollPreset;
import QUPKaraokePlayer.CDG.CommandProcessors.TileBlock;
import QUPKaraokePlayer.CDG.IO.DataChunkReader;
import QUPKaraokePlayer.CDG.IO.FileIOProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Arrays;

/**
 * The deck-local CDG renderer.
 *
 * <p>Each deck owns its own 16-colour indexed canvas and colour table, so two decks never draw
 * into shared state.
 *
 * <p>Time-driven: a deck applies only the packets its playing position (in ms) has already
 * passed, at 300 packets per second. A position that goes backwards rebuilds the screen from
 * the first packet.
 */
public final class DeckCdg {

    /** CDG raster size, border included. */
    public static final int W = 300, H = 216;

    /** The CDG clock (300 packets/s). */
    private static final double MS_PER_PACKET = 1000.0 / 300.0;

    /** Guards the pixel/colour state and the packet cursor. */
    private final Object lock = new Object();

    /** The CDG file loaded for this deck, as one array so time maps straight onto an index. */
    private volatile DataChunkReader[] packets;

    /** Which audio file those packets belong to. */
    private volatile String loadedFor;

    /** Packets already applied -- a cursor, so {@link #advanceTo} only applies new packets. */
    private int nextPacket = 0;

    /**
     * The 16-colour indexed canvas every memory/tile/scroll instruction writes, a byte per pixel,
     * 300x216 including the border.
     */
    private final byte[] pixels = new byte[W * H];

    /** The pre-scroll snapshot, restored when a scroll fails. */
    private final byte[] savedPix = new byte[W * H];

    /**
     * The current colour table. A {@code null} entry draws as black.
     */
    private final Color[] colormap = new Color[16];

    // The ARGB image handed out by frame(), redrawn in place each call, and its palette lookup.
    private BufferedImage argb;
    private int[] argbData;
    /**
     * Palette index to ARGB, rebuilt from the colour table on every frame() call.
     */
    private final int[] lookup = new int[16];

    public DeckCdg() {
        // Clearing at construction fills every colour entry with black, so the table starts with
        // no null entries.
        clear();
    }

    /** @return true iff a CDG is loaded for this deck. */
    public boolean isLoaded() { return packets != null; }

    /** @return packets applied so far. */
    public int packetsPlayed() { synchronized (lock) { return nextPacket; } }

    /** @return packets the loaded CDG holds, or 0. */
    public int packetCount() {
        DataChunkReader[] p = packets;
        return p == null ? 0 : p.length;
    }

    /** @return the audio file this deck's CDG belongs to, or null. */
    public String loadedFor() { return loadedFor; }

    /**
     * Loads the CDG sharing {@code audioPath}'s basename.
     *
     * <p>Clears the screen first, so the previous song's picture and colours do not bleed into
     * the new one.
     *
     * @return true if a CDG was found and read.
     */
    public boolean loadFor(String audioPath) {
        synchronized (lock) {
            // The old screen, packets and label are dropped before anything is checked, so a
            // failed load leaves the deck with no CDG rather than the previous song's.
            clear();
            packets = null;
            loadedFor = null;
            // Paths shorter than five characters are refused without a file lookup.
            if (audioPath == null || audioPath.length() < 5) return false;

            File cdg = siblingCdg(audioPath);
            if (cdg == null) return false;

            try {
                DataChunkReader[] chunks = new FileIOProcessor(cdg.getPath()).getCdgDataChunksArray();
                // A file with no packets counts as no CDG.
                if (chunks == null || chunks.length == 0) return false;
                packets = chunks;
                loadedFor = audioPath;
                // Colours are primed only after packets is set, because primeColours reads the
                // field.
                primeColours();
                System.out.println("[DeckCdg] " + chunks.length + " packets from " + cdg.getName());
                return true;
            } catch (Throwable t) {
                // a bad CDG must never take the console down -- the deck just sits dark
                System.err.println("[DeckCdg] could not read " + cdg + ": " + t);
                return false;
            }
        }
    }

    /** Loads an explicit CDG file (such as one extracted from a zip); {@code audioLabel} names
     * what the CDG is for, falling back to the file's own path. */
    public boolean loadFile(File cdgFile, String audioLabel) {
        synchronized (lock) {
            clear();
            packets = null;
            loadedFor = null;
            if (cdgFile == null || !cdgFile.isFile()) return false;
            try {
                DataChunkReader[] chunks = new FileIOProcessor(cdgFile.getPath()).getCdgDataChunksArray();
                if (chunks == null || chunks.length == 0) return false;
                packets = chunks;
                // A null label falls back to the CDG's own path, so loadedFor is never null after
                // a successful load.
                loadedFor = audioLabel != null ? audioLabel : cdgFile.getPath();
                primeColours();
                System.out.println("[DeckCdg] " + chunks.length + " packets from " + cdgFile.getName());
                return true;
            } catch (Throwable t) {
                System.err.println("[DeckCdg] could not read " + cdgFile + ": " + t);
                return false;
            }
        }
    }

    /** {@code song.mp3} -> {@code song.cdg}, then {@code song.CDG}; null if neither exists. */
    static File siblingCdg(String audioPath) {
        int dot = audioPath.lastIndexOf('.');
        // A path with no dot, or a dot only at index 0, has no base to pair with.
        if (dot <= 0) return null;
        String base = audioPath.substring(0, dot);
        File exact = new File(base + ".cdg");
        if (exact.isFile()) return exact;
        // Only an all-lowercase or all-uppercase extension is tried; a mixed case such as ".Cdg"
        // is not found.
        File upper = new File(base + ".CDG");
        return upper.isFile() ? upper : null;
    }

    /** Drops the CDG and blanks the screen. */
    public void unload() {
        synchronized (lock) {
            packets = null;
            loadedFor = null;
            clear();
        }
    }

    /**
     * Applies every packet up to {@code positionMs}.
     *
     * @param positionMs the playing deck's position in ms. A position that has gone backwards
     *                   (a seek, or a fresh load) clears the screen and replays from the start --
     *                   a forward-only file has nothing cheaper. Negative positions are ignored.
     */
    public void advanceTo(double positionMs) {
        // The array is read once, so the whole call works on one file. A load that replaces the
        // field before the lock is taken drops this call, so no old packets land on the new screen.
        DataChunkReader[] p = packets;
        if (p == null || positionMs < 0) return;

        // The result is truncated, so 1000 ms gives packet 300 and 10 ms gives packet 3.
        int target = (int) (positionMs / MS_PER_PACKET);

        // a position past the end of the file stops at the last packet
        if (target > p.length) target = p.length;

        // going backwards means rebuilding from packet 0: a CDG is forward-only
        synchronized (lock) {
            if (p != packets) return;
            if (target < nextPacket) {
                // clear() also resets the cursor to 0 and the colours to black. Priming restores
                // the file's colours before the replay.
                clear();
                primeColours();
            }
            // The target is at most p.length, so the last index applied is p.length - 1.
            while (nextPacket < target) {
                play(p[nextPacket]);
                nextPacket++;
            }
        }
    }

    /**
     * A copy of the colour-index plane of the canvas (300x216), or null when no CDG is loaded.
     */
    public byte[] colourIndexPlane() {
        // A copy is returned, so later packets cannot change what the caller holds.
        synchronized (lock) { return (packets == null) ? null : pixels.clone(); }
    }

    /**
     * The current canvas as an ARGB image, colour 0 transparent, or null when no CDG is loaded.
     * The same image is redrawn in place on each call.
     */
    public BufferedImage frame() {
        if (packets == null) return null;
        synchronized (lock) {
            // argbData is the image's own backing array, so writing it updates the returned image
            // with no copy.
            if (argb == null) {
                argb = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
                argbData = ((DataBufferInt) argb.getRaster().getDataBuffer()).getData();
            }
            for (int i = 0; i < 16; i++) {
                Color c = colormap[i];
                int rgb = (c == null) ? 0 : c.getRGB() & 0xFFFFFF;
                // Index 0 is always fully transparent. A null entry becomes opaque black, and
                // Color(255,0,0) becomes 0xFFFF0000.
                lookup[i] = (i == 0) ? 0 : (0xFF000000 | rgb);
            }
            // Only the low four bits are used, so any byte maps into the 16-entry table.
            for (int i = 0; i < argbData.length; i++) argbData[i] = lookup[pixels[i] & 0x0F];
            return argb;
        }
    }

    private void clear() {
        Arrays.fill(pixels, (byte) 0);
        // Black rather than null, so a colour that is never loaded still draws as opaque black.
        for (int i = 0; i < 16; i++) colormap[i] = Color.BLACK;
        nextPacket = 0;
    }

    /**
     * Loads the first low and high colour tables of the file up front, so the screen has its
     * colours before the first table packet is reached.
     */
    private void primeColours() {
        DataChunkReader[] p = packets;
        if (p == null) return;
        for (DataChunkReader c : p) {
            // The first low table fills entries 0..7 and the first high table fills 8..15,
            // wherever in the file they sit.
            if (c.getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_LOW) {
                ColorTable.setColormap(c.getCdgData(), 0, colormap);
                break;
            }
        }
        for (DataChunkReader c : p) {
            if (c.getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_HIGH) {
                ColorTable.setColormap(c.getCdgData(), 8, colormap);
                break;
            }
        }
    }

    /**
     * Applies one packet to this deck's canvas and colour table.
     *
     * <p>Scrolls save the canvas first, so a scroll that fails can be undone.
     */
    private void play(DataChunkReader c) {
        if (c == null || c.getCdgCommand() != 9) return;   // 9 = CDG graphics command

        byte[] data = c.getCdgData();
        byte instr = c.getCdgInstruction();

        if      (instr == DataChunkReader.CDG_LOAD_COL_TABLE_LOW)  ColorTable.setColormap(data, 0, colormap);
        else if (instr == DataChunkReader.CDG_LOAD_COL_TABLE_HIGH) ColorTable.setColormap(data, 8, colormap);
        else if (instr == DataChunkReader.CDG_TILE_NORMAL)         TileBlock.drawTile(data, pixels, false);
        else if (instr == DataChunkReader.CDG_TILE_XOR)            TileBlock.drawTile(data, pixels, true);
        else if (instr == DataChunkReader.CDG_MEMORY_PRESET)       MemoryPreset.clearScreen(data, pixels);
        else if (instr == DataChunkReader.CDG_BORDER_PRESET)       BorderPreset.drawBorder(data, pixels);
        else if (instr == DataChunkReader.CDG_SCROLL_COPY) {
            // The whole canvas is saved first because a scroll writes it in place and may fail
            // partway through.
            System.arraycopy(pixels, 0, savedPix, 0, pixels.length);
            if (!ScrollCopy.scroll(data, pixels)) {
                System.arraycopy(savedPix, 0, pixels, 0, pixels.length);
            }
        }
        else if (instr == DataChunkReader.CDG_SCROLL_PRESET) {
            System.arraycopy(pixels, 0, savedPix, 0, pixels.length);
            if (!ScrollPreset.scroll(data, pixels)) {
                System.arraycopy(savedPix, 0, pixels, 0, pixels.length);
            }
        }
    }

}
