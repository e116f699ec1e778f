// Stand-in for the Bukkit API (Minecraft server): the running server with its worlds, players, plug-ins and commands.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.PluginInit;

public class Server {
    private final File container;
    private final Logger logger = PluginInit.logger(null);
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager services = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public Server(File container) {
        this.container = container;
    }

    public String getBukkitVersion() { return System.getProperty("standin.mc", "1.21.4") + "-R0.1-SNAPSHOT"; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    private final org.bukkit.scoreboard.ScoreboardManager scoreboards = new org.bukkit.scoreboard.ScoreboardManager();
    private final org.bukkit.inventory.ItemFactory itemFactory = new org.bukkit.inventory.ItemFactory();
    public org.bukkit.scoreboard.ScoreboardManager getScoreboardManager() { return scoreboards; }
    public org.bukkit.inventory.ItemFactory getItemFactory() { return itemFactory; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return services; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public File getWorldContainer() { return container; }
    /**
     * Always SURVIVAL here; Bukkit returns the server's configured default mode.
     */
    public GameMode getDefaultGameMode() { return GameMode.SURVIVAL; }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }

    /** Adds a world (the host and WorldCreator call it). */
    public World addWorld(World world) {
        worlds.put(world.getName(), world);
        return world;
    }

    /** Loads the world of that name, or makes it with its folder: a void one when every layer of its flat settings is air. */
    public World createWorld(WorldCreator creator) {
        World found = getWorld(creator.name());
        if (found != null) return found;
        World world = new World(creator.name(), creator.floorY());
        world.getWorldFolder().mkdirs();
        return addWorld(world);
    }

    /** Block data from a string such as "minecraft:oak_log[axis=y]"; unknown blocks are refused. */
    public org.bukkit.block.data.BlockData createBlockData(String data) {
        return org.bukkit.block.data.BlockData.parse(data);
    }

    /**
     * The save flag is ignored here; Bukkit saves the world first when it is true.
     */
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || !world.getPlayers().isEmpty() || worlds.values().iterator().next() == world) return false;
        worlds.remove(world.getName());
        world.unloaded();
        return true;
    }

    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public Player getPlayer(UUID id) { return online.get(id); }
    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Players join and quit through the host. */
    public void playerOnline(Player player, boolean isOnline) {
        if (isOnline) {
            online.put(player.getUniqueId(), player);
        } else {
            online.remove(player.getUniqueId());
        }
    }

    private final Map<Integer, org.bukkit.map.MapView> maps = new LinkedHashMap<>();

    public org.bukkit.map.MapView createMap(World world) {
        // Ids count up from 0 and the world argument is ignored; Bukkit ties the new map to that
        // world.
        org.bukkit.map.MapView map = new org.bukkit.map.MapView(maps.size());
        maps.put(map.getId(), map);
        return map;
    }

    public org.bukkit.map.MapView getMap(int id) { return maps.get(id); }

    public Entity getEntity(UUID id) {
        for (World w : worlds.values()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public PluginCommand getPluginCommand(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        if (colon >= 0) key = key.substring(colon + 1);
        PluginCommand c = commands.get(key);
        if (c != null) return c;
        for (PluginCommand command : commands.values()) {
            for (String alias : command.getAliases()) if (alias.equalsIgnoreCase(key)) return command;
        }
        return null;
    }

    public Map<String, PluginCommand> commands() { return commands; }

    /** Registers the commands and permissions a plug-in declares in plugin.yml. */
    @SuppressWarnings("unchecked")
    public void declare(Plugin plugin) {
        plugin.getDescription().getCommands().forEach((name, map) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = map.get("aliases");
            if (aliases instanceof List<?> l) command.setAliases(l.stream().map(String::valueOf).toList());
            else if (aliases != null) command.setAliases(List.of(String.valueOf(aliases)));
            if (map.get("permission") != null) command.setPermission(String.valueOf(map.get("permission")));
            if (map.get("permission-message") != null) command.setPermissionMessage(String.valueOf(map.get("permission-message")));
            if (map.get("usage") != null) command.setUsage(String.valueOf(map.get("usage")));
            if (map.get("description") != null) command.setDescription(String.valueOf(map.get("description")));
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
        });
        permissions.putAll(plugin.getDescription().permissionMap());
    }

    /** Whether a permission is granted by default: from plugin.yml's default (true, false, op, not op); op otherwise. */
    public boolean defaultPermission(String node, boolean op) {
        Map<String, Object> declared = permissions.get(node);
        if (declared == null) {
            for (String parent : permissions.keySet()) {
                Map<String, Object> children = children(parent);
                if (children.containsKey(node) && defaultPermission(parent, op)) return Boolean.parseBoolean(String.valueOf(children.get(node)));
            }
            return op;
        }
        String def = String.valueOf(declared.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            // Bukkit also reads "!operator", "notoperator", "!admin" and "notadmin" as not-op;
            // here they fall to op.
            default -> op;
        };
    }

    /** The children a declared permission grants with it. */
    public Map<String, Object> children(String node) {
        Map<String, Object> declared = permissions.get(node);
        if (declared != null && declared.get("children") instanceof Map<?, ?> children) {
            Map<String, Object> out = new LinkedHashMap<>();
            children.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        }
        return Map.of();
    }

    /** Runs a command line (without the slash) as the sender; false when there is no such command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        command.execute(sender, words[0], args);
        return true;
    }
}
