package DrabeRel.Config;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Audio.MicPresetManager;
import DrabeRel.Audio.StripRack;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicStripsConfigPaneTest {
    @TempDir Path home;

    static Component find(Component c, Predicate<Component> p) {
        if (p.test(c)) return c;
        if (c instanceof Container k)
            for (Component x : k.getComponents()) { Component f = find(x, p); if (f != null) return f; }
        return null;
    }

    static void click(Component root, String text) throws Exception {
        AbstractButton b = (AbstractButton) find(root, c -> c instanceof AbstractButton a && text.equals(a.getText()));
        SwingUtilities.invokeAndWait(() -> b.doClick(0));
    }

    @Test void settingsAudioHoldsMicEffectsWithTapTypedBpmAndAddStrip() throws Exception {
        System.setProperty("qup.home", home.toString());
        ConfigWindow[] w = new ConfigWindow[1];
        SwingUtilities.invokeAndWait(() -> w[0] = new ConfigWindow());
        JTree tree = (JTree) find(w[0].getContentPane(), c -> c instanceof JTree);
        assertEquals("Audio", tree.getPathForRow(0).getLastPathComponent().toString());
        assertEquals("Mic Effects", tree.getPathForRow(1).getLastPathComponent().toString());
        SwingUtilities.invokeAndWait(() -> w[0].setVisible(true));
        Component pane = find(w[0].getContentPane(), c -> c instanceof MicStripsConfigPane);
        assertTrue(pane.isShowing());

        MicPresetManager m = MicPresetManager.get();
        click(pane, "Tap");
        long t0 = System.currentTimeMillis();
        for (int i = 1; i < 4; i++) { Thread.sleep(Math.max(0, t0 + 500L * i - System.currentTimeMillis())); click(pane, "Tap"); }
        assertEquals(120, m.getCurrentBpm(), 4);
        assertFalse(m.isBpmAuto());
        JTextField bpm = (JTextField) find(pane, c -> c instanceof JTextField);
        for (String typed : new String[] { "98.46", "abc", "-3" })
            SwingUtilities.invokeAndWait(() -> { bpm.setText(typed); bpm.postActionEvent(); });
        assertEquals(98.5, m.getCurrentBpm());

        click(pane, "+  Add Strip");
        click(pane, "+  Add Strip");
        assertEquals(2, StripRack.get().strips().size());
        assertEquals(0, StripRack.get().strips().get(1).getInputSlot());
    }
}
