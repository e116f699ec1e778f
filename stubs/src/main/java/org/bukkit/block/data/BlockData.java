// Stand-in for the Bukkit API (Minecraft server): a block's kind with its states, as in
// "minecraft:carved_pumpkin[facing=east]".
package org.bukkit.block.data;

import java.util.Locale;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class BlockData implements Cloneable {
    private final Material material;
    private TreeMap<String, String> states = new TreeMap<>();

    protected BlockData(Material material) {
        this.material = material;
    }

    /** The data of a material with the given states ("[type=bottom]", or "" for none). */
    public static BlockData of(Material material, String states) {
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Not a block: " + material);
        BlockData data = material.name().endsWith("_GLAZED_TERRACOTTA") || material == Material.CARVED_PUMPKIN
                || material == Material.LIGHTNING_ROD ? new Facing(material)
                : material.name().endsWith("_TRAPDOOR") || material.name().endsWith("_FENCE_GATE") ? new Openable(material)
                : material.name().endsWith("_DOOR") ? new org.bukkit.block.data.type.Door(material)
                : material.name().endsWith("_STAIRS") ? new org.bukkit.block.data.type.Stairs(material) : new BlockData(material);
        if (states != null && states.startsWith("[") && states.endsWith("]") && states.length() > 2) {
            for (String pair : states.substring(1, states.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) throw new IllegalArgumentException("Bad block state: " + states);
                data.states.put(kv[0].trim(), kv[1].trim());
            }
        }
        return data;
    }

    /** Data from a string such as "minecraft:oak_log[axis=y]". */
    public static BlockData parse(String text) {
        int open = text.indexOf('[');
        Material m = Material.matchMaterial(open < 0 ? text : text.substring(0, open));
        return of(m, open < 0 ? "" : text.substring(open));
    }

    public Material getMaterial() { return material; }
    /** Its colour on maps: the stand-in gives each material one of the palette's base colours. */
    public org.bukkit.Color getMapColor() {
        java.awt.Color c = org.bukkit.map.MapPalette.getColor((byte) (4 * (1 + material.ordinal() % 61) + 2));
        return org.bukkit.Color.fromRGB(c.getRGB() & 0xFFFFFF);
    }

    /** The block as a string, its states in name order. */
    public String getAsString() {
        StringBuilder out = new StringBuilder(material.getKey().toString());
        if (!states.isEmpty()) {
            out.append('[');
            states.forEach((k, v) -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            out.append(']');
        }
        return out.toString();
    }

    public boolean hasStates() { return !states.isEmpty(); }

    protected String state(String key) { return states.get(key); }

    protected void state(String key, String value) { states.put(key, value); }

    @Override
    public BlockData clone() {
        try {
            BlockData copy = (BlockData) super.clone();
            copy.states = new TreeMap<>(states);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && d.material == material && d.states.equals(states);
    }

    @Override
    public int hashCode() { return material.hashCode() * 31 + states.hashCode(); }

    @Override
    public String toString() { return getAsString(); }

    /** A block that faces a way (glazed terracotta, carved pumpkins...): north unless its states say. */
    static final class Facing extends BlockData implements Directional {
        Facing(Material material) { super(material); }

        @Override
        public void setFacing(BlockFace face) { state("facing", face.name().toLowerCase(Locale.ROOT)); }
    }
}
