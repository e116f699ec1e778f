// Stand-in for MythicMobs: the plug-in ("MythicMobs") other plug-ins look for; the host loads it when asked.
package io.lumine.mythic.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class MythicBukkit extends JavaPlugin {
    public static final String VERSION = "5.8.0";
}
