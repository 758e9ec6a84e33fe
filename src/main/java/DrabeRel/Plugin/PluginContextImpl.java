/*
 * Forwards a plugin's registration calls to static registries. Catalog, kiosk-tab and library-menu
 * calls go to PluginLoader along with the stored plugin id. Audio taps go to AudioTapRegistry,
 * which keeps no id.
 */
package DrabeRel.Plugin;

import com.qupkaraoke.plugin.CatalogEntry;
import com.qupkaraoke.plugin.LibraryMenuProvider;
import com.qupkaraoke.plugin.LibraryTarget;
import com.qupkaraoke.plugin.PluginContext;

import java.util.List;
import java.util.function.ObjIntConsumer;

import javax.swing.JPanel;

/** One plugin's context: every call reaches PluginLoader's registries under the plugin's id. */
public class PluginContextImpl implements PluginContext {

    /**
     * Set once at construction; every PluginLoader call made through this context carries it.
     */
    private final String pluginId;

    public PluginContextImpl(String pluginId) {
        this.pluginId = pluginId;
    }

    @Override public void registerCatalog(List<CatalogEntry> entries) {
        PluginLoader.registerCatalog(pluginId, entries);
    }

    @Override public void clearCatalog() {
        PluginLoader.clearCatalog(pluginId);
    }

    @Override public void registerKioskTab(String title, JPanel panel) {
        PluginLoader.registerKioskTab(pluginId, title, panel);
    }

    @Override public void registerLibraryMenu(LibraryTarget target, LibraryMenuProvider provider) {
        PluginLoader.registerLibraryMenu(pluginId, target, provider);
    }

    /**
     * The tap is stored without pluginId. AudioTapRegistry ignores a null tap, drops one that
     * throws, and its clear() detaches the taps of all plugins at once.
     */
    @Override public void addAudioTap(ObjIntConsumer<float[]> tap) {
        AudioTapRegistry.add(tap);
    }
}
