package soundcard;

/*
 * STAND-IN for the sound card / audio device layer (the native audio device API the program
 * would open its output and input devices through). Devices are listed from settings, writes and
 * reads are paced in real time by a wall clock, an output can record what it is sent to a wav
 * file and an input can play a wav file (else silence).
 *
 *   -Dqup.card.outputs="Main out,Headphones"   output devices (this is the default)
 *   -Dqup.card.inputs="Mic 1,Mic 2"            input devices (this is the default)
 *   -Dqup.card.record.<device>=file.wav         record output <device> (16-bit wav)
 *   -Dqup.card.input.<device>=file.wav          input <device> plays this file, looped
 */

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

public final class SoundCard {
    /** How far (in frames) an output may be written ahead of what the device has played. */
    private static final int OUTPUT_LATENCY = 4096;

    private SoundCard() {}

    public static List<String> outputDevices() { return devices("qup.card.outputs", "Main out,Headphones"); }

    public static List<String> inputDevices() { return devices("qup.card.inputs", "Mic 1,Mic 2"); }

    private static List<String> devices(String key, String def) {
        List<String> out = new ArrayList<>();
        for (String s : System.getProperty(key, def).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static void check(List<String> devs, int device, String kind) throws IOException {
        if (device < 0 || device >= devs.size())
            throw new IOException("no " + kind + " device " + device + " (the card has "
                    + devs.size() + (devs.isEmpty() ? "" : ": " + String.join(", ", devs)) + ")");
    }

    public static Output openOutput(int device, int sampleRate, int channels) throws IOException {
        check(outputDevices(), device, "output");
        return new Output(device, sampleRate, channels);
    }

    public static Input openInput(int device, int sampleRate, int channels) throws IOException {
        check(inputDevices(), device, "input");
        return new Input(device, sampleRate, channels);
    }

    /** Frames the device clock has passed since t0. */
    private static long cursor(long t0, int rate) { return (System.nanoTime() - t0) * rate / 1_000_000_000L; }

    /** Sleeps until the device clock reaches {@code frame}. */
    private static void waitFor(long t0, int rate, long frame) {
        long wake = t0 + frame * 1_000_000_000L / rate;
        for (long d; (d = wake - System.nanoTime()) > 0; ) LockSupport.parkNanos(d);
    }

    public static final class Output {
        private final int rate;
        private final int channels;
        private final RandomAccessFile rec;
        private long t0;
        private long written;
        private long recBytes;
        private boolean closed;

        private Output(int device, int rate, int channels) throws IOException {
            this.rate = rate;
            this.channels = channels;
            String path = System.getProperty("qup.card.record." + device);
            if (path != null) {
                rec = new RandomAccessFile(path, "rw");
                rec.setLength(0);
                rec.write(wavHeader(rate, channels, 0));
            } else {
                rec = null;
            }
        }

        /** Plays one block; blocks so output runs in real time. */
        public synchronized void write(float[] interleaved, int frames) {
            if (closed) return;
            if (written == 0 && t0 == 0) t0 = System.nanoTime();
            long at = cursor(t0, rate);
            if (at > written) {                 // ran dry: the device played silence meanwhile
                record(new float[(int) Math.min(at - written, rate) * channels], (int) Math.min(at - written, rate));
                written = at;
            }
            record(interleaved, frames);
            written += frames;
            waitFor(t0, rate, written - OUTPUT_LATENCY);
        }

        private void record(float[] buf, int frames) {
            if (rec == null) return;
            byte[] b = new byte[frames * channels * 2];
            for (int i = 0; i < frames * channels; i++) {
                int v = Math.round(Math.max(-1f, Math.min(1f, buf[i])) * 32767f);
                b[2 * i] = (byte) v;
                b[2 * i + 1] = (byte) (v >> 8);
            }
            try {
                rec.seek(44 + recBytes);
                rec.write(b);
                recBytes += b.length;
                rec.seek(0);
                rec.write(wavHeader(rate, channels, recBytes));   // keep the file valid while running
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public synchronized void close() {
            if (closed) return;
            closed = true;
            try { if (rec != null) rec.close(); } catch (IOException ignored) {}
        }
    }

    public static final class Input {
        private final int rate;
        private final int channels;
        private final float[] loop;          // the input file at the device format, or null for silence
        private long t0;
        private long read;
        private int at;

        private Input(int device, int rate, int channels) throws IOException {
            this.rate = rate;
            this.channels = channels;
            String path = System.getProperty("qup.card.input." + device);
            loop = path == null ? null : readWav(new File(path), rate, channels);
        }

        /** Captures {@code frames} frames; blocks until the device has them (real time). */
        public synchronized int read(float[] interleaved, int frames) {
            if (t0 == 0) t0 = System.nanoTime();
            read += frames;
            waitFor(t0, rate, read);
            for (int i = 0; i < frames * channels; i++) {
                interleaved[i] = loop == null || loop.length == 0 ? 0f : loop[at];
                if (loop != null && loop.length > 0) at = (at + 1) % loop.length;
            }
            return frames;
        }

        public void close() {}
    }

    private static float[] readWav(File f, int rate, int channels) throws IOException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(
                new AudioFormat(rate, 16, channels, true, false), AudioSystem.getAudioInputStream(f))) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            byte[] b = bo.toByteArray();
            float[] out = new float[b.length / 2 / channels * channels];
            for (int i = 0; i < out.length; i++) out[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8)) / 32768f;
            return out;
        } catch (javax.sound.sampled.UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("cannot play " + f + " on the input: " + e.getMessage(), e);
        }
    }

    private static byte[] wavHeader(int rate, int channels, long dataBytes) {
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVEfmt ".getBytes())
         .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
         .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
         .put("data".getBytes()).putInt((int) dataBytes);
        return h.array();
    }
}
