package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.content.Content;
import ai.resourcepack.addons.paintball.team.Paint;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

/** Everything that happens to the eye and the ear. */
final class Fx {

    private final Content content;

    Fx(Content content) { this.content = content; }

    /**
     * The result is uniform in pitch ± by: 1.0 and 0.06 give 0.94 to 1.06.
     */
    private static float wobble(float pitch, float by) {
        return pitch + (ThreadLocalRandom.current().nextFloat() * 2 - 1) * by;
    }

    /* ---------------------------------------------------------------- shooting */

    void shot(Location at) { content.sound(at, "shot", 0.9f, wobble(1.0f, 0.06f), Sound.ENTITY_CHICKEN_EGG); }

    void empty(Player p) { content.sound(p, "empty", 0.8f, 1.0f, Sound.BLOCK_DISPENSER_FAIL); }

    /** The start of a reload. */
    void reloadStart(Player p) { content.sound(p.getLocation(), "reload", 0.8f, 1.0f, Sound.ITEM_CROSSBOW_LOADING_MIDDLE); }

    /** The rifle comes up to the eye, or goes down. */
    void aim(Player p, boolean up) {
        p.playSound(p.getLocation(), up ? Sound.ITEM_SPYGLASS_USE : Sound.ITEM_SPYGLASS_STOP_USING,
                0.6f, up ? 1.3f : 1.1f);
    }

    void reloadDone(Player p) {
        p.playSound(p.getLocation(), Sound.ITEM_CROSSBOW_LOADING_END, 0.7f, 1.4f);
    }

    /* ------------------------------------------------------------ the paint */

    /** A blot in the ball's paint, and a pop — bigger and louder for a burst. */
    void splat(Location at, Paint paint, boolean big) {
        Color c = paint.bukkitColor();
        // A burst spawns 40 dust specks spread 0.6 blocks at size 1.6. A normal hit spawns 12
        // spread 0.12 at size 1.1.
        at.getWorld().spawnParticle(Particle.DUST, at, big ? 40 : 12,
                big ? 0.6 : 0.12, big ? 0.6 : 0.12, big ? 0.6 : 0.12, 0, new Particle.DustOptions(c, big ? 1.6f : 1.1f));
        ItemStack ball = content.item("ball_" + paint.id());
        // These are bits of the ball item itself. The last number before it is their speed, faster
        // for a burst.
        at.getWorld().spawnParticle(Particle.ITEM, at, big ? 30 : 6, 0.05, 0.05, 0.05,
                big ? 0.35 : 0.12, ball);
        content.sound(at, big ? "burst" : "splat", big ? 1.2f : 0.55f, wobble(1.0f, 0.12f),
                Sound.ENTITY_SLIME_SQUISH_SMALL);
    }

    /** A speck of paint along a ball's path. */
    void trail(Location at, Paint paint) {
        at.getWorld().spawnParticle(Particle.DUST, at, 1, 0, 0, 0, 0,
                new Particle.DustOptions(paint.bukkitColor(), 0.6f));
    }

    /** A small splash. */
    void splash(Location at) {
        at.getWorld().spawnParticle(Particle.SPLASH, at, 8, 0.1, 0.05, 0.1, 0);
    }

    /* ------------------------------------------------------------ the body */

    /** The victim hears the splat. */
    void splatted(Player victim) {
        if (victim == null) return;
        content.sound(victim, "splat", 1.0f, 0.8f, Sound.ENTITY_SLIME_SQUISH);
    }

    /** You painted someone — the shooter hears it. */
    void hitConfirm(Player shooter) {
        if (shooter == null) return;
        content.sound(shooter, "hit", 0.9f, 1.0f, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
    }

    /** The hurt sound, to the victim. */
    void knockedOut(Player victim) {
        if (victim == null) return;
        victim.playSound(victim.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 0.8f);
    }

    /** Back in the game. */
    void respawned(Player p) {
        p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.6f);
        p.getWorld().spawnParticle(Particle.END_ROD, p.getLocation().add(0, 1, 0), 14, 0.3, 0.6, 0.3, 0.02);
    }

    /** A whistle. */
    void whistle(Player p) {
        content.sound(p, "whistle", 1.0f, 1.0f, Sound.BLOCK_NOTE_BLOCK_FLUTE);
    }

    /* -------------------------------------------------------------- the round */

    void tick(Player p, int secondsLeft) {
        // The pitch is higher for the last three seconds.
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.8f, secondsLeft <= 3 ? 1.6f : 1.2f);
    }

    /** The time warning — the pitch rises as the last seconds fall. */
    void timeWarning(Player p, int secondsLeft) {
        // At five seconds or fewer, the pitch climbs 0.15 a second, from 1.25 at five to 2.0 at
        // zero. Six to ten seconds hold at 1.2, and anything above is 0.9.
        float pitch = secondsLeft <= 5 ? 2.0f - secondsLeft * 0.15f : secondsLeft <= 10 ? 1.2f : 0.9f;
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.9f, pitch);
    }

    /* ------------------------------------------------------------- the lines */

    /** Outline {@code centre}'s safe area (radius or half-side) on the ground in {@code paint}'s colour, shown only to {@code p}. */
    void safeZone(Player p, Location centre, double r, boolean square, Paint paint) {
        // With no paint, the outline is drawn white.
        Particle.DustOptions dust = new Particle.DustOptions(
                paint == null ? Color.WHITE : paint.bukkitColor(), 1.0f);
        // The outline is lifted 0.15 so the specks sit above the ground, not in it.
        double y = centre.getY() + 0.15;
        // This gives about one speck per block of outline: perimeter 8r for a square or 2πr for a
        // circle, never under 12. With r = 5, that is 40 square or 31 round.
        int points = Math.max(12, (int) Math.round(r * (square ? 8 : Math.PI * 2)));
        for (int i = 0; i < points; i++) {
            double x, z;
            if (square) {
                // walk the perimeter, corner to corner
                double t = (double) i * 8 / points;
                int side = (int) (t / 2);
                double along = (t % 2) - 1;
                x = side == 0 ? along * r : side == 1 ? r : side == 2 ? -along * r : -r;
                z = side == 0 ? -r : side == 1 ? along * r : side == 2 ? r : -along * r;
            } else {
                double a = i * 2 * Math.PI / points;
                x = Math.cos(a) * r;
                z = Math.sin(a) * r;
            }
            // This uses the player's own spawnParticle, so only p sees the outline.
            p.spawnParticle(Particle.DUST, centre.getX() + x, y, centre.getZ() + z,
                    1, 0, 0, 0, 0, dust);
        }
    }

    /** A twinkle where a protected hit stopped. */
    void protectedHit(Location at) {
        at.getWorld().spawnParticle(Particle.ENCHANTED_HIT, at, 6, 0.1, 0.1, 0.1, 0.1);
    }

    /* ------------------------------------------------------------- the score */

    void fanfare(Player p, boolean won) {
        if (won) p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.0f);
        else p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 0.8f);
    }

    /** A firework in the paint's colour and white. */
    void firework(Location at, Paint paint) {
        // The effect is set in the spawn callback so the firework has it from its first tick.
        at.getWorld().spawn(at, Firework.class, f -> {
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(paint.bukkitColor(), Color.WHITE).withFade(paint.bukkitColor()).trail(true).build());
            // Power 1 gives a short flight.
            meta.setPower(1);
            f.setFireworkMeta(meta);
        });
    }
}
