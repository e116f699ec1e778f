// Stand-in server (Minecraft server): runner verbs for holding use (right click held), PlaceholderAPI
// read-outs, a crash, and the things a player may try that a game protects against (hunger, falls,
// pickups, inventory clicks, breaking and building).
package standin;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import me.clip.placeholderapi.PlaceholderAPI;

final class PaintballActions {
    private PaintballActions() {
    }

    static void register(Host host) {
        // use alice on|off: holds right click with the item in hand (off: lets go)
        Host.action("use", (h, a) -> h.player(a[0]).setUsing(a.length < 2 || !a[1].equals("off")));
        // crash: the server stops dead, no plug-in disabled and nothing saved, as when it crashes
        Host.action("crash", (h, a) -> {
            Out.print("host> the server crashes");
            System.out.flush();
            Runtime.getRuntime().halt(0);
        });
        // papi alice <text with %placeholders%>
        Host.action("papi", (h, a) -> {
            Player p = h.player(a[0]);
            Out.to(p.getName(), "papi", PlaceholderAPI.setPlaceholders(p, String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length))));
        });
        // invclick alice <slot>: a click on a slot of the player's own inventory (36-39 armour, 0-8 hotbar)
        Host.action("invclick", (h, a) -> {
            Player p = h.player(a[0]);
            int slot = Integer.parseInt(a[1]);
            InventoryType.SlotType type = slot >= PlayerInventory.BOOTS && slot <= PlayerInventory.HELMET ? InventoryType.SlotType.ARMOR
                    : slot < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
            report(h, "inventory click on slot " + slot, new InventoryClickEvent(p, type));
        });
        // hunger alice <food level>
        Host.action("hunger", (h, a) -> {
            Player p = h.player(a[0]);
            int level = Integer.parseInt(a[1]);
            if (report(h, "food level " + level, new FoodLevelChangeEvent(p, level, null))) p.setFoodLevel(level);
        });
        // hurt alice <amount> [cause]: harm from the world (a fall by default)
        Host.action("hurt", (h, a) -> {
            Player p = h.player(a[0]);
            double amount = Double.parseDouble(a[1]);
            EntityDamageEvent.DamageCause cause = a.length > 2 ? EntityDamageEvent.DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT))
                    : EntityDamageEvent.DamageCause.FALL;
            if (report(h, cause.name().toLowerCase(Locale.ROOT) + " damage " + amount, new EntityDamageEvent(p, cause, amount))) {
                p.setHealth(Math.max(0, p.getHealth() - amount));
            }
        });
        // pickup alice <material>: an item lying at the player's feet is picked up
        Host.action("pickup", (h, a) -> {
            Player p = h.player(a[0]);
            Item item = p.getWorld().dropItem(p.getLocation(), new ItemStack(Material.valueOf(a[1].toUpperCase(Locale.ROOT))));
            if (report(h, "pickup of " + a[1], new EntityPickupItemEvent(p, item, 0))) p.getInventory().addItem(item.getItemStack());
            item.remove();
        });
        // break alice x y z
        Host.action("break", (h, a) -> {
            Player p = h.player(a[0]);
            Block block = p.getWorld().getBlockAt(h.location(p.getWorld(), a, 1));
            if (report(h, "breaking " + block.getType().name().toLowerCase(Locale.ROOT), new BlockBreakEvent(block, p))) block.setType(Material.AIR);
        });
        // build alice x y z <material>
        Host.action("build", (h, a) -> {
            Player p = h.player(a[0]);
            Block block = p.getWorld().getBlockAt(h.location(p.getWorld(), a, 1));
            Material type = Material.valueOf(a[4].toUpperCase(Locale.ROOT));
            BlockPlaceEvent event = new BlockPlaceEvent(block, block.getRelative(0, -1, 0), new ItemStack(type), p, true, EquipmentSlot.HAND);
            if (report(h, "placing " + a[4], event)) block.setType(type);
        });
    }

    /** Fires the event and prints whether it went through; true when it did. */
    private static boolean report(Host h, String what, Event event) {
        h.server().getPluginManager().callEvent(event);
        boolean cancelled = event instanceof Cancellable c && c.isCancelled();
        Out.print("host> " + what + (cancelled ? ": cancelled" : ": done"));
        return !cancelled;
    }
}
