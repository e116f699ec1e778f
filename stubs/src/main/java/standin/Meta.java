// Stand-in server (Minecraft server): the item meta every stand-in item carries.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class Meta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private NamespacedKey itemModel;
    private List<String> modelStrings = List.of();
    private PersistentDataContainer data = new PersistentDataContainer();
    ItemComponents parts = new ItemComponents();

    /** The meta a new item of this type gets (kinds with their own meta extend this). */
    public static ItemMeta forType(org.bukkit.Material type) {
        if (type.name().startsWith("LEATHER_")) return new ItemMetas.Leather();
        if (type == org.bukkit.Material.FIREWORK_ROCKET) return new ItemMetas.Firework();
        if (type == org.bukkit.Material.FILLED_MAP) return new ItemMetas.FilledMap();
        return new Meta();
    }

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { this.displayName = name; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean hasItemModel() { return itemModel != null; }
    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey model) { this.itemModel = model; }

    public org.bukkit.inventory.meta.components.CustomModelDataComponent getCustomModelDataComponent() {
        org.bukkit.inventory.meta.components.CustomModelDataComponent c = new org.bukkit.inventory.meta.components.CustomModelDataComponent();
        c.setStrings(modelStrings);
        return c;
    }

    public void setCustomModelDataComponent(org.bukkit.inventory.meta.components.CustomModelDataComponent component) {
        this.modelStrings = List.copyOf(component.getStrings());
    }

    public boolean hasItemName() { return parts.itemName != null; }
    public String getItemName() { return parts.itemName == null ? "" : parts.itemName; }
    public void setItemName(String name) { parts.itemName = name; }
    public void setEnchantmentGlintOverride(Boolean glint) { parts.glint = glint; }
    public void setMaxStackSize(Integer max) { parts.maxStackSize = max; }
    public void setHideTooltip(boolean hide) { parts.hideTooltip = hide; }
    public void setUnbreakable(boolean unbreakable) { parts.unbreakable = unbreakable; }
    public org.bukkit.inventory.meta.components.EquippableComponent getEquippable() {
        return parts.equippable != null ? parts.equippable : new org.bukkit.inventory.meta.components.EquippableComponent();
    }
    public void setEquippable(org.bukkit.inventory.meta.components.EquippableComponent c) { parts.equippable = c; }
    public org.bukkit.inventory.meta.components.UseCooldownComponent getUseCooldown() {
        return parts.useCooldown != null ? parts.useCooldown : new org.bukkit.inventory.meta.components.UseCooldownComponent();
    }
    public void setUseCooldown(org.bukkit.inventory.meta.components.UseCooldownComponent c) { parts.useCooldown = c; }
    public String getAsComponentString() { return ItemComponents.componentString(this); }
    /** The item's other components (the stand-in reads "minecraft:consumable" from them). */
    public ItemComponents components() { return parts; }

    /** The meta as a map for saving; persistent data keeps each value's type. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", displayName);
        if (lore != null) out.put("lore", lore);
        Map<String, Object> pdc = new LinkedHashMap<>();
        for (NamespacedKey key : data.getKeys()) {
            Object v = data.get(key, RAW);
            pdc.put(key.toString(), List.of(v.getClass().getSimpleName(), v));
        }
        if (!pdc.isEmpty()) out.put("pdc", pdc);
        out.putAll(parts.serialize());
        return out;
    }

    /** Reads back what {@link #serialize} wrote. */
    public static ItemMeta deserialize(Map<?, ?> map, org.bukkit.Material type) {
        Meta meta = (Meta) forType(type);
        if (map.get("display-name") != null) meta.displayName = String.valueOf(map.get("display-name"));
        if (map.get("lore") instanceof List<?> l) meta.lore = l.stream().map(String::valueOf).toList();
        meta.parts.deserialize(map);
        if (map.get("pdc") instanceof Map<?, ?> pdc) {
            pdc.forEach((k, v) -> {
                List<?> typed = (List<?>) v;
                Object value = typed.get(1);
                Object stored = switch (String.valueOf(typed.get(0))) {
                    case "Byte" -> ((Number) value).byteValue();
                    case "Short" -> ((Number) value).shortValue();
                    case "Integer" -> ((Number) value).intValue();
                    case "Long" -> ((Number) value).longValue();
                    case "Float" -> ((Number) value).floatValue();
                    case "Double" -> ((Number) value).doubleValue();
                    default -> String.valueOf(value);
                };
                meta.data.set(NamespacedKey.fromString(String.valueOf(k)), RAW, stored);
            });
        }
        return meta;
    }

    private static final org.bukkit.persistence.PersistentDataType<Object, Object> RAW = new org.bukkit.persistence.PersistentDataType<>() {
        public Class<Object> getPrimitiveType() { return Object.class; }
        public Object toPrimitive(Object complex, org.bukkit.persistence.PersistentDataAdapterContext context) { return complex; }
        public Object fromPrimitive(Object primitive, org.bukkit.persistence.PersistentDataAdapterContext context) { return primitive; }
    };

    @Override
    public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            copy.parts = parts.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Meta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && Objects.equals(itemModel, m.itemModel) && modelStrings.equals(m.modelStrings) && data.equals(m.data)
                && parts.equals(m.parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }
}
