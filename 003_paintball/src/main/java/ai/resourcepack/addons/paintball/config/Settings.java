package ai.resourcepack.addons.paintball.config;

import ai.resourcepack.addons.paintball.game.Mode;
import ai.resourcepack.addons.paintball.team.Paint;
import ai.resourcepack.addons.paintball.team.Skin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * An immutable snapshot of the config, read once and shared. Changing any knob
 * means a reload.
 */
public final class Settings {

    // Top-level sections that apply server-wide and are not offered as arena options.
    private static final List<String> NOT_PER_ARENA = List.of("ui", "messages", "update-check");

    /** What kind of match this arena plays. */
    public final Mode mode;

    // -- match --
    public final int maxPlayers;
    public final int matchSeconds;
    public final int killLimit;
    public final int freezeSeconds;
    public final int respawnTicks;
    public final boolean killerCamera;
    public final int protectionTicks;
    public final double protectionRadius;
    public final boolean protectionSquare;
    public final int grenadeCooldownTicks;
    public final boolean grenadeResetOnRespawn;
    public final int endSeconds;
    public final boolean practice;

    // -- marker --
    public final int fireIntervalTicks;
    public final int hopper;
    public final int reloadTicks;
    public final double speed;
    public final double gravity;
    public final double drag;
    public final double spread;
    public final double movingSpread;
    public final double aimSpread;
    public final double aimSlowdown;
    public final double range;
    public final int lifetimeTicks;

    // -- grenade --
    public final int fuseTicks;
    public final double throwSpeed;
    public final double grenadeRadius;

    // -- mine --
    public final int minesPerMatch;
    public final int mineArmTicks;
    public final double mineRadius;

    // -- paint --
    public final int maxDecals;

    // -- teams --
    public final Skin redSkin;
    public final Skin blueSkin;

    public final List<Paint> ffaColours;
    public final boolean colourPick;

    // -- bots --
    /** How many bots to fill in with, at most 16; 0 disables them. */
    public final int botsFill;
    /** Whether bots are added so the two teams stay even. */
    public final boolean botsEvenTeams;
    /** How far off true aim a bot sits, in degrees. */
    public final double botSpread;
    /** How long a bot takes to react, in ticks. */
    public final int botReactionTicks;
    /** Configured bot names, blank entries dropped. */
    public final List<String> botNames;

    /** Each paint mapped to the marker it carries. */
    public final Map<Paint, Skin> ffaMarkers;

    // -- ctf --
    /** Captures that win the match. */
    public final int captures;
    /** How long a dropped flag waits before returning to base, in ticks. */
    public final int flagReturnTicks;
    /** Movement while carrying a flag, as a fraction of normal speed. */
    public final double carrierSpeed;
    /** Whether scoring needs the team's own flag at its base. */
    public final boolean needOwnFlag;
    /** Gives the carrier a glowing outline. */
    public final boolean carrierGlows;
    /** Lets a carrier throw grenades and lay mines. Off by default. */
    public final boolean carrierThrows;
    /** Blocks within which a recover or a capture counts. */
    public final double flagReach;

    // -- hud --
    /** How long a kill line lingers in the feed, in ticks. */
    public final int feedTicks;
    /** How long a kill announcement holds the centre of the screen, in ticks. */
    public final int killBannerTicks;
    /** How long the crosshair flick shows a hit, in ticks. 0 turns it off. */
    public final int hitMarkerTicks;
    /** Hide nametags when a block is in the way. */
    public final boolean nametagsBehindBlocks;
    /** Show nametags over the enemy team too. */
    public final boolean nametagsEnemies;
    /** What a nametag reads, in MiniMessage. */
    public final String nametagFormat;
    public final java.util.Set<Integer> timeWarnings;

    // -- tab --
    public final boolean tabScoreboard;
    public final boolean tabHidePlayers;

    // -- ui: ids of the HUD and scoreboard layouts --
    public final String hudId;
    public final String ffaHudId;
    public final String scoreboardId;
    public final String ffaScoreboardId;
    public final String ctfScoreboardId;

    /**
     * Each knob is clamped to a floor, and some also to a ceiling. Seconds become ticks at 20 per
     * second, e.g. 1.5 s becomes 30 ticks.
     */
    public Settings(FileConfiguration c) {
        // An unknown mode falls back to teams.
        Mode m = Mode.parse(c.getString("mode", "teams"));
        this.mode = m == null ? Mode.TEAMS : m;

        // Negative values read as 0.
        this.maxPlayers = Math.max(0, c.getInt("max-players", 0));

        // A match lasts at least 20 seconds, whatever is configured.
        this.matchSeconds = Math.max(20, c.getInt("match-seconds", 180));
        this.killLimit = Math.max(0, c.getInt("kill-limit", 0));
        this.freezeSeconds = Math.max(1, c.getInt("freeze-seconds", 3));
        // The floor is 0.5 s, i.e. 10 ticks. The default 3.0 s gives 60 ticks.
        this.respawnTicks = (int) Math.round(Math.max(0.5, c.getDouble("respawn-seconds", 3.0)) * 20);
        this.killerCamera = c.getBoolean("killer-camera", true);
        this.protectionTicks = (int) Math.round(Math.max(0, c.getDouble("spawn-protection-seconds", 1.5)) * 20);
        this.protectionRadius = Math.max(0, c.getDouble("spawn-protection-radius", 0));
        // Anything but "square" is treated as a circle.
        this.protectionSquare = "square".equalsIgnoreCase(c.getString("spawn-protection-shape", "circle").trim());
        this.grenadeCooldownTicks = (int) Math.round(Math.max(0, c.getDouble("grenade.cooldown-seconds", 15.0)) * 20);
        this.grenadeResetOnRespawn = c.getBoolean("grenade.reset-on-respawn", false);
        this.endSeconds = Math.max(3, c.getInt("end-seconds", 12));
        this.practice = c.getBoolean("practice", true);

        this.fireIntervalTicks = Math.max(1, c.getInt("marker.fire-interval-ticks", 3));
        this.hopper = Math.max(1, c.getInt("marker.hopper", 40));
        // The floor is 0.2 s, i.e. 4 ticks. The default 1.6 s gives 32 ticks.
        this.reloadTicks = (int) Math.round(Math.max(0.2, c.getDouble("marker.reload-seconds", 1.6)) * 20);
        this.speed = c.getDouble("marker.speed", 2.4);
        this.gravity = c.getDouble("marker.gravity", 0.022);
        this.drag = c.getDouble("marker.drag", 0.992);
        this.spread = c.getDouble("marker.spread-degrees", 0.7);
        this.movingSpread = c.getDouble("marker.moving-spread-degrees", 2.4);
        this.aimSpread = Math.max(0, c.getDouble("marker.aim-spread-degrees", 0.0));
        // Clamped to the range 0 to 0.9.
        this.aimSlowdown = Math.max(0, Math.min(0.9, c.getDouble("marker.aim-slowdown", 0.55)));
        this.range = Math.max(8, c.getDouble("marker.range", 96));
        this.lifetimeTicks = Math.max(5, c.getInt("marker.lifetime-ticks", 60));

        this.fuseTicks = Math.max(5, c.getInt("grenade.fuse-ticks", 30));
        this.throwSpeed = c.getDouble("grenade.throw-speed", 1.1);
        this.grenadeRadius = c.getDouble("grenade.radius", 3.5);

        this.minesPerMatch = Math.max(0, c.getInt("mine.per-match", 1));
        this.mineArmTicks = (int) Math.round(Math.max(0, c.getDouble("mine.arm-seconds", 1.5)) * 20);
        this.mineRadius = Math.max(0.5, c.getDouble("mine.radius", 3.0));

        this.maxDecals = Math.max(50, c.getInt("paint.max-decals", 1500));

        this.redSkin = Skin.parse(c.getString("teams.red.marker", "ember"));
        this.blueSkin = Skin.parse(c.getString("teams.blue.marker", "tide"));

        List<Paint> colours = new ArrayList<>();
        // Unparsable and repeated colours are dropped and the listed order is kept.
        for (String s : c.getStringList("ffa.colours")) {
            Paint p = Paint.parse(s);
            if (p != null && !colours.contains(p)) {
                colours.add(p);
            }
        }
        // An empty or wholly invalid list offers every paint.
        this.ffaColours = colours.isEmpty() ? List.of(Paint.values()) : List.copyOf(colours);
        this.colourPick = c.getBoolean("colour-pick", true);

        // Clamped to the range 0 to 16.
        this.botsFill = Math.max(0, Math.min(16, c.getInt("bots.fill", 0)));
        this.botsEvenTeams = c.getBoolean("bots.even-teams", false);
        this.botSpread = Math.max(0, c.getDouble("bots.spread-degrees", 4));
        this.botReactionTicks = Math.max(0, c.getInt("bots.reaction-ticks", 12));
        List<String> names = new ArrayList<>();
        for (String n : c.getStringList("bots.names")) {
            // Null and blank names are dropped, and the rest are trimmed.
            if (n != null && !n.isBlank()) {
                names.add(n.trim());
            }
        }
        this.botNames = List.copyOf(names);

        // Every paint gets a marker, falling back to the paint's own skin.
        EnumMap<Paint, Skin> markers = new EnumMap<>(Paint.class);
        for (Paint p : Paint.values()) {
            String skin = c.getString("ffa.markers." + p.id());
            markers.put(p, skin == null ? p.skin() : Skin.parse(skin));
        }
        this.ffaMarkers = markers;

        this.captures = Math.max(1, c.getInt("ctf.captures", 3));
        // 0 is allowed here.
        this.flagReturnTicks = (int) Math.round(Math.max(0, c.getDouble("ctf.flag-return-seconds", 20.0)) * 20);
        // Clamped to the range 0.2 to 1.5 of normal speed.
        this.carrierSpeed = Math.max(0.2, Math.min(1.5, c.getDouble("ctf.carrier-speed", 0.85)));
        this.needOwnFlag = c.getBoolean("ctf.need-own-flag", true);
        this.carrierGlows = c.getBoolean("ctf.carrier-glows", true);
        this.carrierThrows = c.getBoolean("ctf.carrier-can-throw", false);
        this.flagReach = Math.max(0.5, c.getDouble("ctf.flag-reach", 1.3));

        // The floor is 1 s, i.e. 20 ticks. The default 8 s gives 160 ticks.
        this.feedTicks = (int) Math.round(Math.max(1, c.getDouble("hud.kill-feed-seconds", 8.0)) * 20);
        this.killBannerTicks = (int) Math.round(Math.max(0, c.getDouble("hud.kill-banner-seconds", 2.5)) * 20);
        this.hitMarkerTicks = Math.max(0, c.getInt("hud.hit-marker-ticks", 6));
        this.nametagsBehindBlocks = c.getBoolean("nametags.hide-behind-blocks", false);
        this.nametagsEnemies = c.getBoolean("nametags.enemies", false);
        this.nametagFormat = c.getString("nametags.format", "<{team_colour}>{player}");
        // Repeated warnings collapse to one. A missing list gives an empty set.
        this.timeWarnings = java.util.Set.copyOf(c.getIntegerList("hud.time-warnings"));

        this.tabScoreboard = c.getBoolean("tab.scoreboard", true);
        this.tabHidePlayers = c.getBoolean("tab.hide-players", true);

        // Trimmed so stray spaces in the config do not end up in the id.
        this.hudId = c.getString("ui.hud", "paintball:hud").trim();
        this.ffaHudId = c.getString("ui.hud-ffa", "paintball:hud_ffa").trim();
        this.scoreboardId = c.getString("ui.scoreboard", "paintball:scoreboard").trim();
        this.ffaScoreboardId = c.getString("ui.scoreboard-ffa", "paintball:scoreboard_ffa").trim();
        this.ctfScoreboardId = c.getString("ui.scoreboard-ctf", "paintball:scoreboard_ctf").trim();
    }

    /** The HUD id for a mode. */
    public String hud(Mode m) {
        // CTF shares the team HUD.
        return m == Mode.FFA ? ffaHudId : hudId;
    }

    /** The scoreboard id for a mode. */
    public String scoreboard(Mode m) {
        // TEAMS, and any mode not named here, use the team scoreboard.
        return switch (m) {
            case FFA -> ffaScoreboardId;
            case CTF -> ctfScoreboardId;
            default -> scoreboardId;
        };
    }

    /**
     * The settings for one arena: the global config (without messages), then the global
     * overrides for this mode, then the arena's own values, then the arena's overrides
     * for this mode, each layer winning over the one before.
     */
    public static Settings layered(FileConfiguration global, Map<String, Object> own, Mode mode) {
        // A fresh configuration has no defaults behind it, so every value, defaults included, is
        // copied in.
        YamlConfiguration c = new YamlConfiguration();
        // Paths from the file and from its defaults are merged. The set keeps the file's order and
        // lists each path once.
        Set<String> paths = new LinkedHashSet<>(global.getKeys(true));
        if (global.getDefaults() != null) {
            paths.addAll(global.getDefaults().getKeys(true));
        }
        for (String path : paths) {
            // Only leaf values are copied. The prefix test also skips any other top-level key that
            // begins with "messages".
            if (!path.startsWith("messages") && !global.isConfigurationSection(path)) {
                c.set(path, global.get(path));
            }
        }
        // For example, with mode id "ctf", modes.ctf.captures lands on captures and overrides the
        // plain value.
        String prefix = "modes." + mode.id() + ".";
        for (String path : paths) {
            if (path.startsWith(prefix) && !global.isConfigurationSection(path)) {
                c.set(path.substring(prefix.length()), global.get(path));
            }
        }
        // Arena keys are dotted paths. Every modes.* key is skipped here, including those for
        // other modes.
        for (Map.Entry<String, Object> e : own.entrySet()) {
            if (!e.getKey().startsWith("modes.")) {
                c.set(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Object> e : own.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                c.set(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        // Set last so that no layer can change the arena's mode.
        c.set("mode", mode.id());
        return new Settings(c);
    }

    /**
     * Every path an arena file can hold, read off the defaults when there are any.
     * Each option also comes in a per-mode form, {@code modes.<mode>.<path>}.
     */
    public static List<String> arenaOptions(Configuration config) {
        // When defaults exist, only paths known to the defaults are offered.
        Configuration known = config.getDefaults() != null ? config.getDefaults() : config;
        List<String> out = new ArrayList<>();
        for (String path : known.getKeys(true)) {
            // Only the first segment is checked, so ui.hud and everything under messages are
            // excluded.
            if (!known.isConfigurationSection(path) && !NOT_PER_ARENA.contains(path.split("\\.", 2)[0])) {
                out.add(path);
            }
        }
        // Loops over a copy because out grows inside the loop. Two plain paths and three modes
        // give 2 + 6 = 8 options.
        for (Mode m : Mode.values()) {
            for (String path : new ArrayList<>(out)) {
                // mode and existing modes.* paths get no per-mode form.
                if (!path.startsWith("modes.") && !path.equals("mode")) {
                    String per = "modes." + m.id() + "." + path;
                    if (!out.contains(per)) {
                        out.add(per);
                    }
                }
            }
        }
        return out;
    }

    /** An example value for an option, a per-mode path falling back to its plain form. */
    public static Object example(Configuration config, String path) {
        // For example, modes.ffa.kill-limit with no value of its own falls back to kill-limit.
        Object v = config.get(path);
        if (v == null && path.startsWith("modes.")) {
            String[] parts = path.split("\\.", 3);
            if (parts.length == 3) {
                v = config.get(parts[2]);
            }
        }
        return v;
    }

    /**
     * Parses what an admin typed against the type of the example value.
     * Throws {@link IllegalArgumentException} for anything that does not fit.
     */
    public static Object parse(String path, Object example, String text) {
        // Mode and marker paths are matched by name before any type check, so their example value
        // plays no part.
        String t = text.trim();
        if (path.equals("mode")) {
            Mode m = Mode.parse(t);
            if (m == null) {
                throw new IllegalArgumentException("teams, ffa or ctf, not " + t);
            }
            return m.id();
        }
        if (path.endsWith(".marker") || path.startsWith("ffa.markers.")) {
            for (Skin s : Skin.values()) {
                if (s.name().equalsIgnoreCase(t)) {
                    return s.name().toLowerCase(Locale.ROOT);
                }
            }
            throw new IllegalArgumentException("a marker (" + names(Skin.values()) + "), not " + t);
        }
        try {
            if (example instanceof Integer || example instanceof Long) {
                // Long examples are parsed as int too.
                return Integer.parseInt(t);
            }
            if (example instanceof Number) {
                return Double.parseDouble(t);
            }
            if (example instanceof List<?> list) {
                // The list is treated as words when its first element is a string. An empty
                // example list is treated as numbers.
                boolean words = !list.isEmpty() && list.get(0) instanceof String;
                List<Object> out = new ArrayList<>();
                // Brackets are stripped and the text split on commas and whitespace: "[1, 2 3]"
                // gives [1, 2, 3].
                for (String part : t.replace("[", "").replace("]", "").split("[,\\s]+")) {
                    if (part.isEmpty()) {
                        continue;
                    }
                    if (!words) {
                        out.add(Integer.parseInt(part));
                    } else if (path.equals("ffa.colours")) {
                        Paint p = Paint.parse(part);
                        if (p == null) {
                            // This exception is not caught below, because the catch only covers
                            // NumberFormatException. The colour message therefore reaches the
                            // caller.
                            throw new IllegalArgumentException("a colour (" + names(Paint.values()) + "), not " + part);
                        }
                        out.add(p.id());
                    } else {
                        out.add(part);
                    }
                }
                return out;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + t);
        }
        // Only the words true and false are accepted, in any case.
        if (example instanceof Boolean) {
            if (!t.equalsIgnoreCase("true") && !t.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("true or false, not " + t);
            }
            return Boolean.parseBoolean(t.toLowerCase(Locale.ROOT));
        }
        // Anything else is stored as the trimmed text.
        return t;
    }

    private static String names(Enum<?>[] values) {
        List<String> out = new ArrayList<>();
        for (Enum<?> v : values) {
            out.add(v.name().toLowerCase(Locale.ROOT));
        }
        return String.join(", ", out);
    }
}
