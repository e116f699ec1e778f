package ai.resourcepack.addons.cutscenes.area;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.text.Text;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The selection wand: a left click marks the first corner of a box, a right click the second.
 * The box is what /cutscene create turns into a scene's area; players holding the wand see it
 * outlined.
 */
public final class Selections implements Listener {

    /** A marked box in one world, corners inclusive. */
    public record Box(String world, int[] min, int[] max) {
        public int[] size() {
            return new int[]{max[0] - min[0] + 1, max[1] - min[1] + 1, max[2] - min[2] + 1};
        }
    }

    /** Outline points per edge at most, so a big box costs no more than a small one. */
    private static final int EDGE_POINTS = 12;

    private final CutscenesPlugin plugin;
    private final NamespacedKey wandKey;
    private final Map<UUID, Location[]> picks = new ConcurrentHashMap<>();

    public Selections(CutscenesPlugin plugin) {
        this.plugin = plugin;
        this.wandKey = new NamespacedKey(plugin, "wand");
    }

    public ItemStack wand() {
        ItemStack w = new ItemStack(plugin.settings().wand());
        ItemMeta m = w.getItemMeta();
        m.setDisplayName(Text.legacy(Text.mm("<#C792EA>Cutscene area wand")));
        m.setLore(List.of(
                Text.legacy(Text.mm("<gray>Left-click a block: first corner")),
                Text.legacy(Text.mm("<gray>Right-click a block: second corner"))));
        // The wand is known by this key alone.
        m.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
        w.setItemMeta(m);
        return w;
    }

    private boolean isWand(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(wandKey);
    }

    @EventHandler
    public void onClick(PlayerInteractEvent e) {
        // The off hand fires its own event; one click marks one corner.
        if (e.getHand() != EquipmentSlot.HAND || !isWand(e.getItem())) return;
        Player p = e.getPlayer();
        if (!p.hasPermission("cutscenes.admin")) return;
        Block b = e.getClickedBlock();
        int i;
        if (e.getAction() == Action.LEFT_CLICK_BLOCK) i = 0;
        else if (e.getAction() == Action.RIGHT_CLICK_BLOCK) i = 1;
        else return;
        // Neither breaks nor uses the block.
        e.setCancelled(true);
        Location[] pick = picks.computeIfAbsent(p.getUniqueId(), k -> new Location[2]);
        Location at = b.getLocation();
        Location other = pick[1 - i];
        // A corner in another world starts the box over.
        if (other != null && !other.getWorld().equals(at.getWorld())) pick[1 - i] = other = null;
        String size = "";
        if (other != null) {
            Box box = box(at, other);
            int[] s = box.size(), max = plugin.settings().maxSize();
            if (s[0] > max[0] || s[1] > max[1] || s[2] > max[2]) {
                plugin.messages().send(p, "selection-too-big", "size", dims(s), "max", dims(max));
                return;
            }
            size = "(" + dims(s) + ")";
        }
        pick[i] = at;
        plugin.messages().send(p, "corner-set", "corner", String.valueOf(i + 1),
                "x", String.valueOf(b.getX()), "y", String.valueOf(b.getY()), "z", String.valueOf(b.getZ()),
                "size", size);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        picks.remove(e.getPlayer().getUniqueId());
    }

    /** The player's box, once both corners are marked in one world. */
    public Optional<Box> selection(Player p) {
        Location[] pick = picks.get(p.getUniqueId());
        if (pick == null || pick[0] == null || pick[1] == null) return Optional.empty();
        return Optional.of(box(pick[0], pick[1]));
    }

    private static Box box(Location a, Location b) {
        return new Box(a.getWorld().getName(),
                new int[]{Math.min(a.getBlockX(), b.getBlockX()), Math.min(a.getBlockY(), b.getBlockY()),
                        Math.min(a.getBlockZ(), b.getBlockZ())},
                new int[]{Math.max(a.getBlockX(), b.getBlockX()), Math.max(a.getBlockY(), b.getBlockY()),
                        Math.max(a.getBlockZ(), b.getBlockZ())});
    }

    private static String dims(int[] s) {
        return s[0] + "×" + s[1] + "×" + s[2];
    }

    /** Outlines the box of every player holding the wand, only to that player. */
    public void drawHeld() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!isWand(p.getInventory().getItemInMainHand())) continue;
            Optional<Box> box = selection(p);
            if (box.isEmpty() || !p.getWorld().getName().equals(box.get().world())) continue;
            outline(p, box.get());
        }
    }

    private static void outline(Player p, Box box) {
        World w = p.getWorld();
        double[] lo = {box.min()[0], box.min()[1], box.min()[2]};
        double[] hi = {box.max()[0] + 1, box.max()[1] + 1, box.max()[2] + 1};
        // The twelve edges: four along each axis.
        for (int axis = 0; axis < 3; axis++) {
            int a = (axis + 1) % 3, b = (axis + 2) % 3;
            for (int corner = 0; corner < 4; corner++) {
                double[] at = new double[3];
                at[a] = (corner & 1) == 0 ? lo[a] : hi[a];
                at[b] = (corner & 2) == 0 ? lo[b] : hi[b];
                for (int k = 0; k <= EDGE_POINTS; k++) {
                    at[axis] = lo[axis] + (hi[axis] - lo[axis]) * k / EDGE_POINTS;
                    p.spawnParticle(Particle.END_ROD, new Location(w, at[0], at[1], at[2]), 1, 0, 0, 0, 0);
                }
            }
        }
    }
}
