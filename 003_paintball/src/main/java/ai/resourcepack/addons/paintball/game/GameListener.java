/*
 * Bukkit listener for paintball. Each handler finds the player's game through plugin.games().of
 * and, for anyone in no game, lets the event through. The exceptions are quitting, joining and the
 * figure checks. Input events (clicks, drop, hotbar change, swap) become Game calls, and
 * protection handlers cancel damage, hunger, pickups, armour clicks, block edits and commands for
 * players in a game. Joining restores a kit left on disk, and quitting always goes through
 * GameManager.leave.
 */
package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.PaintballPlugin;
import ai.resourcepack.addons.paintball.command.Perms;
import ai.resourcepack.addons.paintball.content.Content;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.addons.paintball.text.Text;

import java.util.Locale;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Routes the players' input to their game, and keeps players in a game out of everything else. */
public final class GameListener implements Listener {

    private final PaintballPlugin plugin;

    public GameListener(PaintballPlugin plugin) {
        this.plugin = plugin;
    }

    private Game game(Player p) {
        return plugin.games().of(p);
    }

    private Content content() {
        return plugin.content();
    }

    // --- input ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        // Bukkit fires one interact event per hand, so handling only the main hand stops one click
        // from acting twice.
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        Game g = game(p);
        if (g == null) return;
        ItemStack item = e.getItem();
        Action a = e.getAction();
        boolean right = a == Action.RIGHT_CLICK_AIR || a == Action.RIGHT_CLICK_BLOCK;
        boolean left = a == Action.LEFT_CLICK_AIR || a == Action.LEFT_CLICK_BLOCK;
        // Lobby items are checked before anything else. Any click on one is cancelled, but only a
        // right click runs its action.
        String action = Loadout.lobbyAction(item);
        if (action != null) {
            e.setCancelled(true);
            if (right) lobby(p, g, action);
            return;
        }
        // Only left clicks are cancelled here; a right click with the marker passes through
        // untouched.
        if (Loadout.isMarker(content(), item)) {
            // Right click is the held trigger, polled by the game; left click raises the aim.
            if (left) {
                e.setCancelled(true);
                g.toggleAim(p);
            }
        } else if (right && Loadout.isGrenade(content(), item)) {
            e.setCancelled(true);
            g.throwGrenade(p);
        } else if (Loadout.isMine(content(), item)) {
            e.setCancelled(true);
            if (a == Action.RIGHT_CLICK_BLOCK) g.placeMine(p, e.getClickedBlock(), e.getBlockFace());
        }
    }

    private void lobby(Player p, Game g, String action) {
        // An action string matching no case is ignored.
        switch (action) {
            case Loadout.LEAVE -> plugin.games().leave(p);
            case Loadout.SCOREBOARD -> plugin.scoreboard().open(p, g);
            case Loadout.PICK_RED -> g.pick(p, Team.RED, true);
            case Loadout.PICK_BLUE -> g.pick(p, Team.BLUE, true);
            case Loadout.COLOUR -> g.colour(p, null, true);
            case Loadout.PRACTICE -> g.practice(p, true);
            case Loadout.PRACTICE_LEAVE -> g.practice(p, false);
            default -> { }
        }
    }

    /** The drop key reloads the marker; nothing is ever dropped in a game. */
    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        Game g = game(e.getPlayer());
        if (g == null) return;
        // Cancelled before the marker check, so items other than the marker are kept too.
        e.setCancelled(true);
        if (Loadout.isMarker(content(), e.getItemDrop().getItemStack())) g.reload(e.getPlayer());
    }

    @EventHandler
    public void onSlot(PlayerItemHeldEvent e) {
        Game g = game(e.getPlayer());
        // Any hotbar change lowers the aim, even selecting the same kind of item.
        if (g != null) g.lowerAim(e.getPlayer());
    }

    /** F opens the scoreboard. */
    @EventHandler
    public void onSwap(PlayerSwapHandItemsEvent e) {
        Game g = game(e.getPlayer());
        if (g == null) return;
        e.setCancelled(true);
        plugin.scoreboard().open(e.getPlayer(), g);
    }

    // --- coming and going ------------------------------------------------------------

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Every quit goes through leave, which does nothing when the player is in no game.
        plugin.games().leave(e.getPlayer());
    }

    /** Someone whose kit is still on disk (a crash mid-game) gets it back. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Skips anyone already in a game and anyone with no saved snapshot.
        if (plugin.games().playing(p) || !plugin.snapshots().has(p.getUniqueId())) return;
        plugin.snapshots().restore(p);
        Game.clearModifiers(p, plugin);
    }

    // --- protection ------------------------------------------------------------------

    private boolean inGame(Entity e) {
        // Only players can be in a game; any other entity gives false.
        return e instanceof Player p && game(p) != null;
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Players in a game and bot figures take no damage. Damage dealt directly by a player in a
        // game is also cancelled, whoever the target is.
        if (inGame(e.getEntity()) || Bots.isFigure(e.getEntity())) e.setCancelled(true);
        else if (e instanceof EntityDamageByEntityEvent by && inGame(by.getDamager())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent e) {
        if (inGame(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (inGame(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        // Only armour slots are locked; other inventory clicks still go through.
        if (inGame(e.getWhoClicked()) && e.getSlotType() == InventoryType.SlotType.ARMOR) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (inGame(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (inGame(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFigure(PlayerInteractEntityEvent e) {
        if (Bots.isFigure(e.getRightClicked())) e.setCancelled(true);
    }

    /** The click that would dress or undress an armour stand figure. */
    @EventHandler(ignoreCancelled = true)
    public void onFigureAt(PlayerInteractAtEntityEvent e) {
        // PlayerInteractAtEntityEvent is a subtype of PlayerInteractEntityEvent, so the same
        // figure check applies.
        onFigure(e);
    }

    /** Other commands wait until the game is over, unless the player may bypass that. */
    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        // Players in no game, or with the bypass permission, are never checked.
        if (game(p) == null || p.hasPermission(Perms.BYPASS_COMMANDS)) return;
        // Drops the leading slash, keeps the first word and lower-cases it, and any "plugin:"
        // prefix is removed next. For example, "/Essentials:TP bob" becomes "tp" and is blocked,
        // while "/paintball:pb join" becomes "pb" and is allowed.
        String label = e.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (label.contains(":")) label = label.substring(label.indexOf(':') + 1);
        if (label.equals("pb") || label.equals("paintball")) return;
        e.setCancelled(true);
        Text.send(p, plugin.messages().component("command-blocked"));
    }
}
