/*
 * Bukkit event pairing a run with the name of the marker that playback crossed. One static
 * HANDLERS list is returned by both handler accessors, which Bukkit needs in order to register
 * listeners.
 */
package ai.resourcepack.addons.cutscenes.api;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when playback crosses a named marker. */
public final class CutsceneMarkerEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final CutsceneRun run;
    private final String marker;

    public CutsceneMarkerEvent(CutsceneRun run, String marker) {
        this.run = run;
        this.marker = marker;
    }

    public CutsceneRun run() { return run; }
    public String marker() { return marker; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
