package ai.resourcepack.addons.gokarts.track;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A circuit blueprint on a flat (u, v) plane with heights: the main loop and its branches, the
 * ramps, the boost pads, the item boxes, the road's half width, where the start line is, the
 * lobby, the laps and the theme. Read from {@code prefabs/<id>.json} in the plugin jar.
 */
public final class Prefab {

    /** The circuits the jar ships, in the order they are offered. */
    public static final List<String> IDS = List.of("meadow", "desert", "frost", "neon");

    /** A jump over a gap: {@code lip} is the fraction along road {@code on} where the gap starts. */
    record Ramp(int on, double lip, double gap, String under) { }

    /** A place on road {@code on}, as a fraction of its length. */
    record Spot(int on, double frac) { }

    /**
     * A second road, a loop whose own stretch leaves the main road and whose way back runs along
     * it: {@code from} and {@code to} are the fractions of the main road it stands in for.
     */
    record Branch(double from, double to, boolean ice) { }

    /** A stretch of road {@code on} under a roof, from one fraction to another. */
    private record Tunnel(int on, double from, double to) { }

    /** What the road is like at one sample. */
    record Point(double h, boolean tunnel, boolean gap, boolean ice, boolean lip) { }

    /** Blocks before a ramp's gap that carry the jump block. */
    static final double LIP = 3.0;

    public final String id;
    public final String name;
    public final Theme theme;
    final List<Road> roads = new ArrayList<>();
    final List<Branch> branches = new ArrayList<>();
    final List<Ramp> ramps = new ArrayList<>();
    final List<Spot> pads = new ArrayList<>();
    final List<Spot> boxes = new ArrayList<>();
    private final List<Tunnel> tunnels = new ArrayList<>();
    /** Per road, per sample: true where an ice branch is off the main road. */
    private final List<boolean[]> icy = new ArrayList<>();
    final double half;
    final double start;
    final double[] lobby;
    public final int laps;

    private Prefab(String id, JsonObject o) {
        this.id = id;
        name = o.get("name").getAsString();
        theme = Theme.valueOf(o.get("theme").getAsString().toUpperCase(Locale.ROOT));
        half = o.get("half").getAsDouble();
        start = o.has("start") ? o.get("start").getAsDouble() : 0;
        laps = o.has("laps") ? o.get("laps").getAsInt() : 0;
        lobby = nums(o.getAsJsonArray("lobby"));
        for (JsonElement road : o.getAsJsonArray("roads")) {
            List<double[]> points = new ArrayList<>();
            for (JsonElement p : road.getAsJsonArray()) points.add(nums(p.getAsJsonArray()));
            roads.add(new Road(points));
        }
        for (JsonObject b : objects(o, "branches")) {
            branches.add(new Branch(b.get("from").getAsDouble(), b.get("to").getAsDouble(),
                    b.has("ice") && b.get("ice").getAsBoolean()));
        }
        if (branches.size() != roads.size() - 1) {
            throw new IllegalArgumentException("one branch entry is needed for every road after the first");
        }
        for (int r = 0; r < roads.size(); r++) {
            List<Road.Sample> own = roads.get(r).samples();
            boolean[] ice = new boolean[own.size()];
            if (r > 0 && branches.get(r - 1).ice()) {
                for (int k = 0; k < ice.length; k++) {
                    ice[k] = true;
                    for (Road.Sample m : roads.get(0).samples()) {
                        if (Math.hypot(m.u() - own.get(k).u(), m.v() - own.get(k).v()) <= half) { ice[k] = false; break; }
                    }
                }
            }
            icy.add(ice);
        }
        for (JsonObject r : objects(o, "ramps")) {
            ramps.add(new Ramp(r.get("on").getAsInt(), r.get("lip").getAsDouble(), r.get("gap").getAsDouble(),
                    r.has("under") ? r.get("under").getAsString() : null));
        }
        for (JsonObject s : objects(o, "pads")) pads.add(new Spot(s.get("on").getAsInt(), s.get("frac").getAsDouble()));
        for (JsonObject s : objects(o, "boxes")) boxes.add(new Spot(s.get("on").getAsInt(), s.get("frac").getAsDouble()));
        for (JsonObject t : objects(o, "tunnels")) {
            tunnels.add(new Tunnel(t.get("on").getAsInt(), t.get("from").getAsDouble(), t.get("to").getAsDouble()));
        }
    }

    /** Reads the circuit {@code id} from the jar. */
    public static Prefab load(String id) throws IOException {
        try (InputStream in = Prefab.class.getClassLoader().getResourceAsStream("prefabs/" + id + ".json")) {
            if (in == null) throw new IOException("no prefab called " + id);
            return new Prefab(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject());
        } catch (RuntimeException e) {
            throw new IOException("prefabs/" + id + ".json is malformed: " + e.getMessage(), e);
        }
    }

    /** 0 below 0, 1 above 1, and an S-curve between. */
    static double smoothstep(double t) {
        double x = Math.max(0, Math.min(1, t));
        return x * x * (3 - 2 * x);
    }

    /** What road {@code road} is like at sample {@code p}. */
    Point point(int road, Road.Sample p) {
        Road r = roads.get(road);
        double frac = p.s() / r.length();
        boolean gap = false, lip = false, tunnel = false;
        for (Ramp ramp : ramps) {
            if (ramp.on() != road) continue;
            double off = r.offset(ramp.lip() * r.length(), p.s());
            if (off >= 0 && off < ramp.gap()) gap = true;
            if (off < 0 && off >= -LIP) lip = true;
        }
        for (Tunnel t : tunnels) {
            if (t.on() == road && within(frac, t.from(), t.to())) tunnel = true;
        }
        boolean[] ice = icy.get(road);
        int k = (int) Math.round(frac * ice.length) % ice.length;
        return new Point(p.h(), tunnel, gap, ice[k], lip);
    }

    /** Whether a branch stands in for the main road at this fraction of it. */
    boolean coveredByBranch(double frac) {
        for (Branch b : branches) if (within(frac, b.from(), b.to())) return true;
        return false;
    }

    /** The road sample a spot names. */
    Road.Sample spot(Spot s) {
        Road r = roads.get(s.on());
        return r.at(s.frac() * r.length());
    }

    /** Whether {@code frac} lies from {@code from} to {@code to}, going round past 1 when to is smaller. */
    private static boolean within(double frac, double from, double to) {
        return from <= to ? frac >= from && frac <= to : frac >= from || frac <= to;
    }

    private static double[] nums(JsonArray a) {
        double[] out = new double[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsDouble();
        return out;
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }
}
