/*
 * Bootstraps the go-kart addon on a Bukkit server that also runs the engine plugin whose vehicles
 * the karts are. onEnable checks that the engine is present and new enough, installs the addon's
 * content into it, merges and rewords the config, loads tracks, track worlds and records, then
 * builds the driving, race and results objects that reach everything else through the getters
 * here. A one-tick timer counts ticks and advances every race, while onDisable stops all races.
 * The same version comparison gates both starting at all and whether bots are offered.
 */
package ai.resourcepack.addons.gokarts;

import ai.resourcepack.addons.gokarts.command.KartCommand;
import ai.resourcepack.addons.gokarts.config.Messages;
import ai.resourcepack.addons.gokarts.config.Settings;
import ai.resourcepack.addons.gokarts.content.Content;
import ai.resourcepack.addons.gokarts.libs.common.banner.StartupBanner;
import ai.resourcepack.addons.gokarts.libs.common.update.UpdateCheck;
import ai.resourcepack.addons.gokarts.race.Driving;
import ai.resourcepack.addons.gokarts.race.KartColour;
import ai.resourcepack.addons.gokarts.race.PlayerSnapshot;
import ai.resourcepack.addons.gokarts.race.RaceListener;
import ai.resourcepack.addons.gokarts.race.RaceManager;
import ai.resourcepack.addons.gokarts.race.Records;
import ai.resourcepack.addons.gokarts.track.Prefab;
import ai.resourcepack.addons.gokarts.track.Theme;
import ai.resourcepack.addons.gokarts.track.Track;
import ai.resourcepack.addons.gokarts.track.TrackBuilder;
import ai.resourcepack.addons.gokarts.track.TrackStore;
import ai.resourcepack.addons.gokarts.track.TrackUndo;
import ai.resourcepack.addons.gokarts.ui.Results;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.AddonContent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class GoKartsPlugin extends JavaPlugin {

    /** The oldest Engine this is compatible with. */
    static final String MIN_ENGINE = "0.2.45";

    /** The SpigotMC resource, for the update check. */
    private static final int SPIGOT_RESOURCE = 140138;

    /**
     * Kept in a field so that a second onEnable on the same instance can stop the earlier checker
     * before building a new one.
     */
    private UpdateCheck updates;

    /**
     * Stays null when enabling aborts because the engine is missing or too old, which
     * botsSupported relies on.
     */
    private RPEnginePlugin engine;
    private Content content;
    private Settings settings;
    private Messages messages;
    private TrackStore tracks;
    private PlayerSnapshot snapshots;
    private RaceManager races;
    private Driving driving;
    private Results results;
    private TrackUndo undo;
    private Records records;

    /**
     * Shared, mutable per-player kart colours, handed out directly by colours(); neither reload
     * nor enable clears it.
     */
    private final Map<UUID, KartColour> colours = new HashMap<>();
    /**
     * Advanced only by the timer started in onEnable, once per server tick.
     */
    private long ticks;

    /**
     * False whenever the engine reference was never set, so callers need no null check of their
     * own.
     */
    public boolean botsSupported() {
        return engine != null && atLeast(engine.getDescription().getVersion(), BOTS_ENGINE);
    }

    /**
     * Compares dotted versions numerically, part by part, padding the shorter with zeros and
     * dropping any suffix after the first hyphen of the installed version. Example:
     * "0.2.51-SNAPSHOT" becomes 0, 2, 51 against 0, 2, 45, and at the third part 51 > 45 gives
     * true. Example: "0.2" against "0.2.45" compares 0 with 45 at the third part and gives false.
     * Equal versions fall through the loop and also give true.
     */
    static boolean atLeast(String have, String need) {
        String[] a = have.split("-", 2)[0].split("\\.");
        String[] b = need.split("\\.");
        try {
            for (int i = 0, n = Math.max(a.length, b.length); i < n; i++) {
                int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
                int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
                // The first differing part decides; later parts are never looked at, so 0.3.0
                // beats 0.2.99.
                if (x != y) return x > y;
            }
        } catch (NumberFormatException e) {
            // A dev or custom build. Trust it rather than refusing to start.
            return true;
        }
        return true;
    }

    /** The oldest Engine that bots work with. */
    static final String BOTS_ENGINE = "0.2.51";

    @Override
    public void onLoad() {
        // Called with the same resource id as the full checker built in onEnable.
        UpdateCheck.early(this, SPIGOT_RESOURCE);
    }

    @Override
    public void onEnable() {
        if (updates != null) updates.stop();
        updates = UpdateCheck.spigot(this, SPIGOT_RESOURCE)
                .name("Go Karts").permission("gokarts.update")
                .enabledWhen(() -> getConfig().getBoolean("update-check", true))
                .player(this::tellUpdate);

        // The banner is only printed at the very end of onEnable, so any early return below
        // disables the plugin without printing it.
        StartupBanner banner = StartupBanner.begin(this).name("Go Karts").addonOf("RP Engine")
                .tagline("Go-kart racing: drift, boost, bananas and rockets.")
                .docs("https://vendor.example/docs/rp-engine")
                .updates(updates);

        var found = getServer().getPluginManager().getPlugin("RPEngine");
        // A pattern match rather than a null check, so a different plugin registered under this
        // name also counts as absent.
        if (!(found instanceof RPEnginePlugin rp)) {
            getLogger().severe("RP Engine isn't here, and every kart is one of its vehicles. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        engine = rp;
        String have = rp.getDescription().getVersion();
        if (!atLeast(have, MIN_ENGINE)) {
            getLogger().severe("Go Karts needs RP Engine " + MIN_ENGINE + " or newer, and this server has "
                    + have + ". Update it from https://vendor.example/rp-engine and restart. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // ── This plugin's content, into RP Engine ──────────────────────
        // The Engine is reloaded once if the install changed anything.
        try {
            // The engine is reloaded only when install reports that it changed something; Content
            // is built afterwards so that it sees the reloaded engine.
            if (AddonContent.install(this, engine, "gokarts")) {
                banner.ok("Content", "Installed into RP Engine, which reloaded once");
                engine.reload();
            }
        } catch (Exception e) {
            getLogger().severe("Could not install the gokarts content: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        content = new Content(engine);

        // ── Own config ─────────────────────────────────────────────────
        saveDefaultConfig();
        // Runs after saveDefaultConfig so that a freshly written config and an existing one both
        // get new keys and updated wordings before Settings and Messages read them.
        addNewOptions();
        settings = new Settings(getConfig(), getLogger());
        messages = new Messages(getConfig());

        // The data folder must exist before the stores below are given files inside it.
        getDataFolder().mkdirs();
        tracks = new TrackStore(new File(getDataFolder(), "tracks.yml"), getLogger());
        tracks.load();
        // Needs tracks loaded first, since it walks the loaded track list.
        loadOwnWorlds();
        undo = new TrackUndo(new File(getDataFolder(), "undo"), getLogger());
        records = new Records(new File(getDataFolder(), "records.yml"), getLogger());
        records.load();
        snapshots = new PlayerSnapshot(new File(getDataFolder(), "snapshots"), getLogger());

        // These three receive the plugin itself and reach settings, tracks and the rest through
        // the getters, so they are built only after those are set.
        driving = new Driving(this);
        races = new RaceManager(this);
        results = new Results(this);

        // Clear item displays and bots left over from an earlier run.
        sweepStrays();

        // Registered after races exist, since the listener is handed this plugin and reaches
        // races() through it.
        getServer().getPluginManager().registerEvents(new RaceListener(this), this);

        PluginCommand cmd = getCommand("kart");
        if (cmd != null) {
            var handler = new KartCommand(this);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }

        // Counts ticks and updates the races, every server tick.
        getServer().getScheduler().runTaskTimer(this, () -> { ticks++; races.tick(); }, 1L, 1L);

        // Example: one track gives "1 track. /kart join, then /kart start"; none gives the hint to
        // generate one.
        int n = tracks.all().size();
        banner.ok("Tracks", n == 0
                ? "None yet. /kart track generate main builds one, in a world of its own"
                : n + (n == 1 ? " track" : " tracks") + ". /kart join, then /kart start");
        // Started only once everything else is ready, so an early return never leaves a running
        // checker.
        updates.start();
        banner.print();
    }

    /** Tells a player that a newer version is out, with a link to it and to Discord. */
    private void tellUpdate(Player p, UpdateCheck.Update u) {
        // Builds one chat line out of four parts: the configured update text with the latest and
        // running versions filled in, a link that opens the update page, a grey separator, and an
        // underlined community link, each link showing its address on hover.
        net.md_5.bungee.api.chat.BaseComponent line = ai.resourcepack.addons.gokarts.text.Text.bungee(
                messages.component("update", "latest", u.latest(), "running", u.running()));
        net.md_5.bungee.api.chat.BaseComponent link = ai.resourcepack.addons.gokarts.text.Text.bungee(
                messages.component("update-link"));
        link.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL, u.url()));
        link.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                new net.md_5.bungee.api.chat.hover.content.Content[]{new net.md_5.bungee.api.chat.hover.content
                        .Text(u.url())}));
        net.md_5.bungee.api.chat.TextComponent dot = new net.md_5.bungee.api.chat.TextComponent(" \u00B7 ");
        dot.setColor(net.md_5.bungee.api.ChatColor.DARK_GRAY);
        net.md_5.bungee.api.chat.TextComponent disc = new net.md_5.bungee.api.chat.TextComponent("Discord");
        disc.setColor(net.md_5.bungee.api.ChatColor.of("#8c9eff"));
        disc.setUnderlined(true);
        disc.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL, "https://vendor.example/discord"));
        disc.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                new net.md_5.bungee.api.chat.hover.content.Content[]{
                        new net.md_5.bungee.api.chat.hover.content.Text("https://vendor.example/discord")}));
        p.spigot().sendMessage(new net.md_5.bungee.api.chat.TextComponent(new net.md_5.bungee.api.chat.BaseComponent[]{
                line, link, dot, disc}));
    }

    @Override
    public void onDisable() {
        // Races stay null if enabling stopped early, so disable must tolerate that.
        if (races != null) races.stopAll();
    }

    /** Loads the world of every track that has one of its own and isn't loaded yet. */
    private void loadOwnWorlds() {
        for (Track t : tracks.all()) {
            // Skips tracks that share a normal world, have no world name, or whose world is
            // already loaded.
            if (!t.ownWorld() || t.worldName() == null || getServer().getWorld(t.worldName()) != null) continue;
            if (TrackBuilder.worldFolder(t.worldName()) == null) {
                // The world's folder is gone.
                getLogger().warning("Track " + t.id() + " lives in its own world, " + t.worldName()
                        + ", which is gone.");
                continue;
            }
            // The prefab's theme, if the track has a prefab and it can be read.
            Theme theme = null;
            // The theme stays null when the track has no prefab or its prefab can't be read; the
            // world is still loaded without one.
            try { if (t.prefab() != null) theme = Prefab.load(t.prefab()).theme; } catch (IOException ignored) {}
            // A null result is only logged, the track stays in the store.
            if (TrackBuilder.ownWorld(t.worldName(), theme) == null) {
                getLogger().warning("Could not load " + t.worldName() + ", the world of track " + t.id() + ".");
            }
        }
    }

    /** Removes tagged item displays and bots left in any world. */
    private void sweepStrays() {
        // Runs after loadOwnWorlds in onEnable, so entities inside track worlds are included in
        // the sweep.
        int n = 0;
        for (org.bukkit.World w : getServer().getWorlds()) {
            for (org.bukkit.entity.Entity e : w.getEntitiesByClass(org.bukkit.entity.Display.class)) {
                // Only display entities are checked for the "gokarts" tag; the bot tag is checked
                // on every entity type below.
                if (e.getScoreboardTags().contains("gokarts")) { e.remove(); n++; }
            }
            for (org.bukkit.entity.Entity m : w.getEntities()) {
                if (m.getScoreboardTags().contains("gokarts_bot")) { m.remove(); n++; }
            }
        }
        // Counts removals from both loops together and logs nothing when the count is zero.
        if (n > 0) getLogger().info("Removed " + n + " stray item display(s) and bot(s).");
    }

    /** Reloads the config and messages. Tracks and records are reloaded only while
        no race is running; returns whether they were. */
    public boolean reloadSettings() {
        // Config, settings and messages are replaced even when a race is running; only tracks and
        // records wait.
        reloadConfig();
        addNewOptions();
        settings = new Settings(getConfig(), getLogger());
        messages = new Messages(getConfig());
        // Checked after the settings swap, so a false result still means the new config and
        // messages are in use.
        if (!races.races().isEmpty()) return false;
        tracks.load();
        loadOwnWorlds();
        records.load();
        return true;
    }

    /** Old default wordings, by config path. A config still holding one gets the
        current default; anything else is the server's own wording and is left alone. */
    private static final java.util.Map<String, String> REWORDED = java.util.Map.ofEntries(
            java.util.Map.entry("messages.how-to", "{prefix} <#E8EAED><#FFD23F>W</#FFD23F>/<#FFD23F>S</#FFD23F> to drive, <#FFD23F>A</#FFD23F>/<#FFD23F>D</#FFD23F> to steer, hold <#FFD23F>Space</#FFD23F> in a corner to drift (let go for a boost), <#FFD23F>F</#FFD23F> or a click to use an item, <#FFD23F>Q</#FFD23F> if you're stuck."),
            java.util.Map.entry("messages.item-banana", "Banana - F to drop it"),
            java.util.Map.entry("messages.item-nitro", "Nitro - F to boost"),
            java.util.Map.entry("messages.item-triple-nitro", "Triple Nitro - {left} left"),
            java.util.Map.entry("messages.item-rocket", "Rocket - F to fire"),
            java.util.Map.entry("messages.item-banana-bunch", "Banana Bunch - {left} left"),
            java.util.Map.entry("messages.item-decoy", "Decoy Box - F to drop it"),
            java.util.Map.entry("messages.item-orb", "Bumper Orb - F to roll it"),
            java.util.Map.entry("messages.item-drone", "Storm Drone - F to send it at the leader"),
            java.util.Map.entry("messages.item-overdrive", "Overdrive - F as often as you like"),
            java.util.Map.entry("messages.item-shield", "Hyper Shield - F to switch it on"),
            java.util.Map.entry("messages.item-smoke", "Smoke Bomb - F to blind the leaders"),
            java.util.Map.entry("messages.item-horn", "Shockwave Horn - F to blow"),
            java.util.Map.entry("messages.item-surge", "Static Surge - F to zap everybody"));

    /**
     * copyDefaults makes any key in the bundled defaults but missing from the server's config
     * appear when saved. Then each reworded path is compared with its old default text exactly: a
     * config holding "Nitro - F to boost" is set to the bundled wording, while one differing even
     * in a space or letter case is kept. With no bundled defaults nothing is reworded. The config
     * is written back on every enable and reload.
     */
    private void addNewOptions() {
        getConfig().options().copyDefaults(true);
        org.bukkit.configuration.Configuration bundled = getConfig().getDefaults();
        for (var e : REWORDED.entrySet()) {
            if (bundled != null && e.getValue().equals(getConfig().getString(e.getKey()))) {
                getConfig().set(e.getKey(), bundled.getString(e.getKey()));
            }
        }
        saveConfig();
    }

    /** Server ticks counted since the plugin was enabled. */
    public long ticks() { return ticks; }

    /**
     * Each returns the object set in onEnable, or null if enabling stopped before it. Settings and
     * messages are replaced on reload, so a caller holding an earlier reference keeps the old
     * values.
     */
    public Content content() { return content; }
    public Settings settings() { return settings; }
    public Messages messages() { return messages; }
    public TrackStore tracks() { return tracks; }
    public PlayerSnapshot snapshots() { return snapshots; }
    public RaceManager races() { return races; }
    public Driving driving() { return driving; }
    public Results results() { return results; }
    public TrackUndo undo() { return undo; }
    public Records records() { return records; }
    public Map<UUID, KartColour> colours() { return colours; }
}
