/*
 * Shows one VisualizationPlugin's name, description and whether it is the active background. The
 * button asks PluginLoader to activate this plugin by its id. A listener registered with
 * PluginLoader reruns showState on the Swing event thread whenever the active visualization
 * changes, so the label and the button follow changes made from anywhere.
 */
package DrabeRel.MusicVideo;

import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Skin.SkinTheme;

import com.qupkaraoke.plugin.VisualizationPlugin;

import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * A background visualization's pane under Backgrounds in the Media Library: its name and
 * description, whether it is the active background, and a button that makes it so.
 */
public class VisualizationPane extends JPanel {

    private final VisualizationPlugin plugin;
    private final JLabel state = new JLabel();
    private final JButton use = new JButton("Use as Background");

    public VisualizationPane(VisualizationPlugin p) {
        super(new MigLayout("insets 14, gap 8, wrap 1", "[grow,fill]", ""));
        this.plugin = p;
        SkinTheme t = SkinTheme.get();
        setBackground(t.panelBg);

        JLabel name = new JLabel(p.getName());
        name.setFont(name.getFont().deriveFont(Font.BOLD, 16f));
        name.setForeground(t.textPrimary);
        add(name);

        JTextArea desc = new JTextArea(p.getDescription());
        desc.setEditable(false);
        desc.setLineWrap(true);
        desc.setWrapStyleWord(true);
        desc.setOpaque(false);
        desc.setForeground(t.textDim);
        add(desc);

        add(state);
        use.addActionListener(e -> PluginLoader.setActiveVisualization(plugin.getId()));
        add(use, "growx 0");

        // Sets the label and button from the current state before the listener reports any change.
        showState(PluginLoader.getActiveVisualization());
        PluginLoader.addActiveVisualizationListener(now -> SwingUtilities.invokeLater(() -> showState(now)));
    }

    private void showState(VisualizationPlugin active) {
        // Compares by reference against this pane's plugin. The button is disabled while this
        // plugin is active.
        boolean on = active == plugin;
        SkinTheme t = SkinTheme.get();
        state.setText(on ? "Active background on the DJ display" : "Not active");
        state.setForeground(on ? t.textActive : t.textDim);
        use.setEnabled(!on);
    }
}
