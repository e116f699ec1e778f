package ai.resourcepack.addons.portals;

import ai.resourcepack.addons.portals.api.PortalsApi;
import ai.resourcepack.addons.portals.command.PortalsCommand;
import ai.resourcepack.addons.portals.config.Settings;
import ai.resourcepack.addons.portals.libs.common.banner.StartupBanner;
import ai.resourcepack.addons.portals.place.Placer;
import ai.resourcepack.addons.portals.platform.Platform;
import ai.resourcepack.addons.portals.platform.Ticks;
import ai.resourcepack.addons.portals.portal.PortalClicks;
import ai.resourcepack.addons.portals.portal.Portals;
import ai.resourcepack.addons.portals.travel.Crossings;
import ai.resourcepack.addons.portals.window.BlockLooks;
import ai.resourcepack.addons.portals.window.ClientAssets;
import ai.resourcepack.addons.portals.window.MapColours;
import ai.resourcepack.addons.portals.window.WindowMaps;
import ai.resourcepack.addons.portals.window.WindowShader;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.AddonContent;

import java.util.Objects;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Portals — a companion for RP Engine.
 *
 * <p>Links pairs of ends that show each other's view; stepping into one
 * end moves the player to its partner.</p>
 */
public final class PortalsPlugin extends JavaPlugin implements Listener {

    /**
     * Namespace of the addon's content. AddonContent.install and the shader folder (content/<NS>
     * under the engine's data folder) must use the same value.
     */
    private static final String NS = "portals";

    private Settings settings;
    private Portals portals;
    private WindowMaps windows;
    private ClientAssets assets;
    private Crossings crossings;
    private Placer placer;
    private PortalClicks clicks;

    @Override
    public void onEnable() {
        StartupBanner banner = StartupBanner.begin(this)
            .name("Portals").addonOf("RP Engine")
            .tagline("Portals you can see and walk through.")
            .docs("https://addons.example/docs/rp-engine/portals");

        // Writes the bundled config only when none exists yet, so the read below always has a file
        // with defaults behind it.
        saveDefaultConfig();
        this.settings = Settings.read(getConfig());

        // Enabling fails at this line if no plugin named "RPEngine" is loaded. A plugin of another
        // type under that name fails the cast.
        RPEnginePlugin engine = Objects.requireNonNull(
            (RPEnginePlugin) getServer().getPluginManager().getPlugin("RPEngine"));

        // Install the addon's content and the window shader (built against
        // our map colour table); when either changed, the engine reloads
        // once so it picks them up.
        MapColours colours = new MapColours();
        try {
            boolean changed = AddonContent.install(this, engine, NS);
            // The shader is always written, even when the content already changed, because |= does
            // not short-circuit. Either change leads to a single reload.
            changed |= WindowShader.write(
                engine.getDataFolder().toPath()
                    .resolve("content").resolve(NS), colours);
            if (changed) engine.reload();
        } catch (Exception ex) {
            // A failed install is only logged. Enabling goes on and portals are still created.
            getLogger().severe("Could not install the Portals content: "
                + ex.getMessage());
        }
        // The plugin still runs without shader object support; the portals
        // simply are not drawn.
        if (!engine.shaderObjects().supported()) getLogger().warning(
            "This server cannot place 3D shader objects (Minecraft 1.21.4+ is needed); "
                + "the portals will not draw.");

        // Portals exist before the windows; the windows are attached only after their sweep has
        // run.
        this.portals = new Portals(this, engine.shaderObjects(), settings);

        this.assets = new ClientAssets();
        BlockLooks looks = new BlockLooks(assets);
        this.windows = new WindowMaps(this, colours, looks);
        this.windows.sweep();
        this.portals.windows(windows);

        // Load the block textures (optionally downloading them); once they
        // are in, the block looks are reset and the windows redrawn.
        assets.load(this,
            getConfig().getBoolean("textures.download", true), () -> {
            // The looks are reset before the redraw, so the windows are drawn with the newly
            // loaded textures.
            looks.reset();
            windows.redrawAll();
        });

        this.crossings = new Crossings(portals);
        this.placer = new Placer(this, portals, settings);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(portals, this);

        // Deferred to the next tick, then stray portal rings are removed.
        getServer().getScheduler().runTask(this, () -> {
            // This runs one tick after enabling. The count is logged only when something was
            // removed.
            int strays = portals.sweep();
            if (strays > 0) getLogger().info(
                "Took away " + strays + " stray portal ring(s).");
        });
        getServer().getPluginManager().registerEvents(crossings, this);

        // Built from the live config; reloadSettings hands it the re-read config later.
        this.clicks = new PortalClicks(portals, windows, getConfig());
        getServer().getPluginManager().registerEvents(clicks, this);

        PortalsCommand command = new PortalsCommand(this);
        Objects.requireNonNull(getCommand("portals")).setExecutor(command);
        Objects.requireNonNull(getCommand("portals")).setTabCompleter(command);

        // Every tick: the clocks, the portals and the live windows.
        getServer().getScheduler().runTaskTimer(this, () -> {
            // The clocks advance first, so the portals and windows see this tick's count. Delay 1
            // and period 1 start on the next tick and repeat every tick.
            Ticks.advance();
            Platform.tick();
            portals.tick();
            windows.tick();
        }, 1L, 1L);

        // Publish the API for other plugins.
        getServer().getServicesManager().register(PortalsApi.class,
            new PortalsService(this), this, ServicePriority.Normal);

        // Reached only when nothing above threw, so the banner reports a finished start.
        banner.ok("Commands", "/portals mark, then /portals place");
        banner.print();
    }

    @Override
    public void onDisable() {
        // The API goes away before the portals close, so other plugins stop reaching it first.
        getServer().getServicesManager().unregisterAll(this);
        // Null checks cover a disable that follows an enable which stopped before these were set.
        if (portals != null) portals.closeAllNow();
        if (windows != null) windows.closeAll();
        if (assets != null) assets.close();
    }

    /** Re-read config and messages. */
    public void reloadSettings() {
        // Only portals, placer and click messages take the new values; windows and crossings keep
        // what they were built with. This needs onEnable to have completed, since placer and
        // clicks are used without null checks.
        reloadConfig();
        this.settings = Settings.read(getConfig());
        portals.settings(settings);
        placer.settings(settings);
        clicks.messages(getConfig());
    }

    public Settings settings() { return settings; }

    public WindowMaps windows() { return windows; }
    public Portals portals() { return portals; }
    public Placer placer() { return placer; }

    /** A configured message, or the key itself when missing. */
    public String message(String key) {
        // A missing entry falls back to the key: with no "messages.foo", message("foo") returns
        // "foo".
        String text = getConfig().getString("messages." + key);
        return text == null ? key : text;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Per-player crossing state is keyed by UUID and dropped on quit.
        crossings.forget(event.getPlayer().getUniqueId());
    }
}
