// Stand-in for the Bukkit API (Minecraft server): an item's name, lore, model data and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    void setLore(List<String> lore);
    boolean hasItemModel();
    NamespacedKey getItemModel();
    void setItemModel(NamespacedKey model);
    /** A copy of the custom model data component; set it back to change it. */
    CustomModelDataComponent getCustomModelDataComponent();
    void setCustomModelDataComponent(CustomModelDataComponent component);
    boolean hasItemName();
    String getItemName();
    void setItemName(String name);
    void setEnchantmentGlintOverride(Boolean glint);
    void setMaxStackSize(Integer max);
    void setHideTooltip(boolean hide);
    void setUnbreakable(boolean unbreakable);
    org.bukkit.inventory.meta.components.EquippableComponent getEquippable();
    void setEquippable(org.bukkit.inventory.meta.components.EquippableComponent component);
    org.bukkit.inventory.meta.components.UseCooldownComponent getUseCooldown();
    void setUseCooldown(org.bukkit.inventory.meta.components.UseCooldownComponent component);
    /** The item's components as "[key=value,...]", as ItemFactory.createItemStack reads them. */
    String getAsComponentString();
    ItemMeta clone();
}
