/*
 * Boots the addon and routes its two commands. onEnable first requires the engine plugin and
 * installs the addon content into it, disabling itself if either step fails. It then loads config
 * and messages and wires up the stance store, join listener, skatepark, vehicle guard and
 * mechanics, with mechanics ticked every server tick. /skatepark goes straight to Skatepark, while
 * /skateboard handles reload, controls, stance and here, or hands out a deck item. Collaborators
 * get messages through the this::messages supplier, so the instance swapped in by a reload reaches
 * them without rewiring.
 */
package ai.resourcepack.addons.skateboards;

import ai.resourcepack.addons.skateboards.libs.common.banner.StartupBanner;
import ai.resourcepack.addons.skateboards.libs.common.update.UpdateCheck;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.AddonContent;
import ai.resourcepack.engine.api.ContentId;

import java.util.Map;
import java.util.Optional;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * <strong>Skateboards</strong> - an RP Engine addon. Installs the board content into the
 * engine, hands out boards, places them with /skateboard here, sets the rider's stance, and
 * gives out skatepark pieces with /skatepark.
 */
public final class SkateboardsPlugin extends JavaPlugin {

    /** This addon's content namespace in the engine. */
    static final String NAMESPACE = "skateboards";
    /** The board vehicle spawned by /skateboard here. */
    static final ContentId BOARD = ContentId.parse("skateboards:skateboard").orElseThrow();
    /** The board item handed out by /skateboard. */
    static final ContentId DECK = ContentId.parse("skateboards:deck").orElseThrow();

    /**
     * Assigned only after the engine is found; stays null when onEnable disables the plugin early.
     */
    private RPEnginePlugin engine;
    private SkateboardMechanics mechanics;
    private Stance stance;
    private Messages messages;
    private Skatepark park;
    private static final int SPIGOT_RESOURCE = 139432;
    private UpdateCheck updates;
    private VehicleGuard guard;

    @Override
    public void onLoad() {
        // onLoad runs before onEnable, so this early hook precedes the full update-check setup
        // below.
        UpdateCheck.early(this, SPIGOT_RESOURCE);
    }

    @Override
    public void onEnable() {
        // Stop any earlier update check before setting up a new one.
        if (updates != null) {
            updates.stop();
        }
        // The enabledWhen supplier re-reads the config on each check, so toggling update-check and
        // reloading takes effect without re-enabling. The player callback uses messages, which is
        // only set later in onEnable.
        updates = UpdateCheck.spigot(this, SPIGOT_RESOURCE)
                .name("Skateboards").permission("skateboards.update")
                .enabledWhen(() -> getConfig().getBoolean("update-check", true))
                .player(this::tellUpdate);
        // The banner gathers status lines and prints once at the end; the early returns below skip
        // printing it.
        StartupBanner banner = StartupBanner.begin(this)
                .name("Skateboards").addonOf("RP Engine")
                .tagline("Skateboards with real tricks.")
                .docs("https://addons.example/docs/rp-engine/skateboards")
                .updates(updates);
        Plugin found = getServer().getPluginManager().getPlugin("RPEngine");
        // A missing plugin and a plugin of another class both fail this pattern match; returning
        // stops every later field from being set.
        if (!(found instanceof RPEnginePlugin enginePlugin)) {
            getLogger().severe("RP Engine is not here, and a skateboard is nothing without it."
                    + " Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        engine = enginePlugin;
        boolean changed;
        try {
            // Writes the board content into the engine; true when anything changed.
            changed = AddonContent.install(this, engine, "skateboards");
        } catch (Exception e) {
            // Any exception from the install disables the addon rather than running without its
            // content.
            getLogger().severe("Could not install the skateboard content: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // The engine is reloaded only when the install actually changed something, so an unchanged
        // restart avoids a reload.
        if (changed) {
            banner.ok("Content", "Installed into RP Engine, which reloaded once");
            engine.reload();
        }
        // Writes the bundled config.yml only if none exists, and must come before getConfig() is
        // read for messages.
        saveDefaultConfig();
        this.messages = new Messages(getConfig());
        this.stance = new Stance(this);
        getServer().getPluginManager().registerEvents(
                new JoinGift(this, engine), this);
        this.park = new Skatepark(engine, this::messages);
        this.guard = new VehicleGuard(this, engine, BOARD, "skateboards", this::messages);
        getServer().getPluginManager().registerEvents(guard, this);
        // Both flags are suppliers, so bail and trick-messages are read live from the current
        // config.
        this.mechanics = new SkateboardMechanics(this, engine, stance, this::messages,
                () -> getConfig().getBoolean("bail", true),
                () -> getConfig().getBoolean("trick-messages", true), guard);
        getServer().getPluginManager().registerEvents(mechanics, this);
        // Runs mechanics.tick every tick, starting one tick after enable.
        getServer().getScheduler().runTaskTimer(this, mechanics::tick, 1L, 1L);
        banner.ok("Commands", "/skateboard for a board, /skatepark for somewhere to ride");
        // Started only now that messages exists, since tellUpdate calls messages.get.
        updates.start();
        banner.print();
    }

    /** The join notice: "an update is out" with Update and Discord links. */
    private void tellUpdate(Player player, UpdateCheck.Update available) {
        // fromLegacyText turns the colour-coded string into components; the line includes the
        // prefix, and the link uses plain() so the prefix is not repeated mid-line.
        TextComponent line = new TextComponent(
                TextComponent.fromLegacyText(messages.get("update", "latest", available.latest(),
                        "running", available.running())));
        TextComponent link = new TextComponent(
                TextComponent.fromLegacyText(messages.plain("update-link")));
        link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, available.url()));
        link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text(available.url())}));
        line.addExtra(link);
        // A dark-grey middle dot separates the update link from the second link.
        TextComponent dot = new TextComponent(" \u00b7 ");
        dot.setColor(ChatColor.DARK_GRAY);
        TextComponent discord = new TextComponent("Discord");
        discord.setColor(ChatColor.of("#8c9eff"));
        discord.setUnderlined(true);
        discord.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL,
                "https://addons.example/discord"));
        discord.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text("https://addons.example/discord")}));
        line.addExtra(dot);
        line.addExtra(discord);
        player.spigot().sendMessage(line);
    }

    /**
     * Tab-completion: {@code /skatepark} completes its pieces, {@code /skateboard} completes
     * the words the sender may use.
     */
    @Override
    public java.util.List<String> onTabComplete(org.bukkit.command.CommandSender sender,
                                                org.bukkit.command.Command command,
                                                String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("skatepark")) {
            return park.complete(args);
        }
        return completeBoard(sender, args);
    }

    private java.util.List<String> completeBoard(org.bukkit.command.CommandSender sender,
                                                 String[] args) {
        // Completes the stance argument by prefix, ignoring case: "/skateboard stance r" offers
        // only "right".
        if (args.length == 2 && args[0].equalsIgnoreCase("stance")) {
            return org.bukkit.util.StringUtil.copyPartialMatches(args[1],
                    java.util.List.of("left", "right"), new java.util.ArrayList<>());
        }
        if (args.length != 1) {
            return java.util.List.of();
        }
        java.util.List<String> words = new java.util.ArrayList<>(
                java.util.List.of("controls", "stance"));
        // "here" and "reload" are offered only to senders who hold the permission the command
        // itself checks.
        if (sender.hasPermission("skateboards.here")) {
            words.add("here");
        }
        if (sender.hasPermission("skateboards.reload")) {
            words.add("reload");
        }
        return org.bukkit.util.StringUtil.copyPartialMatches(args[0], words,
                new java.util.ArrayList<>());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label,
                             String[] args) {
        if (command.getName().equalsIgnoreCase("skatepark")) {
            return park.command(sender, args);
        }
        // Checked before the player-only gate so the console can reload. A sender without the
        // permission falls through: a player gets the usage line and the console gets
        // players-only.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")
                && sender.hasPermission("skateboards.reload")) {
            reloadConfig();
            // Replacing the instance is what the this::messages suppliers rely on to pick up new
            // text.
            this.messages = new Messages(getConfig());
            sender.sendMessage(messages.get("reloaded"));
            return true;
        }
        // Needs no player, so it is answered before the player-only gate.
        if (args.length > 0 && args[0].equalsIgnoreCase("controls")) {
            sender.sendMessage(messages.get("controls"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.get("players-only"));
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("stance")) {
            // A missing or unknown argument leaves both flags false and only reports the current
            // stance; matching is case-insensitive through toLowerCase.
            String choice = args.length > 1 ? args[1].toLowerCase() : "";
            boolean goofy = choice.equals("right") || choice.equals("goofy");
            boolean regular = choice.equals("left") || choice.equals("regular");
            if (!regular && !goofy) {
                player.sendMessage(messages.get("stance-current", "stance",
                        stance.isGoofy(player) ? "right" : "left"));
                return true;
            }
            stance.set(player, goofy);
            // Stance is stored first so restance can apply it to a board the player may already be
            // riding.
            mechanics.restance(player);
            player.sendMessage(messages.get(
                    engine.vehicles().isRiding(player.getUniqueId())
                            ? "stance-set-riding" : "stance-set",
                    "stance", goofy ? "right" : "left"));
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("here")) {
            if (!player.hasPermission("skateboards.here")) {
                player.sendMessage(messages.get("here-denied"));
                return true;
            }
            // A block and a half ahead of the player, block-centred and level.
            Location ahead = player.getLocation().clone();
            // Pitch is dropped to stay level; looking straight up or down leaves a near-zero
            // vector, and the board then goes at the player's own block. Facing east from x=10.3
            // gives 11.8, centred to 11.5.
            var dir = ahead.getDirection().setY(0);
            if (dir.lengthSquared() > 1.0e-6) {
                ahead.add(dir.normalize().multiply(1.5));
            }
            ahead.setX(Math.floor(ahead.getX()) + 0.5);
            ahead.setZ(Math.floor(ahead.getZ()) + 0.5);
            // Y is floored to the bottom of the player's block.
            ahead.setY(Math.floor(ahead.getY()));
            // The guard's refusal, if any, is the message to send back.
            String refusal = guard.refuseSpawn(player, ahead);
            if (refusal != null) {
                player.sendMessage(refusal);
                return true;
            }
            var spawned = engine.vehicles().spawn(ahead, BOARD);
            // The guard is told about the board only when the engine actually spawned one.
            spawned.ifPresent(vehicle -> guard.spawned(player, vehicle));
            player.sendMessage(messages.get(spawned.isPresent() ? "placed" : "place-failed"));
            return true;
        }
        // Any other first word gets the usage line instead of a board.
        if (args.length > 0) {
            player.sendMessage(messages.get("usage"));
            return true;
        }
        // Empty when the engine has no deck item yet, such as before its content has loaded.
        Optional<ItemStack> item = engine.items().create(DECK);
        if (item.isEmpty()) {
            player.sendMessage(messages.get("no-item"));
            return true;
        }
        // addItem returns what did not fit, and each leftover is dropped at the player's feet so
        // no board is lost.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item.get());
        for (ItemStack dropped : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), dropped);
        }
        player.sendMessage(messages.get("given"));
        return true;
    }

    /** The live messages - reloads swap this instance, so callers always ask again. */
    Messages messages() {
        return messages;
    }
}
