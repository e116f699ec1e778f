package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.api.CutsceneEndEvent;
import ai.resourcepack.addons.cutscenes.libs.common.scheduler.Tasks;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Usage and progress tracking. Counters are kept per scene and persisted to plain text files in
 * {@code data/}: {@code stats.yml} (counts) and {@code watched.yml} (the scenes each player has
 * finished).
 *
 * <p>Writes are coalesced - one at most once per 5 seconds - and written to a {@code .part} file
 * that is then moved into place.
 */
public final class Stats {

    /** Skip-position buckets beyond this many seconds are folded into the last one. */
    private static final int MAX_SECONDS = 600;

    /** Per-scene counters. */
    public static final class Counts {
        public int plays;
        /** Ended because the sequence ran out. */
        public int finished;
        public int skipped;
        public int stopped;
        /** Player left mid-scene. */
        public int quit;
        /** {@code index = second}, value = how many skipped during that second. */
        public final List<Integer> skipSeconds = new ArrayList<>();
        /** ISO-8601 instant counting started. */
        public String since;

        public SceneWire.SceneStats wire() {
            SceneWire.SceneStats s = new SceneWire.SceneStats();
            s.plays = plays;
            s.finished = finished;
            s.skipped = skipped;
            s.stopped = stopped;
            s.quit = quit;
            s.skipSeconds = new ArrayList<>(skipSeconds);
            s.since = since;
            return s;
        }
    }

    private final CutscenesPlugin plugin;
    private final File statsFile;
    private final File watchedFile;

    private final Map<String, Counts> scenes = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> watched = new ConcurrentHashMap<>();
    private volatile boolean savePending;

    public Stats(CutscenesPlugin plugin) {
        this.plugin = plugin;
        this.statsFile = new File(plugin.getDataFolder(), "data/stats.yml");
        this.watchedFile = new File(plugin.getDataFolder(), "data/watched.yml");
        load();
    }

    /** Live counters for {@code id}; never {@code null} (zeroed if the scene was never played). */
    public Counts of(String id) {
        Counts c = scenes.get(id);
        // The fresh Counts returned here is not stored, so changes to it are never counted or
        // saved.
        return c != null ? c : new Counts();
    }

    /** Whether {@code player} has ever finished {@code id} in its normal course. */
    public boolean watched(UUID player, String id) {
        Set<String> s = watched.get(player);
        return s != null && s.contains(id);
    }

    void started(String id) {
        counts(id).plays++;
        changed();
    }

    void left(String id, UUID player, CutsceneEndEvent.Cause cause, int tick) {
        Counts c = counts(id);
        switch (cause) {
            case FINISHED -> {
                c.finished++;
                // Only a FINISHED end marks the scene as watched; skipping, stopping or quitting
                // never does.
                watched.computeIfAbsent(player, x -> ConcurrentHashMap.newKeySet()).add(id);
            }
            case SKIPPED -> {
                c.skipped++;
                // Converts ticks to whole seconds at 20 ticks per second, clamped to 0..599. For
                // example, tick 250 lands in bucket 12 and tick 20000 lands in bucket 599.
                int second = Math.max(0, Math.min(MAX_SECONDS - 1, tick / 20));
                // The list is an ArrayList shared with save(), which copies it under this same
                // lock. Growing and incrementing must happen under the lock too.
                synchronized (c.skipSeconds) {
                    while (c.skipSeconds.size() <= second) c.skipSeconds.add(0);
                    c.skipSeconds.set(second, c.skipSeconds.get(second) + 1);
                }
            }
            case STOPPED -> c.stopped++;
            case QUIT -> c.quit++;
        }
        changed();
    }

    /** Zero the counters for {@code id} (watched-state is left alone). */
    public void reset(String id) {
        // The next event recreates the entry through counts(), which gives it a new "since" stamp.
        scenes.remove(id);
        changed();
    }

    private Counts counts(String id) {
        // "since" is stamped only when the entry is first created, never on later events.
        return scenes.computeIfAbsent(id, x -> {
            Counts c = new Counts();
            c.since = Instant.now().toString();
            return c;
        });
    }

    // --- persistence ---------------------------------------------------------------------------

    private void load() {
        if (statsFile.isFile()) {
            YamlConfiguration c = YamlConfiguration.loadConfiguration(statsFile);
            for (String id : c.getKeys(false)) {
            ConfigurationSection s = c.getConfigurationSection(id);
            // Top-level keys whose value is not a section are skipped.
            if (s == null) continue;
            Counts m = new Counts();
            m.plays = s.getInt("plays");
            m.finished = s.getInt("finished");
            m.skipped = s.getInt("skipped");
            m.stopped = s.getInt("stopped");
            m.quit = s.getInt("quit");
            m.skipSeconds.addAll(s.getIntegerList("skip-seconds"));
            m.since = s.getString("since");
            scenes.put(id, m);
            }
        }
        if (watchedFile.isFile()) {
            YamlConfiguration c = YamlConfiguration.loadConfiguration(watchedFile);
            for (String key : c.getKeys(false)) {
                try {
                    Set<String> s = ConcurrentHashMap.newKeySet();
                    s.addAll(c.getStringList(key));
                    // Keys that are not valid UUIDs are dropped silently.
                    watched.put(UUID.fromString(key), s);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    private void changed() {
        // While a save is scheduled, further changes just ride along with it.
        if (savePending) return;
        savePending = true;
        // The delay of 100 is the 5-second coalescing window from the class comment.
        Tasks.globalLater(plugin, this::save, 100L);
    }

    /** Write both files now (asynchronously when the plugin is live). */
    public void save() {
        // Cleared before serializing, so a change made during the save schedules another save and
        // is not lost.
        savePending = false;
        // Serialize on this thread, write on an async one.
        YamlConfiguration s = new YamlConfiguration();
        // Iterates a copy of the map. The int counters are read without a lock and may miss an
        // update in progress.
        for (Map.Entry<String, Counts> e : new HashMap<>(scenes).entrySet()) {
            Counts c = e.getValue();
            String k = e.getKey();
            s.set(k + ".plays", c.plays);
            s.set(k + ".finished", c.finished);
            s.set(k + ".skipped", c.skipped);
            s.set(k + ".stopped", c.stopped);
            s.set(k + ".quit", c.quit);
            synchronized (c.skipSeconds) {
                s.set(k + ".skip-seconds", new ArrayList<>(c.skipSeconds));
            }
            if (c.since != null) s.set(k + ".since", c.since);
        }
        YamlConfiguration w = new YamlConfiguration();
        for (Map.Entry<UUID, Set<String>> e : watched.entrySet()) {
            // Players with an empty set are left out of the file.
            if (!e.getValue().isEmpty()) w.set(e.getKey().toString(), new ArrayList<>(e.getValue()));
        }
        // The text is built here so the async task only writes finished strings.
        String statsText = s.saveToString();
        String watchedText = w.saveToString();
        Runnable write = () -> {
            write(statsFile, statsText);
            write(watchedFile, watchedText);
        };
        // When the plugin is disabled, the write runs inline so it completes on this thread.
        if (plugin.isEnabled()) Tasks.async(plugin, write);
        else write.run();
    }

    private void write(File f, String text) {
        try {
            f.getParentFile().mkdirs();
            File part = new File(f.getPath() + ".part");
            Files.writeString(part.toPath(), text);
            // Writing to .part and then moving means a failed write leaves the previous file
            // intact; the failure is only logged.
            Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not write " + f.getName() + ": " + ex.getMessage());
        }
    }
}
