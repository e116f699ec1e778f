package ai.resourcepack.addons.skateboards;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.event.ModelBreakEvent;
import ai.resourcepack.engine.api.event.ModelPlaceEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Who may spawn a vehicle, how many they may own, and who may pick it up.
 *
 * <p>Ownership is this plugin's own bookkeeping, written into the vehicle's
 * persistent data as the owner's UUID.
 */
final class VehicleGuard implements Listener {

    private final JavaPlugin plugin;
    private final RPEnginePlugin engine;
    private final ContentId vehicle;
    private final String name;
    private final Supplier<Messages> messages;

    private final NamespacedKey ownerKey;

    /** Per-player spawn clock, for the spawn cooldown. */
    private final Map<UUID, Long> lastSpawn = new HashMap<>();

    /**
     * The place event we are currently asking for consent on, if any. Because
     * we call the event ourselves, we also receive it here; {@link #onPlace}
     * ignores it.
     */
    private ModelPlaceEvent asking;

    VehicleGuard(JavaPlugin plugin, RPEnginePlugin engine, ContentId vehicle, String name,
                 Supplier<Messages> messages) {
        this.plugin = plugin;
        this.engine = engine;
        this.vehicle = vehicle;
        this.name = name;
        this.messages = messages;
        this.ownerKey = new NamespacedKey(plugin, "owner");
    }

    /**
     * Whether the player may spawn one more vehicle here: the cooldown and the
     * per-player limit (skipped with the unlimited permission), then the
     * placement check.
     *
     * <p>Returns the reason they may not, or {@code null} when they may.
     */
    String refuseSpawn(Player player, Location where) {
        if (!player.hasPermission(name + ".here.unlimited")) {
            // A negative cooldown is clamped to zero. Seconds are converted to milliseconds.
            long cooldown = Math.max(0,
                    plugin.getConfig().getLong("spawn-limits.cooldown-seconds", 10)) * 1000L;
            Long last = lastSpawn.get(player.getUniqueId());
            long now = System.currentTimeMillis();
            if (last != null && (now - last) < cooldown) {
                // This rounds up. A 10000 ms cooldown with 2500 ms elapsed leaves 7500, and (7500
                // + 999) / 1000 = 8 seconds, so it never reports 0 while still waiting.
                long left = (cooldown - (now - last) + 999L) / 1000L;
                return messages.get().get("spawn-cooldown", "seconds", String.valueOf(left));
            }

            int limit = plugin.getConfig().getInt("spawn-limits.max-per-player", 2);
            // A negative limit means unlimited. A limit of 0 refuses every spawn.
            if (limit >= 0) {
                // Only loaded vehicles are counted, so boards in unloaded chunks do not count
                // toward the limit.
                int out = standing(player.getUniqueId());
                if (out >= limit) {
                    return messages.get().get("spawn-limit", "count", String.valueOf(out));
                }
            }
        }

        // Let other plugins veto the placement like any ordinary place.
        return mayPlace(player, where.getBlock()) ? null : messages.get().get("place-denied");
    }

    /** Asks every other listener whether this player may place the vehicle on this block. */
    boolean mayPlace(Player player, Block block) {
        var ask = new ModelPlaceEvent(player, vehicle, block);
        // asking is set before the call so onPlace can recognize the probe. finally clears it even
        // if a listener throws.
        asking = ask;
        try {
            plugin.getServer().getPluginManager().callEvent(ask);
        } finally {
            asking = null;
        }
        // The cancel state is read after every listener has run, monitors included.
        return !ask.isCancelled();
    }

    /** Stamps ownership onto a vehicle this plugin has just spawned. */
    void spawned(Player player, Vehicle placed) {
        lastSpawn.put(player.getUniqueId(), System.currentTimeMillis());
        claim(placed, player);
    }

    /** How many valid vehicles of this kind the player owns among the loaded ones. */
    private int standing(UUID player) {
        int out = 0;
        for (Vehicle each : engine.vehicles().loaded()) {
            // Unowned vehicles, or those with an unreadable owner, count against no one.
            if (each.isValid() && each.id().equals(vehicle) && owner(each).filter(player::equals).isPresent()) {
                out++;
            }
        }
        return out;
    }

    /** Records who owns this vehicle, so later gates can know. */
    void claim(Vehicle placed, Player owner) {
        placed.data().set(ownerKey, PersistentDataType.STRING,
                owner.getUniqueId().toString());
    }

    /** The recorded owner, if any. */
    Optional<UUID> owner(Vehicle placed) {
        String raw = placed.data().get(ownerKey, PersistentDataType.STRING);
        if (raw == null) return Optional.empty();
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException bad) {
            return Optional.empty();
        }
    }

    /** Claims a vehicle of this kind that a player placed through the engine. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(ModelPlaceEvent event) {
        // Skip the probe event that mayPlace fires itself.
        if (event == asking || !event.model().equals(vehicle)) {
            return;
        }
        Player player = event.getPlayer();
        // The engine spawns the vehicle after this event; remember what already
        // stands nearby and claim the new, unowned one on the next tick.
        Location where = event.block().getLocation().add(0.5, 0, 0.5);
        // This snapshots what stands within 1.5 blocks before the engine spawns. Next tick, the
        // first new unowned vehicle of this kind is claimed. If none appears, nothing is claimed.
        Set<UUID> before = new HashSet<>();
        for (Vehicle each : engine.vehicles().near(where, 1.5)) {
            before.add(each.uniqueId());
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (Vehicle each : engine.vehicles().near(where, 1.5)) {
                if (each.id().equals(vehicle) && !before.contains(each.uniqueId()) && owner(each).isEmpty()) {
                    claim(each, player);
                    return;
                }
            }
        });
    }

    /**
     * Whether the player may pick this vehicle up: it must be theirs (or they
     * hold the pick-up-others permission), and neither the break event nor an
     * interact event on the clicked entity may be cancelled.
     *
     * <p>Returns the reason they may not, or {@code null} when they may.
     */
    String refusePickUp(Player player, Vehicle placed, Entity clicked) {
        Optional<UUID> owner = owner(placed);
        // A vehicle with no recorded owner may be picked up by anyone, subject to the two events
        // below.
        if (owner.isPresent() && !owner.get().equals(player.getUniqueId())
                && !player.hasPermission(name + ".pickup.others")) {
            return messages.get().get("pickup-not-yours");
        }

        // Ask other plugins whether the vehicle may be broken. A vehicle that
        // reports no location falls back to the clicked entity's.
        Location at = placed.location();
        var breaking = new ModelBreakEvent(
                vehicle, at != null ? at : clicked.getLocation(), player, true);
        plugin.getServer().getPluginManager().callEvent(breaking);
        if (breaking.isCancelled()) {
            return messages.get().get("pickup-denied");
        }

        // Also ask whether the player may interact with the clicked entity at all.
        var probe = new PlayerInteractEntityEvent(player, clicked,
                EquipmentSlot.HAND);
        plugin.getServer().getPluginManager().callEvent(probe);
        if (probe.isCancelled()) {
            return messages.get().get("pickup-denied");
        }

        return null;
    }

    /** Forgets the spawn clock of a player who leaves. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A player who rejoins starts with no cooldown.
        lastSpawn.remove(event.getPlayer().getUniqueId());
    }

}
