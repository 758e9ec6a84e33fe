package QUPKaraokePlayer.CDG.IO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Reads a whole .cdg file into its packets; a trailing partial packet is dropped. */
public class FileIOProcessor {

    private final DataChunkReader[] chunks;

    public FileIOProcessor(String path) throws IOException {
        byte[] all = Files.readAllBytes(Paths.get(path));
        chunks = new DataChunkReader[all.length / DataChunkReader.SIZE];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = new DataChunkReader(all, i * DataChunkReader.SIZE);
        }
    }

    /** @return every packet of the file, in order. */
    public DataChunkReader[] getCdgDataChunksArray() { return chunks; }
}
