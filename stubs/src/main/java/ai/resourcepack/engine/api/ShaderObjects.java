// Stand-in for RP Engine: places the shader objects its "shaders" definitions describe and finds the loaded ones.
package ai.resourcepack.engine.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

import ai.resourcepack.engine.RPEnginePlugin;

public final class ShaderObjects {
    private final RPEnginePlugin engine;

    public ShaderObjects(RPEnginePlugin engine) {
        this.engine = engine;
    }

    /** The client draws shader objects from Minecraft 1.21.4 on. */
    public boolean supported() {
        String[] v = Bukkit.getBukkitVersion().split("-")[0].split("\\.");
        int minor = v.length > 1 ? Integer.parseInt(v[1]) : 0, patch = v.length > 2 ? Integer.parseInt(v[2]) : 0;
        return Integer.parseInt(v[0]) > 1 || minor > 21 || minor == 21 && patch >= 4;
    }

    /** A new object of a defined kind, its size in blocks; empty when unsupported or not defined. */
    public Optional<ShaderObject> spawn(Location at, ContentId id, double size) {
        if (!supported() || engine.definition("shaders", id).isEmpty()) return Optional.empty();
        ItemDisplay display = at.getWorld().spawn(at, ItemDisplay.class, d -> {
            d.getPersistentDataContainer().set(ShaderObject.ID, PersistentDataType.STRING, id.toString());
            Transformation t = d.getTransformation();
            float s = (float) size;
            d.setTransformation(new Transformation(t.getTranslation(), t.getLeftRotation(), new Vector3f(s, s, s), t.getRightRotation()));
        });
        ShaderObject object = new ShaderObject(engine, display);
        object.show("placed");
        return Optional.of(object);
    }

    /** Every shader object in the loaded worlds. */
    public List<ShaderObject> loaded() {
        List<ShaderObject> out = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) for (Entity e : w.getEntities()) at(e).ifPresent(out::add);
        return out;
    }

    /** The shader object an entity is, if it is one. */
    public Optional<ShaderObject> at(Entity entity) {
        return entity instanceof ItemDisplay d && d.getPersistentDataContainer().has(ShaderObject.ID, PersistentDataType.STRING)
                ? Optional.of(new ShaderObject(engine, d)) : Optional.empty();
    }

    /** The loaded shader objects within a radius, nearest first. */
    public List<ShaderObject> near(Location at, double radius) {
        List<ShaderObject> out = new ArrayList<>();
        for (ShaderObject o : loaded()) {
            Location l = o.entity().getLocation();
            if (l.getWorld() == at.getWorld() && l.distanceSquared(at) <= radius * radius) out.add(o);
        }
        out.sort((a, b) -> Double.compare(a.entity().getLocation().distanceSquared(at), b.entity().getLocation().distanceSquared(at)));
        return out;
    }
}
