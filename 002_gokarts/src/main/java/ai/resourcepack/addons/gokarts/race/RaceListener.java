/*
 * Keeps players who are in a go-kart race inside the race's rules by listening to Bukkit and
 * vehicle-engine events. Nearly every handler asks the plugin's race manager for the player's race
 * and cancels the event when there is one, while the drop, swap-hands, interact and swing inputs
 * are passed on to the race as item use or the drop key. It also removes leftover bot figures as
 * entities load, restores saved inventories shortly after a rejoin, limits who may board which
 * kart, plays bump effects on kart collisions and filters the commands typed mid-race. Race
 * membership is looked up fresh on each event rather than cached here.
 */
package ai.resourcepack.addons.gokarts.race;

import ai.resourcepack.addons.gokarts.GoKartsPlugin;
import ai.resourcepack.addons.gokarts.text.Text;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.event.VehicleEnterEvent;
import ai.resourcepack.engine.api.event.VehicleImpactEvent;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class RaceListener implements Listener {

    // Removes tagged bot figures loaded from the world that no live race claims.
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent e) {
        for (Entity entity : e.getEntities()) {
            // The tag alone does not condemn an entity: a figure whose UUID any race in the
            // manager still claims is kept, so only unclaimed tagged figures are removed.
            if (entity.getScoreboardTags().contains("gokarts_bot")
                    && !plugin.races().isBotFigure(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    // While in a race a player takes no damage, loses no food, cannot break, place or
    // pick up blocks and items, and cannot rearrange their inventory.

    private final GoKartsPlugin plugin;

    public RaceListener(GoKartsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Null means the player is in no race, and every handler below treats that null as "leave the
     * event alone".
     */
    private Race race(Player p) {
        return plugin.races().of(p);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // The manager drops the player's mapping and tells the race; a player in no race is
        // ignored.
        plugin.races().leave(e.getPlayer());
    }

    // A player with a saved snapshot who is not back in a race gets their inventory restored.
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (!plugin.snapshots().has(p.getUniqueId())) {
            return;
        }
        // The check is repeated when the task runs five ticks later, because by then the player
        // may have left or joined a race, and restoring then would overwrite the race's inventory.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline() || race(p) != null) {
                return;
            }
            plugin.snapshots().restore(p);
        }, 5L);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player p && race(p) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent e) {
        if (e.getEntity() instanceof Player p && race(p) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (race(e.getPlayer()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (race(e.getPlayer()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player p && race(p) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (e.getWhoClicked() instanceof Player p && race(p) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (e.getWhoClicked() instanceof Player p && race(p) != null) {
            e.setCancelled(true);
        }
    }

    // The held slot is locked while racing.
    @EventHandler(ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent e) {
        Race r = race(e.getPlayer());
        // A player in the race whose racer entry is missing or not yet flagged as racing may still
        // change slot.
        if (r != null && r.racer(e.getPlayer()) != null && r.racer(e.getPlayer()).racing) {
            e.setCancelled(true);
        }
    }

    // In a race the drop key never drops the item; while racing it is handed to the race instead.
    @EventHandler(priority = EventPriority.LOW)
    public void onDrop(PlayerDropItemEvent e) {
        Race race = race(e.getPlayer());
        if (race == null) {
            return;
        }

        // The handler does not skip cancelled events, so the item stays in the inventory even if
        // another plugin already cancelled the drop.
        e.setCancelled(true);
        Racer r = race.racer(e.getPlayer());
        if (r != null && r.racing) {
            race.dropKey(r);
        }
    }

    // The swap-hands key uses the item.
    @EventHandler(priority = EventPriority.LOW)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        Race race = race(e.getPlayer());
        if (race == null) {
            return;
        }

        e.setCancelled(true);
        race.useItem(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        Race race = race(e.getPlayer());
        if (race == null) {
            return;
        }
        // An off-hand interaction returns uncancelled, so a click reported once per hand uses the
        // item only once.
        if (e.getHand() == EquipmentSlot.OFF_HAND) {
            return;
        }
        Action a = e.getAction();
        // Physical triggers such as pressure plates are left alone.
        if (a == Action.PHYSICAL) {
            return;
        }

        e.setCancelled(true);
        race.useItem(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        Race race = race(e.getPlayer());
        if (race == null) {
            return;
        }

        e.setCancelled(true);
        // The interaction is cancelled for both hands, but only the main hand triggers an item
        // use.
        if (e.getHand() == EquipmentSlot.HAND) {
            race.useItem(e.getPlayer());
        }
    }

    // Cancels entity interaction for racers, and for anyone sitting in a kart.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteractAt(PlayerInteractAtEntityEvent e) {
        Player p = e.getPlayer();
        if (race(p) != null) {
            e.setCancelled(true);
            return;
        }
        // At LOWEST priority this runs before other handlers, so a non-racer sitting in any kart
        // cannot interact with entities either.
        plugin.content().engine().vehicles().of(p).ifPresent(v -> {
            if (Driving.isKart(v)) {
                e.setCancelled(true);
            }
        });
    }

    // An arm swing uses the item.
    @EventHandler(priority = EventPriority.LOW)
    public void onSwing(PlayerAnimationEvent e) {
        Race race = race(e.getPlayer());
        if (race != null) {
            race.useItem(e.getPlayer());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEnter(VehicleEnterEvent e) {
        Player p = e.getPlayer();
        Race race = race(p);
        Vehicle v = e.vehicle();

        if (race != null) {
            Racer r = race.racer(p);
            // A racer may only board their own kart.
            if (r == null || r.kart == null
                    || !r.kart.uniqueId().equals(v.uniqueId())) {
                e.setCancelled(true);
            }
            return;
        }

        // Non-racers may not board a race kart.
        if (plugin.races().isRaceKart(v.uniqueId())) {
            e.setCancelled(true);
        }
    }

    // Sound and particles when a kart collides with another vehicle fast enough.
    @EventHandler
    public void onImpact(VehicleImpactEvent e) {
        if (e.cause() != VehicleImpactEvent.Cause.VEHICLE
                || e.second() == null) {
            return;
        }
        if (!Driving.isKart(e.first().vehicle())
                && !Driving.isKart(e.second().vehicle())) {
            return;
        }

        // Only the first vehicle's closing speed is read; collisions closing below 2.0 make no
        // effect.
        double closing = e.first().closingSpeed();
        if (closing < 2.0) {
            return;
        }
        Location at = e.point();
        if (at == null) {
            // Without a reported contact point the effect plays at the first vehicle's position.
            at = e.first().vehicle().location();
        }
        // Louder with higher closing speed.
        float volume = (float) Math.min(1.0, 0.4 + closing / 12.0);
        plugin.content().sound(at, "bump", volume, 1.0f, Sound.ENTITY_SLIME_SQUISH);
        // Eight crit particles, half a block above the point, spread and speed 0.2.
        at.getWorld().spawnParticle(Particle.CRIT, at.clone().add(0.0, 0.5, 0.0), 8, 0.2, 0.2, 0.2, 0.2);
    }

    // Whether the command is an engine dialog click, which racers may still run.
    private static boolean dialogClick(String label, String message) {
        // The label arrives lower-cased and stripped of any namespace by onCommand; only the three
        // engine labels are considered.
        if (!label.equals("rp")
                && !label.equals("rpe")
                && !label.equals("rpengine")) {
            return false;
        }
        // The message still has its slash, but only the second word is read, e.g. "/rp click 3"
        // splits into "/rp", "click", "3" and passes; "/rp" alone has one word and fails.
        String[] words = message.trim().split("\\s+", 3);
        if (words.length < 2) {
            return false;
        }
        String sub = words[1].toLowerCase(Locale.ROOT);
        return sub.equals("page")
                || sub.equals("click")
                || sub.equals("var")
                || sub.equals("slot");
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (race(p) == null) {
            return;
        }
        // Players with this permission may run any command during a race.
        if (p.hasPermission("gokarts.bypass.commands")) {
            return;
        }

        // For "/minecraft:tp x", this yields "minecraft:tp", and the colon step below reduces it
        // to "tp", so namespaced forms are judged like plain ones.
        String label = e.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        int colon = label.indexOf(':');
        if (colon >= 0) {
            label = label.substring(colon + 1);
        }
        // The race command itself always gets through.
        if (label.equals("kart") || label.equals("gokart") || label.equals("karts") || label.equals("gk")) {
            return;
        }
        if (dialogClick(label, e.getMessage())) {
            return;
        }

        // The configured list is matched against the lower-cased, namespace-free label, so entries
        // must be written that way to match.
        if (plugin.settings().allowedCommands.contains(label)) {
            return;
        }

        // Anything not let through above is blocked, and the player is told why.
        e.setCancelled(true);
        Text.send(p, plugin.messages().component("command-blocked"));
    }
}
