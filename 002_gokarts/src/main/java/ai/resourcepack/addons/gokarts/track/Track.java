package ai.resourcepack.addons.gokarts.track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.util.Vector;

/**
 * One track as it sits in {@code tracks.yml}.
 *
 * <p>The geometry is four lists:
 * <ul>
 *   <li>{@link #grid} the position each kart starts from.</li>
 *   <li>{@link #checkpoints} circles a player must cross in order; index 0 is
 *       the line.</li>
 *   <li>{@link #boxes} item-box positions.</li>
 *   <li>{@link #lobby} the track's lobby.</li>
 * </ul>
 */
public final class Track {

    private final String id;
    private String name;
    private boolean enabled;
    /** World name. Re-resolved on every use; the world object is never held. */
    private String world;
    private Location lobby;

    /**
     * One gate on the lap.
     *
     * @param y the height of the checkpoint, so the circle is only touched
     *          near that level.
     */
    public record Checkpoint(double x, double y, double z, double radius) {

        /**
         * The location uses the world passed in, so the same checkpoint can be placed in whichever
         * world currently has the track's name.
         */
        public Location at(World w) {
            return new Location(w, x, y, z);
        }

        /** A horizontal disc, counted within 4 blocks above or below it. */
        public boolean contains(Location l) {
            // Squared distances are compared, so no square root is needed. For example, radius 3
            // and offset (2, 2) gives 8 <= 9, which is inside.
            double dx = l.getX() - x, dz = l.getZ() - z;
            return dx * dx + dz * dz <= radius * radius && Math.abs(l.getY() - y) <= 4;
        }

        /**
         * This is horizontal only: unlike contains, height is ignored.
         */
        public double distance(Location l) {
            double dx = l.getX() - x, dz = l.getZ() - z;
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    private final List<Location> grid = new ArrayList<>();
    private final List<Checkpoint> checkpoints = new ArrayList<>();
    private final List<Vector> boxes = new ArrayList<>();
    /** Laid out on its own generated world. */
    private boolean ownWorld;
    /** Id of the {@link Prefab} this track was built from, if any. */
    private String prefab;
    /** The frame the prefab was laid down with. */
    private double[] mapFrame;
    /** Base Y of the laid-down prefab, and the prefab's own start height. */
    private int mapBaseY;
    private double mapStartH;

    private int laps;
    /** Floor height for void detection. NaN until set. */
    private double floor = Double.NaN;

    // Loaded lazily and cached until the prefab or the frame changes.
    private transient Prefab prefabData;
    private transient boolean prefabRead;

    public Track(String id) {
        this.id = id;
        this.name = id;
    }

    public String id()            { return id; }
    public String name()          { return name; }
    public void name(String n)    { name = n; }
    public boolean enabled()      { return enabled; }
    public void enabled(boolean e){ enabled = e; }

    /**
     * Null when no name is set or when that world is not loaded right now.
     */
    public World world() { return world == null ? null : Bukkit.getWorld(world); }
    public String worldName() { return world; }
    /**
     * The world must be non-null. Only its name is kept.
     */
    public void world(World w) { world = w.getName(); }

    /** Clone: callers must never mutate the track. */
    public Location lobby() {
        if (lobby == null) return null;
        // The stored lobby may carry the world resolved at load time, which is null if it was not
        // loaded then. Re-resolving by name fixes that once the world exists.
        Location l = lobby.clone();
        World w = world();
        if (w != null) l.setWorld(w);
        return l;
    }

    public boolean ownWorld() { return ownWorld; }
    public void ownWorld(boolean own) { ownWorld = own; }
    public void lobby(Location l) {
        // This copy is kept so later changes to the caller's Location do not move the lobby. Only
        // the first lobby sets the world name; later lobbies never change it.
        lobby = l.clone();
        if (world == null) world(l.getWorld());
    }

    /**
     * These are live lists: callers add to and remove from the track's geometry through them.
     */
    public List<Location> grid() { return grid; }
    public List<Checkpoint> checkpoints() { return checkpoints; }
    public List<Vector> boxes() { return boxes; }

    /** Id of the {@link Prefab} this track is built from, or {@code null}. */
    public String prefab() { return prefab; }

    /** Bind to a prefab. Declares a shape, places nothing on its own. */
    public void prefab(String id) { prefab = id; prefabRead = false; prefabData = null; }

    /** The frame the prefab was laid down with. */
    void mapFrame(double[] frame, int baseY, double startH) {
        // Clearing the cache makes the next prefabData() read the prefab again.
        prefabRead = false; prefabData = null;
        mapFrame = frame; mapBaseY = baseY; mapStartH = startH;
    }

    private Prefab prefabData() {
        // The flag is set before loading, so a missing or unreadable prefab is tried once. The
        // cached null stays until prefab() or mapFrame() resets it.
        if (!prefabRead) { prefabRead = true;
            try { prefabData = prefab == null ? null : Prefab.load(prefab); }
            catch (java.io.IOException e) {
                prefabData = null;
                Bukkit.getLogger().log(java.util.logging.Level.WARNING,
                        "Could not read prefab " + prefab + " for track " + id, e);
            }
        }
        return prefabData;
    }

    /**
     * Where a kart comes down when it leaves a prefab ramp near world
     * {@code (x, z)}, {@code past} blocks beyond the ramp's gap; null when no
     * ramp is near or the track has no laid-down prefab.
     */
    public double[] landing(double x, double z, double past) {
        Prefab p = prefabData();
        if (p == null || mapFrame == null) return null;
        Frame f = Frame.load(mapFrame, mapBaseY);
        double[] uv = f.local(x, z);
        for (Prefab.Ramp r : p.ramps) {
            Road on = p.roads.get(r.on());
            double lip = r.lip() * on.length();
            // Samples run from 4 blocks before the lip to 1 after it, in 0.5 steps. A position
            // within half + 1.5 of any sample counts as near. The first matching ramp wins.
            for (double back = -4; back <= 1; back += 0.5) {
                Road.Sample s = on.at(lip + back);
                if (Math.hypot(s.u() - uv[0], s.v() - uv[1]) > p.half + 1.5) continue;
                Road.Sample land = on.at(lip + r.gap() + past);
                double[] w = f.world(land.u(), land.v());
                // Height is the base plus the rise above the prefab's start. For example, base 70,
                // h 5 and start 2 give Y 73.
                return new double[]{w[0], mapBaseY + (p.point(r.on(), land).h() - mapStartH), w[1]};
            }
        }
        return null;
    }

    /**
     * The racing line as world coordinates, sampled every {@code step} blocks.
     * A prefab samples its first road, Y included. Without a prefab this falls
     * back to the straight checkpoint chain.
     */
    public List<double[]> racingLine(double step) {
        List<double[]> out = new ArrayList<>();
        Prefab p = prefabData();
        if (p != null && mapFrame != null) {
            Frame f = Frame.load(mapFrame, mapBaseY);
            Road r = p.roads.get(0);
            // The step must be above zero. The loop stops before r.length(), so the road's end
            // point is not added.
            for (double s = 0; s < r.length(); s += step) {
                Road.Sample q = r.at(s);
                double[] w = f.world(q.u(), q.v());
                out.add(new double[]{w[0], mapBaseY + (p.point(0, q).h() - mapStartH), w[1]});
            }
            return out;
        }
        // The last checkpoint joins back to the first, closing the lap. Each segment becomes
        // ceil(d / step) points, at least one. For example, d 10 and step 3 give t = 0, .25, .5,
        // .75. The end is left to the next segment's start. No checkpoints gives an empty list.
        int n = checkpoints.size();
        for (int i = 0; i < n; i++) {
            Checkpoint a = checkpoints.get(i), b = checkpoints.get((i + 1) % n);
            double d = Math.hypot(b.x() - a.x(), b.z() - a.z());
            int k = Math.max(1, (int) Math.ceil(d / step));
            for (int j = 0; j < k; j++) {
                double t = (double) j / k;
                out.add(new double[]{a.x() + (b.x() - a.x()) * t,
                                     a.y() + (b.y() - a.y()) * t,
                                     a.z() + (b.z() - a.z()) * t});
            }
        }
        return out;
    }

    /** Where a world position sits in the track's frame; null when it was never laid down. */
    public double[] mapPosition(double x, double z) {
        if (mapFrame == null) return null;
        return Frame.load(mapFrame, mapBaseY).local(x, z);
    }

    public int laps() { return laps; }
    /**
     * Negative lap counts are stored as 0, and save writes 0 as no key.
     */
    public void laps(int l) { laps = Math.max(0, l); }

    /** The configured floor, or one 8 blocks below the lowest geometry. */
    public double floor() {
        // NaN means unset. Then 8 below the lowest checkpoint or grid slot is used: lowest Y 60
        // gives 52. The lobby and boxes are not counted, and with no geometry the floor is -64.
        if (!Double.isNaN(floor)) return floor;
        double low = Double.MAX_VALUE;
        for (Checkpoint c : checkpoints) low = Math.min(low, c.y());
        for (Location l : grid) low = Math.min(low, l.getY());
        return low == Double.MAX_VALUE ? -64 : low - 8;
    }

    public void floor(double y) { floor = y; }

    /** What is still needed before the track is usable. Empty means ready. */
    public List<String> missing() {
        List<String> out = new ArrayList<>();
        // Shows the stored name, which is "null" when none was ever set.
        if (world() == null) out.add("a loaded world (" + world + ")");
        if (lobby == null) out.add("a lobby (setlobby)");
        if (grid.isEmpty()) out.add("a grid slot (addgrid)");
        if (checkpoints.size() < 3)
            out.add("at least three checkpoints, the line first (addcheckpoint)");
        return out;
    }

    // --- persistence --------------------------------------------------------

    public void save(ConfigurationSection s) {
        s.set("name", name);
        s.set("enabled", enabled);
        s.set("world", world);
        // Setting null removes the key, so default values leave nothing in the file. load's
        // defaults give the same values back.
        if (ownWorld) s.set("own-world", true); else s.set("own-world", null);
        if (laps != 0) s.set("laps", laps); else s.set("laps", null);
        s.set("prefab", prefab);
        if (mapFrame != null) {
            s.set("map.frame", java.util.Arrays.stream(mapFrame).boxed().toList());
            s.set("map.base-y", mapBaseY);
            s.set("map.start-h", mapStartH);
        }
        // NaN is written as no key, and load turns a missing key back into NaN.
        if (Double.isNaN(floor)) s.set("floor", null); else s.set("floor", floor);
        s.set("lobby", lobby == null ? null : pos(lobby));
        List<List<Double>> g = new ArrayList<>();
        for (Location l : grid) g.add(pos(l));
        s.set("grid", g);
        List<List<Double>> c = new ArrayList<>();
        for (Checkpoint cp : checkpoints) c.add(List.of(cp.x(), cp.y(), cp.z(), cp.radius()));
        s.set("checkpoints", c);
        List<List<Double>> b = new ArrayList<>();
        for (Vector v : boxes) b.add(List.of(v.getX(), v.getY(), v.getZ()));
        s.set("boxes", b);
    }

    /** Reads a track back; malformed entries in the lists are skipped. */
    public static Track load(String id, ConfigurationSection s) {
        Track t = new Track(id);
        t.name = s.getString("name", id);
        t.enabled = s.getBoolean("enabled", false);
        t.world = s.getString("world");
        t.ownWorld = s.getBoolean("own-world", false);
        t.laps = s.getInt("laps", 0);
        t.prefab = s.getString("prefab");
        double[] frame = nums(s.getList("map.frame"));
        // Only a frame of exactly 6 numbers is accepted. base-y and start-h are read only
        // alongside it.
        if (frame.length == 6) { t.mapFrame = frame; t.mapBaseY = s.getInt("map.base-y"); t.mapStartH = s.getDouble("map.start-h"); }
        t.floor = s.isSet("floor") ? s.getDouble("floor") : Double.NaN;

        // The world is resolved once here. If it is not loaded, grid slots keep a null world; only
        // lobby() re-resolves later.
        org.bukkit.World w = t.world();
        t.lobby = loc(w, s.getList("lobby"));
        for (Object o : list(s, "grid")) {
            // A non-list entry becomes null, nums gives no numbers, and the entry is skipped.
            Location l = loc(w, o instanceof List<?> ls ? ls : null);
            if (l != null) t.grid.add(l);
        }
        for (Object o : list(s, "checkpoints")) {
            double[] d = nums(o);
            // Numbers beyond the fourth are ignored.
            if (d.length >= 4) t.checkpoints.add(new Checkpoint(d[0], d[1], d[2], d[3]));
        }
        for (Object o : list(s, "boxes")) {
            double[] d = nums(o);
            if (d.length >= 3) t.boxes.add(new Vector(d[0], d[1], d[2]));
        }
        return t;
    }

    private static List<?> list(ConfigurationSection s, String key) {
        List<?> l = s.getList(key);
        return l == null ? List.of() : l;
    }

    private static List<Double> pos(Location l) {
        // Two decimals.
        return List.of(round(l.getX()), round(l.getY()), round(l.getZ()),
                       round(l.getYaw()), round(l.getPitch()));
    }

    private static double round(double v) {
        // Half rounds up. For example, 1.006 becomes 100.6, then 101, then 1.01.
        return Math.round(v * 100) / 100.0;
    }

    private static double[] nums(Object o) {
        if (!(o instanceof List<?> l)) return new double[0];
        double[] out = new double[l.size()];
        for (int i = 0; i < out.length; i++) {
            // One non-number element rejects the whole entry, not just that value.
            if (!(l.get(i) instanceof Number n)) return new double[0];
            out[i] = n.doubleValue();
        }
        return out;
    }

    private static Location loc(org.bukkit.World w, List<?> raw) {
        double[] d = nums(raw);
        if (d.length < 3) return null;
        // Yaw and pitch are optional and default to 0.
        return new Location(w, d[0], d[1], d[2],
                d.length > 3 ? (float) d[3] : 0f, d.length > 4 ? (float) d[4] : 0f);
    }

    /** Counts of the track's geometry. */
    public java.util.Map<String, Object> summary() {
        // The map is immutable.
        return java.util.Map.of(
                "grid", grid.size(), "checkpoints", checkpoints.size(), "boxes", boxes.size());
    }
}
