// Stand-in for the Bukkit API (Minecraft server): block data of a two-block-tall block.
package org.bukkit.block.data;

public interface Bisected {
    Half getHalf();

    enum Half { TOP, BOTTOM }
}
