// Stand-in for the Bukkit API (Minecraft server): a section whose values live in an ordered map;
// reads fall back to the root's defaults at the same path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final Configuration root;
    private final String name;
    private final String fullPath;

    /** The root section: only a Configuration is its own root. */
    protected MemorySection() {
        this.parent = null;
        this.root = (Configuration) this;
        this.name = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.root = parent.getRoot();
        this.name = name;
        this.fullPath = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        ConfigurationSection defaults = copiedDefaults();
        if (defaults != null) out.addAll(defaults.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String key : s.getKeys(true)) out.add(e.getKey() + "." + key);
            }
        }
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection defaults = copiedDefaults();
        if (defaults != null) out.putAll(defaults.getValues(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (Map.Entry<String, Object> c : s.getValues(true).entrySet()) {
                    out.put(e.getKey() + "." + c.getKey(), c.getValue());
                }
            }
        }
        return out;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        // The separator is always '.' here, while Bukkit reads it from the root's
        // options().pathSeparator().
        String[] nodes = path.split("\\.", -1);
        for (int i = 0; i < nodes.length - 1; i++) {
            if (!(section.map.get(nodes[i]) instanceof MemorySection child)) return def;
            section = child;
        }
        Object value = section.map.get(nodes[nodes.length - 1]);
        return value == null ? def : value;
    }

    /** A Map or a section becomes a section of its own; null removes the path. */
    @Override
    public void set(String path, Object value) {
        // This differs from Bukkit in three ways. A Map value becomes a new section and a section
        // value is copied into a new one, where Bukkit stores the object as given. An empty path
        // is not rejected. Setting null still creates any missing parent sections, which Bukkit
        // skips.
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : sectionAt(path.substring(0, dot));
        String key = path.substring(dot + 1);
        if (value == null) section.map.remove(key);
        else if (value instanceof Map<?, ?> m) section.createSection(key, m);
        else if (value instanceof ConfigurationSection s) section.createSection(key, s.getValues(false));
        else section.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : sectionAt(path.substring(0, dot));
        MemorySection created = new MemorySection(section, path.substring(dot + 1));
        section.map.put(created.name, created);
        return created;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) section.set(String.valueOf(e.getKey()), e.getValue());
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, text(defaultValue(path)));
    }

    @Override
    public String getString(String path, String def) {
        // Only strings, numbers, booleans and characters count as text here, so a list or a
        // section gives the default. Bukkit's getString returns toString() of any non-null value.
        String value = text(get(path, def));
        return value == null ? def : value;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultValue(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, defaultValue(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, defaultValue(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, defaultValue(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    /** Strings and primitive wrappers, as text; other items are left out. */
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : items(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    /** Numbers, digits in text and characters, as ints; other items are left out. */
    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : items(path)) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof Character c) out.add((int) c);
            else if (o instanceof String s) {
                try { out.add(Integer.valueOf(s)); } catch (NumberFormatException ignored) { }
            }
        }
        return out;
    }

    /** Numbers, numbers in text and characters, as doubles; other items are left out. */
    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        for (Object o : items(path)) {
            if (o instanceof Number n) out.add(n.doubleValue());
            else if (o instanceof Character c) out.add((double) c);
            else if (o instanceof String s) {
                try { out.add(Double.valueOf(s)); } catch (NumberFormatException ignored) { }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : items(path)) {
            if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    /** The section at the path, else the defaults' section there, else null. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at this path, Bukkit creates an empty section here
        // and returns it. This stub returns the defaults' own section and creates nothing.
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The section at the path, made (replacing any plain value) where it is missing. */
    private MemorySection sectionAt(String path) {
        MemorySection section = this;
        for (String node : path.split("\\.", -1)) {
            section = section.map.get(node) instanceof MemorySection child ? child
                    : (MemorySection) section.createSection(node);
        }
        return section;
    }

    private Object defaultValue(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** The defaults' section at this path when the root copies its defaults, else null. */
    private ConfigurationSection copiedDefaults() {
        Configuration defaults = root.options().copyDefaults() ? root.getDefaults() : null;
        return defaults == null ? null : fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    private List<?> items(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }

    private static String text(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character ? value.toString() : null;
    }
}
