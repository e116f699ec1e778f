// Stand-in for the Bukkit API (Minecraft server): a configuration that is loaded from and saved to text.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    /** Writes saveToString() to the file in UTF-8, making its folders first. */
    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads the whole text, closes the reader, and replaces this configuration's values with it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(reader)) {
            char[] buffer = new char[8192];
            for (int n; (n = in.read(buffer)) != -1; ) text.append(buffer, 0, n);
        }
        loadFromString(text.toString());
    }

    public abstract String saveToString();

    /** Removes every value, then loads the values in the text; the defaults and options stay. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    @Override
    public FileConfigurationOptions options() {
        if (options == null) options = new FileConfigurationOptions();
        return (FileConfigurationOptions) options;
    }
}
