package ai.resourcepack.addons.paintball.game;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * While a knocked-out player waits to respawn, their camera rides along with whoever painted
 * them; when the killer is gone or down, it rests where the player fell.
 */
final class KillCam {

    private final Game game;
    /** The killer each waiting victim watches, by victim id. */
    private final Map<UUID, GamePlayer> watching = new HashMap<>();

    KillCam(Game game) {
        this.game = game;
    }

    void start(GamePlayer victim, Player vp, GamePlayer shooter) {
        watching.put(victim.id, shooter);
        tick(victim, vp);
    }

    /** Keeps the camera on the killer, or on the spot the victim fell. No-op when not started. */
    void tick(GamePlayer victim, Player vp) {
        if (!watching.containsKey(victim.id) || vp.getGameMode() != GameMode.SPECTATOR) return;
        GamePlayer killer = watching.get(victim.id);
        LivingEntity body = killer == null || killer.left || !killer.alive ? null : killer.body();
        if (body != null && body.isValid()) {
            if (vp.getSpectatorTarget() != body) vp.setSpectatorTarget(body);
            return;
        }
        // The killer is gone or down: the camera goes back to where the player fell, once.
        watching.remove(victim.id);
        if (vp.getSpectatorTarget() != null) vp.setSpectatorTarget(null);
        if (victim.fellAt != null) Nametags.teleport(vp, victim.fellAt);
    }

    void stop(GamePlayer victim, Player vp) {
        watching.remove(victim.id);
    }
}
