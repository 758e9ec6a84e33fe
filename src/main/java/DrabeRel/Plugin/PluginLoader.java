package DrabeRel.Plugin;

import DrabeRel.Main;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.MusicVideo.VisualizationPane;

import com.qupkaraoke.plugin.AudioDspPlugin;
import com.qupkaraoke.plugin.CatalogEntry;
import com.qupkaraoke.plugin.FillerPlugin;
import com.qupkaraoke.plugin.LibraryMenuProvider;
import com.qupkaraoke.plugin.LibraryTarget;
import com.qupkaraoke.plugin.PlaybackEvent;
import com.qupkaraoke.plugin.PlaybackListenerPlugin;
import com.qupkaraoke.plugin.PlaybackSourcePlugin;
import com.qupkaraoke.plugin.QUPPlugin;
import com.qupkaraoke.plugin.SongInfo;
import com.qupkaraoke.plugin.SongStorePlugin;
import com.qupkaraoke.plugin.VisualizationPlugin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Scans the plugins/ folder for JAR files, loads QUPPlugin implementations
 * via Java ServiceLoader, and manages their lifecycle.
 */

public class PluginLoader {

    private static final Logger LOG = Logger.getLogger("QUP.PluginLoader");
    private static final String PLUGINS_DIR = "plugins";
    private static final List<QUPPlugin> loadedPlugins = new ArrayList<QUPPlugin>();
    private static final Map<String, PluginContextImpl> contexts = new LinkedHashMap<String, PluginContextImpl>();

    /**
     * Concurrent maps, so registrations and lookups from different threads need no outer lock.
     */
    private static final Map<String, List<CatalogEntry>> catalogRegistry = new java.util.concurrent.ConcurrentHashMap<String, List<CatalogEntry>>();
    private static final Map<String, KioskTabEntry> kioskTabs = new java.util.concurrent.ConcurrentHashMap<String, KioskTabEntry>();

    /**
     * A plugin-contributed menu on song rows in the Media Library, registered for
     * one or both library surfaces.
     */
    public static class LibraryMenuRegistration {
        public final String pluginId;
        public final LibraryTarget target;
        public final LibraryMenuProvider provider;
        LibraryMenuRegistration(String p, LibraryTarget t, LibraryMenuProvider pr) {
            pluginId = p; target = t; provider = pr;
        }
    }
    private static final List<LibraryMenuRegistration> libraryMenus =
            new java.util.concurrent.CopyOnWriteArrayList<LibraryMenuRegistration>();

    /** plugin ids the user has switched OFF (discovered but skipped). persisted. */
    private static final java.util.Set<String> disabledPluginIds = loadDisabledIds();

    /** every plugin discovered on disk (enabled or not) — drives the Manage panel. */
    private static final List<PluginDescriptor> discovered = new ArrayList<PluginDescriptor>();
    /** lightweight view of a discovered plugin for the enable/disable manager. */
    public static class PluginDescriptor {
        public final String id, name, version;
        public boolean enabled;
        PluginDescriptor(String id, String name, String version, boolean enabled) {
            this.id = id; this.name = name; this.version = version; this.enabled = enabled;
        }
    }

    /**
     * Scans plugins/ for JARs, loads them, and adds config panels to the UI.
     */
    public static void loadPlugins() {
        // In safe mode nothing is discovered or loaded, and the Plugins manager pane is never
        // installed.
        if (Main.SAFE_MODE) {
            LOG.warning("Safe Mode: all plugins disabled for this session");
            return;
        }
        File pluginsDir = Main.appFile(PLUGINS_DIR);
        // On first run the folder is only created, since it cannot hold JARs yet.
        if (!pluginsDir.exists()) {
            pluginsDir.mkdirs();
            LOG.info("Created plugins directory: " + pluginsDir.getAbsolutePath());
            return;
        }

        File[] jars = pluginsDir.listFiles(new java.io.FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".jar");
            }
        });

        // listFiles returns null when the path is not a readable directory.
        if (jars == null || jars.length == 0) {
            LOG.info("No plugin JARs found in " + pluginsDir.getAbsolutePath());
            return;
        }

        LOG.info("Scanning " + jars.length + " plugin JAR(s)...");

        try {
            // Include plugin support libraries from plugins/lib so plugin JARs can load dependencies.
            File libDir = new File(pluginsDir, "lib");
            // A missing plugins/lib folder makes listFiles return null, which is counted as zero
            // support JARs.
            File[] libJars = libDir.listFiles(new FilenameFilter() {
                @Override public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".jar");
                }
            });
            int libCount = (libJars != null) ? libJars.length : 0;
            // Plugin JARs come first and support JARs after them. For example, 3 plugin JARs and 2
            // lib JARs give 5 URLs, with the libs at index 3 and 4. Classes are looked up in this
            // order.
            URL[] urls = new URL[jars.length + libCount];
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
                LOG.info("  JAR: " + jars[i].getName());
            }
            for (int i = 0; i < libCount; i++) {
                urls[jars.length + i] = libJars[i].toURI().toURL();
            }
            if (libCount > 0) LOG.info("  plugins/lib: " + libCount + " support JAR(s)");

            // One loader serves all plugin and support JARs, so plugins can share classes from
            // plugins/lib. Its parent is the host's loader, so the plugin API types match the
            // host's.
            URLClassLoader pluginClassLoader = new URLClassLoader(urls,
                    PluginLoader.class.getClassLoader());

            ServiceLoader<QUPPlugin> loader = ServiceLoader.load(QUPPlugin.class, pluginClassLoader);

            Iterator<QUPPlugin> it = loader.iterator();
            while (true) {
                final QUPPlugin plugin;
                try {
                    // A provider whose class is missing or will not link is skipped, and the
                    // iterator goes on to the next one.
                    if (!it.hasNext()) break;
                    plugin = it.next();
                } catch (ServiceConfigurationError | LinkageError e) {
                    LOG.log(Level.SEVERE, "Failed to load a plugin provider", e);
                    continue;
                }
                try {
                    String id = plugin.getId();
                    String name = plugin.getName();
                    String version = plugin.getVersion();

                    // A disabled plugin has still been constructed by ServiceLoader and asked for
                    // its id, name and version. Only init() is skipped, so it costs nothing at
                    // runtime.
                    boolean enabled = !disabledPluginIds.contains(id);
                    // Every discovered plugin is recorded, including disabled ones, so the manager
                    // panel can offer to re-enable it.
                    discovered.add(new PluginDescriptor(id, name, version, enabled));
                    if (!enabled) {
                        LOG.info("Plugin disabled (skipped): " + name + " (" + id + ")");
                        continue;
                    }

                    LOG.info("Loading plugin: " + name + " v" + version + " (" + id + ")");

                    PluginContextImpl ctx = new PluginContextImpl(id);
                    // The context is registered before init() so the plugin can use it during
                    // init. If init throws, the context stays in contexts but the plugin never
                    // reaches loadedPlugins.
                    contexts.put(id, ctx);

                    plugin.init(ctx);
                    // Only plugins whose init() returned normally are added here. Every query
                    // helper and notifier below sees just this list, in load order.
                    loadedPlugins.add(plugin);

                    final JPanel configPanel = plugin.getConfigPanel();
                    if (configPanel != null) {
                        // Swing components are only touched on the event thread. If Main.configWindow is
                        // still null when this runs, the plugin's pane is not added.
                        SwingUtilities.invokeLater(() -> {
                            if (Main.configWindow != null) {
                                Main.configWindow.addPane("Plugins", name, configPanel);
                            }
                        });
                    }

                    LOG.info("Plugin loaded: " + name + " v" + version + " by " + plugin.getAuthor());

                } catch (Exception | LinkageError e) {
                    // A LinkageError is a plugin that lacks a class it needs.
                    LOG.log(Level.SEVERE, "Failed to load plugin: " + plugin.getClass().getName(), e);
                }
            }

            LOG.info(loadedPlugins.size() + " plugin(s) loaded successfully");

            // Add the enable/disable manager as the "Plugins" section pane.
            SwingUtilities.invokeLater(() -> {
                if (Main.configWindow != null) Main.configWindow.setSectionPane("Plugins", buildManagerPanel());
            });

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Plugin loading failed", e);
        }
    }

    // ── plugin enable/disable persistence ───────────────────────────
    private static final String DISABLED_FILE = "data/config/disabled_plugins.txt";
    // legacy location — read when the current file doesn't exist yet
    private static File disabledFile() { return Main.appFile(DISABLED_FILE); }
    private static File legacyDisabledFile() { return new File(Main.appFile(PLUGINS_DIR), "disabled_plugins.txt"); }

    private static java.util.Set<String> loadDisabledIds() {
        // Mutable set: ids are removed again when a plugin is re-enabled.
        java.util.Set<String> s = new java.util.LinkedHashSet<String>();
        File f = disabledFile();
        // The legacy file is read only while the current file is missing. Saving always writes the
        // current location, so after the first toggle the legacy file is ignored.
        if (!f.exists() && legacyDisabledFile().exists()) f = legacyDisabledFile();
        try {
            if (f.exists()) {
                for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
                    line = line.trim();
                    // Ids are trimmed, and blank lines and lines starting with # are ignored.
                    if (!line.isEmpty() && !line.startsWith("#")) s.add(line);
                }
            }
        } catch (Exception e) {
            // an unreadable disabled-file must never block startup
            LOG.warning("loadDisabledIds failed: " + e.getMessage());
        }
        return s;
    }

    /**
     * Persists the disabled-plugin set. A failed write is logged; the change then
     * only lasts for this session.
     */
    private static void saveDisabledIds() {
        File f = disabledFile();
        try {
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            // The whole file is rewritten with one id per line, in the order the ids were first
            // disabled.
            java.nio.file.Files.write(f.toPath(), new ArrayList<String>(disabledPluginIds));
        } catch (Exception e) {
            LOG.severe("saveDisabledIds failed for " + f + ": " + e
                    + " — plugin enable/disable will not survive a restart");
        }
    }

    /** Build the Plugin Manager panel: an enable/disable checkbox per plugin. */
    private static JPanel buildManagerPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel title = new JLabel("Manage Plugins");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(title);

        JLabel note = new JLabel("Enable or disable plugins. Changes take effect after restarting QUP.");
        note.setForeground(Color.GRAY);
        note.setFont(note.getFont().deriveFont(11f));
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(note);
        p.add(Box.createVerticalStrut(10));

        if (discovered.isEmpty()) {
            JLabel none = new JLabel("No plugins found.");
            none.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(none);
        }
        for (final PluginDescriptor d : discovered) {
            final JCheckBox cb = new JCheckBox(d.name + "   (v" + d.version + ")", d.enabled);
            cb.setToolTipText(d.id);
            cb.setAlignmentX(Component.LEFT_ALIGNMENT);
            // A toggle only updates and persists the disabled set. Loaded plugins keep running
            // until restart, as the note above tells the user.
            cb.addActionListener(e -> {
                if (cb.isSelected()) disabledPluginIds.remove(d.id);
                else disabledPluginIds.add(d.id);
                d.enabled = cb.isSelected();
                saveDisabledIds();
            });
            p.add(cb);
        }

        // Background visualization (single selection) among the loaded visualization plugins.
        addVisualizationSelector(p);
        return p;
    }

    /** Add the "Background Visualization" radio list (None + each VisualizationPlugin). */
    private static void addVisualizationSelector(JPanel p) {
        java.util.List<VisualizationPlugin> vizzes = getVisualizationPlugins();
        if (vizzes.isEmpty()) return;

        p.add(Box.createVerticalStrut(16));
        JLabel vt = new JLabel("Background Visualization");
        vt.setFont(vt.getFont().deriveFont(Font.BOLD, 13f));
        vt.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(vt);
        JLabel vn = new JLabel("Drawn behind the lyrics. Only one can be active at a time.");
        vn.setForeground(Color.GRAY);
        vn.setFont(vn.getFont().deriveFont(11f));
        vn.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(vn);
        p.add(Box.createVerticalStrut(6));

        ButtonGroup grp = new ButtonGroup();
        // Read once when the panel is built. The selected radio button does not follow changes
        // made elsewhere afterwards.
        final String active = getActiveVisualizationId();

        // The empty id means no visualization, so plain lyrics are shown.
        JRadioButton none = new JRadioButton("None — plain lyrics", active.isEmpty());
        none.setAlignmentX(Component.LEFT_ALIGNMENT);
        none.addActionListener(e -> setActiveVisualization(""));
        grp.add(none);
        p.add(none);

        for (final VisualizationPlugin v : vizzes) {
            final String id = v.getId();
            JRadioButton rb = new JRadioButton(v.getName(), id.equals(active));
            rb.setToolTipText(v.getDescription());
            rb.setAlignmentX(Component.LEFT_ALIGNMENT);
            rb.addActionListener(e -> setActiveVisualization(id));
            grp.add(rb);
            p.add(rb);
        }
    }

    /**
     * Gives every loaded plugin a chance to persist its settings once the config
     * panel is closed. A failing plugin is logged and skipped.
     */
    public static void notifyConfigPanelClosed() {
        for (QUPPlugin p : loadedPlugins) {
            try { p.onConfigPanelClosed(); }
            catch (Throwable t) { LOG.log(Level.WARNING, "Plugin config-close save failed: " + p.getName(), t); }
        }
    }

    /**
     * Shutdown all plugins cleanly.
     * Each plugin's shutdown() is run on a dedicated daemon thread and joined with
     * a 3-second timeout so a hanging plugin cannot prevent JVM exit.
     */
    private static final long PLUGIN_SHUTDOWN_TIMEOUT_MS = 3000L;

    public static void shutdownPlugins() {
        // Settings are saved before any plugin is shut down, so a plugin can still persist while
        // fully running.
        notifyConfigPanelClosed();
        for (final QUPPlugin plugin : loadedPlugins) {
            Thread t = new Thread(() -> {
                try {
                    plugin.shutdown();
                    LOG.info("Plugin shutdown: " + plugin.getName());
                } catch (Throwable t2) {
                    LOG.log(Level.WARNING, "Plugin shutdown error: " + plugin.getName(), t2);
                }
            }, "plugin-shutdown-" + safeId(plugin));
            // Plugins shut down one after another in load order, each waited on for up to 3
            // seconds. Four hanging plugins therefore delay exit by about 12 s. The daemon flag
            // keeps an abandoned thread from holding the JVM open.
            t.setDaemon(true);
            t.start();
            try {
                t.join(PLUGIN_SHUTDOWN_TIMEOUT_MS);
                if (t.isAlive()) {
                    LOG.warning("Plugin shutdown timed out, abandoning: " + plugin.getName());
                }
            } catch (InterruptedException ie) {
                // The interrupt flag is restored for the caller. Plugins after this one then get
                // no shutdown call, but the registries below are still cleared.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Library menus, the discovered list and visualization listeners are not cleared here.
        loadedPlugins.clear();
        contexts.clear();
        catalogRegistry.clear();
        kioskTabs.clear();
        // Release any audio taps still attached.
        AudioTapRegistry.clear();
    }

    static void registerCatalog(String pluginId, List<CatalogEntry> entries) {
        // The list is copied, so later changes to the caller's list are not seen. A second
        // registration from the same plugin replaces its earlier catalog.
        catalogRegistry.put(pluginId, new ArrayList<CatalogEntry>(entries));
    }

    static void clearCatalog(String pluginId) {
        catalogRegistry.remove(pluginId);
    }

    public static List<CatalogEntry> getAllCatalogEntries() {
        List<CatalogEntry> all = new ArrayList<CatalogEntry>();
        for (List<CatalogEntry> entries : catalogRegistry.values()) {
            all.addAll(entries);
        }
        return all;
    }

    public static List<CatalogEntry> searchCatalogs(String query) {
        // A null or blank query returns every catalog entry.
        if (query == null || query.trim().isEmpty()) return getAllCatalogEntries();
        // Every whitespace-separated token must appear, in any case, somewhere in artist, title or
        // song id. For example, "queen rhapsody" matches an entry whose artist holds "Queen" and
        // whose title holds "Rhapsody". Result order across plugins follows ConcurrentHashMap
        // iteration, which is unspecified.
        String[] tokens = query.toLowerCase().split("\\s+");
        List<CatalogEntry> results = new ArrayList<CatalogEntry>();
        for (List<CatalogEntry> entries : catalogRegistry.values()) {
            for (CatalogEntry entry : entries) {
                boolean allMatch = true;
                String searchable = (entry.getArtist() + " " + entry.getTitle() + " " + entry.getSongId()).toLowerCase();
                for (String token : tokens) {
                    if (!searchable.contains(token)) { allMatch = false; break; }
                }
                if (allMatch) results.add(entry);
            }
        }
        return results;
    }

    // ── Kiosk tab registry ──────────────────────────────────────────────────

    /**
     * Register a tab panel to appear on the kiosk/performer panel.
     *
     * @param pluginId The ID of the plugin registering the tab
     * @param title    Tab label
     * @param panel    The JPanel to display in the tab
     */
    static void registerKioskTab(String pluginId, String title, JPanel panel) {
        // Keyed by plugin id, so each plugin has at most one kiosk tab and registering again
        // replaces it.
        kioskTabs.put(pluginId, new KioskTabEntry(title, panel));
    }

    /**
     * Returns all registered kiosk/performer tab panels.
     */
    public static Map<String, KioskTabEntry> getKioskTabs() {
        // A read-only live view: tabs registered later show up in it.
        return Collections.unmodifiableMap(kioskTabs);
    }

    /** Simple holder for a kiosk tab entry. */
    public static class KioskTabEntry {
        public final String title;
        public final JPanel panel;
        public KioskTabEntry(String title, JPanel panel) {
            this.title = title;
            this.panel = panel;
        }
    }

    // ── Library context-menu registry ───────────────────────────────────────────

    /**
     * Register a plugin menu for song rows on the Media Library surfaces
     * named by {@code target}. Ignored when target or provider is null.
     */
    public static void registerLibraryMenu(String pluginId, LibraryTarget target, LibraryMenuProvider provider) {
        if (target == null || provider == null) return;
        libraryMenus.add(new LibraryMenuRegistration(pluginId, target, provider));
    }

    /** All providers registered for the given surface (or for BOTH). */
    public static List<LibraryMenuProvider> getLibraryMenuProviders(LibraryTarget which) {
        return getLibraryMenuProviders(which, null, false);
    }
    public static List<LibraryMenuProvider> getLibraryMenuProviders(LibraryTarget which, String pluginId, boolean matching) {
        List<LibraryMenuProvider> out = new ArrayList<LibraryMenuProvider>();
        // Iterates a copy-on-write snapshot, so registrations made meanwhile do not disturb the
        // loop.
        for (LibraryMenuRegistration r : libraryMenus) {
            // BOTH registrations appear on either surface. With a null pluginId, all providers
            // match. Otherwise matching=true keeps only that plugin's providers, and
            // matching=false keeps everyone else's.
            if ((r.target == which || r.target == LibraryTarget.BOTH)
                    && (pluginId == null || pluginId.equals(r.pluginId) == matching))
                out.add(r.provider);
        }
        return out;
    }

    // ── Query helpers ───────────────────────────────────────────────────────

    public static List<QUPPlugin> getLoadedPlugins() {
        // A read-only live view of the loaded list, not a copy.
        return Collections.unmodifiableList(loadedPlugins);
    }

    public static QUPPlugin getPlugin(String pluginId) {
        for (QUPPlugin p : loadedPlugins) {
            // Returns the first plugin with that id, or null if none matches.
            if (p.getId().equals(pluginId)) return p;
        }
        return null;
    }

    public static List<SongStorePlugin> getSongStorePlugins() {
        List<SongStorePlugin> stores = new ArrayList<SongStorePlugin>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof SongStorePlugin) {
                stores.add((SongStorePlugin) p);
            }
        }
        return stores;
    }

    public static List<PlaybackListenerPlugin> getPlaybackListeners() {
        List<PlaybackListenerPlugin> listeners = new ArrayList<PlaybackListenerPlugin>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof PlaybackListenerPlugin) {
                listeners.add((PlaybackListenerPlugin) p);
            }
        }
        return listeners;
    }

    // ── Visualization plugins → a pane leaf under the "Backgrounds" section ──

    /**
     * Add a leaf for each visualization plugin under the media tree's
     * "Backgrounds" section, hosting a VisualizationPane for that plugin.
     * Requires the MediaLibraryWindow to exist; otherwise logs and returns.
     */
    public static void registerVisualizationPanes() {
        MediaLibraryWindow ml = Main.mediaLibrary;
        if (ml == null) { LOG.warning("registerVisualizationPanes: Media Library not ready"); return; }
        for (final VisualizationPlugin viz : getVisualizationPlugins()) {
            try {
                // Caught per plugin, so one failing pane does not stop the remaining Backgrounds
                // leaves.
                ml.addPluginNode(viz.getName(), new VisualizationPane(viz), null, "Backgrounds");
                LOG.info("Backgrounds leaf added: " + viz.getName());
            } catch (Throwable t) {
                LOG.warning("Could not add Backgrounds leaf for " + viz.getName() + ": " + t);
            }
        }
    }

    // ── Background-visualization selection (ONE active at a time) ────────

    /** persisted id of the active visualization plugin ("" = none → plain lyrics). */
    private static File activeVisualizationFile() { return Main.appFile("data/config/active_visualization.txt"); }

    public static List<VisualizationPlugin> getVisualizationPlugins() {
        List<VisualizationPlugin> out = new ArrayList<VisualizationPlugin>();
        for (QUPPlugin p : loadedPlugins)
            if (p instanceof VisualizationPlugin) out.add((VisualizationPlugin) p);
        return out;
    }

    /** The currently-selected background visualization plugin (loaded and matching the
     *  persisted id), or null for plain lyrics. */
    public static VisualizationPlugin getActiveVisualization() {
        String id = getActiveVisualizationId();
        if (id == null || id.isEmpty()) return null;
        for (VisualizationPlugin v : getVisualizationPlugins())
            if (id.equals(v.getId())) return v;
        return null;
    }

    public static String getActiveVisualizationId() {
        try {
            File f = activeVisualizationFile();
            // no saved choice yet: default to the first loaded visualization plugin
            if (!f.exists()) {
                List<VisualizationPlugin> v = getVisualizationPlugins();
                return v.isEmpty() ? "" : v.get(0).getId();
            }
            for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
                line = line.trim();
                // The first line that is not blank and not a # comment is the active id.
                if (!line.isEmpty() && !line.startsWith("#")) return line;
            }
        } catch (Exception e) { LOG.warning("reading active visualization failed: " + e.getMessage()); }
        // Returned when the file has no usable line or cannot be read, which means none.
        return "";
    }

    /** Listeners notified when the active visualization changes (so open screens repaint). */
    private static final java.util.List<java.util.function.Consumer<VisualizationPlugin>>
            activeVizListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * A null listener is ignored.
     */
    public static void addActiveVisualizationListener(java.util.function.Consumer<VisualizationPlugin> l) { if (l != null) activeVizListeners.add(l); }

    public static void setActiveVisualization(String pluginId) {
        String prev = getActiveVisualizationId();
        // A null id is treated as "". The comparison is against the effective id, so picking the
        // default plugin while no file exists writes nothing.
        if (prev.equals(pluginId == null ? "" : pluginId)) return;
        File f = activeVisualizationFile();
        try {
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), java.util.Collections.singletonList(pluginId == null ? "" : pluginId));
        } catch (Exception e) { LOG.severe("saving active visualization failed for " + f + ": " + e); }
        // Tell listeners right away so open visualization panes follow the new choice.
        VisualizationPlugin now = getActiveVisualization();
        for (java.util.function.Consumer<VisualizationPlugin> l : activeVizListeners) {
            // A failing listener is logged and does not stop the others.
            try { l.accept(now); } catch (Throwable t) { LOG.warning("active-visualization listener failed: " + t); }
        }
    }

    // ── DSP / Playback-source plugins ───────────────────────────────────

    /** All loaded DSP processors. */
    public static List<AudioDspPlugin> getAudioDspPlugins() {
        List<AudioDspPlugin> out = new ArrayList<AudioDspPlugin>();
        for (QUPPlugin p : loadedPlugins)
            if (p instanceof AudioDspPlugin) out.add((AudioDspPlugin) p);
        return out;
    }

    /** All loaded playback-source plugins. */
    public static List<PlaybackSourcePlugin> getPlaybackSourcePlugins() {
        List<PlaybackSourcePlugin> out = new ArrayList<PlaybackSourcePlugin>();
        for (QUPPlugin p : loadedPlugins)
            if (p instanceof PlaybackSourcePlugin) out.add((PlaybackSourcePlugin) p);
        return out;
    }

    /**
     * Find the plugin (if any) that can play the given file. Returns null when no
     * plugin claims the file. First match wins (order = load order).
     */
    public static PlaybackSourcePlugin resolveSource(File file) {
        if (file == null) return null;
        String name = file.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        // The extension keeps its dot and is lowercased, for example "Song.MP4" gives ".mp4". A
        // name without a dot gives "". It is matched exactly against the plugin's set, which is
        // not lowercased here.
        String ext = dot >= 0 ? name.substring(dot) : "";
        for (PlaybackSourcePlugin sp : getPlaybackSourcePlugins()) {
            // Isolation: a plugin that throws is skipped so the remaining plugins
            // are still offered the file.
            try {
                Set<String> exts = sp.supportedExtensions();
                // canPlay() is asked only after the extension matches. The first plugin in load
                // order that accepts the file wins.
                if (exts != null && exts.contains(ext) && sp.canPlay(file)) return sp;
            } catch (Throwable t) {
                LOG.warning("resolveSource: plugin " + safeId(sp) + " threw: " + t.getMessage());
            }
        }
        return null;
    }

    /** Crash-safe plugin id for log lines. */
    private static String safeId(QUPPlugin p) {
        // Falls back to the class name when getId() itself throws.
        try { return p.getId(); } catch (Throwable t) { return p.getClass().getName(); }
    }

    /** Union of the playback-source plugins' claimed extensions (lowercased). */
    public static Set<String> getPlaybackSourceExtensions() {
        Set<String> out = new java.util.HashSet<String>();
        for (PlaybackSourcePlugin sp : getPlaybackSourcePlugins()) {
            try {
                Set<String> exts = sp.supportedExtensions();
                // Null sets and null entries are skipped, and each extension is lowercased. A
                // plugin that throws is left out of the union.
                if (exts != null) for (String x : exts) if (x != null) out.add(x.toLowerCase());
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /** True iff a playback-source plugin claims this file's extension (no real I/O —
     *  just the extension). */
    public static boolean isPluginSourceExtension(File file) {
        if (file == null) return false;
        String n = file.getName().toLowerCase();
        int dot = n.lastIndexOf('.');
        // Only the last extension counts, for example "a.tar.gz" checks ".gz". Unlike
        // resolveSource, no plugin's canPlay is asked.
        return dot >= 0 && getPlaybackSourceExtensions().contains(n.substring(dot));
    }

    /** Gets all loaded filler/auto-DJ plugins. */
    public static List<FillerPlugin> getFillerPlugins() {
        List<FillerPlugin> fillers = new ArrayList<FillerPlugin>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof FillerPlugin) fillers.add((FillerPlugin) p);
        }
        return fillers;
    }
    
    /** Returns the active filler plugin, or null if none is active. */
    public static FillerPlugin getActiveFillerPlugin() {
        for (FillerPlugin fp : getFillerPlugins()) {
            // The first filler plugin in load order that reports itself active is used.
            if (fp.isActiveFillerSource()) return fp;
        }
        return null;
    }
    
    // ── Notification dispatchers ────────────────────────────────────────────

    /** Notify the active filler plugins that the filler playlist is low. */
    public static void notifyFillerPlaylistLow(int remainingSongs) {
        for (FillerPlugin p : getFillerPlugins()) {
            // Only active filler sources are asked to refill. onFillerSongEnded below goes to
            // every filler plugin.
            if (!p.isActiveFillerSource()) continue;
            try {
                p.onFillerPlaylistLow(remainingSongs);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onFillerPlaylistLow error: " + e.getMessage());
            }
        }
    }

    /** Notify all plugins that a filler song has ended. */
    public static void notifyFillerSongEnded(SongInfo song) {
        for (FillerPlugin p : getFillerPlugins()) {
            try {
                p.onFillerSongEnded(song);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onFillerSongEnded error: " + e.getMessage());
            }
        }
    }
    
    /** Notify all interested plugins that a song has started. */
    public static void notifySongStarted(PlaybackEvent event) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onSongStarted(event);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onSongStarted error: " + e.getMessage());
            }
        }
    }

    /** Notify listening plugins that the current song has ended. */
    public static void notifySongEnded() {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onSongEnded();
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onSongEnded error: " + e.getMessage());
            }
        }
    }

    /** Notify plugins that the next song will play shortly. */
    public static void notifyNextSongPrefetch(PlaybackEvent event) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onNextSongPrefetch(event);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onNextSongPrefetch error: " + e.getMessage());
            }
        }
    }

    /** Advise listening plugins of the upcoming songs so they can stage media in advance. */
    public static void notifyQueuePrefetch(List<PlaybackEvent> upcoming) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onQueuePrefetch(upcoming);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onQueuePrefetch error: " + e.getMessage());
            }
        }
    }

    /** True iff some loaded video-provider plugin wants the video to start together
     *  with the audio. */
    public static boolean videoStartsWithAudio() {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            // Only video providers are asked. One that says yes is enough.
            if (!p.isVideoProvider()) continue;
            try { if (p.startVideoWithAudio()) return true; }
            catch (Exception e) { LOG.warning("Plugin " + p.getName() + " startVideoWithAudio error: " + e.getMessage()); }
        }
        return false;
    }

    /** Background video dim level from the first video-provider plugin that
     *  returns a valid (non-NaN) value, clamped to 0..1; 0.5 default if none. */
    public static float getVideoDimLevel() {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            if (!p.isVideoProvider()) continue;
            try {
                float d = p.getVideoDimLevel();
                // A NaN value passes the question to the next provider. Other values are clamped,
                // so 1.4 gives 1.0 and -0.2 gives 0.0.
                if (!Float.isNaN(d))
                    return Math.max(0f, Math.min(1f, d));
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " getVideoDimLevel error: " + e.getMessage());
            }
        }
        // Used when no video provider returns a usable value.
        return 0.5f;
    }

    /** The existing background video a video-provider plugin supplies for the given
     *  song, or null if none does. */
    public static File getVideoForSong(String songHash) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            if (!p.isVideoProvider()) continue;
            try {
                File f = p.getVideoForSong(songHash);
                // A returned file that does not exist on disk is ignored and the next provider is
                // asked.
                if (f != null && f.exists()) return f;
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " getVideoForSong error: " + e.getMessage());
            }
        }
        return null;
    }
}
