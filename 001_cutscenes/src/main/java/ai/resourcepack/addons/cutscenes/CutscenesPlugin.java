/*
 * Bootstraps the cutscenes addon. During enable it checks that the engine plugin is present and at
 * least MIN_ENGINE, installs the addon content into it, loads config and scenes, builds the shared
 * components, registers listeners, the Cutscenes service and the /cutscene command, and prints a
 * startup banner. A failed precondition disables the plugin and returns early, leaving later
 * fields null, which is why onDisable checks each one. Other code reaches the components through
 * the getters, and reloadEverything refreshes the config-driven parts without re-registering
 * anything.
 */
package ai.resourcepack.addons.cutscenes;

import ai.resourcepack.addons.cutscenes.api.Cutscenes;
import ai.resourcepack.addons.cutscenes.area.Selections;
import ai.resourcepack.addons.cutscenes.command.CutsceneCommand;
import ai.resourcepack.addons.cutscenes.edit.EditSessions;
import ai.resourcepack.addons.cutscenes.libs.common.banner.StartupBanner;
import ai.resourcepack.addons.cutscenes.libs.common.scheduler.Tasks;
import ai.resourcepack.addons.cutscenes.libs.common.update.UpdateCheck;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.event.ClickEvent;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.format.NamedTextColor;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.format.TextColor;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.format.TextDecoration;
import ai.resourcepack.addons.cutscenes.play.RunManager;
import ai.resourcepack.addons.cutscenes.play.Skins;
import ai.resourcepack.addons.cutscenes.play.Stage;
import ai.resourcepack.addons.cutscenes.play.Stats;
import ai.resourcepack.addons.cutscenes.play.Stranded;
import ai.resourcepack.addons.cutscenes.record.Recorder;
import ai.resourcepack.addons.cutscenes.scene.Scenes;
import ai.resourcepack.addons.cutscenes.text.Messages;
import ai.resourcepack.addons.cutscenes.text.Settings;
import ai.resourcepack.addons.cutscenes.text.Text;
import ai.resourcepack.addons.cutscenes.trigger.Triggers;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.AddonContent;

import java.util.List;

import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * RPE Cutscenes, an addon of RP Engine.
 */
public final class CutscenesPlugin extends JavaPlugin {

    /** The oldest RP Engine version this addon runs on. */
    static final String MIN_ENGINE = "0.2.99";

    /** Spigot resource id. */
    private static final int SPIGOT_RESOURCE = 141275;

    /**
     * Set only once the plugin named RPEngine is found as an RPEnginePlugin, and stays null if
     * enabling stopped at that check.
     */
    private RPEnginePlugin engine;
    private Settings settings;
    private Messages messages;
    private Scenes scenes;
    private Selections selections;
    private EditSessions edits;
    private RunManager runs;
    private Skins skins;
    private Triggers triggers;
    private Stranded stranded;
    private Stats stats;
    private Recorder recorder;
    private UpdateCheck updates;
    /**
     * Handle to the repeating selection redraw, kept so onDisable can cancel it.
     */
    private Tasks.Handle wandTimer;

    @Override
    public void onLoad() {
        // Runs in onLoad, ahead of onEnable; the configured checker used for the banner and player
        // notices is built separately at the start of onEnable.
        UpdateCheck.early(this, SPIGOT_RESOURCE);
    }

    @Override
    public void onEnable() {
        StartupBanner banner = StartupBanner.begin(this)
                .name("RPE Cutscenes").addonOf("RP Engine")
                .tagline("Cutscenes built in a 3D editor, played through their own cameras.")
                .docs("https://addon-vendor.example/docs/rp-engine");

        // Built before settings exist, so the enabledWhen guard treats null settings as enabled;
        // after loading, the config's updateCheck flag decides. start() waits until the end of
        // onEnable.
        updates = UpdateCheck.spigot(this, SPIGOT_RESOURCE)
                .name("RPE Cutscenes").permission("cutscenes.update")
                .enabledWhen(() -> settings == null || settings.updateCheck())
                .player(this::tellUpdate);
        banner.updates(updates);

        Plugin found = getServer().getPluginManager().getPlugin("RPEngine");
        // Fails both when the plugin is absent (null) and when something other than RPEnginePlugin
        // is registered under that name.
        if (!(found instanceof RPEnginePlugin rp)) {
            getLogger().severe("RP Engine isn't here, and every actor in a scene is one of "
                    + "its puppets or models. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        engine = rp;
        String have = rp.getDescription().getVersion();
        // With MIN_ENGINE at 0.2.99, a server on 0.3.0-SNAPSHOT passes and one on 0.2.98 is
        // refused; see atLeast.
        if (!atLeast(have, MIN_ENGINE)) {
            getLogger().severe("RPE Cutscenes needs RP Engine " + MIN_ENGINE + " or newer, and "
                    + "this server has " + have + ". Update it from "
                    + "https://addon-vendor.example/rp-engine and restart. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        try {
            // The engine reloads only when install returns true, so it picks up the new content.
            // Any exception disables this plugin.
            if (AddonContent.install(this, engine, "cutscenes")) {
                banner.ok("Content", "Installed into RP Engine, which reloaded once");
                engine.reload();
            }
        } catch (Exception ex) {
            getLogger().severe("Could not install the cutscenes content: " + ex.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Writes the bundled config if none exists, then merges in default keys the file lacks and
        // saves, so missing keys show up in existing files.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        settings = new Settings(getConfig(), getLogger());
        messages = new Messages(getConfig());
        stranded = new Stranded(getDataFolder().toPath().resolve("stranded"), getLogger());

        scenes = new Scenes(getDataFolder().toPath().resolve("scenes"), getLogger());
        // Kept for the banner warning further down.
        List<String> problems = scenes.load();

        // Each component gets the plugin itself, so while an earlier constructor runs, getters for
        // components built later still return null.
        selections = new Selections(this);
        stats = new Stats(this);
        runs = new RunManager(this);
        runs.load();
        recorder = new Recorder(this);
        skins = new Skins(this);
        triggers = new Triggers(this);
        triggers.rebuild();
        edits = new EditSessions(this);

        // Skins are prepared for every loaded scene before the service and command below can start
        // a run.
        for (Scenes.Entry e : scenes.all()) skins.prepare(e.scene());
        // Runs before the listeners, service and command are registered.
        sweepStrays();

        getServer().getPluginManager().registerEvents(selections, this);
        getServer().getPluginManager().registerEvents(triggers, this);
        getServer().getPluginManager().registerEvents(recorder, this);

        // Published at Normal priority, which is the registration Cutscenes.get() looks up.
        runs.register();
        getServer().getServicesManager().register(
                Cutscenes.class, runs, this, ServicePriority.Normal);

        PluginCommand cmd = getCommand("cutscene");
        if (cmd != null) {
            CutsceneCommand handler = new CutsceneCommand(this);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }

        // Redraws held selections every 10 ticks.
        wandTimer = Tasks.globalTimer(this, selections::drawHeld, 10L, 10L);

        int n = scenes.ids().size();
        // n == 1 gives "1 scene", larger counts give "<n> scenes", and zero gives the
        // getting-started hint.
        banner.ok("Scenes", n == 0
                ? "None yet. /cutscene wand, select an area, /cutscene create <id>"
                : n + (n == 1 ? " scene" : " scenes") + ". /cutscene edit <id> opens the editor");
        if (!problems.isEmpty()) {
            banner.warn("Scenes", problems.size() + " would not load; see above");
        }
        if (!engine.puppets().available()) {
            banner.warn("Puppets", "RP Engine cannot stand puppets up here (Minecraft 1.21.4+, "
                    + "emotes.rigs on); people in scenes will be missing");
        }
        if (updates != null) updates.start();
        banner.print();
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have returned early at any of its
        // failure points.
        if (wandTimer != null) wandTimer.cancel();
        if (runs != null) {
            // Active runs are stopped before the runs service is unregistered.
            runs.stopAll();
            runs.unregister();
        }
        if (recorder != null) recorder.shutdown();
        if (triggers != null) triggers.shutdown();
        if (stats != null) stats.save();
        if (edits != null) edits.shutdown();
        if (skins != null) skins.shutdown();
        if (updates != null) updates.stop();
        getServer().getServicesManager().unregisterAll(this);
    }

    /** Re-read config, scenes, triggers and runs. */
    public void reloadEverything() {
        // Assumes onEnable completed, since scenes, triggers, runs and skins are used without null
        // checks. Settings and Messages are rebuilt as new objects, while the other components
        // reload in place.
        reloadConfig();
        settings = new Settings(getConfig(), getLogger());
        messages = new Messages(getConfig());
        scenes.load();
        triggers.rebuild();
        runs.load();
        for (Scenes.Entry e : scenes.all()) skins.prepare(e.scene());
    }

    /** Tells a player an update is out, with a download link and a Discord link. */
    private void tellUpdate(Player player, UpdateCheck.Update update) {
        // The line is the "update" message with latest and running filled in, a space, the
        // clickable "update-link" message opening update.url(), a dark gray middle-dot separator,
        // then an underlined link in a fixed light blue.
        Component line = messages.component("update",
                        "latest", update.latest(), "running", update.running())
                .append(Component.space())
                .append(messages.component("update-link")
                        .clickEvent(ClickEvent.openUrl(update.url())))
                .append(Component.text(" \u00b7 ", NamedTextColor.DARK_GRAY))
                .append(Component.text("Discord", TextColor.color(0x8C9EFF))
                        .decorate(TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.openUrl("https://addon-vendor.example/discord")));
        Text.send(player, line);
    }

    /** Removes entities the stage marks as its own that are still in the worlds. */
    private void sweepStrays() {
        // Goes through every entity in every loaded world and removes each one Stage.isOurs
        // recognizes; n is only used for the log line.
        int n = 0;
        for (World w : getServer().getWorlds()) {
            for (Entity e : w.getEntities()) {
                if (Stage.isOurs(e)) {
                    e.remove();
                    n++;
                }
            }
        }
        // One removal logs "entity" and more log "entities"; nothing is logged when n is 0.
        if (n > 0) getLogger().info("Removed " + n + " stray cutscene entit"
                + (n == 1 ? "y" : "ies") + ".");
    }

    /** Numeric version comparison; a build suffix ("-SNAPSHOT") does not count against. */
    static boolean atLeast(String have, String need) {
        // Only have loses a suffix: "0.3.0-SNAPSHOT" becomes [0, 3, 0]. need is split as given, so
        // a suffix there fails to parse and the method returns true.
        String[] a = have.split("-", 2)[0].split("\\.");
        String[] b = need.split("\\.");
        try {
            // The shorter side is padded with 0, so "1.2" equals "1.2.0". The first differing part
            // decides: 0.3.0 against 0.2.99 differs at index 1 and 3 > 2 returns true, while
            // 0.2.98 against 0.2.99 returns false at index 2.
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
                int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
                if (x != y) return x > y;
            }
        } catch (NumberFormatException ignored) {
            return true; // an unparseable version is accepted
        }
        // All parts are equal, so the versions match, which counts as at least.
        return true;
    }

    /**
     * These return null until onEnable assigns the field, and stay null if enabling stopped before
     * that point.
     */
    public RPEnginePlugin engine() { return engine; }
    public Settings settings() { return settings; }
    public Messages messages() { return messages; }
    public Scenes scenes() { return scenes; }
    public Selections selections() { return selections; }
    public EditSessions edits() { return edits; }
    public RunManager runs() { return runs; }
    public Skins skins() { return skins; }
    public Triggers triggers() { return triggers; }
    public Stranded stranded() { return stranded; }
    public Stats stats() { return stats; }
    public Recorder recorder() { return recorder; }
}
