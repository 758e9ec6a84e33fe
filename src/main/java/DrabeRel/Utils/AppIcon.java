package DrabeRel.Utils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

/** The window icons. The art is missing, so these are blank placeholders made in code. */
public final class AppIcon {
    private static final List<Image> IMAGES = List.of(
            new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
            new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));

    private AppIcon() {}

    public static List<Image> images() { return IMAGES; }
}
