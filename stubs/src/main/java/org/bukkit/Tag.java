// Stand-in for the Bukkit API (Minecraft server): the block tags the addons name, by the names of their members.
package org.bukkit;

import java.util.function.Predicate;

public interface Tag<T extends Keyed> {
    Tag<Material> LOGS = of(m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD") || m.name().endsWith("_STEM")
            || m.name().endsWith("_HYPHAE"));
    Tag<Material> LEAVES = of(m -> m.name().endsWith("_LEAVES"));
    Tag<Material> FLOWERS = of(m -> m.name().endsWith("_TULIP") || m.name().endsWith("_ORCHID") || m.name().matches(
            "DANDELION|POPPY|ALLIUM|AZURE_BLUET|OXEYE_DAISY|CORNFLOWER|LILY_OF_THE_VALLEY|SUNFLOWER|LILAC|ROSE_BUSH|PEONY"));

    boolean isTagged(T item);

    private static Tag<Material> of(Predicate<Material> members) {
        return members::test;
    }
}
