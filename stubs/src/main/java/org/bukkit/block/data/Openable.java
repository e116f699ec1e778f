// Stand-in for the Bukkit API (Minecraft server): block data that opens (doors, trapdoors, gates); closed unless its states say.
package org.bukkit.block.data;

import org.bukkit.Material;

public class Openable extends BlockData {
    protected Openable(Material material) {
        super(material);
    }

    public boolean isOpen() { return "true".equals(state("open")); }

    public void setOpen(boolean open) { state("open", String.valueOf(open)); }
}
