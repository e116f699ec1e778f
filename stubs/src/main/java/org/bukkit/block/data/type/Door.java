// Stand-in for the Bukkit API (Minecraft server): door block data (open, and which half: the lower unless its states say).
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Openable;

public class Door extends Openable implements Bisected {
    public Door(Material material) {
        super(material);
    }

    @Override public Half getHalf() { return "upper".equals(state("half")) ? Half.TOP : Half.BOTTOM; }
}
