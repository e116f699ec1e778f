/*
 * Bukkit event carrying a run and a free-form name, with no fixed set of names, so listeners match
 * on name(). The static HANDLERS list backs both handler accessors, as Bukkit requires.
 */
package ai.resourcepack.addons.cutscenes.api;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A named event raised by a cutscene run.
 */
public final class CutsceneEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final CutsceneRun run;
    private final String name;

    public CutsceneEvent(CutsceneRun run, String name) {
        this.run = run;
        this.name = name;
    }

    public CutsceneRun run() { return run; }
    public String name() { return name; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
