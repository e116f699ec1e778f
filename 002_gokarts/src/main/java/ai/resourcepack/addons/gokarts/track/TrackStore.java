/*
 * Keeps the tracks in an ordered map, filled by load from the tracks section of the YAML file and
 * written back whole by save, with each track's own keys handled by Track.save and Track.load. The
 * get, create and delete methods normalise the id they are given, while put stores a track under
 * its id as it stands.
 */
package ai.resourcepack.addons.gokarts.track;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The registry of tracks, persisted to {@code tracks.yml}.
 */
public final class TrackStore {

    private final File file;
    private final Logger log;
    /**
     * Insertion order is kept, so save writes tracks in the order they were loaded or added, and
     * all() iterates in that order.
     */
    private final Map<String, Track> tracks = new LinkedHashMap<>();

    public TrackStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    public void load() {
        // Cleared first so a reload drops tracks no longer in the file; with no tracks section the
        // store ends up empty.
        tracks.clear();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = y.getConfigurationSection("tracks");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s == null) continue; // not a section
            try {
                tracks.put(id, Track.load(id, s));
            } catch (RuntimeException e) {
                // One bad track must not stop the others loading.
                log.warning("Could not read track " + id + " in tracks.yml: " + e.getMessage());
            }
        }
    }

    public void save() {
        // Built fresh, so on save any key that Track.save does not write is dropped from the file.
        YamlConfiguration y = new YamlConfiguration();
        y.options().setHeader(java.util.List.of(
                "Go Karts tracks. Written by /kart track; edit with the server stopped,",
                "or run /kart reload after. Checkpoint 0 is the start/finish line:",
                "[x, y, z, radius], in the order a lap passes them."));
        ConfigurationSection root = y.createSection("tracks");
        for (Track t : tracks.values()) t.save(root.createSection(t.id()));
        try {
            // A failed write is only logged; the tracks in memory are unchanged.
            y.save(file);
        } catch (IOException e) {
            log.severe("Could not save tracks.yml: " + e.getMessage());
        }
    }

    /** Trimmed and lowercase, as used for the YAML keys. */
    public static String normalise(String id) {
        // For example " Oval " becomes "oval"; null stays null.
        return id == null ? null : id.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean validId(String id) {
        // Meant for normalised ids: "Oval" fails because uppercase letters are not in the class.
        return id != null && id.matches("[a-z0-9_-]{1,32}");
    }

    public Track get(String id) {
        return tracks.get(normalise(id));
    }

    public Track create(String id) {
        Track t = new Track(normalise(id));
        // Replaces any track already stored under the same id.
        tracks.put(t.id(), t);
        return t;
    }

    /** Register a track assembled elsewhere. */
    public void put(Track t) {
        tracks.put(t.id(), t);
    }

    public void delete(String id) {
        tracks.remove(normalise(id));
    }

    public Collection<Track> all() {
        // A live view of the map, not a copy.
        return tracks.values();
    }

    public List<Track> enabled() {
        List<Track> out = new ArrayList<>();
        for (Track t : tracks.values()) if (t.enabled()) out.add(t);
        return out;
    }
}
