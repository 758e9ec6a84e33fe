package DrabeRel.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a karaoke pack into a folder and notes its audio and {@code .cdg}
 * entries in a {@link ZipMessage}. The first audio entry wins; a {@code .cdg} with the audio's
 * base name wins over any other.
 */
public class Unzip {
    private final ZipMessage message;

    /**
     * @param deleteZipAfter delete the zip once it is extracted
     * @param verbose        log each extracted entry
     */
    public Unzip(String zipPath, String destDir, boolean deleteZipAfter, boolean verbose) throws IOException {
        File dest = new File(destDir);
        String audio = null;
        List<String> cdgs = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                File out = new File(dest, e.getName());
                if (e.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (verbose) System.out.println("[Unzip] " + e.getName() + " -> " + out);
                String lower = e.getName().toLowerCase();
                if (audio == null && (lower.endsWith(".mp3") || lower.endsWith(".wav"))) audio = e.getName();
                if (lower.endsWith(".cdg")) cdgs.add(e.getName());
            }
        }
        String cdg = cdgs.isEmpty() ? null : cdgs.get(0);
        for (String c : cdgs) {
            if (audio != null && baseOf(c).equalsIgnoreCase(baseOf(audio))) cdg = c;
        }
        message = new ZipMessage(audio, cdg);
        if (deleteZipAfter && !new File(zipPath).delete()) {
            System.err.println("[Unzip] could not delete " + zipPath);
        }
    }

    /** The audio and {@code .cdg} entries this pack held. */
    public ZipMessage getZipMessage() { return message; }

    /** The entry's file name without folder and extension. */
    private static String baseOf(String name) {
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
