/*
 * Holds one fixed colour palette as public final fields on a single shared instance reached
 * through get(). Callers read the fields directly, with no getters or switching of themes.
 */
package DrabeRel.Skin;

import java.awt.Color;

/** The program's colour set. One dark theme; every panel takes its colours from here. */
public final class SkinTheme {
    /**
     * Built eagerly when the class loads. With the private constructor, get() returns this same
     * object on every call, so all panels share the same Color objects.
     */
    private static final SkinTheme DARK = new SkinTheme();

    public static SkinTheme get() { return DARK; }

    /**
     * Components are hex RGB values, each 0..255. With no alpha argument, every colour here is
     * fully opaque.
     */
    public final Color panelBg          = new Color(0x24, 0x26, 0x2b);
    public final Color panelBgDark      = new Color(0x18, 0x19, 0x1d);
    public final Color panelBorder      = new Color(0x3a, 0x3d, 0x45);
    public final Color textActive       = new Color(0xff, 0xc8, 0x4a);
    public final Color textPrimary      = new Color(0xe6, 0xe8, 0xec);
    public final Color textDim          = new Color(0x8a, 0x8f, 0x99);
    public final Color accentBright     = new Color(0x4a, 0xc8, 0xff);
    public final Color accentMid        = new Color(0x2a, 0x7f, 0xb0);
    public final Color buttonBg         = new Color(0x33, 0x36, 0x3d);
    public final Color buttonBgTop      = new Color(0x44, 0x48, 0x51);
    public final Color buttonBd         = new Color(0x55, 0x59, 0x63);
    public final Color vfdBg            = new Color(0x0c, 0x14, 0x12);
    public final Color waveformBg       = new Color(0x10, 0x11, 0x14);
    public final Color waveformPlayhead = new Color(0xff, 0x40, 0x40);
    public final Color waveformPlayed   = new Color(0x3f, 0x6a, 0x86);
    public final Color waveformUnplayed = new Color(0x6c, 0xc4, 0xf4);

    private SkinTheme() {}
}
