/*
 * Carries out the admin's arena setup commands on arenas held in the store, checking world and
 * match state before each change and saving the store after each edit. The sameWorld and idle
 * checks tell the player why they refused and return false. setWaiting uses only the world check,
 * clearSpawns only the match check, and spawns, flags and wand bounds use both. The wand is tagged
 * with a persistent-data key, and onWand records the blocks clicked with it per player in picks,
 * which setBounds later reads to build the box. Opening an arena first checks its missing list,
 * while closing it also shuts its game through the game manager.
 */
package ai.resourcepack.addons.paintball.arena;

import ai.resourcepack.addons.paintball.game.GameManager;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.addons.paintball.text.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/**
 * Sets up an arena step by step on the admin's own commands.
 *
 * create <br/> setwaiting <br/> addspawn red|blue|any &nbsp;&nbsp;(repeatable)<br/> setflag red|blue<br/> wand + setbounds <br/>
 * enable
 *
 * Changing spawns, flags or bounds is refused while a match runs on it. The wand is a blaze rod: left-click
 * a corner, right-click the other.
 */
public final class ArenaSetup implements Listener {

    private final ArenaStore store;
    private final GameManager games;
    /**
     * Key for the wand's persistent-data marker; onWand only reacts to items that carry it.
     */
    private final NamespacedKey wandKey;

    /**
     * Corner picks per player UUID: index 0 comes from a left-click and index 1 from a
     * right-click. An entry is created on the first wand click and is never removed here, so the
     * corners last across several setbounds calls.
     */
    private final Map<UUID, Location[]> picks = new HashMap<>();

    public ArenaSetup(Plugin plugin, ArenaStore store, GameManager games) {
        this.store = store;
        this.games = games;
        this.wandKey = new NamespacedKey(plugin, "wand");
    }

    // --- the steps ----------------------------------------------------------------

    public Arena create(Player p, String id, String name) {
        // The id is lower-cased before it is validated and looked up, so "Red-Base" and "red-base"
        // name the same arena.
        id = id.toLowerCase();
        if (!ArenaStore.ID.matcher(id).matches()) {
            Text.send(p, Text.error("An arena id is lower-case letters, digits, - and _ (up to 32)."));
            return null;
        }
        if (store.get(id) != null) {
            Text.send(p, Text.error("There's already an arena called " + id + "."));
            return null;
        }
        // A missing or blank name falls back to pretty(id), and the arena's world is whichever
        // world the creating player stands in.
        Arena a = new Arena(id, name == null || name.isBlank() ? pretty(id) : name, p.getWorld().getName());
        store.put(a);
        Text.send(p, Text.msg("Created <#FFD23F>" + a.name() + "</#FFD23F> in <white>"
                + a.worldName() + "</white>. Now: setwaiting, addspawn red/blue, wand + setbounds, enable."));
        return a;
    }

    /**
     * Title-cases each piece between - and _ and joins the pieces with spaces, skipping the empty
     * ones that doubled separators leave. For example, "red__base-" splits into "red", "" and
     * "base" and gives "Red Base".
     */
    private static String pretty(String id) {
        StringBuilder b = new StringBuilder();
        for (String w : id.split("[-_]")) {
            if (w.isEmpty()) continue;
            if (!b.isEmpty()) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    private boolean sameWorld(Player p, Arena a) {
        // An arena with nothing placed yet is not held to its recorded world, so the first
        // placement can come from any world. Once anything is placed, the player must stand in the
        // arena's world.
        if (a.waiting() == null && a.spawnCount(Team.RED) == 0 && a.spawnCount(Team.BLUE) == 0 && a.spawnCount(null) == 0 && a.bounds() == null) {
            return true;
        }
        if (p.getWorld().getName().equals(a.worldName())) return true;
        Text.send(p, Text.error(a.name() + " is in " + a.worldName() + "; go there first."));
        return false;
    }

    private boolean idle(Player p, Arena a) {
        // A game that exists but is not live does not block edits.
        if (games.existing(a.id()) != null && games.existing(a.id()).live()) {
            Text.send(p, Text.error("A match is being played on " + a.name()
                    + ". <white>/pb stop " + a.id() + "</white> first."));
            return false;
        }
        return true;
    }

    /** Where you stand becomes the waiting spot. */
    public void setWaiting(Player p, Arena a) {
        if (!sameWorld(p, a)) return;
        a.waiting(p.getLocation());
        store.save();
        Text.send(p, Text.msg("Waiting spot set."));
    }

    /** A starting square, centred on the block you stand on. */
    public void addSpawn(Player p, Arena a, Team t) {
        if (!sameWorld(p, a) || !idle(p, a)) return;
        Location at = p.getLocation();
        // Snaps the spot to the middle of its block: x 12.7 becomes 12.5, and x -3.2 floors to -4
        // and becomes -3.5. Y and yaw keep the player's values, and pitch is zeroed so players
        // spawn looking level.
        at.setX(Math.floor(at.getX()) + 0.5);
        at.setZ(Math.floor(at.getZ()) + 0.5);
        at.setPitch(0f);
        // With no spawns and no waiting spot yet, the first spawn doubles as the waiting spot.
        if (a.spawnCount(Team.RED) + a.spawnCount(Team.BLUE) + a.spawnCount(null) == 0 && a.waiting() == null) {
            a.waiting(at);
        }
        a.addSpawn(t, at);
        store.save();
        // A null team means a spawn usable by either team; otherwise the team's name is wrapped in
        // its colour tag.
        String what = t == null ? "spawn for anybody" : "<" + t.color().asHexString() + ">"
                + t.display().toLowerCase() + "</" + t.color().asHexString() + "> spawn";
        // The count shown is read after the spawn is added and is set against Arena.maxSpawns for
        // the same team value.
        Text.send(p, Text.msg("Added a " + what + " <#9AA0A6>(" + a.spawnCount(t) + "/"
                + Arena.maxSpawns(t) + ")"));
    }

    public void clearSpawns(Player p, Arena a, Team t) {
        if (!idle(p, a)) return;
        a.clearSpawns(t);
        store.save();
        Text.send(p, Text.msg(t == null ? "Cleared the spawns for anybody."
                : "Cleared the " + t.display().toLowerCase() + " spawns."));
    }

    /** The team's flag goes where you stand. Capture the flag needs both. */
    public void setFlag(Player p, Arena a, Team t) {
        if (!sameWorld(p, a) || !idle(p, a)) return;
        // The block corner plus 0.5 on x and z centres the flag on the block the player stands in,
        // at floor height. The block location carries no rotation, so only the player's yaw is
        // copied over.
        Location at = p.getLocation().getBlock().getLocation().add(0.5, 0, 0.5);
        at.setYaw(p.getLocation().getYaw());
        a.flag(t, at);
        store.save();
        Text.send(p, Text.msg("The <" + t.color().asHexString() + ">" + t.display() + "</"
                + t.color().asHexString() + "> flag stands here."
                + (a.hasFlags() ? " Both flags are placed: <white>/pb start " + a.id() + " ctf</white> plays capture the flag." : "")));
    }

    /** Sets the given box as the arena's bounds and saves. */
    public void bounds(Arena a, BoundingBox box) {
        // This skips the world, match and pick checks that setBounds makes; FieldBuilder.build
        // uses it to store the bounds of the field it has just built.
        a.bounds(box);
        store.save();
    }

    public void setBounds(Player p, Arena a) {
        Location[] pick = picks.get(p.getUniqueId());
        if (pick == null || pick[0] == null || pick[1] == null) {
            Text.send(p, Text.error("Mark two corners with the wand first: <white>/pb arena wand"));
            return;
        }
        // Corners in two different worlds are refused without a message, while sameWorld and idle
        // send their own.
        if (!pick[0].getWorld().equals(pick[1].getWorld()) || !sameWorld(p, a) || !idle(p, a)) return;
        if (!pick[0].getWorld().getName().equals(a.worldName())) {
            Text.send(p, Text.error("Mark the corners in " + a.worldName() + ", where " + a.name() + " is."));
            return;
        }
        // BoundingBox.of over two blocks takes in both blocks whole, so corners at x 0 and x 9
        // give a width of 10, not 9.
        BoundingBox box = BoundingBox.of(pick[0].getBlock(), pick[1].getBlock());
        a.bounds(box);
        store.save();
        Text.send(p, Text.msg("Bounds set: <white>" + (int) box.getWidthX() + "×" + (int) box.getHeight()
                + "×" + (int) box.getWidthZ() + "</white>."));
    }

    /** Open it, or close it. An arena cannot open half-made. */
    public void enable(Player p, Arena a, boolean on) {
        // Only opening is checked; closing always goes through, even on an unfinished arena.
        if (on) {
            List<String> missing = a.missing();
            if (!missing.isEmpty()) {
                Text.send(p, Text.error(a.name() + " still needs " + String.join(", ", missing) + "."));
                return;
            }
        }
        a.enabled(on);
        store.save();
        Text.send(p, Text.msg(a.name() + " is " + (on
                ? "<#5BE37D>open</#5BE37D>. Players can <white>/pb join</white>."
                : "<#FF5C5C>closed</#FF5C5C>.")));
        // The game is shut only after the closed state has been saved.
        if (!on) games.shut(a);
    }

    // --- the wand -----------------------------------------------------------------

    public ItemStack wand() {
        ItemStack w = new ItemStack(Material.BLAZE_ROD);
        ItemMeta m = w.getItemMeta();
        m.setItemName(Text.legacy(Text.mm("<bold><#FFD23F>Arena bounds wand")));
        m.setLore(List.of(
                Text.legacy(Text.mm("<#9AA0A6>Left-click a block: first corner")),
                Text.legacy(Text.mm("<#9AA0A6>Right-click a block: second corner")),
                "",
                Text.legacy(Text.mm("<#9AA0A6>Then <white>/pb arena setbounds <id>"))));
        // onWand checks this byte marker, not the item's name or material, so a plain or renamed
        // blaze rod marks nothing.
        m.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
        m.setEnchantmentGlintOverride(true);
        w.setItemMeta(m);
        return w;
    }

    @EventHandler
    public void onWand(PlayerInteractEvent e) {
        // Only main-hand interactions count, so the off-hand event that the same click fires does
        // not record a corner twice.
        if (e.getHand() != EquipmentSlot.HAND || e.getItem() == null || !e.getItem().hasItemMeta()) return;
        if (!e.getItem().getItemMeta().getPersistentDataContainer().has(wandKey)) return;
        // Players without paintball.arena use the rod normally, and the event is left uncancelled.
        if (!e.getPlayer().hasPermission("paintball.arena")) return;
        Block b = e.getClickedBlock();
        if (b == null) return;
        int i;
        if (e.getAction() == Action.LEFT_CLICK_BLOCK) i = 0;
        else if (e.getAction() == Action.RIGHT_CLICK_BLOCK) i = 1;
        else return;
        // Cancelling the event stops the click from breaking or using the clicked block.
        e.setCancelled(true);
        Location[] pick = picks.computeIfAbsent(e.getPlayer().getUniqueId(), k -> new Location[2]);
        pick[i] = b.getLocation();
        String size = "";
        // The size preview shows only once both corners are set and lie in the same world.
        if (pick[0] != null && pick[1] != null && pick[0].getWorld().equals(pick[1].getWorld())) {
            BoundingBox box = BoundingBox.of(pick[0].getBlock(), pick[1].getBlock());
            size = "  <#9AA0A6>(" + (int) box.getWidthX() + "×" + (int) box.getHeight()
                    + "×" + (int) box.getWidthZ() + ")";
        }
        Text.send(e.getPlayer(), Text.msg((i == 0 ? "First" : "Second") + " corner: <white>"
                + b.getX() + ", " + b.getY() + ", " + b.getZ() + "</white>" + size));
    }

    /** Whether the wand has marked both corners for this player. */
    public boolean hasPicks(Player p) {
        Location[] pick = picks.get(p.getUniqueId());
        // True whenever both corners are set, even if they lie in different worlds, which
        // setBounds checks separately.
        return pick != null && pick[0] != null && pick[1] != null;
    }
}
