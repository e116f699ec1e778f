package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.stats.StatLine;
import ai.resourcepack.addons.paintball.team.Paint;
import ai.resourcepack.addons.paintball.team.Team;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * One entry on a game's roster, a person or a bot: their side, paint and the state of the
 * current match.
 */
public final class GamePlayer {

    final UUID id;
    final String name;
    /** Set only for bots. */
    Bot bot;

    // -- side and colour, kept from match to match --
    Team team;
    /** The side asked for, null for whichever is smaller. */
    Team pick;
    long pickedAt;
    Paint paint;
    Paint colourPick;
    Paint markerColour;
    Paint lobbyPaint;
    boolean practising;
    int practiceKills;

    // -- this match --
    boolean alive;
    boolean left;
    boolean aiming;
    long respawnAt;
    long protectedUntil;
    long nextShot;
    long aimChangedAt;
    long grenadeReadyAt;
    long splattedAt;
    long lastKillAt;
    long hitUntil;
    int ammo;
    int reloading;
    int minesLeft;
    int splat;
    Location safeZone;
    Location lastInside;
    Location fellAt;
    String splattedBy;
    String lastKill;
    Paint splattedByPaint;
    Paint lastKillPaint;
    StatLine stats = new StatLine();

    public GamePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    boolean isBot() {
        return bot != null;
    }

    /** The online player, null for bots and for anyone offline. */
    Player player() {
        return bot != null ? null : Bukkit.getPlayer(id);
    }

    /** What stands on the field: the player, or the bot's figure. */
    LivingEntity body() {
        return bot != null ? bot.figure() : player();
    }

    /** Clears the state of a match; side, paint, picks and colours stay. */
    void reset() {
        stats = new StatLine();
        alive = false;
        aiming = false;
        respawnAt = 0;
        protectedUntil = 0;
        nextShot = 0;
        aimChangedAt = 0;
        grenadeReadyAt = 0;
        splattedAt = 0;
        lastKillAt = 0;
        hitUntil = 0;
        ammo = 0;
        reloading = 0;
        minesLeft = 0;
        splat = 0;
        safeZone = null;
        lastInside = null;
        fellAt = null;
        splattedBy = null;
        lastKill = null;
        splattedByPaint = null;
        lastKillPaint = null;
    }

    /** Roster order, highest first: captures, then kills, then fewer deaths. */
    long rank() {
        return stats.captures * 1_000_000L + stats.kills * 1_000L - stats.deaths;
    }

    public String name() { return name; }

    public Team team() { return team; }

    public Paint paint() { return paint; }

    public StatLine stats() { return stats; }
}
