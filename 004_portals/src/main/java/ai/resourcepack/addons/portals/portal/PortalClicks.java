/*
 * Handles player clicks and hits on the entities that WindowMaps maps to portals. A right-click on
 * one is always cancelled, then only the main-hand event goes on to find the pair. Whether the
 * clicker owns the pair decides which permission is checked before the pair is toggled or, when
 * sneaking, taken away. A refused click is answered with the configured no-permission message.
 * Hits on portal entities are cancelled, and messages() can swap the message configuration on
 * reload.
 */
package ai.resourcepack.addons.portals.portal;

import ai.resourcepack.addons.portals.text.Text;
import ai.resourcepack.addons.portals.window.WindowMaps;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Right: toggle. Shift-right: take the pair away.
 */
public final class PortalClicks implements Listener
{
    /** Toggle one's own pairs; the other permission, anyone's. */
    public static final String TOGGLE = "portals.toggle";
    public static final String TOGGLE_OTHERS = "portals.toggle.others";
    /** Remove one's own pairs; the other permission, anyone's. */
    public static final String REMOVE = "portals.remove";
    public static final String REMOVE_OTHERS = "portals.remove.others";

    private final Portals portals;
    private final WindowMaps windows;
    /**
     * Not final so that a reload can replace it; say() reads it on every message.
     */
    private FileConfiguration messages;

    public PortalClicks(final Portals portals, final WindowMaps windows, final FileConfiguration messages)
    {
        this.portals = portals;
        this.windows = windows;
        this.messages = messages;
    }

    public void messages(final FileConfiguration messages)
    {
        this.messages = messages;
    }

    /**
     * With ignoreCancelled false, the click is still claimed and cancelled even if another
     * listener cancelled it first.
     */
    @EventHandler(ignoreCancelled = false)
    public void onClick(final PlayerInteractEntityEvent event)
    {
        final var portal = this.windows.portalOf(event.getRightClicked());
        if (portal.isEmpty()) return;

        // The portal's entity itself is never interacted with.
        event.setCancelled(true);

        // Two hands answer the same click; one is enough to answer with.
        if (event.getHand() != EquipmentSlot.HAND) return;

        // A portal with no running pair leaves the click cancelled but unanswered.
        final var pair = this.portals.pairOf(portal.get());
        if (pair.isEmpty()) return;

        final var player = event.getPlayer();
        if (player.isSneaking())
        {
            // Ownership chooses the permission, so a non-owner needs REMOVE_OTHERS even if they
            // hold REMOVE.
            final boolean mine = pair.get().owner().equals(player.getUniqueId());
            if (!player.hasPermission(mine ? REMOVE : REMOVE_OTHERS))
            {
                this.say(player, "no-permission");
                return;
            }
            this.portals.takeAway(pair.get(), player);
        }
        else
        {
            // The same ownership rule as removal, with the toggle permissions.
            final boolean mine = pair.get().owner().equals(player.getUniqueId());
            if (!player.hasPermission(mine ? TOGGLE : TOGGLE_OTHERS))
            {
                this.say(player, "no-permission");
                return;
            }
            this.portals.toggle(pair.get(), player);
        }
    }

    /** Portal entities take no damage. */
    @EventHandler(ignoreCancelled = true)
    public void onHit(final EntityDamageByEntityEvent event)
    {
        // Only entities known as portals are protected, and hits that are already cancelled are
        // skipped.
        if (this.windows.portalOf(event.getEntity()).isPresent()) event.setCancelled(true);
    }

    private void say(final Player player, final String key)
    {
        // When the key is missing, the key itself is sent, for example "no-permission".
        Text.send(player,
            Objects.requireNonNullElse(this.messages.getString("messages." + key), key));
    }
}
