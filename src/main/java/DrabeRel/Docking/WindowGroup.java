package DrabeRel.Docking;

import java.awt.Frame;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Windows that follow the main window: iconifying or restoring it does the same to each of them. */
public final class WindowGroup {
    private static final List<Window> WINDOWS = new CopyOnWriteArrayList<>();

    private WindowGroup() {}

    public static void register(Window w)   { if (!WINDOWS.contains(w)) WINDOWS.add(w); }
    public static void unregister(Window w) { WINDOWS.remove(w); }

    /** Iconifies (true) or restores (false) every registered frame. */
    public static void setIconified(boolean iconified) {
        for (Window w : WINDOWS) {
            if (w instanceof Frame f) {
                int s = f.getExtendedState();
                f.setExtendedState(iconified ? s | Frame.ICONIFIED : s & ~Frame.ICONIFIED);
            }
        }
    }
}
