/*
 * Opens the settings window on the Swing thread and checks that its tree lists Audio, then Mic
 * Effects. Then drives the shown mic strips pane through its buttons and BPM field. Results are
 * read from the MicPresetManager and StripRack singletons that the pane changes.
 */
package DrabeRel.Config;

import static DrabeRel.Dj.GenTracks.find;
import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Audio.MicPresetManager;
import DrabeRel.Audio.StripRack;

import java.awt.Component;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicStripsConfigPaneTest {
    @TempDir Path home;

    /**
     * Finds the button by its exact text and clicks it on the event thread; doClick(0) skips the
     * pressed-look pause.
     */
    static void click(Component root, String text) throws Exception {
        AbstractButton b = find(root, AbstractButton.class, a -> text.equals(a.getText()));
        SwingUtilities.invokeAndWait(() -> b.doClick(0));
    }

    @Test void settingsAudioHoldsMicEffectsWithTapTypedBpmAndAddStrip() throws Exception {
        System.setProperty("qup.home", home.toString());
        ConfigWindow[] w = new ConfigWindow[1];
        SwingUtilities.invokeAndWait(() -> w[0] = new ConfigWindow());
        JTree tree = find(w[0].getContentPane(), JTree.class, x -> true);
        assertEquals("Audio", tree.getPathForRow(0).getLastPathComponent().toString());
        assertEquals("Mic Effects", tree.getPathForRow(1).getLastPathComponent().toString());
        SwingUtilities.invokeAndWait(() -> w[0].setVisible(true));
        Component pane = find(w[0].getContentPane(), MicStripsConfigPane.class, x -> true);
        assertTrue(pane.isShowing());

        MicPresetManager m = MicPresetManager.get();
        click(pane, "Tap");
        long t0 = System.currentTimeMillis();
        // Each sleep aims at t0 + 500 ms × i, not 500 ms after the last click, so lag does not
        // pile up. Four taps 500 ms apart give 60000 / 500 = 120 BPM.
        for (int i = 1; i < 4; i++) { Thread.sleep(Math.max(0, t0 + 500L * i - System.currentTimeMillis())); click(pane, "Tap"); }
        assertEquals(120, m.getCurrentBpm(), 4);
        assertFalse(m.isBpmAuto());
        JTextField bpm = find(pane, JTextField.class, x -> true);
        // Entering 98.46 sets 98.5; the text abc and the negative -3 leave that value unchanged.
        for (String typed : new String[] { "98.46", "abc", "-3" })
            SwingUtilities.invokeAndWait(() -> { bpm.setText(typed); bpm.postActionEvent(); });
        assertEquals(98.5, m.getCurrentBpm());

        click(pane, "+  Add Strip");
        click(pane, "+  Add Strip");
        assertEquals(2, StripRack.get().strips().size());
        assertEquals(0, StripRack.get().strips().get(1).getInputSlot());
    }
}
