// Stand-in for the Bukkit API (Minecraft server): a configuration in YAML, read and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dump = new DumperOptions();
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        LoaderOptions load = new LoaderOptions();
        yaml = new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    /** The header as comment lines, then the values as block YAML in insertion order. */
    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options().getHeader()) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        if (out.length() > 0) out.append('\n');
        Map<String, Object> values = plain(this);
        if (!values.isEmpty()) out.append(yaml.dump(values));
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            top = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (top != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) top).entrySet()) set(String.valueOf(e.getKey()), revive(e.getValue()));
        }
    }

    /** The file's values; an empty configuration when it is missing, and, logged, when it can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** A section's values with every nested section turned into a map, as YAML writes them. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? plain(s) : plain(e.getValue()));
        }
        return out;
    }

    /** Serializable objects as maps tagged "==" with their kind, also inside lists and maps. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSerializable s) {
            Map<String, Object> out = new LinkedHashMap<>();
            // The kind is written as the class's simple name here; Bukkit writes the
            // @SerializableAs alias or else the full class name, so the saved text differs.
            out.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.alias(s.getClass()));
            s.serialize().forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(o -> out.add(plain(o)));
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        return value;
    }

    /** Tagged maps back into the objects they were saved from. */
    @SuppressWarnings("unchecked")
    private static Object revive(Object value) {
        if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(o -> out.add(revive(o)));
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), revive(v)));
            if (out.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                Object revived = ConfigurationSerialization.deserializeObject(out);
                // An unknown "==" kind leaves the map as it is here, whereas Bukkit fails the
                // whole load with an error.
                return revived == null ? out : revived;
            }
            return out;
        }
        return value;
    }
}
