// Stand-in for RP Engine: screen transitions (content/<ns>/transitions/*.yml: name, in, hold, out); shown and timed.
package ai.resourcepack.engine.api;

import java.util.Optional;

import org.bukkit.entity.Player;

import ai.resourcepack.engine.RPEnginePlugin;
import standin.Out;

public final class Transitions {
    private final RPEnginePlugin engine;

    public Transitions(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public Iterable<ContentId> ids() { return engine.definitions("transitions").keySet(); }

    public Optional<TransitionInfo> info(ContentId id) {
        return engine.definition("transitions", id).map(d -> new TransitionInfo(d.string("name").orElse(id.toString()),
                d.decimal("in").orElse(10.0).intValue(), d.decimal("hold").orElse(10.0).intValue(), d.decimal("out").orElse(10.0).intValue()));
    }

    /** Covers the player's screen, holds, uncovers it, then runs done. */
    public void play(Player player, ContentId id, int holdTicks, Runnable done) {
        Optional<TransitionInfo> info = info(id);
        if (info.isEmpty()) return;
        Out.print(player.getName() + "> transition: " + info.get().name());
        engine.getServer().getScheduler().runTaskLater(engine, done, info.get().inTicks() + holdTicks + info.get().outTicks());
    }
}
