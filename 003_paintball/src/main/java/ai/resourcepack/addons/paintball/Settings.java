/*
 * Reads match, marker, grenade, paint, team, HUD and UI values from a FileConfiguration once, in
 * the constructor, into final fields. Second-based keys become ticks at 20 per second, and most
 * values are raised to a floor rather than rejected.
 */
package ai.resourcepack.addons.paintball;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Values read from config.yml, with defaults and lower bounds applied.
 */
public final class Settings {

    // match
    public final int matchSeconds;
    public final int killLimit;
    public final int freezeSeconds;
    public final int respawnTicks;
    public final int protectionTicks;
    public final int grenadeCooldownTicks;
    public final int endSeconds;

    // marker
    public final int fireIntervalTicks;
    public final int hopper;
    public final int reloadTicks;
    public final double speed;
    public final double gravity;
    public final double drag;
    public final double spread;
    public final double movingSpread;
    public final double aimSpread;
    public final double aimSlowdown;
    public final double range;
    public final int lifetimeTicks;

    // grenade
    public final int fuseTicks;
    public final double throwSpeed;
    public final double grenadeRadius;

    // paint
    public final int maxDecals;

    // teams
    public final Skin redSkin;
    public final Skin blueSkin;

    // hud
    public final int feedTicks;
    public final int killBannerTicks;
    public final int hitMarkerTicks;

    // ui
    public final String hudId;
    public final String scoreboardId;

    public Settings(FileConfiguration c) {
        // Math.max raises a low value to its floor instead of refusing it: a match-seconds of 5
        // becomes 20, and a negative kill-limit becomes 0.
        matchSeconds = Math.max(20, c.getInt("match-seconds", 180));
        killLimit = Math.max(0, c.getInt("kill-limit", 0));
        freezeSeconds = Math.max(1, c.getInt("freeze-seconds", 3));
        // Seconds become ticks by multiplying by 20 and rounding: respawn-seconds 3.0 gives 60
        // ticks, and the 0.5 floor gives 10 ticks. A spawn protection of 1.5 seconds gives 30
        // ticks.
        respawnTicks = (int) Math.round(Math.max(0.5, c.getDouble("respawn-seconds", 3.0)) * 20);
        protectionTicks = (int) Math.round(Math.max(0.0, c.getDouble("spawn-protection-seconds", 1.5)) * 20);
        // The grenade cooldown is read in the match group, though its key sits under grenade; the
        // default 15.0 seconds gives 300 ticks.
        grenadeCooldownTicks = (int) Math.round(Math.max(0.0, c.getDouble("grenade.cooldown-seconds", 15.0)) * 20);
        endSeconds = Math.max(3, c.getInt("end-seconds", 12));

        fireIntervalTicks = Math.max(1, c.getInt("marker.fire-interval-ticks", 3));
        hopper = Math.max(1, c.getInt("marker.hopper", 40));
        // The default 1.6 seconds gives 32 ticks; the 0.2 floor gives 4.
        reloadTicks = (int) Math.round(Math.max(0.2, c.getDouble("marker.reload-seconds", 1.6)) * 20);
        // Speed, gravity, drag and both movement spreads are taken as written, with no bound
        // applied, so a negative or zero value passes through.
        speed = c.getDouble("marker.speed", 2.4);
        gravity = c.getDouble("marker.gravity", 0.022);
        drag = c.getDouble("marker.drag", 0.992);
        spread = c.getDouble("marker.spread-degrees", 0.7);
        movingSpread = c.getDouble("marker.moving-spread-degrees", 2.4);
        aimSpread = Math.max(0.0, c.getDouble("marker.aim-spread-degrees", 0.0));
        // Clamped on both sides into 0 to 0.9: 1.2 becomes 0.9 and -0.1 becomes 0.
        aimSlowdown = Math.max(0.0, Math.min(0.9, c.getDouble("marker.aim-slowdown", 0.55)));
        range = Math.max(8.0, c.getDouble("marker.range", 96.0));
        lifetimeTicks = Math.max(5, c.getInt("marker.lifetime-ticks", 60));

        fuseTicks = Math.max(5, c.getInt("grenade.fuse-ticks", 30));
        // Throw speed and blast radius are also unbounded.
        throwSpeed = c.getDouble("grenade.throw-speed", 1.1);
        grenadeRadius = c.getDouble("grenade.radius", 3.5);

        maxDecals = Math.max(50, c.getInt("paint.max-decals", 1500));

        // Each team's marker skin is parsed from a name, ember for red and tide for blue when the
        // key is absent.
        redSkin = Skin.parse(c.getString("teams.red.marker", "ember"));
        blueSkin = Skin.parse(c.getString("teams.blue.marker", "tide"));

        // The default 8.0 seconds gives 160 ticks, and the kill banner's 2.5 seconds gives 50.
        feedTicks = (int) Math.round(Math.max(1.0, c.getDouble("hud.kill-feed-seconds", 8.0)) * 20);
        killBannerTicks = (int) Math.round(Math.max(0.0, c.getDouble("hud.kill-banner-seconds", 2.5)) * 20);
        // Unlike the other HUD timings, the hit marker is read directly in ticks.
        hitMarkerTicks = Math.max(0, c.getInt("hud.hit-marker-ticks", 6));

        // trim drops surrounding spaces from the configured id.
        hudId = c.getString("ui.hud", "paintball:hud").trim();
        scoreboardId = c.getString("ui.scoreboard", "paintball:scoreboard").trim();
    }
}
