package DrabeRel.Dj;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Proof that a deck's CDG really plays.
 *
 * <p>Generates its own fixture discs via {@link CdgFixture} and runs the whole
 * harness against them. Extra audio files may be added with {@code -Dqup.cdg}
 * or the first argument, several separated by {@code ;}.
 *
 * <p>It writes PNG frames meant to be opened and looked at. Output goes to
 * {@code -Dqup.cdg.out} (default {@code build/deckcdg-shots/<disc>/}).
 *
 * <h2>What it checks, per disc</h2>
 * <ul>
 *   <li>A fresh decoder is fully transparent.</li>
 *   <li>Each frame is transparent exactly where the colour index is 0 and
 *       fully opaque elsewhere.</li>
 *   <li>The picture has content (at least two distinct colours) and changes
 *       over time. The busiest coverage is reported, not asserted, because a
 *       disc that paints a full-screen ground is legitimately
 *       {@code coverage == 1.000}.</li>
 *   <li>Seeking back and forward again reproduces the same frames exactly.</li>
 *   <li>Once, a track with no {@code .cdg} loads nothing, contributes no frame
 *       and does not throw when advanced.</li>
 * </ul>
 */
public final class DeckCdgRenderTest {

    private DeckCdgRenderTest() {
    }

    /**
     * Both counters are shared across every disc in the run. main exits with status 1 when any
     * check has failed.
     */
    private static int failures = 0;
    private static int checks = 0;

    private static void check(String what, boolean ok) {
        System.out.println((ok ? "  PASS: " : "  FAIL: ") + what);
        checks++;
        if (!ok) {
            failures++;
        }
    }

    /** Fraction of pixels that are NOT fully transparent; -1 when there is no frame. */
    private static double coverage(BufferedImage img) {
        if (img == null) {
            return -1;
        }
        int on = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // The top byte of getRGB is alpha. The unsigned shift keeps it in 0..255
                // regardless of the sign bit.
                if ((img.getRGB(x, y) >>> 24) != 0x00) {
                    on++;
                }
            }
        }
        return (double) on / (img.getWidth() * img.getHeight());
    }

    private static long hash(BufferedImage img) {
        if (img == null) {
            return 0;
        }
        // FNV-1a style, but it takes one whole 32-bit pixel per step instead of one byte. The int
        // is sign-extended to long before the xor. A null frame hashes to 0.
        long h = 1469598103934665603L;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                h = (h ^ img.getRGB(x, y)) * 0x100000001b3L;
            }
        }
        return h;
    }

    private static int distinctColours(BufferedImage img) {
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                seen.add(img.getRGB(x, y));
            }
        }
        return seen.size();
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
        out.getGraphics().drawImage(src, 0, 0, null);
        return out;
    }

    /**
     * The transparency law, checked on one frame: every pixel is fully
     * transparent iff its colour index is 0, and fully opaque otherwise.
     * Returns null when the law holds, otherwise a description of the violation.
     */
    private static String transparencyLaw(BufferedImage img, byte[] indices) {
        if (img == null || indices == null) {
            return "no frame or no index plane";
        }
        int wrongTransparent = 0;
        int wrongOpaque = 0;
        for (int i = 0; i < indices.length; i++) {
            // Only the low 4 bits count, so an index is 0..15.
            int idx = indices[i] & 0x0F;
            // the index plane is 300 pixels wide
            int alpha = img.getRGB(i % DeckCdg.W, i / DeckCdg.W) >>> 24;
            if (idx == 0) {
                if (alpha != 0x00) {
                    wrongTransparent++;
                }
            } else if (alpha != 0xFF) {
                wrongOpaque++;
            }
        }
        if (wrongTransparent > 0) {
            return wrongTransparent + " index-0 pixels were NOT transparent";
        }
        if (wrongOpaque > 0) {
            return wrongOpaque + " non-zero-index pixels were not fully opaque";
        }
        return null;
    }

    private static int zeroIndexCount(byte[] indices) {
        int n = 0;
        for (byte b : indices) {
            if ((b & 0x0F) == 0) {
                n++;
            }
        }
        return n;
    }

    public static void main(String[] args) throws Exception {
        File outDir = new File(System.getProperty("qup.cdg.out", "build/deckcdg-shots"));
        outDir.mkdirs();

        // The fixture discs are ALWAYS run, so the harness never degenerates
        // into a no-op when no real track is available.
        File fixtureDir = new File(System.getProperty("qup.cdg.fixtures", "build/deckcdg-fixtures"));
        String[] fixtures = CdgFixture.writeAll(fixtureDir);
        System.out.println("-- generated fixture discs --");
        for (String f : fixtures) {
            System.out.println("  " + f);
        }

        // Fixtures come first, so a failing fixture shows up before any real track.
        List<String> discs = new ArrayList<>(Arrays.asList(fixtures));
        // A real track, when supplied, is ADDED to the fixtures, never replaces them.
        String extra = System.getProperty("qup.cdg", args.length > 0 ? args[0] : null);
        if (extra != null && !extra.isBlank()) {
            // Entries are trimmed and blank ones dropped, so "a.mp3;;b.mp3 " gives two discs.
            for (String s : extra.split(";")) {
                if (!s.isBlank()) {
                    discs.add(s.trim());
                }
            }
        }

        for (String disc : discs) {
            runOneDisc(disc, outDir);
        }

        System.out.println();
        System.out.println("  shots -> " + outDir.getAbsolutePath());
        System.out.println();
        System.out.println("=== " + discs.size() + " disc(s), " + checks + " checks: "
                + (failures == 0 ? "ALL PASSED" : failures + " FAILED") + " ===");
        System.exit(failures == 0 ? 0 : 1);
    }

    /** Run the full harness for one audio file. */
    private static void runOneDisc(String audio, File outRoot) throws Exception {
        String label = new File(audio).getName();
        System.out.println();
        System.out.println("=== disc: " + label + " ===");
        // Every character outside [A-Za-z0-9._-] becomes '_'. For example "My Song (1).mp3"
        // becomes "My_Song__1_.mp3".
        File outDir = new File(outRoot, label.replaceAll("[^A-Za-z0-9._-]", "_"));
        outDir.mkdirs();

        // --- load the sibling .cdg of the audio file ---
        DeckCdg cdg = new DeckCdg();
        boolean loaded = cdg.loadFor(audio);
        check(label + ": sibling .cdg found and parsed", loaded);
        // A disc that does not load records one FAIL and skips every other check, including the
        // no-CDG check below. That check then runs on the next disc that loads.
        if (!cdg.isLoaded()) {
            return;
        }

        // --- the transparency law, on a fresh decoder ---
        BufferedImage fresh = cdg.frame();
        // A null frame has coverage -1, so a missing frame fails here as well.
        check(label + ": a fresh decoder is FULLY transparent (index 0 everywhere)",
                coverage(fresh) == 0.0);

        // --- 1. render forward through the song, recording a frame at each mark ---
        int[] marks = {1_000, 5_000, 15_000, 30_000, 60_000};
        Map<Integer, Long> forward = new LinkedHashMap<>();
        double best = 0;
        int bestColours = 0;
        long totalZeroIdx = 0;
        String lawViolation = null;
        for (int ms : marks) {
            cdg.advanceTo(ms);
            byte[] indices = cdg.colourIndexPlane();
            BufferedImage f = cdg.frame();
            double cov = coverage(f);
            best = Math.max(best, cov);
            bestColours = Math.max(bestColours, distinctColours(f));
            totalZeroIdx += zeroIndexCount(indices);
            forward.put(ms, hash(f));
            // Only the first violation is kept. Later marks are still rendered and written.
            if (lawViolation == null) {
                String v = transparencyLaw(f, indices);
                if (v != null) {
                    lawViolation = "at t=" + ms + "ms: " + v;
                }
            }
            // Integer division names the files t1s, t5s, t15s, t30s and t60s.
            ImageIO.write(copy(f), "png", new File(outDir, "t" + (ms / 1000) + "s.png"));
            System.out.printf("  t=%-6d coverage=%.3f  colours=%d  index0=%d%n",
                    ms, cov, distinctColours(f), zeroIndexCount(indices));
        }
        check(label + ": transparent EXACTLY where colour index is 0"
                + (lawViolation == null ? "" : " -- " + lawViolation),
                lawViolation == null);
        check(label + ": the picture has real content (busiest frame has "
                + bestColours + " distinct colours)", bestColours >= 2);
        // At least two of the five mark hashes must differ.
        check(label + ": the picture changes over time", new HashSet<>(forward.values()).size() > 1);
        System.out.printf("  busiest coverage=%.3f (reported, NOT asserted -- a painted-ground disc is legitimately 1.000)%n", best);

        // --- 2. seek BACK: the frame must be reproducible, not just paint-on-forward ---
        cdg.advanceTo(5_000);
        BufferedImage back = cdg.frame();
        ImageIO.write(copy(back), "png", new File(outDir, "back-to-5s.png"));
        check(label + ": seeking back to 5s reproduces the 5s frame exactly",
                hash(back) == forward.get(5_000));

        // --- 3. and forward again ---
        cdg.advanceTo(30_000);
        check(label + ": and forwards again reproduces the 30s frame exactly",
                hash(cdg.frame()) == forward.get(30_000));

        System.out.println("  index-0 pixels across all marks: " + totalZeroIdx
                + (totalZeroIdx == 0
                        ? "  (painted ground -- the law is one-sided here, which is why the fresh-decoder check exists)"
                        : ""));

        // the no-CDG check runs once, on the first disc
        if (discIsFirst) {
            System.out.println();
            System.out.println("-- a track with no graphics --");
            DeckCdg bare = new DeckCdg();
            // The path is one that does not exist, so loadFor must return false.
            check("plain mp3 loads no CDG", !bare.loadFor("C:/definitely/not/here.mp3"));
            check("and contributes no frame at all", bare.frame() == null);
            bare.advanceTo(10_000);
            // Reaching this line is the proof. A throw from advanceTo would end main instead of
            // recording a FAIL.
            check("advancing it does not throw", true);
            // This is static state, so the check runs once per JVM run, not once per disc list.
            discIsFirst = false;
        }
    }

    private static boolean discIsFirst = true;
}
