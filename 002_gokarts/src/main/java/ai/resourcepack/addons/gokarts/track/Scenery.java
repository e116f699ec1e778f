/*
 * Builds small random decorations at one surface point for each track theme. decorate passes the
 * call to a per-theme routine, which rolls a single double from rnd and picks a piece by threshold
 * bands; helpers then build that piece. Every block is written only through the Placer, so the
 * caller decides what a write does. All randomness comes from the passed Random, so the same seed
 * and the same call order give the same layout. The large pieces (mesa, tower) are only built when
 * room exceeds 14.
 */
package ai.resourcepack.addons.gokarts.track;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Per-theme scenery: trees, cacti, towers and other small decorations
 * placed on the terrain.
 */
final class Scenery {

    /** Block placement sink. */
    interface Placer {
        /**
         * Receives every block the scenery writes, at absolute coordinates made from the decorate
         * origin plus each piece's offsets.
         */
        void put(int x, int y, int z, BlockData data);

        /**
         * Turns the Material into its default block data and forwards it to the three-coordinate
         * put.
         */
        default void put(int x, int y, int z, Material m) {
            put(x, y, z, m.createBlockData());
        }
    }

    private Scenery() {}

    /**
     * Parses a full block-state string such as "minecraft:hay_block[axis=y]" through Bukkit, so it
     * needs a running server; Bukkit rejects an invalid string with an IllegalArgumentException.
     */
    static BlockData data(String s) {
        return Bukkit.createBlockData(s);
    }

    /** Clearance for scenery of the given {@code kind} in this theme. */
    static int clearance(Theme theme, int kind) {
        // NEON gives 9 for kind 0 and 3 for any other kind, DESERT gives 8 and 2, and MEADOW and
        // FROST give 4 whatever the kind.
        return switch (theme) {
            case NEON -> kind == 0 ? 9 : 3;
            case DESERT -> kind == 0 ? 8 : 2;
            default -> 4;
        };
    }

    /**
     * Place terrain scenery at one surface position. {@code room} must
     * exceed 14 for the large pieces (mesas, towers).
     */
    static void decorate(Theme theme, Placer p, int x, int y, int z, Random rnd, double room) {
        // Only desert and neon receive room, because only they have pieces gated on it.
        switch (theme) {
            case MEADOW -> meadow(p, x, y, z, rnd);
            case DESERT -> desert(p, x, y, z, rnd, room);
            case FROST -> frost(p, x, y, z, rnd);
            case NEON -> neon(p, x, y, z, rnd, room);
        }
    }

    // ---- Meadow -----------------------------------------------------------

    private static void meadow(Placer p, int x, int y, int z, Random rnd) {
        // The single roll picks one piece: below 0.32 a tree (32%), up to 0.45 a bush (13%), up to
        // 0.50 hay (5%), otherwise a flower patch (50%).
        double r = rnd.nextDouble();
        if (r < 0.32) {
            // Java evaluates arguments left to right, so nextBoolean (wood) is drawn before
            // nextInt (height 4 to 6); reordering them changes seeded layouts.
            tree(p, x, y, z, rnd, rnd.nextBoolean() ? "oak" : "birch", 4 + rnd.nextInt(3));
        } else if (r < 0.45) {
            bush(p, x, y, z, rnd, "oak");
        } else if (r < 0.50) {
            // An upright base bale, a sideways one on +x half the time, and one on top with a 1 in
            // 3 chance.
            p.put(x, y, z, data("minecraft:hay_block[axis=y]"));
            if (rnd.nextBoolean()) p.put(x + 1, y, z, data("minecraft:hay_block[axis=x]"));
            if (rnd.nextInt(3) == 0) p.put(x, y + 1, z, data("minecraft:hay_block[axis=z]"));
        } else { // flower patch / grass
            // One species per patch; the six placements fall in a 5x5 square centred on x,z, so
            // repeats can hit the same spot, and each has a 1 in 3 chance of short grass instead.
            String[] flowers = {"dandelion", "poppy", "cornflower",
                    "oxeye_daisy", "allium", "azure_bluet", "red_tulip", "orange_tulip"};
            String f = flowers[rnd.nextInt(flowers.length)];
            for (int i = 0; i < 6; i++) {
                p.put(x + rnd.nextInt(5) - 2, y, z + rnd.nextInt(5) - 2,
                        data("minecraft:" + (rnd.nextInt(3) == 0 ? "short_grass" : f)));
            }
        }
    }

    /**
     * Logs fill y to y+height-1 and the canopy spans top-2 to top+1. The lower two layers use
     * radius 2 (5x5) and the upper two radius 1 (3x3). Corners are always dropped on the top layer
     * and dropped half the time elsewhere. Example: height 5 at y=64 gives logs at 64 to 68, wide
     * layers at 67 and 68, and narrow layers at 69 and 70.
     */
    private static void tree(Placer p, int x, int y, int z, Random rnd, String wood, int height) {
        for (int i = 0; i < height; i++) {
            p.put(x, y + i, z, data("minecraft:" + wood + "_log[axis=y]"));
        }
        BlockData leaves = data("minecraft:" + wood + "_leaves[persistent=true]");
        int top = y + height;
        for (int dy = -2; dy <= 1; dy++) {
            int r = dy >= 0 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) == r && Math.abs(dz) == r && (dy == 1 || rnd.nextBoolean())) continue;
                    p.put(x + dx, top + dy, z + dz, leaves);
                }
            }
        }
    }

    /**
     * Three leaves in an L on the ground, plus one on top half the time.
     */
    private static void bush(Placer p, int x, int y, int z, Random rnd, String wood) {
        BlockData leaves = data("minecraft:" + wood + "_leaves[persistent=true]");
        p.put(x, y, z, leaves);
        p.put(x + 1, y, z, leaves);
        p.put(x, y, z + 1, leaves);
        if (rnd.nextBoolean()) p.put(x, y + 1, z, leaves);
    }

    // ---- Desert -----------------------------------------------------------

    private static void desert(Placer p, int x, int y, int z, Random rnd, double room) {
        // A mesa roll below 0.10 without enough room falls through to the cactus branch, which
        // also takes r < 0.40. Bands: dead bush up to 0.58, pillar up to 0.66, bones up to 0.70,
        // and nothing for the remaining 30%.
        double r = rnd.nextDouble();
        if (r < 0.10 && room > 14) {
            mesa(p, x, y, z, rnd);
        } else if (r < 0.40) {
            // Cactus height is 2 to 4.
            int h = 2 + rnd.nextInt(3);
            for (int i = 0; i < h; i++) p.put(x, y + i, z, Material.CACTUS);
        } else if (r < 0.58) {
            p.put(x, y, z, Material.DEAD_BUSH);
        } else if (r < 0.66) { // broken sandstone pillar
            // Pillar height is 2 to 5, with chiseled sandstone only on the top block.
            int h = 2 + rnd.nextInt(4);
            for (int i = 0; i < h; i++) {
                p.put(x, y + i, z, i == h - 1 ? Material.CHISELED_SANDSTONE : Material.CUT_SANDSTONE);
            }
            if (rnd.nextBoolean()) p.put(x + 1, y, z, data("minecraft:sandstone_slab[type=bottom]"));
        } else if (r < 0.70) {
            p.put(x, y, z, data("minecraft:bone_block[axis=x]"));
            p.put(x + 1, y, z, data("minecraft:bone_block[axis=x]"));
        }
    }

    private static void mesa(Placer p, int x, int y, int z, Random rnd) {
        // Radius is 3 to 5 and height 6 to 13. A column is kept when its distance is at most
        // radius+0.3. The outer ring (distance above radius-1) is 2 or 3 blocks lower, and every
        // column gets red sand one block above its top. Example with radius 3: (3,0) at distance 3
        // is an outer column, (3,1) at about 3.16 is kept, (3,2) at about 3.61 is skipped.
        int radius = 3 + rnd.nextInt(3);
        int height = 6 + rnd.nextInt(8);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > radius + 0.3) continue;
                int h = d > radius - 1 ? height - 2 - rnd.nextInt(2) : height;
                for (int i = 0; i < h; i++) {
                    // The band comes from absolute y, so mesa stripes line up with Theme.surface
                    // and Theme.body terrain.
                    p.put(x + dx, y + i, z + dz, Theme.terracotta(y + i));
                }
                p.put(x + dx, y + h, z + dz, Material.RED_SAND);
            }
        }
    }

    // ---- Frost ------------------------------------------------------------

    private static void frost(Placer p, int x, int y, int z, Random rnd) {
        // Spruce below 0.45, snowman up to 0.52, ice spike up to 0.62, snow layer up to 0.80, and
        // nothing for the rest.
        double r = rnd.nextDouble();
        if (r < 0.45) {
            spruce(p, x, y, z, rnd, 5 + rnd.nextInt(5));
        } else if (r < 0.52) {
            p.put(x, y, z, Material.SNOW_BLOCK);
            p.put(x, y + 1, z, Material.SNOW_BLOCK);
            String[] faces = {"north", "south", "east", "west"};
            p.put(x, y + 2, z, data("minecraft:carved_pumpkin[facing=" + faces[rnd.nextInt(4)] + "]"));
        } else if (r < 0.62) {
            // Spike height is 3 to 8. The top two blocks are blue ice and the rest packed ice;
            // heights above 5 add two packed-ice blocks at the base.
            int h = 3 + rnd.nextInt(6);
            for (int i = 0; i < h; i++) {
                p.put(x, y + i, z, i < h - 2 ? Material.PACKED_ICE : Material.BLUE_ICE);
            }
            if (h > 5) {
                p.put(x + 1, y, z, Material.PACKED_ICE);
                p.put(x, y, z + 1, Material.PACKED_ICE);
            }
        } else if (r < 0.80) { // drift
            // Layer count is 1 to 3.
            p.put(x, y, z, data("minecraft:snow[layers=" + (1 + rnd.nextInt(3)) + "]"));
        }
    }

    /**
     * Logs fill y to y+height-1 and leaf layers run from y+2 to y+height, each followed by one
     * snow layer above its leaves. A later layer writes its leaves after the snow at the same
     * spot. Example with height 6: radii for i = 2 to 6 are 1, 2, 1, 1, 0. Radius 2 loses its four
     * corners (4 > 3) and radius 1 stays a full 3x3.
     */
    private static void spruce(Placer p, int x, int y, int z, Random rnd, int height) {
        for (int i = 0; i < height; i++) {
            p.put(x, y + i, z, data("minecraft:spruce_log[axis=y]"));
        }
        BlockData leaves = data("minecraft:spruce_leaves[persistent=true]");
        for (int i = 2; i <= height; i++) {
            int r = (height - i) % 2 == 0 ? 1 : 2; //alternating rings, + a cap blob
            if (i > height - 2) r = i == height ? 0 : 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) > r + 1) continue; //soften corners
                    if (dx == 0 && dz == 0 && i < height) continue;     //keep the trunk
                    p.put(x + dx, y + i, z + dz, leaves);
                    p.put(x + dx, y + i + 1, z + dz, data("minecraft:snow[layers=1]"));
                }
            }
        }
        // Tip leaf above the top layer, written after that layer's snow at the same position.
        p.put(x, y + height + 1, z, leaves);
    }

    // ---- Neon -------------------------------------------------------------

    private static void neon(Placer p, int x, int y, int z, Random rnd, double room) {
        // Without enough room, rolls below 0.3 also become lamp posts because the next band is r <
        // 0.55. Billboards take 0.55 to 0.65, and the rest places nothing.
        double r = rnd.nextDouble();
        if (r < 0.3 && room > 14) {
            tower(p, x, y, z, rnd);
        } else if (r < 0.55) { // lamp posts
            for (int i = 0; i < 5; i++) p.put(x, y + i, z, data("minecraft:polished_blackstone_wall"));
            p.put(x, y + 5, z, Material.SEA_LANTERN);
        } else if (r < 0.65) {
            billboard(p, x, y, z, rnd);
        }
    }

    /**
     * Footprint is (2w+1) by (2d+1) with w and d from 2 to 4 (5 to 9 blocks), and height is 14 to
     * 39. Rows where dy % 3 == 1 are window rows: non-corner edge blocks become glow glass except
     * on the top layer, and interior blocks become sea lanterns two times in three. Because &&
     * short-circuits, the interior nextInt is only drawn on window rows.
     */
    private static void tower(Placer p, int x, int y, int z, Random rnd) {
        int w = 2 + rnd.nextInt(3);
        int d = 2 + rnd.nextInt(3);
        int h = 14 + rnd.nextInt(26);
        Material shell = rnd.nextBoolean() ? Material.BLACK_CONCRETE : Material.GRAY_CONCRETE;
        Material glow = switch (rnd.nextInt(3)) {
            case 0 -> Material.YELLOW_STAINED_GLASS;
            case 1 -> Material.CYAN_STAINED_GLASS;
            default -> Material.MAGENTA_STAINED_GLASS;
        };
        for (int dy = 0; dy < h; dy++) {
            for (int dx = -w; dx <= w; dx++) {
                for (int dz = -d; dz <= d; dz++) {
                    boolean edge = Math.abs(dx) == w || Math.abs(dz) == d;
                    boolean corner = Math.abs(dx) == w && Math.abs(dz) == d;
                    Material m;
                    if (edge) {
                        m = !corner && dy % 3 == 1 && dy < h - 1 ? glow : shell;
                    } else {
                        m = (dy % 3 == 1 && rnd.nextInt(3) > 0) ? Material.SEA_LANTERN : shell;
                    }
                    p.put(x + dx, y + dy, z + dz, m);
                }
            }
        }
        // Lantern and upward lightning rod cap the centre of the roof.
        p.put(x, y + h, z, Material.SEA_LANTERN);
        p.put(x, y + h + 1, z, data("minecraft:lightning_rod[facing=up]"));
    }

    /**
     * A 4-high post with a 5-wide, 3-tall panel at y+4 to y+6, facing a random axis. Squares
     * alternate between a and b, which may be the same colour. With negative i, Java's % gives -1
     * rather than 1, which still fails == 0, so the checkerboard holds: i=-1, j=0 gives b.
     */
    private static void billboard(Placer p, int x, int y, int z, Random rnd) {
        for (int i = 0; i < 4; i++) p.put(x, y + i, z, data("minecraft:polished_blackstone_wall"));
        Material[] panels = {Material.MAGENTA_WOOL, Material.CYAN_WOOL,
                Material.LIME_WOOL, Material.YELLOW_WOOL, Material.PINK_WOOL};
        Material a = panels[rnd.nextInt(panels.length)];
        Material b = panels[rnd.nextInt(panels.length)];
        boolean alongX = rnd.nextBoolean();
        for (int i = -2; i <= 2; i++) {
            for (int j = 0; j < 3; j++) {
                Material m = (i + j) % 2 == 0 ? a : b;
                if (alongX) p.put(x + i, y + 4 + j, z, m);
                else p.put(x, y + 4 + j, z + i, m);
            }
        }
        if (alongX) p.put(x, y + 7, z, Material.SEA_LANTERN);
        else p.put(x, y + 7, z, Material.SEA_LANTERN);
    }
}
