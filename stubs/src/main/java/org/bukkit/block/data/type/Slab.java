// Stand-in for the Bukkit API (Minecraft server): a slab's half.
package org.bukkit.block.data.type;

public interface Slab {
    Type getType();

    enum Type { TOP, BOTTOM }
}
