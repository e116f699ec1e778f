// Stand-in for PlaceholderAPI: the plug-in ("PlaceholderAPI") that other plug-ins look for.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    public static final String VERSION = "2.11.6";

    @Override
    public void onDisable() {
        PlaceholderAPI.clear();
    }
}
