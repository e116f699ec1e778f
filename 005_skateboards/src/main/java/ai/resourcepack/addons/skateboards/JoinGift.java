/*
 * Gives joining players a board item when the config allows it: the feature must be on, the player
 * must be new unless first-join-only is off, and they need skateboards.use.
 */
package ai.resourcepack.addons.skateboards;

import ai.resourcepack.engine.RPEnginePlugin;

import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/** Optionally give the board to players on arrival. */
final class JoinGift implements Listener {

    private final SkateboardsPlugin plugin;
    private final RPEnginePlugin engine;

    JoinGift(SkateboardsPlugin plugin, RPEnginePlugin engine) {
        this.plugin = plugin;
        this.engine = engine;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("give-on-join", false)) return;
        // first-join-only defaults to true, so returning players get nothing unless the config
        // sets it false.
        if (plugin.getConfig().getBoolean("first-join-only", true)
                && event.getPlayer().hasPlayedBefore()) {
            return;
        }
        if (!event.getPlayer().hasPermission("skateboards.use")) return;

        Optional<ItemStack> board = engine.items().create(SkateboardsPlugin.DECK);
        // The function returns quietly, with no message, when the engine cannot create the item.
        if (board.isEmpty()) return;
        // addItem returns whatever did not fit; dropping it at the player means a full inventory
        // still yields the board.
        for (ItemStack overflow : event.getPlayer().getInventory().addItem(board.get()).values()) {
            event.getPlayer().getWorld().dropItemNaturally(event.getPlayer().getLocation(), overflow);
        }
        event.getPlayer().sendMessage(plugin.messages().get("given"));
    }
}
