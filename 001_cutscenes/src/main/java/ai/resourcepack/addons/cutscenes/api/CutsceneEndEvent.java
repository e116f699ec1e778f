/*
 * Bukkit event fired when a playback ends, carrying the run and its Cause. One static HANDLERS
 * list is returned by both getHandlers and getHandlerList, as Bukkit's listener registration
 * requires.
 */
package ai.resourcepack.addons.cutscenes.api;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A cutscene playback has ended. */
public final class CutsceneEndEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    /** Why it ended. */
    public enum Cause { FINISHED, SKIPPED, STOPPED, QUIT }

    private final CutsceneRun run;
    private final Cause cause;

    public CutsceneEndEvent(CutsceneRun run, Cause cause) {
        this.run = run;
        this.cause = cause;
    }

    public CutsceneRun run() { return run; }
    public Cause cause() { return cause; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
