package DrabeRel;

import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Audio.MicPresetManager;
import DrabeRel.Config.ConfigWindow;
import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckLibraryMenu;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Dj.DjDisplayWindow;
import DrabeRel.Docking.FloatingWindow;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Utils.SkinnedTitleBar;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** The program's start and its app-wide state. */
public final class Main {
    /** The headphone cue bus while it runs; set and cleared by DeckMixer. */
    public static volatile HeadphoneCueBus headphoneCueBus;
    /** The main window. */
    public static MainWindow mainWindow;
    /** The config window. */
    public static ConfigWindow configWindow;
    public static MediaLibraryWindow mediaLibrary;
    /** Set by --safe: no plugins are loaded. */
    public static boolean SAFE_MODE = false;
    public static final Logger LOG = Logger.getLogger(Main.class.getName());

    private static DjDisplayWindow djDisplay;
    /** The shaded floater whose title shows what is playing, or null. */
    private static volatile FloatingWindow shadeTitleTarget;

    private Main() {}

    /** A file under the app folder: system property qup.home, default the working folder. */
    public static File appFile(String rel) {
        return new File(System.getProperty("qup.home", System.getProperty("user.dir")), rel);
    }

    /** Appends the whole-app entries to a context menu. */
    public static void populateAppMenu(JPopupMenu menu) {
        if (menu.getComponentCount() > 0) menu.addSeparator();
        menu.add(showItem("Media Library", mediaLibrary));
        menu.add(showItem("Settings", configWindow));
        menu.add(showItem("DJ Display", djDisplay));
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> confirmAndExit(menu.getInvoker()));
        menu.add(exit);
    }

    private static JMenuItem showItem(String label, Window w) {
        JMenuItem item = new JMenuItem(label);
        item.setEnabled(w != null);
        item.addActionListener(e -> { w.setVisible(true); w.toFront(); });
        return item;
    }

    /** Asks, then shuts the decks, the plugins and the database down and exits. */
    public static void confirmAndExit(Component parent) {
        int answer = JOptionPane.showConfirmDialog(parent, "Exit the program?", "Exit",
                JOptionPane.YES_NO_OPTION);
        if (answer != JOptionPane.YES_OPTION) return;
        if (DeckMixer.get() != null) DeckMixer.get().shutdown();
        PluginLoader.shutdownPlugins();
        if (mainWindow != null && mainWindow.dbm != null) mainWindow.dbm.closeMediaDatabase();
        System.exit(0);
    }

    /** While {@code w} is shaded its title bar shows what is playing now; null stops that. */
    public static void setShadeTitleTarget(FloatingWindow w) {
        shadeTitleTarget = w;
    }

    /** The deck whose song is on now (playing or paused), the louder one when both are. */
    public static Deck playingDeck() {
        DeckMixer mix = DeckMixer.get();
        if (mix == null) return null;
        Deck best = null;
        for (Deck d : new Deck[] { mix.a(), mix.b() }) {
            if (d.player().isPlaying() && (best == null || d.effectiveGain() > best.effectiveGain())) best = d;
        }
        return best;
    }

    private static void tick() {
        mainWindow.workspace().refreshAll();
        mainWindow.refreshBar();
        Deck playing = playingDeck();
        MicPresetManager.get().setCurrentSong(playing == null ? null : playing.analysisPath());
        FloatingWindow shaded = shadeTitleTarget;
        if (shaded != null) SkinnedTitleBar.setTitleText(shaded, playing != null ? playing.loadedTitle() : shaded.getTitle());
    }

    private static void start() {
        mainWindow = new MainWindow();
        mainWindow.buildDj(DeckMixer.create());
        DeckLibraryMenu.install();
        configWindow = new ConfigWindow();
        PluginLoader.loadPlugins();
        mediaLibrary = new MediaLibraryWindow();
        PluginLoader.registerVisualizationPanes();
        mainWindow.setVisible(true);
        mainWindow.restoreLayout();
        djDisplay = new DjDisplayWindow(DeckMixer.get());
        djDisplay.setVisible(true);
        String cue = System.getProperty("qup.cueDevice");
        if (cue != null) DeckMixer.get().startCue(Integer.parseInt(cue.trim()));
        new Timer(250, e -> tick()).start();
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) if ("--safe".equals(a)) SAFE_MODE = true;
        int device = Integer.getInteger("qup.mainsDevice", 0);
        if (!MainsAsioBus.get().open(device)) System.err.println("[Main] mains output " + device + " did not open");
        SwingUtilities.invokeAndWait(Main::start);
    }
}
