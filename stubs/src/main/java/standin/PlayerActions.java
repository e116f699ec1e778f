// Stand-in server (Minecraft server): runner verbs for what a player does with mouse and keys.
package standin;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.util.Vector;

/**
 * Registers runner verbs with Host that turn text arguments into player actions, firing Bukkit
 * events and applying each result only when listeners leave the event uncancelled. Moves share one
 * helper that keeps any teleport a listener made; entity lookup scans all worlds by id and throws
 * when none matches.
 */
final class PlayerActions {
    private PlayerActions() {
    }

    static void register(Host host) {
        // move alice x y z [yaw pitch] [world]: walks there (PlayerMoveEvent; a cancelled move stays put)
        Host.action("move", (h, a) -> {
            Player p = h.player(a[0]);
            Location to = h.location(p.getWorld(), a, 1);
            if (a.length < 5) to.setYaw(p.getLocation().getYaw());
            if (a.length < 6) to.setPitch(p.getLocation().getPitch());
            move(h, p, to);
        });
        // look alice yaw pitch
        Host.action("look", (h, a) -> {
            Player p = h.player(a[0]);
            Location to = p.getLocation();
            to.setYaw(Float.parseFloat(a[1]));
            to.setPitch(Float.parseFloat(a[2]));
            move(h, p, to);
        });
        Host.action("sneak", (h, a) -> h.player(a[0]).setSneaking(!a[1].equals("off")));
        Host.action("sprint", (h, a) -> h.player(a[0]).setSprinting(!a[1].equals("off")));
        // give alice <material> [amount]
        Host.action("give", (h, a) -> h.player(a[0]).getInventory().addItem(new ItemStack(
                Material.valueOf(a[1].toUpperCase(Locale.ROOT)), a.length > 2 ? Integer.parseInt(a[2]) : 1)));
        // click alice left|right [air | block x y z | entity <id>]
        Host.action("click", (h, a) -> {
            Player p = h.player(a[0]);
            boolean right = a[1].equals("right");
            PluginManager events = h.server().getPluginManager();
            ItemStack held = p.getInventory().getItemInMainHand();
            ItemStack item = held.getType().isAir() ? null : held;
            if (a.length > 2 && a[2].equals("entity")) {
                Entity target = entity(h, Integer.parseInt(a[3]));
                if (right) {
                    // The clicked point is always (0, 1, 0) here, whereas the Minecraft server
                    // passes the spot on the entity the player aimed at.
                    PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(p, target, new Vector(0, 1, 0), EquipmentSlot.HAND);
                    events.callEvent(at);
                    if (!at.isCancelled()) events.callEvent(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
                } else {
                    events.callEvent(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
                    // Damage is always 1.0 here, whatever is held, while the server works it out
                    // from the weapon and attributes.
                    EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0);
                    events.callEvent(hit);
                    Out.print("world> #" + target.getEntityId() + " " + target.getName() + (hit.isCancelled() ? " takes no damage" : " takes damage"));
                }
            } else if (a.length > 2 && a[2].equals("block")) {
                Block block = p.getWorld().getBlockAt(h.location(p.getWorld(), a, 3));
                // The clicked face is always UP here, while the server reports the face the
                // player's aim hit.
                events.callEvent(new PlayerInteractEvent(p, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, item, block, BlockFace.UP));
                if (!right) events.callEvent(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
            } else {
                events.callEvent(new PlayerInteractEvent(p, right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR, item, null, null));
                if (!right) events.callEvent(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
            }
        });
        Host.action("swing", (h, a) -> h.server().getPluginManager().callEvent(new PlayerAnimationEvent(h.player(a[0]), PlayerAnimationType.ARM_SWING)));
        // hold alice <slot 0-8>
        Host.action("hold", (h, a) -> {
            Player p = h.player(a[0]);
            int slot = Integer.parseInt(a[1]);
            PlayerItemHeldEvent event = new PlayerItemHeldEvent(p, p.getInventory().getHeldItemSlot(), slot);
            h.server().getPluginManager().callEvent(event);
            if (!event.isCancelled()) p.getInventory().setHeldItemSlot(slot);
        });
        // drop alice: throws one of the held item (Q)
        Host.action("drop", (h, a) -> {
            Player p = h.player(a[0]);
            ItemStack held = p.getInventory().getItemInMainHand();
            if (held.getType().isAir()) return;
            ItemStack one = held.clone();
            one.setAmount(1);
            Item drop = p.getWorld().dropItem(p.getEyeLocation(), one);
            PlayerDropItemEvent event = new PlayerDropItemEvent(p, drop);
            h.server().getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                drop.remove();
                return;
            }
            held.setAmount(held.getAmount() - 1);
            p.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
        });
        // swap alice: the swap-hands key (F)
        Host.action("swap", (h, a) -> {
            Player p = h.player(a[0]);
            ItemStack main = p.getInventory().getItemInMainHand(), off = p.getInventory().getItemInOffHand();
            PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(p, off, main);
            h.server().getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            p.getInventory().setItemInMainHand(event.getMainHandItem());
            p.getInventory().setItemInOffHand(event.getOffHandItem());
        });
    }

    private static void move(Host h, Player p, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(p, p.getLocation(), to);
        h.server().getPluginManager().callEvent(event);
        // A player that a listener teleported stays where it was sent, as the server discards the move.
        if (!event.isCancelled() && p.getLocation().equals(event.getFrom())) p.moveTo(event.getTo());
    }

    static Entity entity(Host h, int id) {
        for (org.bukkit.World w : h.server().getWorlds()) {
            for (Entity e : w.getEntities()) if (e.getEntityId() == id) return e;
        }
        throw new IllegalArgumentException("no entity #" + id);
    }
}
