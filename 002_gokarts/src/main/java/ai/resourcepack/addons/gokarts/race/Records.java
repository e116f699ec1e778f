package ai.resourcepack.addons.gokarts.race;

import ai.resourcepack.addons.gokarts.track.Track;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Best lap and best race per track, kept in a YAML file.
 */
public final class Records {

    private final File file;
    private final Logger log;

    /** A record's holder and time. */
    public record Entry(String name, long ticks) {}

    private YamlConfiguration yaml = new YamlConfiguration();

    public Records(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    public void load() {
        // Replaces everything held in memory with the file's contents.
        yaml = YamlConfiguration.loadConfiguration(file);
    }

    /** Best lap on a track. */
    public Entry lap(String track) {
        return entry(track + ".lap");
    }

    /** Best race on a track. */
    public Entry race(String track) {
        return entry(track + ".race");
    }

    private Entry entry(String path) {
        ConfigurationSection s = yaml.getConfigurationSection(path);
        // A section with no name reads as "?" and one with no ticks as 0.
        return s == null ? null : new Entry(s.getString("name", "?"), s.getLong("ticks"));
    }

    /**
     * Judge a finished race against the records and save any that fell.
     *
     * @return whether any record was broken
     */
    boolean record(Track track, List<Race.Result> results, String fastestName, long fastestLap) {
        boolean broke = false;

        Entry lap = lap(track.id());
        // A fastestLap of 0 or less counts as no lap. A tie does not beat the record, so the
        // earlier holder keeps it.
        if (fastestName != null && fastestLap > 0 && (lap == null || fastestLap < lap.ticks())) {
            set(track.id() + ".lap", fastestName, fastestLap);
            broke = true;
        }

        Entry race = race(track.id());
        // Only the first entry that is neither DNF nor without a time is judged, so results must
        // be in finishing order.
        for (Race.Result r : results) {
            if (r.dnf() || r.ticks() <= 0) {
                continue;
            }
            if (race == null || r.ticks() < race.ticks()) {
                set(track.id() + ".race", r.name(), r.ticks());
                broke = true;
            }
            break; // only the first finisher is checked
        }

        // The file is only written when a record changed.
        if (broke) {
            save();
        }
        return broke;
    }

    private void set(String path, String name, long ticks) {
        // Stored as <track>.lap or <track>.race, each with a name and ticks.
        yaml.set(path + ".name", name);
        yaml.set(path + ".ticks", ticks);
    }

    private void save() {
        try {
            yaml.save(file);
        } catch (IOException e) {
            // On failure the new record stays in memory and is still returned until the next load.
            log.severe("Could not save records.yml: " + e.getMessage());
        }
    }
}
