// Stand-in for RP Engine: a 3D shader object in the world (drawn by the client's shaders), backed by an item
// display that holds its id and state. What a player would see change (placed, state, removed) is printed.
package ai.resourcepack.engine.api;

import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;

import ai.resourcepack.engine.RPEnginePlugin;
import standin.Out;

public final class ShaderObject {
    static final NamespacedKey ID = NamespacedKey.fromString("rpengine:shader_object");
    static final NamespacedKey STATE = NamespacedKey.fromString("rpengine:shader_state");

    private final RPEnginePlugin engine;
    private final ItemDisplay entity;

    ShaderObject(RPEnginePlugin engine, ItemDisplay entity) {
        this.engine = engine;
        this.entity = entity;
    }

    public ItemDisplay entity() { return entity; }

    public ContentId id() {
        return ContentId.parse(entity.getPersistentDataContainer().get(ID, PersistentDataType.STRING)).orElseThrow();
    }

    public boolean isValid() { return entity.isValid(); }

    /** Plays one of the states its definition lists. */
    public void state(String state) {
        Optional<DefinitionNode> def = engine.definition("shaders", id());
        if (def.isPresent() && !def.get().strings("states").contains(state)) {
            engine.getLogger().warning(id() + " has no state " + state);
            return;
        }
        entity.getPersistentDataContainer().set(STATE, PersistentDataType.STRING, state);
        show(state);
    }

    /** Turns the object to a yaw, pitch and roll (degrees) over a number of ticks. */
    public void turnTo(float yaw, float pitch, float roll, int ticks, Easing easing) {
        Transformation t = entity.getTransformation();
        Quaternionf turn = new Quaternionf().rotateY((float) Math.toRadians(-yaw)).rotateX((float) Math.toRadians(pitch))
                .rotateZ((float) Math.toRadians(roll));
        entity.setInterpolationDuration(ticks);
        entity.setTransformation(new Transformation(t.getTranslation(), turn, t.getScale(), t.getRightRotation()));
    }

    /** Ends a running turn where it is headed. */
    public void settle() {
        entity.setInterpolationDuration(0);
    }

    public void remove() {
        if (!entity.isValid()) return;
        show("removed");
        entity.remove();
    }

    void show(String what) {
        Out.print("engine> " + id() + " #" + entity.getEntityId() + " at " + Out.where(entity.getLocation()) + ": " + what);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShaderObject s && s.entity == entity;
    }

    @Override
    public int hashCode() { return entity.hashCode(); }
}
