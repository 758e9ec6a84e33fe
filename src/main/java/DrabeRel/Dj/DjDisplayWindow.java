package DrabeRel.Dj;

import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.AppIcon;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * The DJ display: a window holding the GL surface, started at once. Each frame it
 * shows the active visualizer (or the test pattern), both decks' video under both
 * decks' CDG, each deck weighted by its crossfader gain, and hands the preview to
 * the main window. Closing it only hides it; the surface idles while hidden.
 */
public final class DjDisplayWindow extends JFrame {
    final DjGlSurface surface = new DjGlSurface(false, false);

    public DjDisplayWindow(DeckMixer mixer) {
        super("DJ Display");
        setIconImages(AppIcon.images());
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().setBackground(SkinTheme.get().panelBgDark);
        getContentPane().add(surface.component(), BorderLayout.CENTER);
        setSize(960, 540);

        Deck a = mixer.a();
        Deck b = mixer.b();
        // The crossfader's constant-power gains double as the layer alphas, so
        // picture and sound cross over together.
        surface.setSceneTick(() -> { a.advanceCdg(); b.advanceCdg(); });
        surface.setCdgSource((la, lb) -> {
            la.set(a.cdg().frame(), a.faderGain());
            lb.set(b.cdg().frame(), b.faderGain());
        });
        surface.setVideoSource((la, lb) -> {
            la.set(a.video().currentFrame(), a.faderGain());
            lb.set(b.video().currentFrame(), b.faderGain());
        });
        surface.setVisualization(PluginLoader.getActiveVisualization());
        PluginLoader.addActiveVisualizationListener(surface::setVisualization);
        // The visualizer follows the deck whose song is on now, else deck A.
        surface.setElapsedSource(() -> {
            Deck on = Main.playingDeck();
            return (on != null ? on : a).elapsedSecondsExact();
        });
        surface.setPreviewConsumer(img -> { if (Main.mainWindow != null) Main.mainWindow.setPreview(img); });
        surface.start();
    }
}
