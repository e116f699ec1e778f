/*
 * Starts the paintball addon on top of RP Engine. On enable it checks that the engine plugin is
 * present and new enough, and installs the addon content into it, reloading the engine when the
 * install reports a change. It then builds the settings, messages, the arena, stats and snapshot
 * stores, the game manager, arena setup and scoreboard, and hooks up listeners, the command and a
 * one-tick timer that drives the games. Each of these is kept in a field and handed out through an
 * accessor, so any field not yet assigned stays null if enabling stops early. Merged per-arena
 * settings are cached by arena and mode, and reloadSettings and arenaSettingsChanged clear that
 * cache.
 */
package ai.resourcepack.addons.paintball;

import ai.resourcepack.addons.paintball.arena.Arena;
import ai.resourcepack.addons.paintball.arena.ArenaSetup;
import ai.resourcepack.addons.paintball.arena.ArenaStore;
import ai.resourcepack.addons.paintball.command.PaintballCommand;
import ai.resourcepack.addons.paintball.config.Messages;
import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.content.Content;
import ai.resourcepack.addons.paintball.game.GameListener;
import ai.resourcepack.addons.paintball.game.GameManager;
import ai.resourcepack.addons.paintball.game.Loadout;
import ai.resourcepack.addons.paintball.game.Mode;
import ai.resourcepack.addons.paintball.game.PlayerSnapshot;
import ai.resourcepack.addons.paintball.libs.common.banner.StartupBanner;
import ai.resourcepack.addons.paintball.libs.common.update.UpdateCheck;
import ai.resourcepack.addons.paintball.stats.PaintballExpansion;
import ai.resourcepack.addons.paintball.stats.StatsStore;
import ai.resourcepack.addons.paintball.text.Text;
import ai.resourcepack.addons.paintball.ui.Scoreboard;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.AddonContent;

import java.io.File;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaintballPlugin extends JavaPlugin {

    /**
     * Assigned only after the plugin lookup passes the type check, so it is null when the engine
     * was missing.
     */
    private RPEnginePlugin engine;
    private Content engineContent;
    private Settings settings;
    private Messages messages;
    private ArenaStore arenas;
    private PlayerSnapshot snapshots;
    private GameManager games;
    private ArenaSetup setup;
    private Scoreboard scoreboard;
    private StatsStore stats;
    /**
     * Keyed by object identity, so two Arena objects with the same id get separate entries. Each
     * inner EnumMap holds one merged Settings per mode.
     */
    private final java.util.Map<Arena, java.util.Map<Mode, Settings>> arenaSettings = new java.util.IdentityHashMap<>();
    /**
     * Counts runs of the one-tick timer started in onEnable. reloadSettings does not reset it.
     */
    private long ticks;

    /** Spigot resource id for the update check. */
    private static final int SPIGOT_RESOURCE = 139542;
    /**
     * Kept in a field so that a later onEnable can stop the earlier poller before building a new
     * one.
     */
    private UpdateCheck updates;

    /** Lowest RP Engine version this addon runs on. */
    static final String MIN_ENGINE = "0.2.3";

    /** True when dotted version {@code have} is the same as or newer than {@code need}. */
    static boolean atLeast(String have, String need) {
        // Only the part of have before its first hyphen is compared, so a trailing "-beta" is
        // ignored. The need string is not stripped this way.
        String[] a = have.split("-", 2)[0].split("\\.");
        String[] b = need.split("\\.");
        try {
            // Runs to the longer of the two lengths, and a missing part counts as 0, so "1.2" and
            // "1.2.0" are equal. For example, "0.2.10-beta" against "0.2.3" compares 0=0, then
            // 2=2, then 10>3, and returns true. A plain string comparison would have ranked 10
            // below 3.
            for (
                int i = 0;
                i < Math.max(a.length, b.length);
                i++
            ) {
                int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
                int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
                if (x != y) return x > y;
            }
            // Every part matched, so the same version counts as new enough.
            return true;
        } catch (NumberFormatException e) {
            return true; // odd version string -> don't block a working setup
        }
    }

    @Override
    public void onLoad() {
        // onLoad runs before onEnable and passes the same resource id to the early update hook.
        UpdateCheck.early(this, SPIGOT_RESOURCE);
    }

    @Override
    public void onEnable() {
        if (updates != null) updates.stop(); // a reload starts over, never stacks pollers
        // The poller is only configured here. It is started at the very end of onEnable, so an
        // early return leaves it unstarted. enabledWhen rereads the update-check option on each
        // check, so changing it in the config needs no rebuild.
        updates = UpdateCheck.spigot(this, SPIGOT_RESOURCE)
            .name("Paintball")
            .permission("paintball.update")
            .enabledWhen(() -> getConfig().getBoolean("update-check", true))
            .player(this::tellUpdate);

        // The banner collects lines and prints them only at the end. An early return instead
        // leaves a severe log line and prints no banner.
        StartupBanner banner = StartupBanner.begin(this)
            .name("Paintball").addonOf("RP Engine")
            .tagline("Paintball: teams, free for all and capture the flag.")
            .docs("https://vendor.example/docs/rp-engine/paintball")
            .updates(updates);

        // Paintball is drawn by RP Engine, so it doesn't stand alone.
        Plugin found = getServer()
            .getPluginManager()
            .getPlugin("RPEngine");
        // The pattern check fails both when no plugin has that name (null) and when it has the
        // wrong type.
        if (!(found instanceof RPEnginePlugin rp)) {
            getLogger()
                .severe(
                    "RP Engine isn't here, and paintball is drawn by it. Disabling."
                );
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        engine = rp;
        String have = rp.getDescription().getVersion();
        if (!atLeast(have, MIN_ENGINE)) {
            getLogger()
                .severe(
                    "Paintball needs RP Engine " + MIN_ENGINE + " or newer, and this server has " +
                    have + ". Update it from https://vendor.example/rp-engine and restart. Disabling."
                );
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        try {
            // The engine is reloaded only when install returns true. Any exception from installing
            // or reloading disables the addon before anything else is built.
            if (AddonContent.install(this, engine, "paintball")) {
                banner.ok("Content", "Installed into RP Engine, which reloaded once");
                engine.reload();
            }
        } catch (Exception e) {
            getLogger()
                .severe("Could not install the paintball content: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Built only after the content install, because both this and Loadout work against the
        // engine's content.
        engineContent = new Content(engine);
        Loadout.init(this);

        // saveDefaultConfig writes the file only when it is absent. addNewOptions then merges in
        // newer keys, so Settings and Messages read the merged config.
        saveDefaultConfig();
        addNewOptions();
        settings = new Settings(getConfig());
        messages = new Messages(getConfig());

        // Creates the data folder first, so the three stores below have a folder to read and write
        // in.
        getDataFolder().mkdirs();
        arenas = new ArenaStore(
            new File(getDataFolder(), "arenas.yml"),
            getLogger()
        );
        arenas.load();
        stats = new StatsStore(
            new File(getDataFolder(), "stats.json"),
            getLogger()
        );
        stats.load();
        snapshots = new PlayerSnapshot(
            new File(getDataFolder(), "snapshots"),
            getLogger()
        );

        // The order matters here: ArenaSetup takes the arena store and the game manager, so both
        // must exist first.
        games = new GameManager(this);
        setup = new ArenaSetup(this, arenas, games);
        scoreboard = new Scoreboard(this);
        // Leftover tagged displays are removed before the listeners and the timer exist, so no new
        // game can be mixed up with them.
        sweepStrays();

        getServer()
            .getPluginManager()
            .registerEvents(new GameListener(this), this);
        getServer().getPluginManager().registerEvents(setup, this);

        PluginCommand cmd = getCommand("paintball");
        // getCommand gives null when plugin.yml does not declare the command. The addon then runs
        // without /paintball instead of failing.
        if (cmd != null) {
            PaintballCommand handler = new PaintballCommand(this);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }

        // A delay of 1 and a period of 1 run this on the main thread every server tick. ticks is
        // raised before games.tick runs.
        getServer()
            .getScheduler()
            .runTaskTimer(
                this,
                () -> {
                    ticks++;
                    games.tick();
                },
                1L,
                1L
            );

        // Only the wording of the banner line depends on this count: 1 gives "1 arena", 3 gives "3
        // arenas".
        int n = arenas.all().size();
        banner.ok(
            "Arenas",
            n + (n == 1 ? " arena" : " arenas") + ". /pb join, then an op runs /pb start"
        );

        // The PAPI expansion is registered only when PAPI is enabled,
        // so the placeholders work without making PAPI a dependency.
        if (
            getServer()
                .getPluginManager()
                .isPluginEnabled("PlaceholderAPI")
        ) {
            new PaintballExpansion(this).register();
            banner.ok("PlaceholderAPI", "%paintball_...% placeholders registered");
        }

        // The update poller starts only once every step above has succeeded.
        updates.start();
        banner.print();
    }

    /**
     * When a joining op is behind, tell them in one line: the versions and the
     * link, and a link to Discord.
     */
    private void tellUpdate(Player player, UpdateCheck.Update update) {
        // Text comes from the "update" message, with the latest and running versions filled in.
        BaseComponent line = Text.bungee(messages.component(
            "update", "latest", update.latest(), "running", update.running()));

        BaseComponent link = Text.bungee(messages.component("update-link"));
        // Clicking opens the update URL, and hovering shows that same URL.
        link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, update.url()));
        link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new net.md_5.bungee.api.chat.hover.content.Content[] { new net.md_5.bungee.api.chat.hover.content.Text(update.url()) }));

        net.md_5.bungee.api.chat.TextComponent dot = new net.md_5.bungee.api.chat.TextComponent(" · ");
        dot.setColor(ChatColor.DARK_GRAY);

        net.md_5.bungee.api.chat.TextComponent discord = new net.md_5.bungee.api.chat.TextComponent("Discord");
        discord.setColor(ChatColor.of("#8c9eff"));
        discord.setUnderlined(true);
        discord.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL,
            "https://vendor.example/discord"));
        discord.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new net.md_5.bungee.api.chat.hover.content.Content[] { new net.md_5.bungee.api.chat.hover.content.Text("https://vendor.example/discord") }));

        // The four parts are sent together as a single chat line.
        player.spigot().sendMessage(new net.md_5.bungee.api.chat.TextComponent(
            new BaseComponent[] { line, link, dot, discord }));
    }

    @Override
    public void onDisable() {
        // games is null when onEnable returned before creating it, so there is nothing to stop
        // then.
        if (games != null) games.stopAll();
    }

    /**
     * Removes paint displays a previous run left behind. Every paintball
     * entity is tagged.
     */
    private void sweepStrays() {
        int n = 0;
        // Walks every loaded world and removes each display that carries the "paintball" tag.
        for (org.bukkit.World w : getServer().getWorlds()) {
            for (
                org.bukkit.entity.Display e : w.getEntitiesByClass(
                    org.bukkit.entity.Display.class
                )
            ) {
                if (e.getScoreboardTags().contains("paintball")) {
                    e.remove();
                    n++;
                }
            }
        }
        if (n > 0) getLogger().info("Removed " + n + " stray paint display(s).");
    }

    /**
     * Applies config.yml and messages again, without a restart. Arenas are
     * reloaded only when no game runs; otherwise returns false.
     */
    public boolean reloadSettings() {
        // Reloads the config, merges in defaults and rebuilds Settings and Messages. It then
        // clears the cache so that the next settings(arena) call layers over the new config.
        reloadConfig();
        addNewOptions();
        settings = new Settings(getConfig());
        messages = new Messages(getConfig());
        arenaSettings.clear();
        // While any game runs, the new config still applies, but arenas.yml is not reread, and
        // false is returned.
        if (!games.games().isEmpty()) return false;
        arenas.load(); // picks up arenas.yml changes made outside the plugin
        return true;
    }

    /** Merges in options added since the file was first written. */
    private void addNewOptions() {
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    public long ticks() {
        return ticks;
    }

    public Content content() {
        return engineContent;
    }

    public Settings settings() {
        return settings;
    }

    /**
     * The mode a match on this arena will play: its own if it sets one, the
     * global default otherwise.
     */
    public Mode modeOf(Arena arena) {
        // A null arena, a missing "mode" key, or a value for which Mode.parse gives null all fall
        // back to the global mode.
        Object own = arena == null ? null : arena.settings().get("mode");
        Mode m = own == null ? null : Mode.parse(String.valueOf(own));
        return m != null ? m : settings.mode;
    }

    /** Settings for the arena's own mode (what games on this arena use). */
    public Settings settings(Arena arena) {
        return settings(arena, modeOf(arena));
    }

    /** Settings for an explicit mode. Cached per arena, rebuilt when its settings change. */
    public Settings settings(Arena arena, Mode mode) {
        // A null arena layers over no overrides. IdentityHashMap accepts a null key, so that
        // result is cached too.
        java.util.Map<String, Object> own = arena == null
            ? java.util.Map.of()
            : arena.settings();
        // Each arena and mode pair is built once and then reused. Edits to the arena's settings
        // are not seen until arenaSettingsChanged or reloadSettings drops the entry.
        return arenaSettings
            .computeIfAbsent(arena, a -> new java.util.EnumMap<>(Mode.class))
            .computeIfAbsent(mode, m -> Settings.layered(getConfig(), own, m));
    }

    /** Call when an arena's settings change, so the cache rebuilds. */
    public void arenaSettingsChanged(Arena arena) {
        // Drops the cached settings for every mode of this arena at once.
        arenaSettings.remove(arena);
    }

    public ArenaStore arenas() {
        return arenas;
    }

    public StatsStore stats() {
        return stats;
    }

    public PlayerSnapshot snapshots() {
        return snapshots;
    }

    public GameManager games() {
        return games;
    }

    public ArenaSetup setup() {
        return setup;
    }

    public Messages messages() {
        return messages;
    }

    public Scoreboard scoreboard() {
        return scoreboard;
    }
}
