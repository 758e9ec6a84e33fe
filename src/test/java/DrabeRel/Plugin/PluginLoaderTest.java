/*
 * Tests PluginLoader end to end with a plugin jar compiled at setup into qup.home/plugins. TP
 * implements four plugin interfaces and records each callback in a log that its toString returns.
 * Three broken providers listed ahead of it in the service file must be skipped without stopping
 * the load. The tests run in @Order and share the loader's static state and the same home: tests 2
 * to 5 need the plugin that test 1 loads. In sequence they cover loading with safe mode off, the
 * registries filled in init, the notifiers, the active background choice, and finally disabling
 * and a time-limited shutdown.
 */
package DrabeRel.Plugin;

import static DrabeRel.Dj.GenTracks.await;
import static DrabeRel.Dj.GenTracks.find;
import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Audio.MainsAsioBus;
import DrabeRel.Config.ConfigWindow;
import DrabeRel.Main;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.MusicVideo.VisualizationPane;

import com.qupkaraoke.plugin.*;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.*;

/** The plugin loader, through a plugin jar built here and dropped into qup.home/plugins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginLoaderTest {
    /**
     * init registers three catalog entries, a kiosk tab, a FILLER library menu and an audio tap
     * that counts blocks. shutdown sleeps 60 s so the loader's shutdown limit can be measured.
     * getVideoDimLevel returns 1.4 so the loader's cap can be seen as 1. getVideoForSong returns
     * the given path as a File.
     */
    static final String SRC = """
        package tp;
        import com.qupkaraoke.plugin.*;
        import java.io.File; import java.util.*; import javax.swing.*; import java.awt.image.BufferedImage;
        public class TP implements VisualizationPlugin, PlaybackSourcePlugin, FillerPlugin, PlaybackListenerPlugin {
          StringBuilder log = new StringBuilder(); volatile int taps;
          public String toString() { return log + "taps=" + taps; }
          public String getId() { return "tp"; } public String getName() { return "Test Plugin"; }
          public String getVersion() { return "1.0"; } public String getAuthor() { return "t"; }
          public void init(PluginContext c) {
            log.append("init;");
            c.registerCatalog(List.of(new CatalogEntry("Queen", "Bohemian Rhapsody", "Q1"),
                new CatalogEntry("Queen", "Radio Ga Ga", "Q2"), new CatalogEntry("ABBA", "Waterloo", "A1")));
            c.registerKioskTab("TP tab", new JPanel());
            c.registerLibraryMenu(LibraryTarget.FILLER, s -> new JMenuItem("TP " + s.size()));
            c.addAudioTap((b, n) -> taps++);
          }
          public JPanel getConfigPanel() { JPanel p = new JPanel(); p.add(new JLabel("TP settings")); return p; }
          public void onConfigPanelClosed() { log.append("closed;"); }
          public void shutdown() { try { Thread.sleep(60000); } catch (InterruptedException e) {} }
          public String getDescription() { return "A test background"; }
          public boolean supportsDirectGl() { return false; } public boolean glAdopt(int w, int h) { return false; }
          public void onVisualizationStart(int w, int h) {} public void glRenderFrame(int w, int h, double t) {}
          public void publishHostFrame(BufferedImage f) {} public void onVisualizationStop() {} public void glRelease() {}
          public Set<String> supportedExtensions() { return Set.of(".tpv"); } public boolean canPlay(File f) { return true; }
          public boolean isActiveFillerSource() { return true; }
          public void onFillerPlaylistLow(int n) { log.append("low" + n + ";"); }
          public void onFillerSongEnded(SongInfo s) { log.append("fillerEnd " + s.getFilename() + ";"); }
          public void onSongStarted(PlaybackEvent e) { log.append("start " + e.getSong().getFilename() + ";"); }
          public void onSongEnded() { log.append("end;"); }
          public void onNextSongPrefetch(PlaybackEvent e) { log.append("next;"); }
          public void onQueuePrefetch(List<PlaybackEvent> u) { log.append("queue" + u.size() + ";"); }
          public boolean isVideoProvider() { return true; } public boolean startVideoWithAudio() { return true; }
          public float getVideoDimLevel() { return 1.4f; } public File getVideoForSong(String h) { return new File(h); }
        }
        """;
    /** A provider whose init needs a class its jar lacks; C's superclass is that class. */
    static final String BAD = """
        package bad;
        public class B implements com.qupkaraoke.plugin.QUPPlugin {
          public String getId() { return "bad"; } public String getName() { return "Bad"; }
          public String getVersion() { return "1"; } public String getAuthor() { return "t"; }
          public void init(com.qupkaraoke.plugin.PluginContext c) { new Dep(); }
          public javax.swing.JPanel getConfigPanel() { return null; }
          public void onConfigPanelClosed() {} public void shutdown() {}
        }
        """;
    /**
     * Shared by every test; set once in buildJar, together with qup.home.
     */
    static Path home;

    @BeforeAll
    static void buildJar() throws Exception {
        home = Files.createTempDirectory("qup-plug");
        System.setProperty("qup.home", home.toString());
        // All four sources sit in src/tp, but -d places each class by its package, so B, C and Dep
        // still end up under bad/.
        Path src = Files.createDirectories(home.resolve("src/tp")), cls = Files.createDirectories(home.resolve("cls"));
        Files.writeString(src.resolve("TP.java"), SRC);
        Files.writeString(src.resolve("B.java"), BAD);
        Files.writeString(src.resolve("C.java"), "package bad; public class C extends Dep {}");
        Files.writeString(src.resolve("Dep.java"), "package bad; public class Dep {}");
        // Compiled against wherever QUPPlugin's classes were loaded from; a compiler result of 0
        // means all four sources compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", cls.toString(),
                "-cp", Path.of(QUPPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                src.resolve("TP.java").toString(), src.resolve("B.java").toString(), src.resolve("C.java").toString(), src.resolve("Dep.java").toString()));
        Files.createDirectories(home.resolve("plugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(home.resolve("plugins/tp.jar")))) {
            // The standard service file lists provider class names one per line, in the order they
            // are tried.
            jar.putNextEntry(new JarEntry("META-INF/services/com.qupkaraoke.plugin.QUPPlugin"));
            // Ahead of tp: a provider that is not there, one that will not link, one whose init fails.
            jar.write("bad.Missing\nbad.C\nbad.B\ntp.TP\n".getBytes());
            // Leaving Dep.class out means C cannot be loaded, because its superclass is absent,
            // and B fails once its init reaches new Dep().
            for (String c : List.of("tp/TP.class", "bad/B.class", "bad/C.class")) {   // bad/Dep.class left out
                jar.putNextEntry(new JarEntry(c));
                jar.write(Files.readAllBytes(cls.resolve(c)));
            }
        }
    }

    /**
     * Looks up the loaded plugin by id; the tests never refer to the TP type itself, only to
     * QUPPlugin and toString.
     */
    static QUPPlugin tp() { return PluginLoader.getPlugin("tp"); }

    /**
     * An empty EDT task returns only after everything queued before it has run, such as panes the
     * loader added.
     */
    static void edt() throws Exception { SwingUtilities.invokeAndWait(() -> {}); }

    static boolean hasLabel(Container c, String text) {
        // Exact text match anywhere under the container.
        return find(c, JLabel.class, l -> text.equals(l.getText())) != null;
    }

    @Test @Order(1)
    void safeModeLoadsNoneThenPluginInitedWithPanesInConfigWindow() throws Exception {
        // With the flag set, loadPlugins must load none; it is reset at once so the second call
        // loads for real.
        Main.SAFE_MODE = true;
        PluginLoader.loadPlugins();
        assertTrue(PluginLoader.getLoadedPlugins().isEmpty());
        Main.SAFE_MODE = false;
        // The config window exists before loading, because the plugin's settings panel and the
        // manager pane are expected to appear inside it.
        Main.configWindow = new ConfigWindow();
        PluginLoader.loadPlugins();
        // Of the four providers listed, only tp ends up loaded.
        assertEquals(1, PluginLoader.getLoadedPlugins().size());
        assertTrue(tp().toString().startsWith("init;"));
        edt();
        assertTrue(hasLabel(Main.configWindow.getContentPane(), "TP settings"), "plugin config panel under Plugins");
        assertTrue(hasLabel(Main.configWindow.getContentPane(), "Manage Plugins"), "manager pane");
    }

    @Test @Order(2)
    void registriesReachedThroughTheContext() throws Exception {
        // The query matches case-insensitively across artist and title words: "queen RHAPSODY"
        // finds Q1 but not Radio Ga Ga.
        assertEquals(List.of("Q1"), PluginLoader.searchCatalogs("queen RHAPSODY").stream().map(CatalogEntry::getSongId).toList());
        // A query of blanks returns all three entries.
        assertEquals(3, PluginLoader.searchCatalogs("  ").size());
        assertEquals("TP tab", PluginLoader.getKioskTabs().get("tp").title);
        assertEquals(1, PluginLoader.getLibraryMenuProviders(LibraryTarget.FILLER).size());
        assertTrue(PluginLoader.getLibraryMenuProviders(LibraryTarget.KARAOKE).isEmpty());
        // The extension check ignores case: .TPV matches the plugin's ".tpv".
        assertSame(tp(), PluginLoader.resolveSource(new File("clip.TPV")));
        assertNull(PluginLoader.resolveSource(new File("clip.mp3")));
        // Opening the mains bus starts audio blocks flowing, and the tap counts them.
        assertTrue(MainsAsioBus.get().open(0));
        await("the tap gets mains blocks", () -> !tp().toString().endsWith("taps=0"));
    }

    @Test @Order(3)
    void notifiersReachThePlugin() {
        SongInfo s = new SongInfo("/m", "a.wav", "h", false);
        PluginLoader.notifySongStarted(new PlaybackEvent(s));
        PluginLoader.notifyNextSongPrefetch(new PlaybackEvent(s));
        PluginLoader.notifyQueuePrefetch(List.of(new PlaybackEvent(s), new PlaybackEvent(s)));
        PluginLoader.notifySongEnded();
        PluginLoader.notifyFillerPlaylistLow(2);
        PluginLoader.notifyFillerSongEnded(s);
        // The log shows every notifier reached the plugin, in the order they were called.
        assertTrue(tp().toString().startsWith("init;start a.wav;next;queue2;end;low2;fillerEnd a.wav;"), tp().toString());
        assertSame(tp(), PluginLoader.getActiveFillerPlugin());
        assertTrue(PluginLoader.videoStartsWithAudio());
        // The plugin asks for 1.4, and the loader hands back 1.
        assertEquals(1f, PluginLoader.getVideoDimLevel());
        // Only a path that exists comes back: home exists, none.mp4 does not, so the second call
        // returns null.
        assertEquals(home.toFile(), PluginLoader.getVideoForSong(home.toString()));
        assertNull(PluginLoader.getVideoForSong(home.resolve("none.mp4").toString()));
    }

    @Test @Order(4)
    void activeVisualizationFromBackgroundsPanePersistedAndListenersTold() throws Exception {
        List<Object> told = new ArrayList<>();
        // null, meaning no active visualization, is recorded as "none" so it can be compared in a
        // list.
        PluginLoader.addActiveVisualizationListener(v -> told.add(v == null ? "none" : v));
        Main.mediaLibrary = new MediaLibraryWindow();
        PluginLoader.registerVisualizationPanes();
        VisualizationPane pane = find(Main.mediaLibrary.getContentPane(), VisualizationPane.class, x -> true);
        // With no saved choice, the first visualization plugin is already active.
        assertSame(tp(), PluginLoader.getActiveVisualization(), "first visualization is the default");
        // An empty id clears the active background, which tells listeners null.
        PluginLoader.setActiveVisualization("");
        edt();
        assertTrue(hasLabel(pane, "Not active"));
        SwingUtilities.invokeAndWait(() -> find(pane, AbstractButton.class, b -> "Use as Background".equals(b.getText())).doClick());
        edt();
        // Exactly two notices, in order: the clear and then the button's choice.
        assertEquals(List.of("none", tp()), told);
        // The chosen id is saved as a single line under data/config.
        assertEquals(List.of("tp"), Files.readAllLines(home.resolve("data/config/active_visualization.txt")));
        assertTrue(hasLabel(pane, "Active background on the DJ display"));
    }

    @Test @Order(5)
    void disablePersistedAndSkippedThenShutdownBoundedAndTapsDetached() throws Exception {
        // The manager's row button text begins with the plugin name and "   (v"; clicking it
        // disables the plugin, which is saved to disabled_plugins.txt.
        SwingUtilities.invokeAndWait(() -> find(Main.configWindow.getContentPane(), AbstractButton.class, b -> b.getText().startsWith("Test Plugin   (v")).doClick());
        assertEquals(List.of("tp"), Files.readAllLines(home.resolve("data/config/disabled_plugins.txt")));
        PluginLoader.loadPlugins();
        assertEquals(1, PluginLoader.getLoadedPlugins().size(), "disabled plugin skipped");
        QUPPlugin p = tp();
        long t0 = System.currentTimeMillis();
        PluginLoader.shutdownPlugins();
        // TP.shutdown sleeps 60 s, so a return within 4.5 s shows the loader stops waiting on a
        // plugin that hangs.
        assertTrue(System.currentTimeMillis() - t0 < 4500, "a hanging shutdown is abandoned");
        // onConfigPanelClosed was called as part of shutdown.
        assertTrue(p.toString().contains("closed;"));
        String taps = p.toString();
        Thread.sleep(300);
        // The mains bus is still open, so an unchanged tap count after 300 ms shows the tap was
        // removed.
        assertEquals(taps, p.toString(), "taps detached");
        assertTrue(PluginLoader.getLoadedPlugins().isEmpty());
    }
}
