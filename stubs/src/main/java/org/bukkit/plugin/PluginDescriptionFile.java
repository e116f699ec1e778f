// Stand-in for the Bukkit API (Minecraft server): the contents of a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> read = new Yaml().load(stream);
        this.map = read == null ? new LinkedHashMap<>() : read;
        // Missing fields throw IllegalArgumentException; the server's constructor throws the
        // checked InvalidDescriptionException.
        if (getName() == null || getMain() == null || getVersion() == null) {
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.map = new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main));
    }

    public String getName() { return string("name"); }
    public String getVersion() { return string("version"); }
    public String getMain() { return string("main"); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    public Map<String, Map<String, Object>> getCommands() { return entries("commands"); }

    /** The raw permissions section: node to its map (default, children, description). */
    public Map<String, Map<String, Object>> permissionMap() { return entries("permissions"); }

    /** A section of named entries, each with its own map (empty when it has none). */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> entries(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (map.get(key) instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        return out;
    }

    private String string(String key) {
        Object v = map.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private List<String> list(String key) {
        Object v = map.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) l.forEach(o -> out.add(String.valueOf(o)));
        else if (v != null) out.add(String.valueOf(v));
        return out;
    }
}
