// Stand-in for RP Engine: a player clicked a button of an engine dialog.
package ai.resourcepack.engine.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import ai.resourcepack.engine.api.ContentId;

public class DialogClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final ContentId dialog;
    private final String command;
    private boolean cancelled;

    public DialogClickEvent(Player player, ContentId dialog, String command) {
        this.player = player;
        this.dialog = dialog;
        this.command = command;
    }

    public Player getPlayer() { return player; }
    public ContentId dialog() { return dialog; }
    /** The button's command, as written in the dialog. */
    public String command() { return command; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
