package ai.resourcepack.addons.gokarts.track;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Writes a procedural {@link Prefab} out into a Bukkit world at the block level.
 *
 * <p>Terrain and road sections are built column by column over several ticks, then scenery is scattered over the finished
 * ground, and finally the start gantry, the stands and the lobby are placed and the track's grid, checkpoints and item boxes
 * are set up.
 */
public final class PrefabBuilder {

    /** Width of the kerb band on each side of the tarmac. */
    static final double KERB = 1.5;
    /** Width of the wall band beyond the kerb. */
    static final double WALL = 1.0;
    /** Clear height between a tunnel deck and its roof. */
    static final int HEADROOM = 5;
    /** How far beyond the track's bounds the terrain is built. */
    static final int MARGIN = 26;
    /** Terrain columns built per tick. */
    static final int COLUMNS_PER_TICK = 150;
    /** Decoration props placed per tick. */
    static final int DECOR_PER_TICK = 80;
    /** Lateral half-width of the drop under a ramp's gap. */
    static final double HAZARD_WIDTH = 34.0;
    /** Width of the island beyond the track's outer wall. */
    static final double ISLAND = 16.0;
    /** Width of the island's rim. */
    static final double ISLAND_RIM = 6.0;
    /** Depth below the base level that the fill reaches near a hazard. */
    static final int ISLAND_DEEP = 19;
    /** Side of a spatial-hash cell, in blocks. */
    static final int CELL = 6;
    /** Pad block laid at the prefab's pad spots. */
    public static final Material PAD = Material.MAGENTA_GLAZED_TERRACOTTA;
    /** Block laid across the lip of a ramp. */
    public static final Material JUMP = Material.LIME_GLAZED_TERRACOTTA;

    private PrefabBuilder() {
    }

    /** A road sample close enough to a column to build its section there. */
    private record Hit(int road, Road.Sample sample, double d, Prefab.Point point, double surface) {
    }

    /**
     * Build a prefab-backed map starting at {@code origin}.
     *
     * @param fresh true to raise an island of new terrain around the track; false to build into the existing ground, clearing
     *              the air above it
     */
    public static void build(Plugin plugin, Track track, Prefab prefab, Location origin, boolean fresh, BlockUndo undo,
                             Consumer<Integer> progress, Runnable done) {
        World w = origin.getWorld();
        Theme theme = prefab.theme;
        Road main = prefab.roads.get(0);
        double s0 = prefab.start * main.length();
        Road.Sample line = main.at(s0);
        BlockFace facing = TrackBuilder.cardinal(origin.getYaw());
        Frame f = new Frame(origin.getBlockX() + 0.5, origin.getBlockY(), origin.getBlockZ() + 0.5, facing);
        f.anchor(line.u(), line.v());
        int baseY = origin.getBlockY();
        // The start line's height maps to baseY, because y(h) is baseY + (h - hStart).
        double hStart = line.h();
        double outer = prefab.half + KERB + WALL;

        // Spatial indices: a flat hash of cell -> surface samples, one per road.
        List<Map<Long, List<Road.Sample>>> index = new ArrayList<>();
        double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
        double minH = Double.MAX_VALUE;
        for (Road r : prefab.roads) {
            Map<Long, List<Road.Sample>> cells = new HashMap<>();
            // Index every second sample - plenty for distance queries, half the work.
            List<Road.Sample> all = r.samples();
            // nearest() and crossing() see only these indexed samples.
            for (int i = 0; i < all.size(); i += 2) {
                Road.Sample p = all.get(i);
                cells.computeIfAbsent(cell(p.u(), p.v()), k -> new ArrayList<>()).add(p);
                minU = Math.min(minU, p.u());
                maxU = Math.max(maxU, p.u());
                minV = Math.min(minV, p.v());
                maxV = Math.max(maxV, p.v());
                minH = Math.min(minH, p.h());
            }
            index.add(cells);
        }
        double[] lob = prefab.lobby;
        // The lobby platform spans ±4 around its point; ±8 keeps it and its surroundings inside
        // the built area.
        minU = Math.min(minU, lob[0] - 8);
        maxU = Math.max(maxU, lob[0] + 8);
        minV = Math.min(minV, lob[1] - 8);
        maxV = Math.max(maxV, lob[1] + 8);

        // The world-space rectangle to build: the local bounds' four corners through the frame.
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        // The frame may be rotated, so all four corners are needed. floor and ceil widen the
        // rectangle to whole columns.
        for (double u : new double[] {minU - MARGIN, maxU + MARGIN}) {
            for (double v : new double[] {minV - MARGIN, maxV + MARGIN}) {
                double[] xz = f.world(u, v);
                x0 = Math.min(x0, (int) Math.floor(xz[0]));
                x1 = Math.max(x1, (int) Math.ceil(xz[0]));
                z0 = Math.min(z0, (int) Math.floor(xz[1]));
                z1 = Math.max(z1, (int) Math.ceil(xz[1]));
            }
        }

        // Effectively final copies for the anonymous runnable, since x0..z1 themselves are
        // reassigned above.
        int bx0 = x0, bx1 = x1, bz0 = z0, bz1 = z1;
        int width = bx1 - bx0 + 1, depth = bz1 - bz0 + 1;
        // Pass 1 results, needed by decoration: each column's ground level and its distance past the outer wall.
        int[] ground = new int[width * depth];
        double[] room = new double[width * depth];
        // Columns over water or a drop: nothing is planted there.
        boolean[] hazard = new boolean[width * depth];
        int total = width * depth;

        // Pass 1: terrain and surface, column by column across ticks. Pass 2 (decoration) only starts once 1 is done.
        Random noiseSeed = new Random(prefab.id.hashCode());
        // 6.3 is just over 2π, so each phase covers a full sine cycle. Seeding from the id gives
        // the same relief every time a prefab is built.
        double[] phases = {noiseSeed.nextDouble() * 6.3, noiseSeed.nextDouble() * 6.3,
                noiseSeed.nextDouble() * 6.3, noiseSeed.nextDouble() * 6.3};
        Context ctx = new Context(w, prefab, theme, f, baseY, hStart, outer, index, undo, fresh, phases);

        // Runs on the server thread every tick, starting next tick. All block writes happen there,
        // spread across ticks by the per-tick budgets.
        new BukkitRunnable() {
            int stage = 0;             // 0 terrain, 1 decoration, 2 finish
            int x = bx0, z = bz0;
            int count = 0;
            int lastTenth = -1;
            final List<int[]> decor = new ArrayList<>();
            int decorAt = 0;

            @Override
            public void run() {
                if (stage == 0) {
                    for (int n = 0; n < COLUMNS_PER_TICK; n++) {
                        // The switch to decoration happens at the start of a tick. The candidates
                        // are computed once, from the complete ground, room and hazard arrays.
                        if (x > bx1) {
                            stage = 1;
                            decor.addAll(candidates(ctx, bx0, bz0, width, depth, ground, room, hazard));
                            return;
                        }
                        // The column arrays are laid out x-major, with depth entries per x.
                        // candidates() reads them with the same layout.
                        int i = (x - bx0) * depth + (z - bz0);
                        ctx.column(x, z, i, ground, room, hazard);
                        count++;
                        z++;
                        if (z > bz1) {
                            z = bz0;
                            x++;
                        }
                    }
                    // Terrain progress runs from 0 to 90 in steps of ten; 100 is only sent after
                    // finish(). With 10000 columns, 5000 done gives 4, reported as 40.
                    int tenth = count * 9 / total;
                    if (tenth != lastTenth) {
                        lastTenth = tenth;
                        progress.accept(tenth * 10);
                    }
                } else if (stage == 1) {
                    // This seed is replaced before every use below. Each spot's seed depends only
                    // on the prefab id and the spot's world x and z, so a spot gets the same props
                    // whatever order the spots are processed in.
                    Random rnd = new Random(prefab.id.hashCode() * 31L + 7);
                    for (int n = 0; n < DECOR_PER_TICK && decorAt < decor.size(); n++) {
                        int[] c = decor.get(decorAt);
                        // Seed per spot so a scatter looks the same every time the prefab is built.
                        rnd.setSeed(prefab.id.hashCode() * 31L + c[0] * 341873128712L + c[2] * 132897987541L);
                        Scenery.decorate(theme, ctx.placer, c[0], c[1], c[2], rnd, c[3]);
                        decorAt++;
                    }
                    if (decorAt >= decor.size()) {
                        stage = 2;
                    }
                } else {
                    // Cancelled before finish() so the timer does not fire again. finish(), the
                    // final progress and done all run in this same tick.
                    cancel();
                    ctx.finish(plugin, track);
                    progress.accept(100);
                    done.run();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** The spatial-hash cell a local point falls in. */
    static long cell(double u, double v) {
        // Packs the cell's u index into the high 32 bits and its v index into the low 32. The mask
        // stops a negative v index from sign-extending over the u half. floorDiv puts u = -1 in
        // cell -1, not cell 0. nearest() and crossing() build the same key inline, so the packing
        // here must match theirs.
        return ((long) Math.floorDiv((int) Math.floor(u), 6) << 32)
                ^ (Math.floorDiv((int) Math.floor(v), 6) & 0xffffffffL);
    }

    /**
     * Sparse decoration candidates from pass 1's terrain map: a jittered grid so scatter has density and even spread, minus
     * anything over a hazard, too close to the track, crowding the lobby, or where the stands go.
     */
    private static List<int[]> candidates(Context ctx, int bx0, int bz0, int width, int depth,
                                           int[] ground, double[] room, boolean[] hazard) {
        List<int[]> out = new ArrayList<>();
        Random rnd = new Random(ctx.prefab.id.hashCode());
        // Switch expressions over an enum must cover every constant, so a new Theme fails to
        // compile until it is added here and in lobby().
        double density = switch (ctx.theme) {
            case MEADOW -> 0.55;
            case DESERT -> 0.30;
            case FROST  -> 0.50;
            case NEON   -> 0.32;
        };
        int step = ctx.theme == Theme.NEON ? 5 : 3;
        for (int gx = 1; gx < width - 1; gx += step) {
            for (int gz = 1; gz < depth - 1; gz += step) {
                int x = gx + rnd.nextInt(step);
                int z = gz + rnd.nextInt(step);
                if (x >= width || z >= depth) continue;   // jitter overran the plot at the upper edge
                if (rnd.nextDouble() > density) continue;
                int i = x * depth + z;
                if (hazard[i]) continue;                 // water or a drop is not soil to plant in
                if (room[i] < Scenery.clearance(ctx.theme, 1)) continue;   // too close to the track for a prop
                double[] lobby = ctx.prefab.lobby;
                double[] uv = ctx.frame.local(bx0 + x + 0.5, bz0 + z + 0.5);
                if (Math.hypot(uv[0] - lobby[0], uv[1] - lobby[1]) < 9.0) continue;
                if (ctx.nearStands(uv[0], uv[1])) continue;   // the stands go here, the scatter does not
                // Each candidate holds world x, the block above the ground, world z, and the room
                // past the outer wall in whole blocks; decorate() receives them in that order.
                out.add(new int[] {bx0 + x, ground[i] + 1, bz0 + z, (int) room[i]});
            }
        }
        return out;
    }

    /** Everything the column pass needs, bundled so the tick loop above reads as control flow. */
    private static final class Context {
        final World w;
        final Prefab prefab;
        final Theme theme;
        final Frame frame;
        final int baseY;
        final double hStart, outer;
        final List<Map<Long, List<Road.Sample>>> index;
        final BlockUndo undo;
        final boolean fresh;
        final double[] phases;
        final Scenery.Placer placer;
        final int standSide;    // which lateral side of the straight the stands are on (+1 or -1)
        final double[] loop;    // the main road's centerline as a closed polygon, for the infield test

        Context(World w, Prefab prefab, Theme theme, Frame frame, int baseY, double hStart, double outer,
                List<Map<Long, List<Road.Sample>>> index, BlockUndo undo, boolean fresh, double[] phases) {
            this.w = w;
            this.prefab = prefab;
            this.theme = theme;
            this.frame = frame;
            this.baseY = baseY;
            this.hStart = hStart;
            this.outer = outer;
            this.index = index;
            this.undo = undo;
            this.fresh = fresh;
            this.phases = phases;
            // Props only replace air, short grass, snow or flowers - never anything the builder placed.
            this.placer = (x, y, z, data) -> {
                Block b = w.getBlockAt(x, y, z);
                Material m = b.getType();
                if (!m.isAir() && m != Material.SHORT_GRASS && m != Material.SNOW && !m.name().endsWith("_FLOWER")) return;
                if (undo != null) undo.record(b);
                b.setBlockData(data, false);
            };
            // The stands go on the side of the start line away from the lobby.
            Road main = prefab.roads.get(0);
            Road.Sample line = main.at(prefab.start * main.length());
            // Signed cross product of the lobby's offset with the start direction; its sign tells
            // which side of the line the lobby is on. Throughout this class a lateral offset lat
            // is the point (u + dv * lat, v - du * lat), so this sign, nearStands() and stands()
            // agree.
            double lat = (prefab.lobby[0] - line.u()) * line.dv() - (prefab.lobby[1] - line.v()) * line.du();
            standSide = lat > 0 ? -1 : 1;
            List<Road.Sample> samples = main.samples();
            loop = new double[samples.size() * 2];
            for (int k = 0; k < samples.size(); k++) {
                loop[2 * k] = samples.get(k).u();
                loop[2 * k + 1] = samples.get(k).v();
            }
        }

        /** Ray-casting test against the main road's centerline loop - is this column inside the circuit? */
        boolean infield(double u, double v) {
            boolean in = false;
            int n = loop.length / 2;
            // b trails a by one and starts at the last vertex, so the closing edge is tested too.
            // The straddle test also guarantees vb != va, so the division never divides by zero.
            // Each edge crossed at a larger u flips the result, and an odd count means inside.
            for (int a = 0, b = n - 1; a < n; b = a++) {
                double ua = loop[2 * a], va = loop[2 * a + 1], ub = loop[2 * b], vb = loop[2 * b + 1];
                if ((va > v) != (vb > v) && u < (ub - ua) * (v - va) / (vb - va) + ua) in = !in;
            }
            return in;
        }

        /**
         * Maps a road height to a world Y, with the start line at the origin's block Y. A height
         * 3.5 above the start gives baseY + 3.5.
         */
        double y(double h) {
            return baseY + (h - hStart);
        }

        /**
         * The nearest indexed sample of each road to a point, or null where a road is out of reach. Distances go into
         * {@code dist}, {@link Double#MAX_VALUE} where nothing was found.
         */
        Road.Sample[] nearest(double u, double v, double reach, double[] dist) {
            Road.Sample[] out = new Road.Sample[index.size()];
            // Cells to search in each direction. With half 5, outer is 7.5, and the column reach
            // of 25.5 gives a span of 5, an 11 by 11 block of cells.
            int span = (int) Math.ceil(reach / CELL);
            int cu = Math.floorDiv((int) Math.floor(u), CELL), cv = Math.floorDiv((int) Math.floor(v), CELL);
            for (int r = 0; r < index.size(); r++) {
                // Starting at reach squared drops samples in corner cells that lie beyond reach. A
                // road with none in reach keeps a null entry.
                double best = reach * reach;
                Map<Long, List<Road.Sample>> cells = index.get(r);
                for (int a = -span; a <= span; a++) {
                    for (int b = -span; b <= span; b++) {
                        List<Road.Sample> list = cells.get(((long) (cu + a) << 32) ^ ((cv + b) & 0xffffffffL));
                        if (list == null) continue;
                        for (Road.Sample p : list) {
                            double du = p.u() - u, dv = p.v() - v;
                            double d = du * du + dv * dv;
                            if (d < best) { best = d; out[r] = p; }
                        }
                    }
                }
                dist[r] = out[r] == null ? Double.MAX_VALUE : Math.sqrt(best);
            }
            return out;
        }

        /**
         * Road {@code r}'s nearest sample to a point among those far along the road from {@code best} - where the road passes
         * over or under itself. The distance goes into {@code dist[0]}.
         */
        Road.Sample crossing(double u, double v, double reach, int r, Road.Sample best, double[] dist) {
            Road road = prefab.roads.get(r);
            // Arc length along the road within which samples count as the same stretch; with outer
            // 7.5 it is 51 blocks.
            double apart = 2.0 * (outer + 18.0);
            int span = (int) Math.ceil(reach / CELL);
            int cu = Math.floorDiv((int) Math.floor(u), CELL), cv = Math.floorDiv((int) Math.floor(v), CELL);
            Map<Long, List<Road.Sample>> cells = index.get(r);
            double bestD = reach * reach;
            Road.Sample out = null;
            for (int a = -span; a <= span; a++) {
                for (int b = -span; b <= span; b++) {
                    List<Road.Sample> list = cells.get(((long) (cu + a) << 32) ^ ((cv + b) & 0xffffffffL));
                    if (list == null) continue;
                    for (Road.Sample p : list) {
                        // Samples close along the road to the one already found are the same stretch of road.
                        if (Math.abs(road.offset(best.s(), p.s())) < apart) continue;
                        double du = p.u() - u, dv = p.v() - v;
                        double d = du * du + dv * dv;
                        if (d < bestD) { bestD = d; out = p; }
                    }
                }
            }
            dist[0] = out == null ? Double.MAX_VALUE : Math.sqrt(bestD);
            return out;
        }

        /**
         * Rolling relief as a factor of the theme's hill height. Three incommensurate sine terms keep the slopes from looking
         * planted on a grid.
         */
        double hill(double u, double v) {
            // Worked range: a spans -1..1, b spans -0.4..0.4 and c spans -0.3..0.3. The sum plus
            // 0.6 therefore spans -1.1..2.3, and dividing by 2.3 then clamping gives a factor from
            // 0 to 1.
            double a = Math.sin(u * 0.045 + phases[0]) * Math.cos(v * 0.038 + phases[1]);
            double b = Math.sin(u * 0.110 + v * 0.070 + phases[2]) * 0.4;
            double c = Math.cos(v * 0.090 - u * 0.050 + phases[3]) * 0.3;
            // +0.6 lifts the hills above datum so most of the land lies above the racing level.
            return Math.max(0.0, (a + b + c + 0.6) / 2.3);
        }

        /**
         * Is this column where the stands go? Between 30 blocks before and 10 after the start line, on the stand side,
         * up to 14 blocks past the outer wall.
         */
        boolean nearStands(double u, double v) {
            Road main = prefab.roads.get(0);
            Road.Sample line = main.at(prefab.start * main.length());
            double along = (u - line.u()) * line.du() + (v - line.v()) * line.dv();
            double lat = ((u - line.u()) * line.dv() - (v - line.v()) * line.du()) * standSide;
            return along > -30 && along < 10 && lat > outer && lat < outer + 14;
        }

        /**
         * Everything one column draws: the ground, hazard floors under ramp gaps, mounds over tunnels, and then each nearby
         * road's section, lowest surface first. Kerb and wall sections that share a surface with a section of a more inner zone
         * are dropped, so stacked stretches of road read as one road.
         */
        void column(int x, int z, int i, int[] ground, double[] room, boolean[] hazard) {
            double[] uv = frame.local(x + 0.5, z + 0.5);
            double u = uv[0], v = uv[1];
            double[] dist = new double[index.size()];
            Road.Sample[] near = nearest(u, v, outer + 18.0, dist);
            int groundTop;
            Theme.Under under = null;
            double nearestAny = Double.MAX_VALUE;
            // Stays Double.MAX_VALUE when no road is within reach. That pushes islandEdge() far
            // negative unless the column is infield, near the lobby or at the stands.
            for (double d : dist) nearestAny = Math.min(nearestAny, d);

            // Each road's nearest sample, plus its nearest sample on another stretch of the same road passing above or below.
            List<Hit> hits = new ArrayList<>();
            double tunnelRoof = Double.NaN, tunnelD = Double.MAX_VALUE;
            double[] across = new double[1];
            for (int r = 0; r < near.length; r++) {
                if (near[r] == null) continue;
                // Searched with the tighter outer + 6, enough for both hits and tunnel mounds.
                Road.Sample other = crossing(u, v, outer + 6.0, r, near[r], across);
                for (int pass = 0; pass < 2; pass++) {
                    Road.Sample p = pass == 0 ? near[r] : other;
                    double d = pass == 0 ? dist[r] : across[0];
                    if (p == null) continue;
                    Prefab.Point pt = prefab.point(r, p);
                    // The nearest tunnel roof decides how high the ground has to rise to bury it.
                    if (pt.tunnel() && d < outer + 6.0 && d < tunnelD) {
                        tunnelD = d;
                        // Uses the same rounding as the roof in road(), so the mound below starts
                        // exactly one block over the roof that road() will place.
                        tunnelRoof = Math.ceil(Math.round(y(pt.h()) * 2) / 2.0) + HEADROOM;
                    }
                    // Only sections within the outer wall are built here. Tunnels further out, up
                    // to outer + 6, still raise the mound.
                    if (d <= outer) hits.add(new Hit(r, p, d, pt, y(pt.h())));
                }
            }

            double edge = islandEdge(u, v, nearestAny);
            // room -1 and hazard true keep the decoration pass off these columns.
            if (fresh && edge < 0) {
                // Off the island: nothing is built here.
                ground[i] = baseY - 1;
                room[i] = -1;
                hazard[i] = true;
                return;
            }
            groundTop = baseY - 1;
            if (theme.hills > 0) {
                double blend = Prefab.smoothstep((nearestAny - (outer + 3)) / 16.0);
                if (fresh) blend *= Prefab.smoothstep((edge - 1.0) / 6.0);
                groundTop += (int) Math.round(hill(u, v) * theme.hills * blend);
            }
            boolean nearHazard = false;
            for (Prefab.Ramp ramp : prefab.ramps) {
                Road r = prefab.roads.get(ramp.on());
                Road.Sample lip = r.at(ramp.lip() * r.length());
                double along = (u - lip.u()) * lip.du() + (v - lip.v()) * lip.dv();
                double lat = (u - lip.u()) * lip.dv() - (v - lip.v()) * lip.du();
                // Columns around a ramp's gap get their fill carried deeper.
                if (along > -4.5 && along < ramp.gap() + 4.5 && Math.abs(lat) < 38) nearHazard = true;
                // No hazard right at the island's edge.
                if (fresh && edge < 2.0) continue;
                // The drop spans from half a block before the lip to half a block past the gap,
                // and 34 blocks to each side. The deep-fill band is 4 blocks wider every way and
                // is checked before the island-edge skip, so edge columns near a gap still get the
                // deep fill. Where several ramps cover a column, the last one in the list sets the
                // floor.
                if (along > -0.5 && along < ramp.gap() + 0.5 && Math.abs(lat) < 34) {
                    under = Theme.under(ramp.under());
                    // Drop the ground to the hazard's floor.
                    groundTop = baseY - switch (under) {
                        case RIVER -> 4;
                        case CANYON -> 15;
                        case CREVASSE -> 11;
                        case VOID -> 13;
                    };
                }
            }
            // Bury a tunnel under a mound that slopes away from it.
            if (!Double.isNaN(tunnelRoof)) {
                // The mound stands one block over the roof at the edge of the reach and rises one
                // block for every two blocks closer. With outer 7.5 and tunnelD 3.5 it is roof + 1
                // + 5.
                int mound = (int) tunnelRoof + 1 + (int) Math.round(Math.max(0, outer + 6.0 - tunnelD) * 0.5);
                // The mound wins over a hazard drop when both apply.
                groundTop = Math.max(groundTop, mound);
            }
            boolean ice = false;
            // Road r's branch settings are at branches[r - 1]; road 0 is the main road and has no
            // entry.
            for (int r = 1; r < near.length; r++) {
                if (near[r] != null && prefab.branches.get(r - 1).ice() && dist[r] <= outer + 14) {
                    ice = true;
                    // Ice roads flatten the ground to just below base level, unless a hazard has
                    // already lowered it.
                    if (under == null) groundTop = baseY - 1;
                }
            }

            ground[i] = groundTop;
            room[i] = nearestAny - outer;
            hazard[i] = under != null || ice;

            // Clearing above the surface starts no lower than baseY - 1.
            int top = Math.max(groundTop, baseY - 1);
            Random rnd = new Random(x * 3129871L ^ z * 116129781L);

            if (fresh) {
                // Solid fill under the island, deeper the further inland and deeper still around a hazard.
                int bottom = baseY - 3 - (int) Math.round(Math.min(9, edge * 0.6));
                if (nearHazard) bottom = Math.min(bottom, baseY - 19);
                // Above base, the loop below lays the top layers from baseY - 2, so the fill stops
                // at baseY - 3. Below base, the fill stops one under the floor that hazardFloor()
                // dresses.
                int solidTo = groundTop >= baseY - 1 ? baseY - 3 : groundTop - 1;
                for (int y = bottom; y <= solidTo; y++) set(x, y, z, under(y), null);
            }
            if (groundTop >= baseY - 1) {
                for (int y = baseY - 2; y <= groundTop; y++) {
                    Material m = y == groundTop ? (ice ? Material.ICE : theme.surface(rnd, y, baseY)) : theme.body(y, baseY);
                    set(x, y, z, m, null);
                }
            } else {
                // Ground below the base level: clear down to it and dress the hazard floor.
                for (int y = groundTop + 1; y <= baseY - 1; y++) set(x, y, z, Material.AIR, null);
                hazardFloor(x, z, groundTop, under, rnd);
            }
            // Clearing reaches only 14 blocks above base; anything higher stays.
            if (!fresh) {
                // Building into existing ground: clear what stands above the new surface.
                for (int y = top + 1; y <= baseY + 14; y++) set(x, y, z, Material.AIR, null);
            }
            // Drop kerb and wall sections that share a surface with a section of a more inner zone.
            hits.removeIf(h -> {
                int zone = zone(h.d());
                if (zone == 0 || h.point().gap()) return false;
                for (Hit o : hits) {
                    if (o != h && !o.point().gap()
                            && Math.abs(o.surface() - h.surface()) < 2.5
                            && zone(o.d()) < zone) return true;
                }
                return false;
            });
            // Lowest first, so by the time a higher section clears its span, every deck below it
            // is already reserved.
            hits.sort(Comparator.comparingDouble(Hit::surface));

            // Sections go in from the lowest surface up; each reserves its deck-to-roof span so a higher one cannot clear it.
            List<int[]> reserved = new ArrayList<>();
            for (Hit h : hits) {
                road(x, z, u, v, h, groundTop, reserved);
            }
        }

        /**
         * How far inside the island this column is: negative off the island. The infield, the ground around the lobby and
         * the stands are always kept as land.
         */
        double islandEdge(double u, double v, double nearestRoad) {
            double edge = (outer + ISLAND) - nearestRoad;
            if (edge < ISLAND && infield(u, v)) {
                return ISLAND;
            }
            double[] lobby = prefab.lobby;
            edge = Math.max(edge, 12.0 - Math.hypot(u - lobby[0], v - lobby[1]));
            if (nearStands(u, v)) edge = Math.max(edge, 3);
            return edge;
        }

        /** Fill under the ground - stone deep down, except in the desert. */
        Material under(int y) {
            // In the desert the theme's body runs all the way down; elsewhere stone starts six
            // blocks below base.
            return theme == Theme.DESERT || y >= baseY - 5 ? theme.body(y, baseY) : Material.STONE;
        }

        /** The building zone of a column's offset: 0 surface, 1 kerb, 2 wall. */
        int zone(double d) {
            // With half 4, d 4 is surface, 5 is kerb and 5.6 is wall.
            return d <= prefab.half ? 0 : d <= prefab.half + KERB ? 1 : 2;
        }

        /** Floor dressing of a hazard under a ramp's gap. */
        private void hazardFloor(int x, int z, int floor, Theme.Under under, Random rnd) {
            if (under == null) return;
            switch (under) {
                case RIVER -> {
                    set(x, floor, z, Material.SAND, null);
                    set(x, floor + 1, z, Material.WATER, null);
                    set(x, floor + 2, z, Material.WATER, null);
                }
                case CANYON -> {
                    set(x, floor, z, Material.RED_SAND, null);
                    if (rnd.nextInt(14) == 0) set(x, floor + 1, z, Material.DEAD_BUSH, null);
                }
                case CREVASSE -> {
                    set(x, floor, z, Material.BLUE_ICE, null);
                    set(x, floor + 1, z, Material.WATER, null);
                    set(x, floor + 2, z, Material.WATER, null);
                }
                case VOID -> set(x, floor, z, rnd.nextInt(5) == 0 ? Material.SEA_LANTERN : Material.BLACK_CONCRETE, null);
            }
        }

        /** One road's section at this column - see the call site for how several share a column. */
        private void road(int x, int z, double u, double v, Hit h, int groundTop, List<int[]> reserved) {
            Prefab.Point pt = h.point();
            // A ramp's gap is open: nothing is built there.
            if (pt.gap()) return;
            Road.Sample p = h.sample();
            double d = h.d();
            // Rounds the surface to the nearest half block. For 64.3, q is 64.5, full is 64,
            // halfStep is true, above is 65 and roof is 70. The deck goes at 63 and a bottom slab
            // at 64, topping out at 64.5. For 64.2, q is 64.0, only the deck goes in at 63, and
            // above is 64.
            double q = Math.round(h.surface() * 2) / 2.0;
            int full = (int) Math.floor(q);
            boolean halfStep = q - full >= 0.5;
            int above = halfStep ? full + 1 : full;
            int roof = (int) Math.ceil(q) + HEADROOM;

            // Signed offset from the centreline, in the same convention as the other lateral
            // offsets.
            double lateral = (u - p.u()) * p.dv() - (v - p.v()) * p.du();
            int zone = zone(d);
            boolean tunnel = pt.tunnel();
            boolean main = h.road() == 0;

            // --- surface ---
            Material deck;
            Material slab = null;
            BlockData facingData = null;
            if (zone == 0) {
                deck = theme.road;
                slab = theme.roadSlab;
                // onLine covers 1.25 blocks either side of the start line along the road, and only
                // whole-block surfaces get the checker. In (x + z & 1), + binds tighter than &, so
                // it is the parity of x + z.
                boolean onLine = main && Math.abs(prefab.roads.get(0).offset(prefab.start * prefab.roads.get(0).length(), p.s()))
                        < 1.25;
                if (pt.ice()) { deck = Material.PACKED_ICE; slab = null; }
                else if (onLine && !halfStep) deck = (x + z & 1) == 0 ? Material.WHITE_CONCRETE : Material.BLACK_CONCRETE;
                else if (pt.lip() && Math.abs(lateral) <= prefab.half - 0.5) {
                    deck = JUMP;
                    facingData = facing(JUMP, p);
                }
                else if (onPad(h.road(), p, lateral)) {
                    deck = PAD;
                    facingData = facing(PAD, p);
                }
                else if (Math.abs(lateral) < 0.55 && (((int) Math.floor(p.s() / 3.0)) & 1) == 0) {
                    // Dashed centre line: every other three-block stretch.
                    deck = theme.line;
                    slab = theme.lineSlab;
                }
            } else if (zone == 1) {
                // Kerb colours alternate every two blocks along the road; wall tops alternate
                // every three.
                boolean a = (((int) Math.floor(p.s() / 2.0)) & 1) == 0;
                deck = a ? theme.kerbA : theme.kerbB;
                slab = a ? theme.kerbASlab : theme.kerbBSlab;
            } else {
                deck = tunnel ? theme.tunnelWall : theme.wallBase;
            }
            // A directional block has no slab form. On a half step it sits at full on a stone bed
            // and stands half a block proud of the rounded surface. Otherwise both writes hit full
            // - 1 and the deck replaces the stone.
            if (facingData != null) {
                set(x, full - 1, z, Material.STONE, null);
                set(x, halfStep ? full : full - 1, z, deck, facingData);
            } else if (halfStep && slab != null) {
                // Half-block surfaces end in a bottom slab; the centre line's lower block stays plain road.
                set(x, full - 1, z, deck == theme.line ? theme.road : deck, null);
                set(x, full, z, slab, slab.createBlockData("[type=bottom]"));
            } else {
                set(x, full - 1, z, deck, null);
                // Sections with no slab, such as ice or a wall, fill the half step with a second
                // full block.
                if (halfStep) {
                    set(x, full, z, deck, null);
                }
            }

            // --- structure: tunnel shell, wall, clearance ---
            int deckBottom = full - 1;
            if (zone == 2) {
                if (tunnel) {
                    for (int y = above; y < roof; y++) set(x, y, z, theme.tunnelWall, null);
                    set(x, roof, z, theme.tunnelRoof, null);
                } else {
                    set(x, above, z, theme.wallBase, null);
                    boolean a = (((int) Math.floor(p.s() / 3.0)) & 1) == 0;
                    set(x, above + 1, z, a ? theme.wallTopA : theme.wallTopB, null);
                    // Clear any ground rising above the wall top.
                    for (int y = above + 2; y <= Math.max(groundTop, above + 2); y++) {
                        if (y <= groundTop) set(x, y, z, Material.AIR, null);
                    }
                }
            } else {
                // Clears at least to just under the roof, and through rising ground up to 20 above
                // the roof: with roof 70 and ground at 100 it clears to 90. A tunnel clears only
                // to the roof, so its burying mound stays.
                int clearTo = Math.max(roof - 1, Math.min(groundTop, roof + 20));
                if (tunnel) clearTo = roof - 1;
                for (int y = above; y <= clearTo; y++) {
                    // A higher section may not clear a deck already placed below it.
                    if (!isReserved(reserved, y)) set(x, y, z, Material.AIR, null);
                }
                if (tunnel) {
                    set(x, roof, z, theme.tunnelRoof, null);
                    // A light hung from the roof on the centre line every eight blocks.
                    if (zone == 0 && Math.abs(lateral) < 0.55 && ((int) Math.floor(p.s())) % 8 == 0) {
                        BlockData light = theme.light == Material.LANTERN
                                ? Scenery.data("minecraft:lantern[hanging=true]") : theme.light.createBlockData();
                        set(x, roof - 1, z, theme.light, light);
                    }
                }
            }
            // Supports under the deck: low decks are filled solid, high ones get a pillar under every seventh wall column.
            int gap = deckBottom - 1 - groundTop;
            // Decks up to 3 blocks above the ground are filled solid. Higher decks get pillars
            // only in the wall zone, every 7 blocks along the road. Filling stops at the first
            // reserved block, so a lower section's span is never filled.
            if (gap > 0) {
                boolean high = gap > 3;
                boolean pillar = zone == 2 && ((int) Math.floor(p.s()) % 7 == 0);
                for (int y = deckBottom - 1; y > groundTop && !isReserved(reserved, y); y--) {
                    if (!high) set(x, y, z, theme.fill, null);
                    else if (pillar) set(x, y, z, theme.pillar, null);
                }
            }
            // Reserved after the section is built, so the section's own clearing is not blocked by
            // it.
            reserved.add(new int[] {deckBottom, roof});
        }

        private boolean onPad(int road, Road.Sample p, double lateral) {
            for (Prefab.Spot s : prefab.pads) {
                if (s.on() != road) continue;
                Road r = prefab.roads.get(road);
                // A pad covers about 3 blocks along the road and 5 across, centred on its spot.
                if (Math.abs(r.offset(s.frac() * r.length(), p.s())) <= 1.5
                        && Math.abs(lateral) <= 2.5) return true;
            }
            return false;
        }

        /** Block data for a pad, facing the direction of travel at the sample where it is directional. */
        private BlockData facing(Material m, Road.Sample p) {
            BlockData data = m.createBlockData();
            if (data instanceof Directional dir) {
                // Converts the local travel direction to world axes before the face is picked.
                double[] d = frame.direction(p.du(), p.dv());
                dir.setFacing(TrackBuilder.cardinalOf(d[0], d[1]));
            }
            return data;
        }

        private static boolean isReserved(List<int[]> reserved, int y) {
            for (int[] r : reserved) if (y >= r[0] && y <= r[1]) return true;
            return false;
        }

        /**
         * Block data is always written. A plain material is written only when the type differs, so
         * the undo log records only blocks that change. Physics is off for both, so placed water
         * does not flow and sand does not fall during the build.
         */
        void set(int x, int y, int z, Material m, BlockData data) {
            Block b = w.getBlockAt(x, y, z);
            if (data != null) {
                if (undo != null) undo.record(b);
                b.setBlockData(data, false);
            } else if (b.getType() != m) {
                if (undo != null) undo.record(b);
                b.setType(m, false);
            }
        }

        /** Start-finish gantry, stands, grid, checkpoints, item boxes and a lobby, then turn the track over to play. */
        void finish(Plugin plugin, Track track) {
            Road main = prefab.roads.get(0);
            double s0 = prefab.start * main.length();
            Road.Sample line = main.at(s0);
            int lineY = (int) Math.round(y(prefab.point(0, line).h()));
            gantry(line, lineY);
            stands(line, lineY);

            Location lobby = lobby();
            track.world(w);
            track.lobby(lobby);
            track.grid().clear();
            track.checkpoints().clear();
            track.boxes().clear();
            track.laps(prefab.laps);
            track.prefab(prefab.id);
            track.mapFrame(frame.save(), baseY, hStart);

            // Void line: below the deepest surface.
            double lowest = Double.MAX_VALUE;
            for (Road r : prefab.roads) {
                for (Road.Sample p : r.samples()) {
                    lowest = Math.min(lowest, y(p.h()));
                }
            }
            // The void line sits 5 blocks below the lowest road surface.
            track.floor(lowest - 5);

            // Grid: 8 spots in two staggered columns behind the start line, facing down the straight.
            for (int i = 0; i < 8; i++) {
                // Spot i goes in row i / 2, with even spots on the left and odd on the right; the
                // right column is set back a further 1.8. Spot 0 is 3.0 behind the line, spot 1 is
                // 4.8 and spot 7 is 15.6, each 2.2 off the centreline.
                int row = i / 2, side = i % 2 == 0 ? -1 : 1;
                double back = 3.0 + 3.6 * row + (side > 0 ? 1.8 : 0);
                Road.Sample p = main.at(s0 - back);
                double lat = side * 2.2;
                double[] xz = frame.world(p.u() + p.dv() * lat, p.v() - p.du() * lat);
                double[] dir = frame.direction(p.du(), p.dv());
                // Height is rounded to the nearest half block, matching the built surface.
                track.grid().add(new Location(w, xz[0], Math.round(y(prefab.point(0, p).h()) * 2) / 2.0, xz[1],
                        TrackBuilder.yaw(dir[0], dir[1]), 0));
            }

            // Checkpoints every 14 blocks around the main road, skipping stretches covered by a branch or near a gap
            // (the first one, at the start line, is always kept).
            double every = 14.0;
            // Stops half a spacing short of the lap end, so the last gate is not crowded against
            // the start-line gate.
            for (double s = 0; s < main.length() - every / 2; s += every) {
                Road.Sample p = main.at(s0 + s);
                double frac = p.s() / main.length();
                Prefab.Point pt = prefab.point(0, p);
                if (s > 0 && (prefab.coveredByBranch(frac) || nearGap(p))) continue;
                double[] xz = frame.world(p.u(), p.v());
                // The radius reaches half a block past the kerb.
                track.checkpoints().add(new Track.Checkpoint(xz[0], Math.round(y(pt.h()) * 2) / 2.0, xz[1], prefab.half + KERB + 0.5));
            }
            // Item boxes: three abreast at each box spot.
            for (Prefab.Spot spot : prefab.boxes) {
                Road.Sample p = prefab.spot(spot);
                Prefab.Point pt = prefab.point(spot.on(), p);
                for (double lat : new double[] {-2.8, 0, 2.8}) {
                    double[] xz = frame.world(p.u() + p.dv() * lat, p.v() - p.du() * lat);
                    track.boxes().add(new Vector(xz[0], y(pt.h()) + 1, xz[1]));
                }
            }
            track.enabled(true);
            // Mobs are cleared and the spawn moved only in a world of the track's own.
            if (track.ownWorld()) {
                // Clear every non-player mob, then put the spawn point in the lobby.
                for (LivingEntity e : w.getLivingEntities()) {
                    if (!(e instanceof Player)) e.remove();
                }
                w.setSpawnLocation(lobby);
            }
            plugin.getLogger().info("Built " + prefab.name + " as track " + track.id() + ": "
                    + Math.round(main.length()) + " blocks a lap, " + (prefab.roads.size() - 1) + " branch(es), "
                    + track.checkpoints().size() + " gates.");
        }

        /** Is this main-road sample within 4 blocks of a gap? */
        private boolean nearGap(Road.Sample p) {
            Road main = prefab.roads.get(0);
            // Tests nine samples one block apart, from 4 behind to 4 ahead.
            for (double off = -4; off <= 4; off += 1) {
                if (prefab.point(0, main.at(p.s() + off)).gap()) return true;
            }
            return false;
        }

        private void gantry(Road.Sample line, int y) {
            double reach = outer + 0.6;
            // Half-block steps so no column is skipped when the span is rotated. The extra 0.01
            // keeps the far end despite rounding in the running sum.
            for (double lat = -reach; lat <= reach + 0.01; lat += 0.5) {
                double[] xz = frame.world(line.u() + line.dv() * lat, line.v() - line.du() * lat);
                int bx = (int) Math.floor(xz[0]), bz = (int) Math.floor(xz[1]);
                // Posts stand in the outermost 0.6 blocks at each end and run from y - 1 up to the
                // beam.
                if (Math.abs(lat) > reach - 0.6) {
                    for (int yy = y - 1; yy <= y + 7; yy++) set(bx, yy, bz, theme.pillar, null);
                }
                set(bx, y + 7, bz, (bx + bz & 1) == 0 ? Material.WHITE_CONCRETE : Material.BLACK_CONCRETE, null);
                set(bx, y + 8, bz, (bx + bz & 1) == 0 ? Material.BLACK_CONCRETE : Material.WHITE_CONCRETE, null);
                // Lanterns hang under the beam over the tarmac, about every 3 blocks.
                if (Math.abs(lat) < prefab.half && Math.abs(lat % 3.0) < 0.25) {
                    set(bx, y + 6, bz, Material.LANTERN, Scenery.data("minecraft:lantern[hanging=true]"));
                }
            }
        }

        /**
         * Stands beside the start straight on the stand side: seat tiers rising one block every 1.5 blocks outward, a back
         * wall at the outer edge and a roof over the back rows. Stretches where other track is in the way are skipped.
         */
        private void stands(Road.Sample line, int y) {
            Material[] seats = {Material.RED_WOOL, Material.WHITE_WOOL, Material.BLUE_WOOL, Material.YELLOW_WOOL};
            // Stays inside the band nearStands() keeps clear of scatter: -30 to 10 along the road
            // and up to outer + 14 across.
            for (double along = -28.0; along <= 8.0; along += 0.5) {
                if (standBlocked(line, along)) continue;
                for (double t = 0.0; t < 12.0; t += 0.5) {
                    double lat = (outer + 2.0 + t) * standSide;
                    double u = line.u() + line.du() * along + line.dv() * lat;
                    double v = line.v() + line.dv() * along - line.du() * lat;
                    double[] xz = frame.world(u, v);
                    int bx = (int) Math.floor(xz[0]), bz = (int) Math.floor(xz[1]);
                    // Tiers rise one block per 1.5 outward. t = 4.5 gives tier 3 and a seat at y +
                    // 3; the last row, t = 11.5, is tier 7.
                    int tier = (int) (t / 1.5);
                    int top = y + tier;
                    // Solid under every seat, and headroom cleared above it.
                    for (int yy = y - 1; yy < top; yy++) set(bx, yy, bz, theme.pillar, null);
                    set(bx, top, bz, seats[Math.floorMod((int) Math.floor(along / 3.0), seats.length)], null);
                    for (int yy = top + 1; yy <= top + 3; yy++) set(bx, yy, bz, Material.AIR, null);
                    // Only the last half-block row, t = 11.5.
                    if (t > 11.0) {
                        // Back wall.
                        for (int yy = top + 1; yy <= top + 4; yy++) set(bx, yy, bz, theme.pillar, null);
                    }
                    // The roof covers tiers 5 to 7, whose seats top out at y + 7. The back wall
                    // reaches y + 11, just under this roof.
                    if (t > 7.5) set(bx, y + 12, bz, theme.tunnelRoof, null);   // roof over the back rows
                }
            }
        }

        /** Is any road too close to the ground this stretch of stands would cover? */
        private boolean standBlocked(Road.Sample line, double along) {
            double[] dist = new double[index.size()];
            // Samples every 2 blocks out to 14 past outer + 2, a little beyond the stands'
            // 12-block depth.
            for (double t = 0.0; t <= 14.0; t += 2.0) {
                double side = outer + 2.0 + t;
                double lat = side * standSide;
                double u = line.u() + line.du() * along + line.dv() * lat;
                double v = line.v() + line.dv() * along - line.du() * lat;
                nearest(u, v, outer + 4, dist);
                // d < side - 1.5 stops the start straight itself, which lies about side blocks
                // from the sample point, from counting as an obstruction. Only other track closer
                // than that blocks the stretch.
                for (double d : dist) if (d < outer + 3 && d < side - 1.5) return true;
            }
            return false;
        }

        private Location lobby() {
            double[] l = prefab.lobby;
            // The lobby's third value is its height, mapped like any road height.
            int y = (int) Math.round(y(l[2]));
            Material floor = switch (theme) {
                case MEADOW -> Material.SPRUCE_PLANKS;
                case DESERT -> Material.SMOOTH_SANDSTONE;
                case FROST -> Material.LIGHT_BLUE_STAINED_GLASS;
                case NEON -> Material.BLACK_STAINED_GLASS;
            };
            Material rail = switch (theme) {
                case MEADOW -> Material.SPRUCE_FENCE;
                case DESERT -> Material.SANDSTONE_WALL;
                case FROST -> Material.PACKED_ICE;
                case NEON -> Material.SEA_LANTERN;
            };
            // A 9 by 9 platform centred on the lobby point.
            for (int du = -4; du <= 4; du++) {
                for (int dv = -4; dv <= 4; dv++) {
                    double[] xz = frame.world(l[0] + du, l[1] + dv);
                    int bx = (int) Math.floor(xz[0]), bz = (int) Math.floor(xz[1]);
                    set(bx, y, bz, floor, null);
                    // A rail around the edge, open air above the platform, lanterns on the corners.
                    boolean rim = Math.abs(du) == 4 || Math.abs(dv) == 4;
                    set(bx, y + 1, bz, rim ? rail : Material.AIR, null);
                    for (int yy = y + 2; yy <= y + 4; yy++) set(bx, yy, bz, Material.AIR, null);
                    // The corner posts run down only through air and never below baseY - 1.
                    if (rim && Math.abs(du) == 4 && Math.abs(dv) == 4) {
                        // Carry the corner posts down to the terrain.
                        for (int yy = y - 1; yy > baseY - 2 && w.getBlockAt(bx, yy, bz).getType().isAir(); yy--) {
                            set(bx, yy, bz, theme.pillar, null);
                        }
                        set(bx, y + 2, bz, Material.LANTERN, null);
                    }
                }
            }
            Road main = prefab.roads.get(0);
            Road.Sample line = main.at(prefab.start * main.length());
            double[] at = frame.world(l[0], l[1]);
            double[] to = frame.world(line.u(), line.v());
            // The spawn is one block above the platform centre, facing the start line and pitched
            // 10 degrees down.
            return new Location(w, Math.floor(at[0]) + 0.5, y + 1, Math.floor(at[1]) + 0.5,
                    TrackBuilder.yaw(to[0] - at[0], to[1] - at[1]), 10f);
        }
    }
}
