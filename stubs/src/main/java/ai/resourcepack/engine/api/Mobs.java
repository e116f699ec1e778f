// Stand-in for RP Engine: the mob definitions (content/<ns>/mobs/*.yml).
package ai.resourcepack.engine.api;

import java.util.Optional;

import ai.resourcepack.engine.RPEnginePlugin;

/**
 * Lists mob definitions and wraps one in EntityInfo.
 */
public final class Mobs {
    private final RPEnginePlugin engine;

    public Mobs(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public Iterable<ContentId> ids() { return engine.definitions("mobs").keySet(); }

    public Optional<EntityInfo> info(ContentId id) { return engine.definition("mobs", id).map(EntityInfo::new); }
}
