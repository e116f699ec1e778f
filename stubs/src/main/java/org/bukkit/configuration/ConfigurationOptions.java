// Stand-in for the Bukkit API (Minecraft server): options of a configuration (copyDefaults).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    /** When true, the defaults count as set values: keys, values and saves include them. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
