package ai.resourcepack.addons.portals.platform;

/**
 * A tick counter, advanced one tick at a time.
 */
public final class Ticks
{
    /**
     * Starts at zero and counts only advance calls, not the world's game time.
     */
    private static int now;

    private Ticks() {}

    /** The current tick count. */
    public static int now()
    {
        return now;
    }

    /** Advance the counter one tick. */
    public static void advance()
    {
        ++now;
    }
}
