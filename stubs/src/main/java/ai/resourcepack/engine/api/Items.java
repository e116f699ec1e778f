// Stand-in for RP Engine: the engine's custom items, made from the item definitions (material, name).
package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import ai.resourcepack.engine.RPEnginePlugin;

public final class Items {
    /** Where an engine item carries its content id. */
    public static final NamespacedKey ID = new NamespacedKey("rpengine", "item");
    private final RPEnginePlugin engine;

    public Items(RPEnginePlugin engine) {
        this.engine = engine;
    }

    /** Every item id the registry holds. */
    public List<ContentId> ids() {
        return List.copyOf(engine.definitions("items").keySet());
    }

    /** A new stack of the item; empty when there is no such definition. */
    public Optional<ItemStack> create(ContentId id) {
        return engine.definition("items", id).map(def -> {
            Material type = def.string("material").map(Material::matchMaterial).orElse(null);
            ItemStack stack = new ItemStack(type == null ? Material.PAPER : type);
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(def.string("name").orElse(id.toString()));
            meta.getPersistentDataContainer().set(ID, PersistentDataType.STRING, id.toString());
            stack.setItemMeta(meta);
            return stack;
        });
    }

    public boolean is(ItemStack stack, ContentId id) {
        return idOf(stack).filter(id::equals).isPresent();
    }

    /** Which engine item a stack is; empty for anything else. */
    public Optional<ContentId> idOf(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return Optional.empty();
        return ContentId.parse(stack.getItemMeta().getPersistentDataContainer().get(ID, PersistentDataType.STRING));
    }

    public Optional<ItemInfo> info(ContentId id) {
        return engine.definition("items", id).map(def -> new ItemInfo(def.string("name")));
    }
}
