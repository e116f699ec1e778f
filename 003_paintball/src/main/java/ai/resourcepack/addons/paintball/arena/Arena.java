package ai.resourcepack.addons.paintball.arena;

import ai.resourcepack.addons.paintball.team.Team;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.util.BoundingBox;

/**
 * A paintball arena: where players wait, where each team starts, the flags to
 * capture and the region the match is played inside.
 *
 * <p>Locations are stored without their world (a world is just a name here) and
 * rebuilt against the arena's world when read.
 */
public final class Arena {

    /** Most spawns one team keeps. */
    public static final int MAX_SPAWNS = 5;

    private final String id;
    private String name;
    private String world;
    private Point waiting;
    // Each team has its own start points; team-less spawns are used by any
    // team that has none of its own.
    private final java.util.Map<Team, List<Point>> spawns = new java.util.EnumMap<>(Team.class);
    private final List<Point> open = new ArrayList<>();
    private final java.util.Map<Team, Point> flags = new java.util.EnumMap<>(Team.class);
    private BoundingBox bounds;
    private boolean enabled;
    /** Per-arena overrides of the config, keyed by the config path. */
    private final java.util.Map<String, Object> settings = new java.util.TreeMap<>();

    public Arena(String id, String name, String world) {
        this.id = id;
        this.name = name;
        this.world = world;
        // Every team gets a list up front, so spawns.get(team) is never null below.
        for (Team t : Team.values()) spawns.put(t, new ArrayList<>());
    }

    public String id() { return id; }

    public String name() { return name; }

    public void name(String name) {
        this.name = name;
    }

    public String worldName() { return world; }

    public World world() {
        // Null when the world isn't loaded. The Locations built from it then carry a null world.
        return Bukkit.getWorld(world);
    }

    public Location waiting() {
        return waiting == null ? null : waiting.at(world());
    }

    public void waiting(Location at) {
        // Moves the whole arena to this world. Spawns, flags and bounds keep their coordinates and
        // are read in the new world. at must have a world.
        this.world = at.getWorld().getName();
        this.waiting = Point.of(at);
    }

    /** Points where this team's players spawn. Falls back to the team-less
     *  spawns when the team has none of its own. */
    public List<Location> spawns(Team team) {
        World w = world();
        List<Location> out = new ArrayList<>();
        // A null team, or a team with no spawns of its own, gets the shared list.
        List<Point> list = (team != null && !spawns.get(team).isEmpty())
            ? spawns.get(team) : open;
        for (Point p : list) out.add(p.at(w));
        return out;
    }

    /** Every start point. */
    public List<Location> allSpawns() {
        World w = world();
        List<Location> out = new ArrayList<>();
        // Shared spawns come first, then each team's, in Team order.
        for (Point p : open) out.add(p.at(w));
        for (Team t : Team.values()) for (Point p : spawns.get(t)) out.add(p.at(w));
        return out;
    }

    public int spawnCount(Team team) {
        return team == null ? open.size() : spawns.get(team).size();
    }

    /** The shared spawns hold up to ten, each team's up to {@link #MAX_SPAWNS}. */
    public static int maxSpawns(Team team) {
        // Shared spawns hold 10, each team's list holds MAX_SPAWNS (5).
        return team == null ? 10 : MAX_SPAWNS;
    }

    /** Adds a spawn, dropping the oldest when the list is full. */
    public void addSpawn(Team team, Location at) {
        List<Point> list = team == null ? open : spawns.get(team);
        // A sixth spawn for a team removes the first one added, keeping five.
        if (list.size() >= maxSpawns(team)) list.remove(0);
        list.add(Point.of(at));
    }

    /** Clears one team's spawns, or the shared ones with {@code null}. */
    public void clearSpawns(Team team) {
        (team == null ? open : spawns.get(team)).clear();
    }

    public Location flag(Team team) {
        Point p = flags.get(team);
        return p == null ? null : p.at(world());
    }

    public void flag(Team team, Location at) {
        if (at == null) flags.remove(team);
        else flags.put(team, Point.of(at));
    }

    public boolean hasFlags() {
        for (Team t : Team.values()) {
            // Every team needs a flag. One missing is enough to fail.
            if (!flags.containsKey(t)) return false;
        }
        return true;
    }

    public BoundingBox bounds() {
        return bounds;
    }

    public void bounds(BoundingBox box) {
        this.bounds = box;
    }

    public boolean enabled() { return enabled; }

    public void enabled(boolean on) {
        this.enabled = on;
    }

    /** The per-arena overrides, keyed by config path. */
    public java.util.Map<String, Object> settings() {
        // Read-only view. Changes go through setting().
        return java.util.Collections.unmodifiableMap(settings);
    }

    public void setting(String path, Object value) {
        // A null value removes the override rather than storing null.
        if (value == null) settings.remove(path);
        else settings.put(path, value);
    }

    /** What the arena still needs before it can be played on. */
    public List<String> missing() {
        List<String> out = new ArrayList<>();
        if (world() == null) out.add("its world (" + world + ") is not loaded");
        if (waiting == null) out.add("a waiting spot");
        // Without shared spawns, every team needs one of its own.
        if (open.isEmpty()) {
            for (Team t : Team.values()) {
                if (spawns.get(t).isEmpty()) out.add("a " + t.display().toLowerCase() + " spawn");
            }
        }
        if (bounds == null) out.add("bounds");
        return out;
    }

    /** True when a location sits inside the play region, or the arena has no bounds. */
    public boolean contains(Location at) {
        // With bounds set, a location in another world, or with no world, is outside.
        return bounds == null
            || (at.getWorld() != null && at.getWorld().getName().equals(world)
                && bounds.contains(at.toVector()));
    }

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------

    void save(ConfigurationSection s) {
        s.set("name", name);
        s.set("world", world);
        s.set("enabled", enabled);
        s.set("waiting", waiting == null ? null : waiting.toList());
        for (Team t : Team.values()) {
            List<List<Double>> out = new ArrayList<>();
            for (Point p : spawns.get(t)) out.add(p.toList());
            // Each team's list is written even when empty. A null flag removes its key.
            s.set("spawns." + t.id(), out);
            Point flag = flags.get(t);
            s.set("flags." + t.id(), flag == null ? null : flag.toList());
        }
        List<List<Double>> anybody = new ArrayList<>();
        for (Point p : open) anybody.add(p.toList());
        // Unlike team lists, an empty shared list removes the key.
        s.set("spawns.any", anybody.isEmpty() ? null : anybody);
        if (bounds != null) {
            s.set("bounds.min", List.of(bounds.getMinX(), bounds.getMinY(), bounds.getMinZ()));
            s.set("bounds.max", List.of(bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ()));
        } else {
            s.set("bounds", null);
        }
        if (settings.isEmpty()) s.set("settings", null);
        else {
            // Keys are dotted config paths, so set() nests them again, the same way load() reads
            // them back with getValues(true).
            ConfigurationSection own = s.createSection("settings");
            for (java.util.Map.Entry<String, Object> e : settings.entrySet()) own.set(e.getKey(), e.getValue());
        }
    }

    static Arena load(String id, ConfigurationSection s) {
        // A missing name falls back to the id, and a missing world to "world".
        Arena a = new Arena(id, s.getString("name", id), s.getString("world", "world"));
        a.enabled = s.getBoolean("enabled", false);
        a.waiting = Point.fromList(s.getList("waiting"));
        for (Team t : Team.values()) {
            List<?> raw = s.getList("spawns." + t.id());
            if (raw != null) for (Object o : raw) {
                // Entries that aren't lists, or have fewer than three parts, are skipped.
                Point p = Point.fromList(o instanceof List<?> l ? l : null);
                if (p != null) a.spawns.get(t).add(p);
            }
        }
        List<?> anybody = s.getList("spawns.any");
        if (anybody != null) for (Object o : anybody) {
            Point p = Point.fromList(o instanceof List<?> l ? l : null);
            if (p != null) a.open.add(p);
        }
        for (Team t : Team.values()) {
            Point flag = Point.fromList(s.getList("flags." + t.id()));
            if (flag != null) a.flags.put(t, flag);
        }
        List<?> min = s.getList("bounds.min");
        List<?> max = s.getList("bounds.max");
        // Bounds load only when both corners have exactly three values. Otherwise the arena has
        // none.
        if (min != null && max != null && min.size() == 3 && max.size() == 3) {
            a.bounds = new BoundingBox(num(min.get(0)), num(min.get(1)), num(min.get(2)),
                num(max.get(0)), num(max.get(1)), num(max.get(2)));
        }
        ConfigurationSection own = s.getConfigurationSection("settings");
        if (own != null) for (java.util.Map.Entry<String, Object> e : own.getValues(true).entrySet()) {
            // getValues(true) also returns the sections along each path. Only leaf values are
            // kept, matching how setting() stores them.
            if (!(e.getValue() instanceof ConfigurationSection)) a.settings.put(e.getKey(), e.getValue());
        }
        return a;
    }

    private static double num(Object o) {
        // A value that isn't a number reads as 0.
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    /** A location without its world. */
    record Point(double x, double y, double z, float yaw, float pitch) {

        static Point of(Location l) {
            return new Point(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        }

        Location at(World w) {
            return new Location(w, x, y, z, yaw, pitch);
        }

        List<Double> toList() {
            // Stored to two decimals, so a reloaded point can differ slightly from the original.
            return List.of(round(x), round(y), round(z), round(yaw), round(pitch));
        }

        static Point fromList(List<?> l) {
            // Under three values gives no point. A missing yaw or pitch reads as 0.
            if (l == null || l.size() < 3) return null;
            return new Point(num(l.get(0)), num(l.get(1)), num(l.get(2)),
                l.size() > 3 ? (float) num(l.get(3)) : 0f,
                l.size() > 4 ? (float) num(l.get(4)) : 0f);
        }

        private static double round(double d) {
            // For example, 1.23456 becomes Math.round(123.456) / 100.0 = 1.23.
            return Math.round(d * 100.0) / 100.0;
        }
    }
}
