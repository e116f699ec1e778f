package ai.resourcepack.addons.paintball.game;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * The per-player brain, alive only while the player is a bot.
 *
 * <p>A bot's whole world is its entity: move it, point it, fire at what the figure can see.
 */
final class Bot {

    // ---------------------------------------------------------------- the figure

    /** The entity this brain stands behind, looked up by id each time it is needed. */
    UUID figure;

    /**
     * Returns null when there is no id, the entity is unloaded or gone, is not living, or is no
     * longer valid. Every caller has to handle null.
     */
    LivingEntity figure() {
        var e = figure == null ? null : Bukkit.getEntity(figure);
        return e instanceof LivingEntity living && living.isValid() ? living : null;
    }

    // ---------------------------------------------------------------- choices in flight

    /** The player being shot at, and since when we've had line of sight to them (reaction delay). */
    GamePlayer target;
    /**
     * Reset whenever the target changes, including to null. Keeping the same target keeps the
     * reaction time already waited.
     */
    long seenSince;

    /** The next time the bot re-scans the room instead of staring at its current target. */
    long nextLook;

    /** Shots left in the current burst, and when the next burst may start. */
    int burst;
    long burstAt;

    // ---------------------------------------------------------------- movement habits

    /** Strafing: the sign flips on a timer so the bot dodges side to side. */
    double strafe = 1;
    /**
     * The tick at which the strafe sign is drawn again.
     */
    long strafeUntil;

    /**
     * When its way is blocked or it is stuck, the bot walks sideways for a while, then forgets
     * the detour and walks at the goal again.
     */
    Vector detour;
    /**
     * Past this tick the detour is ignored, but it is not cleared.
     */
    long detourUntil;

    /** Stuck detection: where the bot last stood when checked, and when. */
    Location lastPos;
    /**
     * Tick of the last stuck check; checks come at least 20 ticks apart.
     */
    long lastPosAt;

    // ---------------------------------------------------------------- ctf

    /**
     * Attacker or defender, decided once when the bot is added. Attackers raid; defenders keep
     * near their own flag. About half the bots of a team attack.
     */
    boolean attacker;
}
