// Stand-in for the Bukkit API (Minecraft server): the block and item kinds the addons name.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR(Kind.AIR), WATER(Kind.FLUID), LAVA(Kind.FLUID), BUBBLE_COLUMN(Kind.FLUID),
    OAK_DOOR(Kind.SOLID), OAK_TRAPDOOR(Kind.SOLID), OAK_FENCE_GATE(Kind.SOLID),
    BLAZE_ROD(Kind.ITEM), FEATHER(Kind.ITEM), FILLED_MAP(Kind.ITEM), GOLD_INGOT(Kind.ITEM), PAPER(Kind.ITEM),
    LEATHER_BOOTS(Kind.ITEM), LEATHER_CHESTPLATE(Kind.ITEM), LEATHER_LEGGINGS(Kind.ITEM),
    DEAD_BUSH(Kind.PASSABLE), SHORT_GRASS(Kind.PASSABLE), SNOW(Kind.PASSABLE), LIGHT(Kind.PASSABLE),
    STRUCTURE_VOID(Kind.PASSABLE),
    BARRIER(Kind.SOLID), CACTUS(Kind.SOLID), ICE(Kind.SOLID), LANTERN(Kind.SOLID), SPRUCE_FENCE(Kind.SOLID),
    SANDSTONE_WALL(Kind.SOLID), QUARTZ_STAIRS(Kind.SOLID),
    BLACK_STAINED_GLASS(Kind.SOLID), BLACK_STAINED_GLASS_PANE(Kind.SOLID), CYAN_STAINED_GLASS(Kind.SOLID),
    LIGHT_BLUE_STAINED_GLASS(Kind.SOLID), MAGENTA_STAINED_GLASS(Kind.SOLID), YELLOW_STAINED_GLASS(Kind.SOLID),
    CUT_RED_SANDSTONE_SLAB(Kind.SOLID), POLISHED_ANDESITE_SLAB(Kind.SOLID), POLISHED_BLACKSTONE_SLAB(Kind.SOLID),
    POLISHED_DEEPSLATE_SLAB(Kind.SOLID), PRISMARINE_BRICK_SLAB(Kind.SOLID), PRISMARINE_SLAB(Kind.SOLID),
    PURPUR_SLAB(Kind.SOLID), QUARTZ_SLAB(Kind.SOLID), RED_NETHER_BRICK_SLAB(Kind.SOLID),
    SMOOTH_QUARTZ_SLAB(Kind.SOLID), SMOOTH_RED_SANDSTONE_SLAB(Kind.SOLID), SMOOTH_SANDSTONE_SLAB(Kind.SOLID),
    DANDELION(Kind.PASSABLE), POPPY(Kind.PASSABLE), CORNFLOWER(Kind.PASSABLE), OXEYE_DAISY(Kind.PASSABLE),
    ALLIUM(Kind.PASSABLE), AZURE_BLUET(Kind.PASSABLE), RED_TULIP(Kind.PASSABLE), ORANGE_TULIP(Kind.PASSABLE),
    OAK_LEAVES(Kind.SOLID), BIRCH_LEAVES(Kind.SOLID), SPRUCE_LEAVES(Kind.SOLID), LIGHTNING_ROD(Kind.SOLID),
    POLISHED_BLACKSTONE_WALL(Kind.SOLID), SANDSTONE_SLAB(Kind.SOLID),
    CROSSBOW(Kind.ITEM), SNOWBALL(Kind.ITEM), SLIME_BALL(Kind.ITEM), FIREWORK_ROCKET(Kind.ITEM),
    HEAVY_WEIGHTED_PRESSURE_PLATE(Kind.PASSABLE), RED_BANNER(Kind.PASSABLE), BLUE_BANNER(Kind.PASSABLE),
    // Full, opaque blocks.
    BEDROCK, STONE, SMOOTH_STONE, STONE_BRICKS, MOSSY_STONE_BRICKS, DIRT, GRASS_BLOCK, SAND, RED_SAND,
    SANDSTONE, CHISELED_SANDSTONE, CUT_SANDSTONE, SMOOTH_SANDSTONE, SMOOTH_RED_SANDSTONE,
    POLISHED_ANDESITE, POLISHED_BLACKSTONE, POLISHED_DEEPSLATE, SPRUCE_PLANKS, SNOW_BLOCK, PACKED_ICE, BLUE_ICE,
    SEA_LANTERN, TARGET, TERRACOTTA, BROWN_TERRACOTTA, ORANGE_TERRACOTTA, RED_TERRACOTTA, WHITE_TERRACOTTA,
    YELLOW_TERRACOTTA, LIME_GLAZED_TERRACOTTA, MAGENTA_GLAZED_TERRACOTTA,
    BLACK_CONCRETE, BLUE_CONCRETE, GRAY_CONCRETE, LIGHT_BLUE_CONCRETE, LIGHT_GRAY_CONCRETE, MAGENTA_CONCRETE,
    ORANGE_CONCRETE, RED_CONCRETE, WHITE_CONCRETE, YELLOW_CONCRETE,
    BLUE_WOOL, CYAN_WOOL, LIME_WOOL, MAGENTA_WOOL, PINK_WOOL, RED_WOOL, WHITE_WOOL, YELLOW_WOOL,
    OAK_LOG, BIRCH_LOG, SPRUCE_LOG, HAY_BLOCK, BONE_BLOCK, CARVED_PUMPKIN;

    /** AIR; FLUID: a block with no item; ITEM: no block; PASSABLE: a block one walks through; SOLID: a block
     *  one stands on that does not hide what is behind it (glass, slabs, fences...); FULL: an opaque cube. */
    private enum Kind { AIR, FLUID, ITEM, PASSABLE, SOLID, FULL }

    private final Kind kind;

    Material() { this(Kind.FULL); }

    Material(Kind kind) { this.kind = kind; }

    public boolean isAir() { return kind == Kind.AIR; }

    public boolean isBlock() { return kind != Kind.ITEM; }

    public boolean isItem() { return kind != Kind.FLUID; }

    public boolean isSolid() { return kind == Kind.SOLID || kind == Kind.FULL; }

    public boolean isOccluding() { return kind == Kind.FULL; }

    /**
     * Fixed at 64 here; in Bukkit it varies by material, as 1 for a crossbow or boots and 16 for
     * snowballs.
     */
    public int getMaxStackSize() { return 64; }

    public org.bukkit.block.data.BlockData createBlockData() { return org.bukkit.block.data.BlockData.of(this, ""); }

    /** With states such as "[type=bottom]". */
    public org.bukkit.block.data.BlockData createBlockData(String states) { return org.bukkit.block.data.BlockData.of(this, states); }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** A name such as "stone", "minecraft:stone" or "STONE"; null when no material has it. */
    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException here, where Bukkit throws
        // IllegalArgumentException.
        String filtered = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material m : values()) if (m.name().equals(filtered)) return m;
        return null;
    }
}
