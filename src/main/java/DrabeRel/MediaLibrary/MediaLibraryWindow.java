/*
 * Builds a library browser frame: a JTree of section nodes on the left, and a CardLayout on the
 * right that shows the pane stored under the selected node's card key. Top-level sections use
 * their name as the key and plugin leaves use "section/leaf"; key() rebuilds that same string from
 * the tree, so both must stay in step. The two SongSection panes read their rows through
 * Main.mainWindow.dbm, once each time the frame is shown and again after files are added. Their
 * right-click menu is rebuilt on every opening from the providers PluginLoader returns for the
 * section's LibraryTarget.
 */
package DrabeRel.MediaLibrary;

import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.AppIcon;

import com.qupkaraoke.plugin.LibraryMenuProvider;
import com.qupkaraoke.plugin.LibraryTarget;
import com.qupkaraoke.plugin.SongInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * The Media Library: a section tree on the left (Karaoke, Filler, Backgrounds and any section a
 * plugin names), the selected node's pane on the right. Karaoke and Filler list the song rows of
 * MediaDatabase and FillerSQLDatabase; their right-click menu is built from the library menus
 * registered for that surface. Hidden until the app menu shows it.
 */
public class MediaLibraryWindow extends JFrame {

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Media");
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    private final JTree tree = new JTree(model);
    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    /**
     * Holds icons only for plugin leaves given a non-null icon. DefaultMutableTreeNode does not
     * override equals, so lookups match by node identity; any node not in the map keeps the
     * renderer's default icon.
     */
    private final Map<DefaultMutableTreeNode, Icon> icons = new HashMap<DefaultMutableTreeNode, Icon>();
    /**
     * Built during field initialization, before the constructor body runs, so both panes exist
     * when section() adds them as cards.
     */
    final SongSection karaoke = new SongSection(LibraryTarget.KARAOKE);
    final SongSection filler = new SongSection(LibraryTarget.FILLER);

    public MediaLibraryWindow() {
        super("Media Library");
        SkinTheme t = SkinTheme.get();
        setIconImages(AppIcon.images());
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        // The order of these calls sets the tree order: Karaoke, Filler, Backgrounds. Sections
        // that plugins create later are appended after them. The first node is kept so it can be
        // selected below.
        DefaultMutableTreeNode first = section("Karaoke", karaoke);
        section("Filler", filler);
        JLabel hint = new JLabel("Backgrounds drawn on the DJ display. Pick one in the tree.");
        hint.setForeground(t.textDim);
        JPanel bg = new JPanel(new MigLayout("insets 14"));
        bg.setBackground(t.panelBg);
        bg.add(hint);
        section("Backgrounds", bg);

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setBackground(t.panelBgDark);
        // The renderer component is reused for every row, so the colours and the icon are set
        // again on each call rather than once.
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override public Component getTreeCellRendererComponent(JTree tr, Object value, boolean sel,
                    boolean exp, boolean leaf, int row, boolean focus) {
                super.getTreeCellRendererComponent(tr, value, sel, exp, leaf, row, focus);
                setBackgroundNonSelectionColor(t.panelBgDark);
                setBackgroundSelectionColor(t.accentMid);
                setForeground(sel ? t.textActive : t.textPrimary);
                Icon icon = icons.get(value);
                if (icon != null) setIcon(icon);
                return this;
            }
        });
        // A cleared selection gives a null path, and the visible card then stays as it was. The
        // cast holds because every node inserted in this class is a DefaultMutableTreeNode.
        tree.addTreeSelectionListener(e -> {
            TreePath p = e.getNewLeadSelectionPath();
            if (p != null) cards.show(content, key((DefaultMutableTreeNode) p.getLastPathComponent()));
        });
        // Selecting the node after the listener is attached fires it, so the highlighted node and
        // the shown card agree from the start.
        tree.setSelectionPath(new TreePath(first.getPath()));

        JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setBorder(BorderFactory.createEmptyBorder());
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, content);
        split.setDividerLocation(200);
        split.setBorder(BorderFactory.createEmptyBorder());
        split.setBackground(t.panelBg);
        setContentPane(split);
        setSize(960, 600);
        setLocationRelativeTo(null);
    }

    /** The rows are read again each time the window is shown. */
    @Override public void setVisible(boolean b) {
        // Rows are reloaded before the frame appears, so it never shows stale rows. Hiding the
        // frame does not reload.
        if (b) {
            karaoke.reload();
            filler.reload();
        }
        super.setVisible(b);
    }

    /** Adds a leaf hosting the pane under the section (made when missing). */
    public void addPluginNode(String name, JComponent pane, Icon icon, String section) {
        // A section that does not exist yet is created with a blank pane, which becomes its card.
        // For example, addPluginNode("Spectrum", pane, null, "Backgrounds") finds the existing
        // Backgrounds node and adds the card "Backgrounds/Spectrum", which is exactly what key()
        // returns for that leaf.
        DefaultMutableTreeNode parent = sectionNode(section);
        if (parent == null) parent = section(section, emptyPane());
        DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(name);
        if (icon != null) icons.put(leaf, icon);
        content.add(pane, section + "/" + name);
        // Inserting through the model notifies the tree so the new leaf appears. Expanding the
        // parent keeps that leaf visible, because the root is hidden and only the handles show.
        model.insertNodeInto(leaf, parent, parent.getChildCount());
        tree.expandPath(new TreePath(parent.getPath()));
    }

    private DefaultMutableTreeNode section(String name, JComponent pane) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
        content.add(pane, name);
        model.insertNodeInto(node, root, root.getChildCount());
        return node;
    }

    /**
     * Does a linear scan of the top-level nodes only and returns the first whose name equals the
     * one given. It returns null when there is none, which addPluginNode treats as a signal to
     * create the section.
     */
    private DefaultMutableTreeNode sectionNode(String name) {
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) root.getChildAt(i);
            if (n.getUserObject().equals(name)) return n;
        }
        return null;
    }

    /**
     * Handles only two levels: a direct child of the root, or a leaf under a section. This matches
     * the keys passed to content.add in section() and addPluginNode().
     */
    private String key(DefaultMutableTreeNode n) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) n.getParent();
        return parent == root ? n.getUserObject().toString()
                : parent.getUserObject() + "/" + n.getUserObject();
    }

    private static JPanel emptyPane() {
        JPanel p = new JPanel();
        p.setBackground(SkinTheme.get().panelBg);
        return p;
    }

    /** One song list (Karaoke or Filler): the rows, an Add Files button, the right-click menu. */
    final class SongSection extends JPanel {
        final LibraryTarget target;
        final JTable table;
        private final JLabel status = new JLabel(" ");
        private List<SongInfo> rows = Collections.emptyList();
        /**
         * Reads the rows field on every call, so reload() only has to replace the list and fire a
         * data change for the table to repaint.
         */
        private final AbstractTableModel rowModel = new AbstractTableModel() {
            @Override public int getRowCount() { return rows.size(); }
            @Override public int getColumnCount() { return 2; }
            @Override public String getColumnName(int c) { return c == 0 ? "File" : "Location"; }
            @Override public Object getValueAt(int r, int c) {
                SongInfo s = rows.get(r);
                // A filler row carries its full path in the hash.
                return c == 0 ? s.getFilename() : (s.isFiller() ? s.getHash() : s.getPath());
            }
        };

        SongSection(LibraryTarget target) {
            // Uses a two-row grid: the status label grows beside the Add button on the first row,
            // and the table spans both columns and fills the rest.
            super(new MigLayout("insets 10, gap 6", "[grow,fill][]", "[][grow,fill]"));
            this.target = target;
            SkinTheme t = SkinTheme.get();
            setBackground(t.panelBg);
            table = new JTable(rowModel);
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.setFillsViewportHeight(true);
            table.setBackground(t.panelBgDark);
            table.setForeground(t.textPrimary);
            table.setSelectionBackground(t.accentMid);
            table.setSelectionForeground(t.textActive);
            table.setGridColor(t.panelBorder);
            // Both press and release are checked, because Swing reports the popup trigger on press
            // on some platforms and on release on others.
            table.addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { popup(e); }
                @Override public void mouseReleased(MouseEvent e) { popup(e); }
            });
            status.setForeground(t.textDim);
            JButton add = new JButton("Add Files…");
            add.addActionListener(e -> chooseFiles());
            add(status);
            add(add, "wrap");
            JScrollPane sp = new JScrollPane(table);
            sp.getViewport().setBackground(t.panelBgDark);
            add(sp, "span 2");
        }

        /**
         * A missing main window or database, or any exception, leaves the table empty rather than
         * failing. Only FILLER reads fdb; every other target reads mdb.
         */
        void reload() {
            List<SongInfo> list = null;
            try {
                if (Main.mainWindow != null && Main.mainWindow.dbm != null) {
                    list = target == LibraryTarget.FILLER ? Main.mainWindow.dbm.fdb.listSongs() : Main.mainWindow.dbm.mdb.listSongs();
                }
            } catch (Exception e) {
                System.err.println("[MediaLibraryWindow] listing " + target + " failed: " + e);
            }
            rows = list != null ? list : Collections.<SongInfo>emptyList();
            rowModel.fireTableDataChanged();
        }

        private void chooseFiles() {
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(true);
            fc.setDialogTitle("Add to " + (target == LibraryTarget.FILLER ? "Filler" : "Karaoke"));
            if (fc.showOpenDialog(MediaLibraryWindow.this) == JFileChooser.APPROVE_OPTION) {
                addFiles(fc.getSelectedFiles());
            }
        }

        /** Adds each file to this section's database, then lists the rows again. */
        void addFiles(File[] files) {
            // Returns without changing the status text when there is no database to write to.
            if (Main.mainWindow == null || Main.mainWindow.dbm == null) return;
            int added = 0;
            for (File f : files) {
                // Counts each file only when the database accepts it. For example, if three files
                // are chosen and one is already listed (FillerSQLDatabase rejects duplicates), the
                // status reads "2 of 3 file(s) added".
                boolean ok = target == LibraryTarget.FILLER ? Main.mainWindow.dbm.fdb.addSong(f) : Main.mainWindow.dbm.mdb.addSong(f);
                if (ok) added++;
                else System.err.println("[MediaLibraryWindow] not added to " + target + ": " + f);
            }
            status.setText(added + " of " + files.length + " file(s) added");
            reload();
        }

        private void popup(MouseEvent e) {
            // Ignores every click that is not the platform's popup trigger.
            if (!e.isPopupTrigger()) return;
            int row = table.rowAtPoint(e.getPoint());
            // A right-click outside the selection selects the row under the mouse.
            if (row >= 0 && !table.isRowSelected(row)) table.setRowSelectionInterval(row, row);
            menu().show(table, e.getX(), e.getY());
        }

        /** The menu for the selected rows: one item per provider registered for this surface. */
        JPopupMenu menu() {
            List<SongInfo> selected = new ArrayList<SongInfo>();
            // Maps each view row to its model row before indexing the rows list. With nothing
            // selected, providers receive an empty list.
            for (int r : table.getSelectedRows()) selected.add(rows.get(table.convertRowIndexToModel(r)));
            JPopupMenu menu = new JPopupMenu();
            // Asks the providers afresh on each opening. A provider that throws is skipped and
            // logged, so the rest still appear; a null item is simply left out.
            for (LibraryMenuProvider p : PluginLoader.getLibraryMenuProviders(target)) {
                try {
                    JMenuItem item = p.createMenuItem(selected);
                    if (item != null) menu.add(item);
                } catch (Throwable t) {
                    System.err.println("[MediaLibraryWindow] library menu failed: " + t);
                }
            }
            // Adds a disabled placeholder so the menu never opens empty.
            if (menu.getComponentCount() == 0) {
                JMenuItem none = new JMenuItem("No actions");
                none.setEnabled(false);
                menu.add(none);
            }
            return menu;
        }
    }
}
