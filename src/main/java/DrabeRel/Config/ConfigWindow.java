package DrabeRel.Config;

import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.AppIcon;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The settings window: a tree of sections on the left, each section holding named panes, and the
 * selected pane on the right. A section with its own pane ({@link #setSectionPane}) shows it when
 * selected; one without shows its first pane. Hidden until the app menu's "Settings" opens it;
 * closing it hides it and lets the plugins save their settings.
 */
public class ConfigWindow extends JFrame {

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Settings");
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    private final JTree tree = new JTree(model);
    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    /** Card name and shown component of each node that has a pane. */
    private final Map<DefaultMutableTreeNode, String> cardNames = new HashMap<>();
    private final Map<DefaultMutableTreeNode, Component> cardViews = new HashMap<>();

    public ConfigWindow() {
        super("Settings");
        SkinTheme t = SkinTheme.get();
        setIconImages(AppIcon.images());
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { PluginLoader.notifyConfigPanelClosed(); }
        });

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setBackground(t.panelBgDark);
        DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
        r.setBackgroundNonSelectionColor(t.panelBgDark);
        r.setBackgroundSelectionColor(t.accentMid);
        r.setTextNonSelectionColor(t.textPrimary);
        r.setTextSelectionColor(t.textActive);
        r.setBorderSelectionColor(t.accentMid);
        r.setLeafIcon(null);
        r.setOpenIcon(null);
        r.setClosedIcon(null);
        tree.setCellRenderer(r);
        tree.addTreeSelectionListener(e -> showSelected());

        JPanel blank = new JPanel();
        blank.setBackground(t.panelBg);
        content.add(blank, "");
        JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setBorder(BorderFactory.createEmptyBorder());
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, content);
        split.setDividerLocation(180);
        split.setBorder(BorderFactory.createEmptyBorder());
        split.setBackground(t.panelBg);
        setContentPane(split);
        setSize(1240, 720);
        setLocationRelativeTo(null);

        addPane("Audio", "Mic Effects", new MicStripsConfigPane());
        tree.setSelectionRow(0);
    }

    /** Adds {@code pane} as {@code name} under {@code section} (made when missing). */
    public void addPane(String section, String name, JPanel pane) {
        DefaultMutableTreeNode s = section(section);
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(name);
        model.insertNodeInto(n, s, s.getChildCount());
        setCard(n, pane);
        tree.expandPath(new TreePath(s.getPath()));
    }

    /** Sets the pane shown when {@code section} itself is selected (replacing any earlier one). */
    public void setSectionPane(String section, JPanel pane) {
        setCard(section(section), pane);
        showSelected();
    }

    private DefaultMutableTreeNode section(String name) {
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode) root.getChildAt(i);
            if (name.equals(c.getUserObject())) return c;
        }
        DefaultMutableTreeNode s = new DefaultMutableTreeNode(name);
        model.insertNodeInto(s, root, root.getChildCount());
        return s;
    }

    private void setCard(DefaultMutableTreeNode node, JPanel pane) {
        Component old = cardViews.remove(node);
        if (old != null) content.remove(old);
        String card = "card" + System.identityHashCode(pane);
        cardNames.put(node, card);
        cardViews.put(node, pane);
        content.add(pane, card);
        content.revalidate();
    }

    private void showSelected() {
        Object o = tree.getLastSelectedPathComponent();
        DefaultMutableTreeNode n = o instanceof DefaultMutableTreeNode d ? d : null;
        if (n != null && !cardNames.containsKey(n) && n.getChildCount() > 0)
            n = (DefaultMutableTreeNode) n.getChildAt(0);
        cards.show(content, n != null && cardNames.containsKey(n) ? cardNames.get(n) : "");
    }
}
