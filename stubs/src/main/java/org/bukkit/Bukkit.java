// Stand-in for the Bukkit API (Minecraft server): static access to the running server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    /**
     * Replaces any earlier server without a check in this stub, unlike Bukkit, which throws when a
     * server has already been set.
     */
    public static void setServer(Server s) { server = s; }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static Logger getLogger() { return server.getLogger(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static org.bukkit.scoreboard.ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static org.bukkit.inventory.ItemFactory getItemFactory() { return server.getItemFactory(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static GameMode getDefaultGameMode() { return server.getDefaultGameMode(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static org.bukkit.block.data.BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static org.bukkit.profile.PlayerProfile createPlayerProfile(String name) { return new org.bukkit.profile.PlayerProfile(null, name); }
    /**
     * The flags are ignored in this stub, so the bar never carries them, unlike Bukkit, which
     * creates the bar with the given flags.
     */
    public static org.bukkit.boss.BossBar createBossBar(String title, org.bukkit.boss.BarColor color, org.bukkit.boss.BarStyle style, org.bukkit.boss.BarFlag... flags) {
        return new org.bukkit.boss.BossBar(title, color, style);
    }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static org.bukkit.map.MapView createMap(World world) { return server.createMap(world); }
    public static org.bukkit.map.MapView getMap(int id) { return server.getMap(id); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
}
