/*
 * Holds the arenas in a map keyed by lower-cased id, read from and written back to one YAML file.
 * load() rebuilds the map from the file. put and remove write the whole file at once, and save()
 * rebuilds it from the map. Read and write errors are logged, never thrown.
 */
package ai.resourcepack.addons.paintball.arena;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The arenas, kept in {@code arenas.yml}, one section per id. Every change is saved. */
public final class ArenaStore {

    /** What an arena id may be: lower-case letters, digits, - and _, up to 32. */
    public static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,32}");

    private final File file;
    private final Logger log;
    private final Map<String, Arena> arenas = new LinkedHashMap<>();

    public ArenaStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** Reads the file again; every arena is a new object. */
    public void load() {
        // Cleared first, so arenas no longer in the file disappear, and callers holding old Arena
        // objects keep stale copies.
        arenas.clear();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        for (String id : y.getKeys(false)) {
            ConfigurationSection s = y.getConfigurationSection(id);
            if (s == null) continue;
            try {
                // Keys are lower-cased, so "Ring" and "ring" are the same arena; if both appear in
                // the file, the later one wins.
                arenas.put(id.toLowerCase(Locale.ROOT), Arena.load(id.toLowerCase(Locale.ROOT), s));
            } catch (RuntimeException e) {
                // A section that fails to parse skips only that arena; the rest still load.
                log.warning("Could not read arena " + id + " in arenas.yml: " + e.getMessage());
            }
        }
    }

    public void save() {
        YamlConfiguration y = new YamlConfiguration();
        // The file is built from a new config each time, so removed arenas are not carried over
        // from the old file.
        for (Arena a : arenas.values()) a.save(y.createSection(a.id()));
        try {
            y.save(file);
        } catch (IOException e) {
            log.severe("Could not save arenas.yml: " + e.getMessage());
        }
    }

    public Arena get(String id) {
        return id == null ? null : arenas.get(id.toLowerCase(Locale.ROOT));
    }

    public void put(Arena arena) {
        arenas.put(arena.id(), arena);
        save();
    }

    public void remove(String id) {
        // The file is written only when something was actually removed.
        if (arenas.remove(id.toLowerCase(Locale.ROOT)) != null) save();
    }

    public Collection<Arena> all() {
        // A live view of the map, in the order arenas were loaded or first put.
        return arenas.values();
    }
}
