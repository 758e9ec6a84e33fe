package DrabeRel.Dj;

import DrabeRel.Plugin.PluginLoader;

import com.qupkaraoke.plugin.LibraryMenuProvider;
import com.qupkaraoke.plugin.LibraryTarget;
import com.qupkaraoke.plugin.SongInfo;

import java.io.File;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * "Queue to Deck A / Deck B" and "Auto DJ Crate" in the library's right-click
 * menu.
 *
 * <p>Uses {@link PluginLoader#registerLibraryMenu}. Both the karaoke and the
 * filler library are registered, because a filler is as queueable as a song.
 */
public final class DeckLibraryMenu {

    private DeckLibraryMenu() {
    }

    private static boolean installed = false;

    /**
     * Synchronized with a flag, so a second install does nothing. The flag is set before
     * registering, so a registration that throws is not retried.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        // Each target gets its own provider instance.
        for (LibraryTarget target : new LibraryTarget[]{LibraryTarget.KARAOKE, LibraryTarget.FILLER}) {
            PluginLoader.registerLibraryMenu("com.qupkaraoke.dj", target, provider());
        }
        System.out.println("[DeckLibraryMenu] Queue to Deck A/B registered");
    }

    private static LibraryMenuProvider provider() {
        // The selection is captured when the menu is built. Every action acts on that list.
        return selected -> {
            JMenu menu = new JMenu("Queue to Deck");
            menu.add(deckItem("Deck A", Deck.Id.A, selected));
            menu.add(deckItem("Deck B", Deck.Id.B, selected));
            // The crate sits next to the decks, below a separator.
            menu.addSeparator();
            menu.add(crateItem(selected));
            // With a null or empty selection the items are still built, but the whole submenu is
            // disabled.
            menu.setEnabled(selected != null && !selected.isEmpty());
            return menu;
        };
    }

    private static JMenuItem deckItem(String label, Deck.Id id, List<SongInfo> selected) {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(e -> queue(id, selected));
        return item;
    }

    private static JMenuItem crateItem(List<SongInfo> selected) {
        JMenuItem item = new JMenuItem("Auto DJ Crate");
        item.addActionListener(e -> queueToCrate(selected));
        return item;
    }

    /** Add the selection to the crate. Returns the number of sources added. */
    static int queueToCrate(List<SongInfo> selected) {
        DeckMixer mix = DeckMixer.get();
        // A mixer that has not been created yet queues nothing.
        if (mix == null || selected == null) {
            return 0;
        }
        int queued = 0;
        for (SongInfo s : selected) {
            if (s == null) {
                continue;
            }
            String path = resolvePath(s);
            if (path == null || path.trim().isEmpty()) {
                continue;
            }
            // An .m3u row is expanded into its entries instead of entering the
            // crate as a single "song".
            if (path.toLowerCase().endsWith(".m3u") || path.toLowerCase().endsWith(".m3u8")) {
                queued += mix.autoDj().crate().addM3u(new java.io.File(path));
                continue;
            }
            mix.autoDj().crate().add(path);
            queued++;
        }
        System.out.println("[DeckLibraryMenu] queued " + queued + " to the Auto DJ crate");
        return queued;
    }

    /**
     * The filesystem path for a row, if it has one.
     *
     * <p>For filler rows the hash field carries the path, so it wins when it is
     * present. Otherwise the path is used, joined with the filename when it
     * names a directory, and the bare filename is the last resort.
     */
    static String resolvePath(SongInfo s) {
        if (s == null) {
            return null;
        }
        String path = s.getPath();
        String name = s.getFilename();

        // For a filler row, a non-blank hash is returned even when a path is also present.
        if (s.isFiller()) {
            String exact = s.getHash();
            if (exact != null && !exact.trim().isEmpty()) {
                return exact;
            }
        }
        if (path != null && !path.trim().isEmpty()) {
            // Path is the file ONLY when it is a file. When it is the parent
            // directory, join it with the filename.
            File pf = new File(path);
            if (pf.isFile()) {
                return path;
            }
            if (pf.isDirectory() && name != null && !name.trim().isEmpty()) {
                return new File(pf, name).getPath();
            }
            // A path that is neither an existing file nor a directory is returned unchanged. So is
            // a directory without a usable filename.
            return path;
        }
        // Last resort: the bare filename.
        return name;
    }

    /** Returns the number of sources actually queued. */
    static int queue(Deck.Id id, List<SongInfo> selected) {
        DeckMixer mix = DeckMixer.get();
        if (mix == null || selected == null) {
            return 0;
        }
        int queued = 0;
        for (SongInfo s : selected) {
            if (s == null) {
                continue;
            }
            String path = resolvePath(s);
            if (path == null || path.trim().isEmpty()) {
                continue;
            }
            // Paths that do not open are not filtered here. They are skipped later by loadNext.
            mix.enqueue(id, path);
            queued++;
        }
        return queued;
    }
}
