/*
 * Reads config.yml once, in the constructor, into public final fields, bounding most numbers to a
 * fixed range and turning durations given in seconds into ticks at 20 per second. Small static
 * helpers share the work: number reads loose YAML values, clamp bounds ints and doubles, ticks and
 * boost convert seconds, and rows cleans the item odds table. Block names resolve through
 * Material.matchMaterial. The drift ladder and odds table fall back to built-in values when the
 * config gives nothing usable. The odds table is also topped up from the bundled defaults.
 */
package ai.resourcepack.addons.gokarts.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * config.yml, with every value clamped to a usable range.
 */
public final class Settings {

    /** A boost or pickup effect: the kick and how long it lasts. */
    public record Boost(double kick, int ticks) {}

    /** One rung of the drift-boost ladder: held this long, it pays this much. */
    public record DriftLevel(int after, Boost boost) {}

    /**
     * Race rules; the constructor clamps each one, for example laps to 1..50 and minimum players
     * to 1..8.
     */
    public final int laps;
    public final int minPlayers;
    public final boolean autoStart;
    public final int lobbyCountdown;
    public final int finishTimeout;
    public final int maxSeconds;
    public final int resultsSeconds;

    /** How long a racer can go nowhere before it counts as stuck. */
    public final int stuckTicks;

    public final double lobbyRadius;

    public final List<String> botNames;

    public final double cruiseSpeed;
    public final double offroadSpeed;
    public final Set<Material> offroad;
    public final Material boostPad;
    public final Material jumpPad;
    public final Set<Material> ice;

    /** Jump pad launch: the lift, the forward shove, the speed cap and the margin. */
    public final double jumpUp;
    public final double jumpForward;
    public final double jumpSpeed;
    public final double jumpMargin;

    /**
     * Each Boost holds a kick clamped to 0..30 and a duration in ticks clamped to 1..400.
     */
    public final Boost padBoost;
    public final Boost nitroBoost;
    public final Boost rocketStart;
    public final Boost trickBoost;

    /** Whether tricks work outside races. */
    public final boolean tricksOutside;

    /** Slowest a kart can go and still build up a drift. */
    public final double driftMinSpeed;
    public final List<DriftLevel> driftLevels;

    public final boolean items;
    public final int boxRespawnTicks;
    public final int rouletteTicks;
    public final int bananaStunTicks;
    public final int rocketStunTicks;
    public final double rocketSpeed;
    public final int rocketTicks;
    public final double orbSpeed;
    public final int orbTicks;
    public final int orbBounces;
    public final int orbStunTicks;
    public final double droneSpeed;
    public final double droneRadius;
    public final int droneStunTicks;
    public final int overdriveTicks;
    public final int shieldTicks;
    public final double shieldSpeed;
    public final int smokeTicks;
    public final double hornRadius;
    public final int hornStunTicks;
    public final int surgeTicks;
    public final double surgeSlow;

    /** place → {item id: weight}, front of the field first. */
    public final List<Map<String, Integer>> odds;

    public final Set<String> allowedCommands;
    public final String hud;
    public final String results;

    public Settings(FileConfiguration c, Logger log) {
        laps = clamp(c.getInt("race.laps", 3), 1, 50);
        minPlayers = clamp(c.getInt("race.min-players", 2), 1, 8);
        autoStart = c.getBoolean("race.auto-start", false);
        lobbyCountdown = clamp(c.getInt("race.lobby-countdown", 20), 3, 600);
        finishTimeout = clamp(c.getInt("race.finish-timeout", 30), 5, 600);
        maxSeconds = clamp(c.getInt("race.max-seconds", 600), 30, 7_200);
        resultsSeconds = clamp(c.getInt("race.results-seconds", 12), 3, 120);
        // Seconds become ticks at 20 per second: the default 12 s gives 240 ticks, inside the
        // 60..1,200 bounds, which is 3 to 60 seconds.
        stuckTicks = clamp((int) Math.round(c.getDouble("race.stuck-seconds", 12d) * 20), 60, 1_200);
        lobbyRadius = clamp(c.getDouble("race.lobby-radius", 4.8), 1.5, 200);
        List<String> names = new ArrayList<>();
        for (String name : c.getStringList("bots.names")) {
            // Null and blank entries are skipped rather than kept as empty names.
            if (name == null || name.isBlank()) {
                continue;
            }
            // Bot names are cut to 16 characters.
            names.add(name.length() > 16 ? name.substring(0, 16) : name);
        }
        botNames = List.copyOf(names);
        cruiseSpeed = clamp(c.getDouble("karts.cruise-speed", 13d), 2, 60);
        offroadSpeed = clamp(c.getDouble("karts.offroad-speed", 6d), 1, 60);
        Set<Material> sand = EnumSet.noneOf(Material.class);
        for (String name : c.getStringList("karts.offroad-blocks")) {
            Material material = Material.matchMaterial(name);
            // Names that do not resolve, or that resolve to an item rather than a block, are
            // logged and left out of the set.
            if (material == null || !material.isBlock()) {
                log.warning("config.yml karts.offroad-blocks: no block called " + name + ".");
                continue;
            }
            sand.add(material);
        }
        offroad = sand;
        Material pad = Material.matchMaterial(c.getString("karts.boost-pad-block",
                "MAGENTA_GLAZED_TERRACOTTA"));
        // An unknown or non-block name falls back to magenta glazed terracotta instead of leaving
        // the field null.
        boostPad = pad == null || !pad.isBlock() ? Material.MAGENTA_GLAZED_TERRACOTTA : pad;
        tricksOutside = c.getBoolean("karts.tricks-outside-races", true);

        Material jump = Material.matchMaterial(c.getString("karts.jump-pad-block",
                "LIME_GLAZED_TERRACOTTA"));
        jumpPad = jump == null || !jump.isBlock() ? Material.LIME_GLAZED_TERRACOTTA : jump;
        Set<Material> glass = EnumSet.noneOf(Material.class);
        for (String name : c.getStringList("karts.ice-blocks")) {
            Material ice = Material.matchMaterial(name);
            // Unlike offroad blocks, an unusable ice name is skipped without a log warning.
            if (ice == null || !ice.isBlock()) {
                continue;
            }
            glass.add(ice);
        }
        ice = glass;
        jumpUp = clamp(c.getDouble("karts.jump.lift", 12d), 0, 30);
        jumpForward = clamp(c.getDouble("karts.jump.forward", 3d), 0, 30);
        jumpSpeed = clamp(c.getDouble("karts.jump.max-speed", 22d), 0, 40);
        jumpMargin = clamp(c.getDouble("karts.jump.margin", 3d), 0, 20);
        // Defaults apply per boost; nitro, for instance, is kick 7 for 1.6 s, which boost turns
        // into 32 ticks.
        padBoost = boost(c, "boost.pad", 5d, 1d);
        nitroBoost = boost(c, "boost.nitro", 7d, 1.6);
        rocketStart = boost(c, "boost.rocket-start", 6d, 1.2);
        trickBoost = boost(c, "boost.trick", 4d, 0.8);

        driftMinSpeed = clamp(c.getDouble("drift.min-speed", 6d), 0, 60);
        List<DriftLevel> rungs = new ArrayList<>();
        for (Map<?, ?> row : c.getMapList("drift.levels")) {
            double after = number(row.get("after"), 1d);
            // Each row gives after and seconds in seconds. A row of after 1.5, kick 4 and seconds
            // 0.6 becomes a rung at 30 ticks that pays kick 4 for 12 ticks. Missing or unparsable
            // values take the fallbacks 1, 3 and 0.5.
            rungs.add(new DriftLevel((int) Math.round(after * 20), new Boost(
                    clamp(number(row.get("kick"), 3d), 0, 30),
                    clamp((int) Math.round(number(row.get("seconds"), 0.5) * 20), 1, 200))));
        }
        // With no usable rows, the ladder falls back to rungs at 16, 36 and 60 ticks, which are
        // 0.8, 1.8 and 3 s.
        if (rungs.isEmpty()) {
            rungs.add(new DriftLevel(16, new Boost(3, 10)));
            rungs.add(new DriftLevel(36, new Boost(5, 18)));
            rungs.add(new DriftLevel(60, new Boost(7, 26)));
        }
        // The ladder keeps at most three rungs, shortest hold first.
        rungs.sort((a, b) -> Integer.compare(a.after, b.after));
        // The subList view is copied, so the stored list is immutable and detached from rungs.
        driftLevels = List.copyOf(rungs.subList(0, Math.min(3, rungs.size())));

        items = c.getBoolean("items.enabled", true);
        boxRespawnTicks = ticks(c, "items.box-respawn", 3d);
        rouletteTicks = ticks(c, "items.roulette", 1.5);
        bananaStunTicks = ticks(c, "items.banana-stun", 1.2);
        rocketStunTicks = ticks(c, "items.rocket-stun", 1.8);
        // Stored per tick: the default 34 per second becomes 1.7, with the 4..80 clamp applied
        // before dividing; orb and drone speeds follow the same pattern.
        rocketSpeed = clamp(c.getDouble("items.rocket-speed", 34d), 4, 80) / 20;
        rocketTicks = ticks(c, "items.rocket-seconds", 10d);
        orbSpeed = clamp(c.getDouble("items.orb.speed", 24d), 4, 60) / 20;
        orbTicks = ticks(c, "items.orb.seconds", 8d);
        orbBounces = clamp(c.getInt("items.orb.bounces", 5), 0, 50);
        orbStunTicks = ticks(c, "items.orb.stun", 1.2);
        droneSpeed = clamp(c.getDouble("items.drone.speed", 40d), 4, 120) / 20;
        droneRadius = clamp(c.getDouble("items.drone.radius", 4d), 0.5, 20);
        droneStunTicks = ticks(c, "items.drone.stun", 2d);
        overdriveTicks = ticks(c, "items.overdrive-seconds", 6d);
        shieldTicks = ticks(c, "items.shield.seconds", 6d);
        shieldSpeed = clamp(c.getDouble("items.shield.speed", 3d), 0, 30);
        smokeTicks = ticks(c, "items.smoke-seconds", 3d);
        hornRadius = clamp(c.getDouble("items.horn.radius", 7d), 1, 30);
        hornStunTicks = ticks(c, "items.horn.stun", 0.8);
        surgeTicks = ticks(c, "items.surge.seconds", 3d);
        surgeSlow = clamp(c.getDouble("items.surge.slow", 0.65), 0.1, 1);

        // An empty odds table falls back to a single row, so there is always something to hand out.
        List<Map<String, Integer>> rows = rows(c.getMapList("items.odds"));
        if (rows.isEmpty()) {
            // The map is copied into a LinkedHashMap because the default-filling step below writes
            // into each row, and Map.of maps reject writes.
            rows.add(new LinkedHashMap<>(Map.of("banana", 1, "nitro", 1, "rocket", 1)));
        }
        // Items the server's odds never name are filled in from the defaults; a weight the server
        // wrote is never touched.
        List<Map<String, Integer>> defaults = c.getDefaults() == null ? List.of()
                : rows(c.getDefaults().getMapList("items.odds"));
        if (!defaults.isEmpty()) {
            // The named keys come from every server row, so an item listed in any row is never
            // filled into another row.
            Set<String> named = new HashSet<>();
            for (Map<?, ?> row : c.getMapList("items.odds")) {
                for (Object key : row.keySet()) {
                    named.add(String.valueOf(key).toLowerCase(Locale.ROOT));
                }
            }
            // For example, with 3 server rows and 5 default rows, places 0, 1 and 2 map to
            // defaults 0, 2 and 4. A single server row takes the middle default, index 2 of 5,
            // which also keeps the formula from dividing by zero.
            for (int place = 0; place < rows.size(); place++) {
                // Compare each row against a default at the same relative place, not the same index,
                // since the server's list may be shorter or longer than the default's.
                int match = rows.size() == 1 ? defaults.size() / 2
                        : (int) Math.round((double) place * (defaults.size() - 1) / (rows.size() - 1));
                for (var entry : defaults.get(match).entrySet()) {
                    if (!named.contains(entry.getKey())) {
                        rows.get(place).put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        // Each row is wrapped unmodifiable and the list copied, so callers cannot alter the odds
        // after construction.
        List<Map<String, Integer>> frozen = new ArrayList<>();
        for (Map<String, Integer> row : rows) {
            frozen.add(Collections.unmodifiableMap(row));
        }
        odds = List.copyOf(frozen);

        Set<String> allowed = new HashSet<>();
        for (String command : c.getStringList("allowed-commands")) {
            // Lowercased with every slash removed, so "/Spawn" is stored as "spawn".
            allowed.add(command.toLowerCase(Locale.ROOT).replace("/", ""));
        }
        allowedCommands = Set.copyOf(allowed);

        hud = c.getString("ui.hud", "gokarts:hud");
        results = c.getString("ui.results", "gokarts:results");
    }

    /**
     * Turns raw YAML maps into weight rows. Keys are lowercased, and values are read with number
     * and rounded. Weights of zero or less are dropped, and rows left empty are skipped, so an
     * all-zero table comes back as an empty list. LinkedHashMap keeps the written order of items.
     */
    private static List<Map<String, Integer>> rows(List<Map<?, ?>> raw) {
        List<Map<String, Integer>> rows = new ArrayList<>();
        for (Map<?, ?> row : raw) {
            Map<String, Integer> weights = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : row.entrySet()) {
                int weight = (int) Math.round(number(entry.getValue(), 0));
                if (weight > 0) {
                    weights.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT), weight);
                }
            }
            if (!weights.isEmpty()) {
                rows.add(weights);
            }
        }
        return rows;
    }

    /**
     * Reads kick and seconds under path, using the given defaults when the section or a key is
     * missing. Seconds become ticks clamped to 1..400, so a boost lasts at most 20 s.
     */
    private static Boost boost(FileConfiguration c, String path, double kick, double seconds) {
        ConfigurationSection section = c.getConfigurationSection(path);
        double k = section == null ? kick : section.getDouble("kick", kick);
        double s = section == null ? seconds : section.getDouble("seconds", seconds);
        return new Boost(clamp(k, 0, 30), clamp((int) Math.round(s * 20), 1, 400));
    }

    /**
     * Converts seconds to ticks at 20 per second, bounded to 1..72,000, which is 3,600 seconds;
     * 1.5 s gives 30 ticks.
     */
    private static int ticks(FileConfiguration c, String path, double seconds) {
        return clamp((int) Math.round(c.getDouble(path, seconds) * 20), 1, 72_000);
    }

    /**
     * Accepts numbers or numeric text, so "2.5" and 2.5 both give 2.5; anything else, null
     * included, gives the fallback.
     */
    private static double number(Object value, double fallback) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * NaN and infinities map to the lower bound, since Math.min and Math.max would pass NaN
     * straight through.
     */
    private static double clamp(double v, double lo, double hi) {
        return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
    }
}
