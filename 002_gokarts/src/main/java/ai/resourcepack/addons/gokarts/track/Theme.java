/*
 * Each theme bundles a road, kerb, wall, terrain and lighting palette with a biome name, a time
 * value and a hill height. Constants pass every field positionally to one constructor. surface and
 * body pick terrain blocks from a height relative to a baseline. terracotta supplies height-banded
 * strata shared with the desert mesa scenery. flatSettings builds a flat generator settings
 * string, and under maps an underside name to the nested Under enum.
 */
package ai.resourcepack.addons.gokarts.track;

import java.util.Random;

import org.bukkit.Material;

/**
 * A track theme: surface palette, scenery biome and time of day.
 */
public enum Theme {
    /**
     * Grasslands: andesite road, quartz lines, red/white concrete kerbs,
     * stone-brick pillars and tunnels.
     */
    MEADOW("Meadow", 6000, "plains",
            Material.POLISHED_ANDESITE, Material.POLISHED_ANDESITE_SLAB,
            Material.WHITE_CONCRETE, Material.SMOOTH_QUARTZ_SLAB,
            Material.RED_CONCRETE, Material.RED_NETHER_BRICK_SLAB,
            Material.WHITE_CONCRETE, Material.SMOOTH_QUARTZ_SLAB,
            Material.BLACK_CONCRETE, Material.RED_CONCRETE, Material.WHITE_CONCRETE,
            Material.GRASS_BLOCK, Material.STONE_BRICKS,
            Material.STONE_BRICKS, Material.MOSSY_STONE_BRICKS,
            Material.STONE_BRICKS, Material.LANTERN, 6),

    /** Canyon run: SMOOTH RED SANDSTONE road, ORANGE/WHITE concrete kerbs. */
    DESERT("Desert", 6000, "desert",
            Material.SMOOTH_RED_SANDSTONE, Material.SMOOTH_RED_SANDSTONE_SLAB,
            Material.SMOOTH_SANDSTONE, Material.SMOOTH_SANDSTONE_SLAB,
            Material.ORANGE_CONCRETE, Material.CUT_RED_SANDSTONE_SLAB,
            Material.WHITE_CONCRETE, Material.SMOOTH_QUARTZ_SLAB,
            Material.CHISELED_SANDSTONE, Material.ORANGE_TERRACOTTA,
            Material.WHITE_TERRACOTTA, Material.SAND,
            Material.SANDSTONE, Material.CUT_SANDSTONE,
            Material.SANDSTONE, Material.CUT_SANDSTONE, Material.LANTERN, 3),

    /** Snow pass: POLISHED DEEPSLATE road, LIGHT BLUE concrete kerbs. */
    FROST("Frost", 6000, "snowy_plains",
            Material.POLISHED_DEEPSLATE, Material.POLISHED_DEEPSLATE_SLAB,
            Material.WHITE_CONCRETE, Material.SMOOTH_QUARTZ_SLAB,
            Material.LIGHT_BLUE_CONCRETE, Material.PRISMARINE_BRICK_SLAB,
            Material.WHITE_CONCRETE, Material.SMOOTH_QUARTZ_SLAB,
            Material.PACKED_ICE, Material.BLUE_ICE,
            Material.SNOW_BLOCK, Material.SNOW_BLOCK,
            Material.SNOW_BLOCK, Material.PACKED_ICE,
            Material.PACKED_ICE, Material.SNOW_BLOCK, Material.SEA_LANTERN, 8),

    /** City night: BLACKSTONE road, sea-lantern and magenta kerbs. */
    NEON("Neon", 18000, "plains",
            Material.POLISHED_BLACKSTONE, Material.POLISHED_BLACKSTONE_SLAB,
            Material.YELLOW_CONCRETE, Material.SMOOTH_SANDSTONE_SLAB,
            Material.SEA_LANTERN, Material.PRISMARINE_SLAB,
            Material.MAGENTA_CONCRETE, Material.PURPUR_SLAB,
            Material.BLACK_CONCRETE, Material.SEA_LANTERN,
            Material.MAGENTA_STAINED_GLASS, Material.GRAY_CONCRETE,
            Material.POLISHED_BLACKSTONE, Material.GRAY_CONCRETE,
            Material.BLACK_CONCRETE, Material.POLISHED_BLACKSTONE, Material.SEA_LANTERN, 0);

    public final String title;
    /**
     * Stored unchanged: 6000 for MEADOW, DESERT and FROST, and 18000 for NEON.
     */
    public final long time;
    /**
     * Inserted into flatSettings as "minecraft:" plus this name.
     */
    public final String biome;

    public final Material road, roadSlab;
    public final Material line, lineSlab;
    public final Material kerbA, kerbASlab;
    public final Material kerbB, kerbBSlab;
    public final Material wallBase, wallTopA, wallTopB;
    public final Material ground, fill;
    public final Material pillar;
    /** Tunnel walls and roof. */
    public final Material tunnelWall, tunnelRoof;
    public final Material light;
    /** Terrain hill height for this theme. */
    public final int hills;

    /**
     * Arguments are positional and many share the Material type, so swapping two in a constant
     * still compiles but gives the wrong block.
     */
    Theme(String title, long time, String biome,
          Material road, Material roadSlab,
          Material line, Material lineSlab,
          Material kerbA, Material kerbASlab,
          Material kerbB, Material kerbBSlab,
          Material wallBase, Material wallTopA, Material wallTopB,
          Material ground, Material fill,
          Material pillar, Material tunnelWall, Material tunnelRoof, Material light, int hills) {
        this.title = title;
        this.time = time;
        this.biome = biome;
        this.road = road;
        this.roadSlab = roadSlab;
        this.line = line;
        this.lineSlab = lineSlab;
        this.kerbA = kerbA;
        this.kerbASlab = kerbASlab;
        this.kerbB = kerbB;
        this.kerbBSlab = kerbBSlab;
        this.wallBase = wallBase;
        this.wallTopA = wallTopA;
        this.wallTopB = wallTopB;
        this.ground = ground;
        this.fill = fill;
        this.pillar = pillar;
        this.tunnelWall = tunnelWall;
        this.tunnelRoof = tunnelRoof;
        this.light = light;
        this.hills = hills;
    }

    /** Flat void world: a one-block air layer in this theme's biome. */
    public String flatSettings() {
        // Yields JSON with one air layer one block high, the namespaced biome, lakes and features
        // off, and an empty structure_overrides list. For FROST the biome entry reads
        // "minecraft:snowy_plains".
        return "{\"layers\":[{\"block\":\"minecraft:air\",\"height\":1}]"
                + ",\"biome\":\"minecraft:" + biome + "\",\"lakes\":false"
                + ",\"features\":false,\"structure_overrides\":[]}";
    }

    /** Top terrain block at height {@code y} relative to the baseline {@code baseY}. */
    public Material surface(Random rnd, int y, int baseY) {
        // DESERT returns sand up to baseY+1 and a terracotta band above. Example with baseY 64:
        // y=65 gives SAND, and y=66 gives terracotta(66), index 66 mod 8 = 2, ORANGE_TERRACOTTA.
        return switch (this) {
            case MEADOW -> Material.GRASS_BLOCK;
            case DESERT -> y > baseY + 1 ? terracotta(y) : Material.SAND;
            case FROST -> Material.SNOW_BLOCK;
            case NEON -> Material.GRAY_CONCRETE;
        };
    }

    public Material body(int y, int baseY) {
        // Fill block under the surface; FROST uses dirt up to baseY+2 and stone above.
        return switch (this) {
            case MEADOW -> Material.DIRT;
            case DESERT -> terracotta(y);
            case FROST -> y > baseY + 2 ? Material.STONE : Material.DIRT;
            case NEON -> Material.STONE;
        };
    }

    /** Layered canyon strata, banded by world height. */
    static Material terracotta(int y) {
        // An eight-band cycle, built anew on each call, so the pattern repeats every 8 blocks of
        // height.
        Material[] bands = {
                Material.TERRACOTTA, Material.ORANGE_TERRACOTTA,
                Material.ORANGE_TERRACOTTA, Material.YELLOW_TERRACOTTA,
                Material.WHITE_TERRACOTTA, Material.BROWN_TERRACOTTA,
                Material.RED_TERRACOTTA, Material.ORANGE_TERRACOTTA
        };
        // floorMod keeps the index in 0 to 7 even for negative y; y=-1 gives index 7,
        // ORANGE_TERRACOTTA.
        return bands[Math.floorMod(y, bands.length)];
    }

    /** Shape of the terrain under the road. */
    public enum Under { RIVER, CANYON, CREVASSE, VOID }

    /** Parse an underside name; null or unknown names give VOID. */
    public static Under under(String name) {
        // The early null check is needed because a switch on a null String throws
        // NullPointerException. Matching is case-sensitive, so "River" gives VOID.
        if (name == null) return Under.VOID;
        return switch (name) {
            case "river" -> Under.RIVER;
            case "canyon" -> Under.CANYON;
            case "crevasse" -> Under.CREVASSE;
            default -> Under.VOID;
        };
    }
}
