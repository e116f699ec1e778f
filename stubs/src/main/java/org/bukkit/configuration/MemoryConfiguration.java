// Stand-in for the Bukkit API (Minecraft server): a configuration held in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // Null is accepted here, while Bukkit rejects null defaults.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        if (options == null) options = new ConfigurationOptions();
        return options;
    }
}
