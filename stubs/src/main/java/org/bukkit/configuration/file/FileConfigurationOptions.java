// Stand-in for the Bukkit API (Minecraft server): options of a file configuration (header).
package org.bukkit.configuration.file;

import java.util.List;

import org.bukkit.configuration.ConfigurationOptions;

public class FileConfigurationOptions extends ConfigurationOptions {
    private List<String> header = List.of();

    /** The comment lines written at the top of the saved file. */
    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        header = value == null ? List.of() : List.copyOf(value);
        return this;
    }
}
