// Stand-in for the Bukkit API (Minecraft server): the entity kinds the addons spawn or name.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER(Player.class, false), ARMOR_STAND(ArmorStand.class), ITEM(Item.class), ITEM_DISPLAY(ItemDisplay.class), ITEM_FRAME(ItemFrame.class),
    TEXT_DISPLAY(TextDisplay.class),
    // The species a cutscene actor can be given a look for.
    AXOLOTL(Axolotl.class), CAT(Cat.class), FOX(Fox.class), FROG(Frog.class), HORSE(Horse.class),
    LLAMA(Llama.class), MOOSHROOM(MushroomCow.class), PARROT(Parrot.class), RABBIT(Rabbit.class),
    SHEEP(Sheep.class), SLIME(Slime.class), VILLAGER(Villager.class), WOLF(Wolf.class);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> entityClass) { this(entityClass, true); }

    EntityType(Class<? extends Entity> entityClass, boolean spawnable) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    /** Whether a world can spawn it; players join, they are not spawned. */
    public boolean isSpawnable() { return spawnable; }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
