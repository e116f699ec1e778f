// Stand-in for RP Engine: visual effects (content/<ns>/vfx/*.yml: name); playing one prints it for each who sees it.
package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import ai.resourcepack.engine.RPEnginePlugin;
import standin.Out;

public final class Vfx {
    private final RPEnginePlugin engine;

    public Vfx(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public Iterable<ContentId> ids() { return engine.definitions("vfx").keySet(); }

    public Optional<VfxInfo> info(ContentId id) {
        return engine.definition("vfx", id).map(d -> new VfxInfo(d.string("name").orElse(id.toString())));
    }

    /** Plays the effect at a place for those within 32 blocks. */
    public boolean play(ContentId id, Location at) {
        return play(id, at, null, null);
    }

    /** Plays the effect at a place for the options' audience (for the player alone without one; with no player, for
     *  those within 32 blocks). */
    public boolean play(ContentId id, Location at, Player player, VfxOptions options) {
        if (engine.definition("vfx", id).isEmpty()) return false;
        List<Player> who = options != null && options.audience() != null ? options.audience() : player != null ? List.of(player)
                : at.getWorld().getPlayers().stream().filter(p -> p.getLocation().distanceSquared(at) <= 32 * 32).toList();
        for (Player p : who) {
            Out.print(p.getName() + "> vfx: " + id + " at " + Out.where(at));
        }
        return true;
    }
}
