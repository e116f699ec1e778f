/*
 * Cancellable Bukkit event raised before a scene plays for some viewers, also saying whether the
 * playback is a preview. Setting cancelled tells the code that raised it not to start. The static
 * HANDLERS list serves both handler accessors.
 */
package ai.resourcepack.addons.cutscenes.api;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A cutscene is about to play for these viewers. Cancel to stop it. */
public final class CutsceneStartEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final SceneWire.Scene scene;
    private final List<Player> viewers;
    private final boolean preview;
    private boolean cancelled;

    public CutsceneStartEvent(SceneWire.Scene scene, List<Player> viewers, boolean preview) {
        this.scene = scene;
        // List.copyOf makes an unmodifiable snapshot, so listeners cannot change the viewers and
        // later changes to the caller's list do not show. It throws NullPointerException on a null
        // list or a null element.
        this.viewers = List.copyOf(viewers);
        this.preview = preview;
    }

    public SceneWire.Scene scene() { return scene; }
    public List<Player> viewers() { return viewers; }
    public boolean preview() { return preview; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
