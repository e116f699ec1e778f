// Stand-in for the Bukkit API (Minecraft server): stairs block data (which way they face: north unless its states say).
package org.bukkit.block.data.type;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

public class Stairs extends BlockData implements Directional {
    public Stairs(Material material) {
        super(material);
    }

    @Override
    public void setFacing(BlockFace face) { state("facing", face.name().toLowerCase(Locale.ROOT)); }
}
