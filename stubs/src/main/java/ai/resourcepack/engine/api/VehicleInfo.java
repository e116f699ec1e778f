// Stand-in for RP Engine: what a vehicle definition says (weight, hitbox, parts, addon sections).
package ai.resourcepack.engine.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.util.Vector;

public final class VehicleInfo {
    private final ContentId id;
    private final DefinitionNode definition;

    public VehicleInfo(ContentId id, DefinitionNode definition) {
        this.id = id;
        this.definition = definition;
    }

    public ContentId id() { return id; }
    public double weight() { return definition.decimal("weight").orElse(1.0); }
    /** A motor's pull under full throttle, blocks/s² (0: it has none, and only pushes move it). */
    public double power() { return definition.decimal("power").orElse(0.0); }

    public VehicleHitbox hitbox() {
        DefinitionNode box = definition.node("hitbox").orElse(DefinitionNode.empty());
        return new VehicleHitbox(box.decimal("length").orElse(1.0), box.decimal("width").orElse(1.0), box.decimal("height").orElse(1.0));
    }

    /** The section an addon keeps under {@code addons.<id>}. */
    public Optional<DefinitionNode> addon(String addon) {
        return definition.node("addons").flatMap(n -> n.node(addon));
    }

    /** Bone name to its local offset, from {@code parts: {bone: [x, y, z]}}. */
    public Map<String, Vector> parts() {
        Map<String, Vector> out = new LinkedHashMap<>();
        if (definition.raw("parts") instanceof Map<?, ?> parts) {
            parts.forEach((bone, at) -> {
                List<?> xyz = at instanceof List<?> l ? l : List.of(0, 0, 0);
                out.put(String.valueOf(bone), new Vector(num(xyz, 0), num(xyz, 1), num(xyz, 2)));
            });
        }
        return out;
    }

    private static double num(List<?> xyz, int i) {
        return i < xyz.size() && xyz.get(i) instanceof Number n ? n.doubleValue() : 0.0;
    }

    public Optional<String> name() { return definition.string("name"); }
    public Optional<ContentId> model() { return definition.string("model").flatMap(ContentId::parse); }
    /** The string on a plain carrier item the pack draws, when there is no model. */
    public Optional<String> carrier() { return definition.string("carrier"); }
    public double scale() { return definition.decimal("scale").orElse(1.0); }

    /** Vehicle state to animation, from {@code animations: {moving: name}}. */
    public Map<VehicleState, String> animations() {
        Map<VehicleState, String> out = new java.util.EnumMap<>(VehicleState.class);
        definition.node("animations").ifPresent(n -> {
            for (VehicleState s : VehicleState.values()) n.string(s.name().toLowerCase(java.util.Locale.ROOT)).ifPresent(a -> out.put(s, a));
        });
        return out;
    }

    /** The seats, from {@code seats: [[x, y, z], ...]}. */
    public List<VehicleSeat> seats() {
        List<VehicleSeat> out = new java.util.ArrayList<>();
        if (definition.raw("seats") instanceof List<?> seats) {
            for (Object seat : seats) if (seat instanceof List<?> xyz) out.add(new VehicleSeat(num(xyz, 0), num(xyz, 1), num(xyz, 2)));
        }
        return out;
    }
}
