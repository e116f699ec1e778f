/*
 * Keeps lifetime stat totals per player UUID and a play count per arena id in one JSON file.
 * load() replaces the data from disk and save() writes it back. record() and played() change the
 * data in memory between those calls. Leaderboards are ranked lists cached per Stat, built by
 * top() on first use and dropped whenever load() or record() runs.
 */
package ai.resourcepack.addons.paintball.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;
import java.util.logging.Logger;

/**
 * Persistent totals in one JSON file plus a ranked cache per stat, built lazily on the first read
 * after a write.
 */
public final class StatsStore {

    /** Every stat we can rank by or show — keyword → getter and formatter. */
    public enum Stat {
        /**
         * Each constant pairs a getter with the lowercase keywords parse() accepts, so "won",
         * "played" or "flags" name the same stat as their first keyword.
         */
        KILLS(s -> s.kills, "kills"),
        DEATHS(s -> s.deaths, "deaths"),
        WINS(s -> s.wins, "wins", "won"),
        LOSSES(s -> s.losses, "losses", "lost"),
        MATCHES(s -> s.matches, "matches", "played", "games"),
        SHOTS(s -> s.shots, "shots"),
        HITS(s -> s.hits, "hits"),
        CAPTURES(s -> s.captures, "captures", "caps", "flags"),
        ACCURACY(StatLine::accuracy, "accuracy"),
        /**
         * Deaths are floored at 1: 7 kills with 0 deaths ranks as 7.0, and 7 kills with 2 deaths
         * as 3.5.
         */
        KD(s -> s.kills / (double) Math.max(1, s.deaths), "kd");

        private final ToDoubleFunction<StatLine> of;
        private final List<String> names;

        Stat(ToDoubleFunction<StatLine> of, String... names) {
            this.of = of;
            this.names = List.of(names);
        }

        public double of(StatLine s) { return of.applyAsDouble(s); }

        public String format(StatLine s) {
            // KD shows two decimals ("3.50"), accuracy a rounded percent (3 hits in 8 shots is
            // 37.5, shown as "38%"), and every other stat its count as a whole number.
            return this == KD ? s.kd() : this == ACCURACY ? s.accuracy() + "%" : String.valueOf((long) of(s));
        }

        public static Stat parse(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            // No keyword appears under two constants, so the first match is the only one.
            for (Stat s : values()) if (s.names.contains(n)) return s;
            return null;
        }
    }

    public static final class Entry { public String name; public StatLine total = new StatLine(); }

    private static final class Data {
        /**
         * Keyed by UUID string; insertion order breaks ties in top().
         */
        Map<String, Entry> players = new LinkedHashMap<>();
        Map<String, Integer> arenas = new LinkedHashMap<>(); // plays per arena (%paintball_arena_plays%)
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File file;
    private final Logger log;
    private Data data = new Data();
    /**
     * One ranked list per stat, built only when first asked for.
     */
    private final Map<Stat, List<Entry>> boards = new EnumMap<>(Stat.class);

    public StatsStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    public void load() {
        boards.clear();
        data = new Data();
        // Without a file the store starts empty.
        if (!file.exists()) return;
        try {
            Data read = GSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), Data.class);
            // Gson returns null for empty input, which also leaves the store empty.
            if (read != null) {
                if (read.players == null) read.players = new LinkedHashMap<>();
                if (read.arenas == null) read.arenas = new LinkedHashMap<>();
                // drop broken records, keep the rest
                read.players.values().removeIf(e -> e == null || e.total == null);
                data = read;
            }
        } catch (IOException | JsonParseException e) {
            log.severe("Could not read stats.json, starting from nothing: " + e.getMessage());
        }
    }

    public void save() {
        try {
            // Writing a sibling ".tmp" file and then moving it over the real one means a failed
            // write leaves the previous stats.json in place.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            Files.writeString(tmp.toPath(), GSON.toJson(data), StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.severe("Could not save stats.json: " + e.getMessage());
        }
    }

    /**
     * Fold one run into the player's totals; only a finished run counts toward matches, wins and losses.
     */
    public void record(UUID id, String name, StatLine match, boolean finished, Boolean won) {
        // The first record for a UUID creates the entry, and later ones add to it.
        Entry e = data.players.computeIfAbsent(id.toString(), k -> new Entry());
        e.name = name;                       // keep the latest name
        e.total.kills += match.kills;
        e.total.deaths += match.deaths;
        e.total.shots += match.shots;
        e.total.hits += match.hits;
        e.total.captures += match.captures;
        e.total.mvps += match.mvps;
        e.total.paint += match.paint;
        // A finished run with won null counts as a match but as neither a win nor a loss.
        if (finished) {
            e.total.matches++;
            if (Boolean.TRUE.equals(won)) e.total.wins++;
            else if (Boolean.FALSE.equals(won)) e.total.losses++;
        }
        boards.clear(); // ranks are stale — rebuilt lazily on the next read
    }

    public void played(String arenaId) {
        // Starts at 1 for a new arena id. The cached boards stay as they are because no Stat reads
        // these counts.
        data.arenas.merge(arenaId, 1, Integer::sum);
    }

    public Entry player(UUID id) {
        return data.players.get(id.toString());
    }

    public int plays(String arenaId) {
        return data.arenas.getOrDefault(arenaId, 0);
    }

    /** Best first. Ties keep insertion order. */
    public List<Entry> top(Stat stat) {
        return boards.computeIfAbsent(stat, s -> {
            List<Entry> out = new ArrayList<>(data.players.values());
            // List.sort is stable and reversed() only flips the order of unequal values, so equal
            // scores stay in the players map's order.
            out.sort(Comparator.comparingDouble((Entry e) -> s.of(e.total)).reversed());
            return out;
        });
    }
}
