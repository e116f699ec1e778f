// Stand-in for RP Engine: music tracks (content/<ns>/music/*.yml) played to one player; printed.
package ai.resourcepack.engine.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import ai.resourcepack.engine.RPEnginePlugin;
import standin.Out;

/**
 * Keeps one track id per player and only prints play and stop; an undefined id returns false.
 */
public final class Music {
    private final RPEnginePlugin engine;
    private final Map<UUID, ContentId> playing = new HashMap<>();

    public Music(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public Iterable<ContentId> ids() { return engine.definitions("music").keySet(); }

    public boolean play(Player player, ContentId id) {
        if (engine.definition("music", id).isEmpty()) return false;
        playing.put(player.getUniqueId(), id);
        Out.print(player.getName() + "> music: " + id);
        return true;
    }

    public void stop(Player player) {
        if (playing.remove(player.getUniqueId()) != null) Out.print(player.getName() + "> music: stopped");
    }
}
