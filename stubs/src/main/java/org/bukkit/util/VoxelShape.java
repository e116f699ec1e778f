// Stand-in for the Bukkit API (Minecraft server): a block's collision shape, as boxes relative to the block.
package org.bukkit.util;

import java.util.Collection;
import java.util.List;

public class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public Collection<BoundingBox> getBoundingBoxes() { return boxes.stream().map(BoundingBox::clone).toList(); }
}
