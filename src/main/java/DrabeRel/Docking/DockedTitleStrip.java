package DrabeRel.Docking;

import DrabeRel.Skin.SkinTheme;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** The strip atop a docked slot: the pane's title, an undock button and the pane's context menu. */
public class DockedTitleStrip extends JPanel {

    public DockedTitleStrip(DockablePane pane) {
        SkinTheme sk = SkinTheme.get();
        setLayout(new MigLayout("insets 2 8 2 4, gap 6", "[grow][]", "[center]"));
        setBackground(sk.panelBgDark);
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, sk.panelBorder));

        JLabel title = new JLabel(pane.getTitle());
        title.setForeground(sk.textPrimary);
        title.setInheritsPopupMenu(true);
        add(title, "growx");

        JButton undock = new JButton("Undock");
        undock.setToolTipText("Float in its own window");
        undock.setFocusable(false);
        undock.setForeground(sk.textPrimary);
        undock.setBackground(sk.buttonBg);
        undock.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(sk.buttonBd), BorderFactory.createEmptyBorder(1, 8, 1, 8)));
        // Same verb as the context menu's "Undock": the panes float together.
        undock.addActionListener(e -> pane.toggleDocked());
        add(undock);

        pane.attachContextMenu(this);
    }
}
