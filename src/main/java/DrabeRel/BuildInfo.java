package DrabeRel;

/** Version shown in window title bars. */
public final class BuildInfo {
    public static String version = "1.0";

    private BuildInfo() {}
}
