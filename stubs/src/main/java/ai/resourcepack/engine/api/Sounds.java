// Stand-in for RP Engine: sounds (content/<ns>/sounds/*.yml: event, length).
package ai.resourcepack.engine.api;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import standin.Out;

import ai.resourcepack.engine.RPEnginePlugin;

public final class Sounds {
    private final RPEnginePlugin engine;

    public Sounds(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public Iterable<ContentId> ids() { return engine.definitions("sounds").keySet(); }

    public Optional<SoundInfo> info(ContentId id) {
        return engine.definition("sounds", id).map(d -> new SoundInfo(d.string("event").orElse(id.toString()), d.decimal("length").orElse(0.0)));
    }

    /** Plays a sound at a place for those within 16 blocks (times the volume); false when there is no such sound. */
    public boolean playAt(Location at, ContentId id, float volume, float pitch) {
        if (engine.definition("sounds", id).isEmpty()) return false;
        for (Player p : at.getWorld().hearers(at, volume)) play(p, id, volume, pitch);
        return true;
    }

    /** Plays a sound to one player; false when there is no such sound. */
    public boolean play(Player player, ContentId id, float volume, float pitch) {
        if (engine.definition("sounds", id).isEmpty()) return false;
        Out.print(player.getName() + "> sound: " + id);
        return true;
    }

    /** By the id as written; empty when it names no sound. */
    public Optional<SoundInfo> info(String id) {
        return ContentId.parse(id).flatMap(this::info);
    }
}
