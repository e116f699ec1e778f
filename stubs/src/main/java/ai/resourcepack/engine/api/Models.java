// Stand-in for RP Engine: models (content/<ns>/models/*.yml: animations {name: {length, loop}}) bound to item displays; what they do is printed.
package ai.resourcepack.engine.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import ai.resourcepack.engine.RPEnginePlugin;
import standin.Out;

/**
 * Reads model definitions and draws a model by giving an item display a paper item whose item
 * model is the rig id, recording the display in a map that animate and unbind check before
 * printing. Move only teleports and ignores ticks; stopAnimating and seek do nothing. Animation
 * names, length and loop come from the definition's animations node.
 */
public final class Models {
    private final RPEnginePlugin engine;
    private final Map<ItemDisplay, ContentId> bound = new HashMap<>();

    public Models(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public Iterable<String> ids() {
        return engine.definitions("models").keySet().stream().map(ContentId::toString).toList();
    }

    private Optional<DefinitionNode> model(String rig) {
        return ContentId.parse(rig).flatMap(id -> engine.definition("models", id));
    }

    /** The item that shows a model: paper with the model as its item model. */
    public Optional<ItemStack> itemFor(String rig, ItemOptions options) {
        if (model(rig).isEmpty()) return Optional.empty();
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setItemModel(NamespacedKey.fromString(rig));
        item.setItemMeta(meta);
        return Optional.of(item);
    }

    /** Draws the model on the display for the audience (null: everyone); false when there is no such model. */
    public boolean bind(ItemDisplay display, ContentId id, float scale, List<Player> audience) {
        Optional<ItemStack> item = itemFor(id.toString(), ItemOptions.defaults());
        if (item.isEmpty()) return false;
        display.setItemStack(item.get());
        bound.put(display, id);
        Out.print("engine> model " + id + " drawn at " + Out.where(display.getLocation()) + " (scale " + scale + ")");
        return true;
    }

    public void move(ItemDisplay display, Location to, int ticks) {
        display.teleport(to);
    }

    public void animate(ItemDisplay display, String animation) {
        ContentId id = bound.get(display);
        if (id != null) Out.print("engine> model " + id + " plays " + animation);
    }

    public void stopAnimating(ItemDisplay display) { }
    public void seek(ItemDisplay display, double seconds) { }

    public void unbind(ItemDisplay display) {
        ContentId id = bound.remove(display);
        if (id != null) Out.print("engine> model " + id + " removed");
    }

    public List<String> animationsOf(String rig) {
        return model(rig).flatMap(m -> m.node("animations")).map(n -> new ArrayList<>(n.keys())).orElseGet(ArrayList::new);
    }

    public OptionalDouble animationLength(String rig, String name) {
        Optional<Double> length = animation(rig, name).flatMap(a -> a.decimal("length"));
        return length.isPresent() ? OptionalDouble.of(length.get()) : OptionalDouble.empty();
    }

    public boolean animationLoops(String rig, String name) {
        return animation(rig, name).flatMap(a -> a.bool("loop")).orElse(false);
    }

    private Optional<DefinitionNode> animation(String rig, String name) {
        return model(rig).flatMap(m -> m.node("animations")).flatMap(n -> n.node(name));
    }
}
