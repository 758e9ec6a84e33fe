package QUPKaraokePlayer;

/**
 * A deck's three-band EQ (low shelf 100 Hz, mid peak 1 kHz, high shelf 10 kHz), run in place on
 * interleaved blocks. Every band is at 0 dB, which passes the audio through unchanged.
 */
public class EQProcessor {
    private static final double[] FREQ = {100, 1000, 10000};
    private final int channels;
    private final double[][] coef = new double[3][];     // b0 b1 b2 a1 a2, normalised
    private final double[][] state;                      // per band and channel: x1 x2 y1 y2

    public EQProcessor(int sampleRate, int channels) {
        this.channels = channels;
        this.state = new double[3 * channels][4];
        for (int b = 0; b < 3; b++) coef[b] = biquad(b, 0.0, sampleRate);
    }

    /** RBJ cookbook shelf (bands 0 and 2) or peak (band 1) at {@code db}. */
    private static double[] biquad(int band, double db, int rate) {
        double a = Math.pow(10, db / 40);
        double w = 2 * Math.PI * Math.min(FREQ[band], rate * 0.45) / rate;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2 * 0.707);
        double sq = 2 * Math.sqrt(a) * alpha;
        double b0;
        double b1;
        double b2;
        double a0;
        double a1;
        double a2;
        if (band == 1) {
            b0 = 1 + alpha * a; b1 = -2 * cos; b2 = 1 - alpha * a;
            a0 = 1 + alpha / a; a1 = -2 * cos; a2 = 1 - alpha / a;
        } else {
            double s = band == 0 ? -1 : 1;   // low shelf flips the sign of the cos terms
            b0 = a * ((a + 1) + s * (a - 1) * cos + sq);
            b1 = -2 * s * a * ((a - 1) + s * (a + 1) * cos);
            b2 = a * ((a + 1) + s * (a - 1) * cos - sq);
            a0 = (a + 1) - s * (a - 1) * cos + sq;
            a1 = 2 * s * ((a - 1) - s * (a + 1) * cos);
            a2 = (a + 1) - s * (a - 1) * cos - sq;
        }
        return new double[] {b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
    }

    public void process(float[] interleaved, int frames) {
        for (int b = 0; b < 3; b++) {
            double[] k = coef[b];
            for (int c = 0; c < channels; c++) {
                double[] z = state[b * channels + c];
                for (int i = 0; i < frames; i++) {
                    int j = i * channels + c;
                    double x = interleaved[j];
                    double y = k[0] * x + k[1] * z[0] + k[2] * z[1] - k[3] * z[2] - k[4] * z[3];
                    z[1] = z[0]; z[0] = x; z[3] = z[2]; z[2] = y;
                    interleaved[j] = (float) y;
                }
            }
        }
    }
}
