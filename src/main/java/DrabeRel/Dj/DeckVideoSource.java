package DrabeRel.Dj;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.scale.AWTUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * A deck's video background: the {@code .mp4}/{@code .mov} next to the loaded track, decoded on
 * its own thread so that {@link #currentFrame()} always holds the frame at the deck's elapsed
 * time. While the deck is scratched the frame holds.
 */
public final class DeckVideoSource {
    /** A jump ahead of more than this, or a step back of more than one frame, seeks instead of decoding forward. */
    private static final double SEEK_AHEAD_SECONDS = 2.0;
    private static final double STEP_BACK_SECONDS = 0.1;

    private final String deckId;
    private final DoubleSupplier elapsedSeconds;
    private final BooleanSupplier scratching;

    private volatile Thread worker;
    private volatile BufferedImage frame;

    public DeckVideoSource(String deckId, DoubleSupplier elapsedSeconds, BooleanSupplier scratching) {
        this.deckId = deckId;
        this.elapsedSeconds = elapsedSeconds;
        this.scratching = scratching;
    }

    /** Starts decoding the video that sits beside {@code audioPath}; with none, the deck shows no video. */
    public synchronized void loadFor(String audioPath) {
        unload();
        File video = siblingVideo(audioPath);
        if (video == null) return;
        Thread t = new Thread(() -> decode(video), "DeckVideo-" + deckId);
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    /** Stops decoding and drops the frame. */
    public synchronized void unload() {
        Thread t = worker;
        worker = null;
        if (t != null) {
            t.interrupt();
            try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        frame = null;
    }

    /** The frame at the deck's elapsed time, or null when there is no video. */
    public BufferedImage currentFrame() {
        return frame;
    }

    private static File siblingVideo(String audioPath) {
        if (audioPath == null) return null;
        File audio = new File(audioPath);
        String name = audio.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        File[] kids = audio.getAbsoluteFile().getParentFile().listFiles();
        if (kids == null) return null;
        for (String ext : new String[] { ".mp4", ".mov" }) {
            for (File k : kids) {
                if (k.isFile() && k.getName().equalsIgnoreCase(base + ext)) return k;
            }
        }
        return null;
    }

    private void decode(File video) {
        Thread me = Thread.currentThread();
        try (FileChannelWrapper ch = NIOUtils.readableChannel(video)) {
            FrameGrab grab = FrameGrab.createFrameGrab(ch);
            System.out.println("[DeckVideo " + deckId + "] playing " + video);
            double shownAt = 0;      // timestamp of the frame on show
            PictureWithMetadata next = grab.getNativeFrameWithMetadata();
            while (worker == me) {
                if (scratching.getAsBoolean()) { Thread.sleep(20); continue; }
                double t = Math.max(0, elapsedSeconds.getAsDouble());
                if (t + STEP_BACK_SECONDS < shownAt || t > shownAt + SEEK_AHEAD_SECONDS) {
                    try {
                        grab.seekToSecondPrecise(t);
                        next = grab.getNativeFrameWithMetadata();
                    } catch (RuntimeException pastEnd) {
                        next = null;   // jcodec throws on a seek past the last frame
                    }
                    if (next == null) { shownAt = t; Thread.sleep(10); continue; }   // past the end: hold
                    frame = AWTUtil.toBufferedImage(next.getPicture());
                    shownAt = next.getTimestamp();
                    next = grab.getNativeFrameWithMetadata();
                }
                if (next == null || next.getTimestamp() > t) { Thread.sleep(10); continue; }
                // Decode forward to the frame covering t; only that one is converted.
                while (next != null && next.getTimestamp() <= t) {
                    if (next.getTimestamp() + next.getDuration() > t || frame == null) {
                        frame = AWTUtil.toBufferedImage(next.getPicture());
                    }
                    shownAt = next.getTimestamp();
                    next = grab.getNativeFrameWithMetadata();
                }
            }
        } catch (InterruptedException e) {
            // unloaded
        } catch (Exception e) {
            if (worker == me) System.err.println("[DeckVideo " + deckId + "] cannot play " + video + ": " + e);
        }
    }
}
