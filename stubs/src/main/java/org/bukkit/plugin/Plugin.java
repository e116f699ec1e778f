// Stand-in for the Bukkit API (Minecraft server): a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Bukkit's Plugin also declares getPluginLoader and other members this stub lacks.
 */
public interface Plugin extends TabExecutor {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    FileConfiguration getConfig();
    void saveConfig();
    void saveDefaultConfig();
    void saveResource(String resourcePath, boolean replace);
    void reloadConfig();
    InputStream getResource(String filename);
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
    void onLoad();
    void onEnable();
    void onDisable();
}
