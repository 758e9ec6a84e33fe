package DrabeRel.Audio;

/**
 * One mic effect strip: a wet-only echo (delay with feedback) and a reverb (mix and room size) on
 * one input slot. Settings are set from the UI thread and read by the rack's audio thread.
 */
public final class MicStrip {

    static final float MAX_DELAY_MS = 2500f;
    private static final int RATE = 44100;
    /** Comb and all-pass lengths in samples (Schroeder / Freeverb tunings); the right channel is spread by 23. */
    private static final int[] COMBS = { 1116, 1188, 1277, 1356 };
    private static final int[] ALLPASSES = { 556, 441 };
    private static final float DAMP = 0.2f;

    private final int id;
    private volatile int inputSlot;
    private volatile float wet = 0.5f;
    private volatile float delayMs = 350f;
    private volatile float delayFb = 0.3f;
    private volatile float reverbMix = 0.3f;
    private volatile float reverbSize = 0.5f;
    private volatile float level;

    // DSP state, audio thread only
    private final float[] delayLine = new float[((int) (MAX_DELAY_MS * RATE / 1000) + 1) * 2];
    private int delayPos;
    private final float[][] comb = new float[COMBS.length * 2][];
    private final float[] combStore = new float[COMBS.length * 2];
    private final int[] combPos = new int[COMBS.length * 2];
    private final float[][] allpass = new float[ALLPASSES.length * 2][];
    private final int[] allpassPos = new int[ALLPASSES.length * 2];

    MicStrip(int id, int inputSlot) {
        this.id = id;
        this.inputSlot = inputSlot;
        for (int ch = 0; ch < 2; ch++) {
            for (int i = 0; i < COMBS.length; i++) comb[ch * COMBS.length + i] = new float[COMBS[i] + ch * 23];
            for (int i = 0; i < ALLPASSES.length; i++) allpass[ch * ALLPASSES.length + i] = new float[ALLPASSES[i] + ch * 23];
        }
    }

    public int getId() { return id; }
    public String getLabel() { return "Strip " + id; }
    /** Peak level (0..1) of the last input block. */
    public float inputLevel() { return level; }

    public int getInputSlot() { return inputSlot; }
    public void setInputSlot(int slot) { inputSlot = slot; }
    public float getWet() { return wet; }
    public void setWet(float v) { wet = clamp(v, 0f, 1f); }
    public float getDelayMs() { return delayMs; }
    public void setDelayMs(float v) { delayMs = clamp(v, 0f, MAX_DELAY_MS); }
    public float getDelayFb() { return delayFb; }
    public void setDelayFb(float v) { delayFb = clamp(v, 0f, 0.9f); }
    public float getReverbMix() { return reverbMix; }
    public void setReverbMix(float v) { reverbMix = clamp(v, 0f, 1f); }
    public float getReverbSize() { return reverbSize; }
    public void setReverbSize(float v) { reverbSize = clamp(v, 0f, 1f); }

    /** Adds this strip's wet output for {@code in} (null = silence) to {@code out}. */
    void process(float[] in, float[] out, int frames) {
        float peak = 0f;
        int d = Math.round(delayMs * RATE / 1000f);
        int len = delayLine.length / 2;
        float fb = delayFb;
        float w = wet;
        float rm = reverbMix;
        float roomFb = 0.7f + 0.28f * reverbSize;
        for (int f = 0; f < frames; f++) {
            int rd = (delayPos - d + len) % len;
            for (int ch = 0; ch < 2; ch++) {
                float x = in == null ? 0f : in[f * 2 + ch];
                peak = Math.max(peak, Math.abs(x));
                // Echo: no echo at 0 ms, so the output stays wet-only.
                float echo = d > 0 ? delayLine[rd * 2 + ch] : 0f;
                delayLine[delayPos * 2 + ch] = x + echo * fb;
                out[f * 2 + ch] += w * (echo + rm * reverb(ch, x, roomFb));
            }
            delayPos = (delayPos + 1) % len;
        }
        level = Math.min(1f, peak);
    }

    private float reverb(int ch, float x, float roomFb) {
        float in = x * 0.03f;
        float y = 0f;
        for (int i = ch * COMBS.length; i < (ch + 1) * COMBS.length; i++) {
            float[] b = comb[i];
            float o = b[combPos[i]];
            combStore[i] = o * (1 - DAMP) + combStore[i] * DAMP;
            b[combPos[i]] = in + combStore[i] * roomFb;
            combPos[i] = (combPos[i] + 1) % b.length;
            y += o;
        }
        for (int i = ch * ALLPASSES.length; i < (ch + 1) * ALLPASSES.length; i++) {
            float[] b = allpass[i];
            float o = b[allpassPos[i]];
            b[allpassPos[i]] = y + o * 0.5f;
            allpassPos[i] = (allpassPos[i] + 1) % b.length;
            y = o - y;
        }
        return y;
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
