// Stand-in for RP Engine: what a mob definition says (name, model or carrier item, scale, turn, state animations).
package ai.resourcepack.engine.api;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class EntityInfo {
    private final DefinitionNode definition;

    public EntityInfo(DefinitionNode definition) {
        this.definition = definition;
    }

    public Optional<String> name() { return definition.string("name"); }
    public Optional<ContentId> model() { return definition.string("model").flatMap(ContentId::parse); }
    /** The string on a plain carrier item the pack draws, when there is no model. */
    public Optional<String> carrier() { return definition.string("carrier"); }
    public float scale() { return definition.decimal("scale").orElse(1.0).floatValue(); }
    /** Degrees added to the yaw the mob is placed with. */
    public float turn() { return definition.decimal("turn").orElse(0.0).floatValue(); }

    public Map<MobState, String> animations() {
        Map<MobState, String> out = new EnumMap<>(MobState.class);
        definition.node("animations").ifPresent(n -> {
            for (MobState s : MobState.values()) n.string(s.name().toLowerCase(Locale.ROOT)).ifPresent(a -> out.put(s, a));
        });
        return out;
    }
}
