package ai.resourcepack.addons.cutscenes.util;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** Item helpers: reading an item's look and turning references into stacks. */
public final class Looks {

    private Looks() {}

    /** The item a stack stands for: its material plus its model handles. */
    public static SceneWire.ItemLook of(ItemStack stack) {
        // A null stack or any air type yields null rather than an empty look, so callers must
        // check for null before using the result.
        if (stack == null || stack.getType().isAir()) return null;
        SceneWire.ItemLook look = new SceneWire.ItemLook();
        look.material = stack.getType().getKey().toString();
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // Servers whose API lacks the item model methods throw NoSuchMethodError here; the
            // look then keeps only its material.
            try {
                if (meta.hasItemModel() && meta.getItemModel() != null)
                    look.itemModel = meta.getItemModel().toString();
            } catch (NoSuchMethodError ignored) {}
            try {
                // Older APIs lack the custom model data component. The strings are copied into a
                // new list, and an empty list is left as null.
                List<String> strings = meta.getCustomModelDataComponent().getStrings();
                if (strings != null && !strings.isEmpty())
                    look.strings = new ArrayList<>(strings);
            } catch (NoSuchMethodError ignored) {}
        }
        return look;
    }

    /** Resolve a reference: a namespaced content id (other than minecraft:)
     *  is tried first, then a vanilla material, then a content id again. */
    public static Optional<ItemStack> stack(RPEnginePlugin engine, String ref) {
        if (ref == null || ref.isBlank()) return Optional.empty();
        String id = ref.trim();
        // A minecraft: id skips the content lookup and goes straight to the material match. A
        // namespaced id the engine cannot create falls through to that match too.
        if (id.contains(":") && !id.startsWith("minecraft:")) {
            Optional<ContentId> content = ContentId.parse(id);
            if (content.isPresent()) {
                Optional<ItemStack> made = engine.items().create(content.get());
                if (made.isPresent()) return made;
            }
        }
        Material material = Material.matchMaterial(id.toLowerCase(Locale.ROOT));
        if (material != null && material.isItem() && !material.isAir())
            return Optional.of(new ItemStack(material));
        // This is the last try for references that are neither a created content item nor a usable
        // item material. The result is empty when this fails as well.
        return ContentId.parse(id).flatMap(c -> engine.items().create(c));
    }

    /** A paper item whose custom model data strings hold the given string;
     *  plain paper when the server lacks that component. */
    public static ItemStack carrier(String string) {
        ItemStack paper = new ItemStack(Material.PAPER);
        ItemMeta meta = paper.getItemMeta();
        if (meta != null) {
            try {
                CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
                cmd.setStrings(List.of(string));
                meta.setCustomModelDataComponent(cmd);
                // Bukkit hands out a copy of the meta, so the change only lands once the meta is
                // set back on the stack.
                paper.setItemMeta(meta);
            } catch (NoSuchMethodError ignored) {}
        }
        return paper;
    }

    /** The id lowercased and parsed as a namespaced key; null stays null. */
    public static NamespacedKey key(String id) {
        // NamespacedKey.fromString returns null for text it cannot parse, so a non-null id can
        // still yield null.
        return id == null ? null : NamespacedKey.fromString(id.toLowerCase(Locale.ROOT));
    }
}
