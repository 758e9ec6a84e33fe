package DrabeRel.Docking;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Every dockable pane of the program; the bulk dock and undock walk it. */
public final class WindowRegistry {
    private static final List<DockablePane> PANES = new CopyOnWriteArrayList<>();

    private WindowRegistry() {}

    public static void register(DockablePane pane) { if (!PANES.contains(pane)) PANES.add(pane); }

    /** The registered panes in registration order. */
    public static List<DockablePane> all() { return List.copyOf(PANES); }
}
