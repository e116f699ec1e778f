/*
 * Simulates marker shots and paint grenades as non-persistent item displays whose positions are
 * stepped once per tick in code rather than by the game's physics. trigger runs per player per
 * tick to gate firing and count down reloads. fire and fireFrom aim with launchTowards, which
 * flies a test ball through the same drag and gravity that tickBalls applies, then add random
 * spread with scatter before launch records a Ball. tick moves each ball and grenade, ray tracing
 * each step and passing hits to Game or its paint layer. The balls and grenades lists are the
 * shared state, and clear empties both.
 */
package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.content.Content;
import ai.resourcepack.addons.paintball.paint.PaintLayer;
import ai.resourcepack.addons.paintball.team.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The two throwables: the paintball and the paint grenade. Both are little item
 * displays moved along a simulated path each tick.
 */
final class Combat {

    private final Game game;
    private final Content content;
    private final Fx fx;

    /**
     * One paintball in flight: pos and vel are its simulated state, age counts ticks against the
     * lifetime limit, and display is only the visual, teleported to pos after each step.
     */
    private static final class Ball {
        final GamePlayer owner;
        final Paint paint;
        Vector pos, vel;
        int age;
        ItemDisplay display;

        Ball(GamePlayer owner, Paint paint, Vector pos, Vector vel) {
            this.owner = owner;
            this.paint = paint;
            this.pos = pos;
            this.vel = vel;
        }
    }

    /**
     * One thrown grenade: fuse counts down once per tick until it bursts, and spin accumulates to
     * rotate the display as it moves.
     */
    private static final class Grenade {
        final GamePlayer owner;
        final Paint paint;
        Vector pos, vel;
        int fuse;
        float spin;
        ItemDisplay display;

        Grenade(GamePlayer owner, Paint paint, Vector pos, Vector vel, int fuse) {
            this.owner = owner;
            this.paint = paint;
            this.pos = pos;
            this.vel = vel;
            this.fuse = fuse;
        }
    }

    /**
     * Both lists are walked over copies during ticks because entries are removed mid-loop.
     */
    private final List<Ball> balls = new ArrayList<>();
    private final List<Grenade> grenades = new ArrayList<>();

    Combat(Game game, Content content, Fx fx) {
        this.game = game;
        this.content = content;
        this.fx = fx;
    }

    /**
     * Settings are looked up through the game on each call rather than stored here.
     */
    private Settings s() {
        return game.settings();
    }

    /** Counts down a running reload; otherwise fires if the marker is raised and ready. */
    void trigger(GamePlayer gp, Player p, long now) {
        // While reloading, each call uses up one tick; the hopper refills on the call that reaches
        // zero, and that call fires nothing. With reloadTicks of 40, the 40th call after the
        // reload starts refills.
        if (gp.reloading > 0) {
            if (--gp.reloading == 0) {
                gp.ammo = s().hopper;
                fx.reloadDone(p);
            }
            return;
        }
        // A shot needs the hand raised while the item in use is the marker, so holding use fires
        // repeatedly at the interval.
        boolean held = p.isHandRaised() && Loadout.isMarker(content, p.getItemInUse());
        if (held && now >= gp.nextShot) {
            // Pulling the trigger on an empty hopper plays the empty cue and starts a reload
            // instead of shooting.
            if (gp.ammo <= 0) {
                fx.empty(p);
                reload(gp, p);
                return;
            }
            fire(gp, p);
            gp.ammo--;
            // Practice shots are fired and use ammo but are not counted in stats.
            if (!gp.practising) gp.stats.shots++;
            gp.nextShot = now + s().fireIntervalTicks;
            // Emptying the hopper with the last round starts the reload at once.
            if (gp.ammo == 0) reload(gp, p);
        }
    }

    void reload(GamePlayer gp, Player p) {
        // No-op while already reloading or with a full hopper; otherwise aiming is dropped before
        // the countdown starts.
        if (gp.reloading > 0 || gp.ammo>= s().hopper) return;
        game.aim(gp, p, false);
        gp.reloading = s().reloadTicks;
        fx.reloadStart(p);
    }

    /** Current cone spread in degrees for a player, without randomness. */
    double spreadDegrees(GamePlayer gp, Player p) {
        // Aiming returns aimSpread flat, ignoring movement and sneaking.
        if (gp.aiming) return s().aimSpread;
        double spread = s().spread;
        Vector v = p.getVelocity();
        // Moving means more than 0.09 horizontal velocity, being airborne, or sprinting. Sneaking
        // halves the total after the moving bonus: spread 2 and movingSpread 3 while moving and
        // sneaking give (2 + 3) * 0.5 = 2.5 degrees.
        boolean moving = Math.hypot(v.getX(), v.getZ()) > 0.09
                || !p.isOnGround()
                || p.isSprinting();
        if (moving) spread += s().movingSpread;
        if (p.isSneaking()) spread *= 0.5;
        return spread;
    }

    /** Aims at what the crosshair is on, then scatters within the spread cone. */
    private void fire(GamePlayer gp, Player p) {
        Location eye = p.getEyeLocation();
        // The crosshair point is compensated for drop by launchTowards before scatter adds spread,
        // so an unscattered shot lands where the crosshair is.
        Vector target = crosshairTarget(gp, eye);
        launch(gp, eye, scatter(launchTowards(eye.toVector(), target),
                Math.toRadians(spreadDegrees(gp, p))), gp.aiming);
    }

    /** Fires a ball from the given eye location towards a target, with the given spread. */
    void fireFrom(GamePlayer gp, Location eye, Vector target, double spreadDegrees) {
        Vector origin = eye.toVector();
        // A cloned eye is turned towards the target so launch places the muzzle offset relative to
        // that direction; shots from here always use the hip offset.
        Location looking = eye.clone();
        looking.setDirection(target.clone().subtract(origin));
        launch(gp, looking, scatter(launchTowards(origin, target),
                Math.toRadians(spreadDegrees)), false);
    }

    private void launch(GamePlayer gp, Location eye, Vector dir, boolean aiming) {
        game.leaveSafeZone(gp);
        Vector aim = eye.getDirection();
        Vector origin = eye.toVector();
        // right is the look vector crossed with up; looking straight up or down makes it near
        // zero, so the x axis is used instead.
        Vector right = aim.clone().crossProduct(new Vector(0, 1, 0));
        if (right.lengthSquared() < 1.0E-6) right = new Vector(1, 0, 0);
        right.normalize();
        // The muzzle offset only places the display; the simulated ball starts at the eye, so hit
        // detection runs from the eye line.
        Vector muzzle = eye.toVector().add(aim.clone().multiply(0.6))
                // our right
                .add(right.multiply(aiming ? 0.0 : 0.24))
                .add(new Vector(0, aiming ? -0.12 : -0.20, 0));

        // dir is the unit vector from scatter, so the starting velocity has length speed.
        Ball b = new Ball(gp, gp.paint, origin.clone(), dir.multiply(s().speed));
        World w = eye.getWorld();
        b.display = w.spawn(muzzle.toLocation(w), ItemDisplay.class, e -> {
            e.setPersistent(false);
            e.setItemStack(content.item("ball_" + gp.paint.id()));
            e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            // Lit from the inside, so a ball in the open dark still reads as itself.
            e.setBrightness(new Display.Brightness(15, 15));
            e.setGlowing(true);
            e.setGlowColorOverride(gp.paint.bukkitColor());
            // A one-tick teleport duration lets clients smooth the per-tick teleports in
            // tickBalls.
            e.setTeleportDuration(1);
            e.setViewRange(1.5f);
            e.addScoreboardTag("paintball");
        });
        balls.add(b);
        fx.shot(eye);
    }

    /** What the crosshair is on: the first block or entity that stops a ball. */
    private Vector crosshairTarget(GamePlayer gp, Location eye) {
        Vector look = eye.getDirection();
        // Uses the same stops filter and 0.12 ray size as the ball's own traces, so the target
        // matches what a ball would hit; with no hit the point is the full range along the look.
        RayTraceResult hit = eye.getWorld().rayTrace(eye, look, s().range,
                FluidCollisionMode.ALWAYS, true, 0.12, e -> stops(gp, e));
        return hit != null ? hit.getHitPosition()
                : eye.toVector().add(look.clone().multiply(s().range));
    }

    /**
     * The direction to fire from {@code origin} so a ball lands on {@code target}.
     *
     * <p>Simulates the flight through the same drag and gravity the ball uses and
     * shifts the aim point by the miss, a few times over.
     */
    Vector launchTowards(Vector origin, Vector target) {
        Vector line = target.clone().subtract(origin);
        double distance = line.length();
        // Under 0.5 blocks no compensation is done; a zero-length line returns +Z so callers never
        // get a zero vector.
        if (distance < 0.5) {
            return line.lengthSquared() < 1.0E-9 ? new Vector(0, 0, 1) : line.normalize();
        }
        Vector axis = line.clone().normalize();
        Vector aimAt = target.clone();
        Vector dir = axis.clone();
        // Each pass fires along aimAt, sees where the ball is after covering the distance along
        // the axis, and shifts aimAt by the miss. If the ball arrives 0.3 below the target, aimAt
        // rises by 0.3 for the next pass. Passing ends once the miss is under 0.01 blocks, or
        // after 6 passes, keeping the last direction.
        for (int i = 0; i < 6; i++) {
            dir = aimAt.clone().subtract(origin).normalize();
            Vector at = flyTo(origin, dir, axis, distance);
            // A null from flyTo means the ball runs out of lifetime first, so the straight line is
            // returned uncompensated.
            if (at == null) return axis; // target out of reach
            Vector miss = target.clone().subtract(at);
            if (miss.lengthSquared() < 1.0E-4) break;
            aimAt.add(miss);
        }
        return dir;
    }

    /** Where a ball fired along {@code dir} is, once it has travelled {@code distance}
     *  along {@code axis}; null if it never gets there. */
    private Vector flyTo(Vector origin, Vector dir, Vector axis, double distance) {
        Settings s = s();
        Vector pos = origin.clone();
        Vector vel = dir.clone().multiply(s.speed);
        // Steps exactly as tickBalls does (move by vel, then scale by drag and subtract gravity),
        // with progress measured by projecting onto the axis.
        for (int tick = 0; tick <= s.lifetimeTicks; tick++) {
            Vector next = pos.clone().add(vel);
            double before = pos.clone().subtract(origin).dot(axis);
            double after = next.clone().subtract(origin).dot(axis);
            if (after >= distance) {
                // Interpolates inside the step that crosses the distance: before 9 and after 11
                // for distance 10 give t = 0.5. A step with no forward progress uses t = 0.
                double t = (after - before) < 1.0E-9 ? 0.0
                        : (distance - before) / (after - before);
                return pos.add(vel.clone().multiply(t));
            }
            pos = next;
            vel.multiply(s.drag).subtract(new Vector(0, s.gravity, 0));
        }
        return null;
    }

    /** Jitters a direction within a cone of the given radians. */
    private static Vector scatter(Vector dir, double radians) {
        if (radians <= 0) return dir.clone().normalize();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Taking the square root spreads directions evenly across the cone's cross-section instead
        // of bunching them near the centre; around picks the direction of the offset.
        double angle = radians * Math.sqrt(r.nextDouble());
        double around = r.nextDouble() * Math.PI * 2;
        Vector d = dir.clone().normalize();
        // The helper axis is switched when d is nearly vertical so the cross products stay well
        // defined; u and w then form a basis perpendicular to d.
        Vector a = Math.abs(d.getY()) < 0.99 ? new Vector(0, 1, 0) : new Vector(1, 0, 0);
        Vector u = d.clone().crossProduct(a).normalize();
        Vector w = d.clone().crossProduct(u).normalize();
        return d.multiply(Math.cos(angle))
                .add(u.multiply(Math.sin(angle) * Math.cos(around)))
                .add(w.multiply(Math.sin(angle) * Math.sin(around)))
                .normalize();
    }

    void tick() {
        // Balls are stepped before grenades each tick.
        tickBalls();
        tickGrenades();
    }

    private void tickBalls() {
        World w = game.arena.world();
        if (w == null) return;
        // The fence is the arena bounds grown by 4 blocks; without bounds, balls end only by
        // lifetime or a hit.
        BoundingBox fence = game.arena.bounds() == null ? null
                : game.arena.bounds().clone().expand(4);
        Settings s = s();

        for (Ball b : new ArrayList<>(balls)) {
            // Skips a ball that is no longer in the list when its turn comes.
            if (!balls.contains(b)) continue; 
            b.age++;
            double len = b.vel.length();
            // Traces the whole step for this tick before moving, so a fast ball cannot pass
            // through thin blocks or players. The trace length equals the ball's current speed.
            RayTraceResult hit = len < 1.0E-4 ? null
                    : w.rayTrace(b.pos.toLocation(w), b.vel.clone().normalize(), len,
                    FluidCollisionMode.ALWAYS, true, 0.12,
                    e -> stops(b.owner, e));
            if (hit != null) {
                Location at = hit.getHitPosition().toLocation(w);
                // Enemy players are hit through the game, hanging entities get paint on
                // themselves, and blocks go to land. Any hit removes the ball, even an entity that
                // matches none of these cases.
                GamePlayer gv = hit.getHitEntity() == null ? null : game.of(hit.getHitEntity());
                if (gv != null) {
                    fx.splat(at, b.paint, false);
                    game.hit(b.owner, gv, at, Weapon.MARKER);
                } else if (hit.getHitEntity() instanceof Hanging h) {
                    fx.splat(at, b.paint, false);
                    // The splat size is random between 0.9 and 1.5.
                    game.paint.splatOn(b.paint, h, at, 0.9 + ThreadLocalRandom.current().nextDouble() * 0.6);
                } else if (hit.getHitBlock() != null) {
                    land(b, hit.getHitBlock(), hit.getHitBlockFace(), at);
                }
                kill(b);
                balls.remove(b);
                continue;
            }
            // Move, then drag and gravity, in the same order as flyTo, so aim compensation matches
            // real flight.
            b.pos.add(b.vel);
            b.vel.multiply(s.drag).subtract(new Vector(0, s.gravity, 0));

            // Lifetime and fence are checked after moving, so the ball is removed before its
            // display is sent outside the fence.
            if (b.age > s.lifetimeTicks || (fence != null && !fence.contains(b.pos))) {
                kill(b);
                balls.remove(b);
                continue;
            }
            if (b.display != null && b.display.isValid()) {
                b.display.teleport(b.pos.toLocation(w));
            }
            fx.trail(b.pos.toLocation(w), b.paint);
        }
    }

    private void land(Ball b, Block block, BlockFace face, Location at) {
        // Liquid only splashes and leaves no paint; a missing face is treated as the top.
        if (block.isLiquid()) {
            fx.splash(at);
            return;
        }
        if (face == null) face = BlockFace.UP;
        fx.splat(at, b.paint, false);
        game.paint.splat(b.paint, block, face, at, 0.9 + ThreadLocalRandom.current().nextDouble() * 0.6);
    }

    private boolean stops(GamePlayer shooter, Entity e) {
        // Only enemy players who are alive and still in the game, or entities that carry paint,
        // stop a ball; anything else is passed through.
        return mayHit(shooter, e) || PaintLayer.hangsPaint(e);
    }

    private boolean mayHit(GamePlayer shooter, Entity e) {
        GamePlayer gp = game.of(e);
        return gp != null && !gp.left && gp.alive && game.enemies(shooter, gp);
    }

    private static void kill(Ball b) {
        if (b.display != null && b.display.isValid()) b.display.remove();
    }

    void throwGrenade(GamePlayer gp, Player p) {
        Location eye = p.getEyeLocation();
        // Throw velocity is the look direction times throwSpeed, plus 0.18 upward lift and half
        // the thrower's own velocity.
        Vector vel = eye.getDirection().multiply(s().throwSpeed)
                .add(new Vector(0, 0.18, 0))
                .add(p.getVelocity().multiply(0.5));
        Grenade g = new Grenade(gp, gp.paint,
                eye.toVector().add(eye.getDirection().multiply(0.4)), vel, s().fuseTicks);
        World w = p.getWorld();
        g.display = w.spawn(g.pos.toLocation(w), ItemDisplay.class, e -> {
            e.setPersistent(false);
            e.setItemStack(content.item("grenade_" + gp.paint.id()));
            e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            e.setGlowing(true);
            e.setGlowColorOverride(gp.paint.bukkitColor());
            e.setTeleportDuration(1);
            e.setInterpolationDuration(1);
            e.addScoreboardTag("paintball");
        });
        grenades.add(g);
        p.getWorld().playSound(eye, Sound.ENTITY_SNOWBALL_THROW, 0.8f, 0.7f);
    }

    private void tickGrenades() {
        World w = game.arena.world();
        if (w == null) return;
        for (Grenade g : new ArrayList<>(grenades)) {
            if (!grenades.contains(g)) continue; 
            // The fuse is decremented before moving, so with fuseTicks N the grenade bursts on the
            // Nth tick; the display is removed before the burst effects.
            if (--g.fuse <= 0) {
                grenades.remove(g);
                if (g.display != null && g.display.isValid()) g.display.remove();
                burst(g, w);
                continue;
            }
            double len = g.vel.length();
            if (len > 0.001) {
                // Only blocks are traced, ignoring fluids, so entities never stop a grenade.
                RayTraceResult hit = w.rayTraceBlocks(g.pos.toLocation(w),
                        g.vel.clone().normalize(), len, FluidCollisionMode.NEVER, true);
                if (hit != null && hit.getHitBlockFace() != null) {
                    // Bounce off the face, losing most of the speed.
                    Vector n = hit.getHitBlockFace().getDirection();
                    // The position is nudged 0.08 along the face normal so the next trace does not
                    // start inside the block.
                    g.pos = hit.getHitPosition().add(n.clone().multiply(0.08));
                    double dot = g.vel.dot(n);
                    // Reflects the velocity about the face (v minus 2(v·n)n) and keeps 42 percent:
                    // falling at 0.5 onto a floor gives dot -0.5, velocity 0.5 up, then 0.21. Only
                    // impacts with normal speed above 0.12 make a sound.
                    g.vel.subtract(n.multiply(2 * dot)).multiply(0.42);
                    if (Math.abs(dot) > 0.12) {
                        w.playSound(g.pos.toLocation(w), Sound.BLOCK_SLIME_BLOCK_STEP, 0.6f, 1.7f);
                    }
                } else {
                    g.pos.add(g.vel);
                }
            }
            // Grenade drag 0.98 and gravity 0.045 are fixed here and not taken from settings.
            g.vel.multiply(0.98).subtract(new Vector(0, 0.045, 0));
            // Spin grows with speed, capped at 0.35 radians per tick once speed reaches one third
            // of a block per tick.
            g.spin += 0.35f * (float) Math.min(1.0, g.vel.length() * 3.0);
            if (g.display != null && g.display.isValid()) {
                g.display.teleport(g.pos.toLocation(w));
                g.display.setTransformation(new Transformation(new Vector3f(),
                        new Quaternionf().rotationXYZ(g.spin, g.spin * 0.6f, 0.0f),
                        new Vector3f(1.0f, 1.0f, 1.0f),
                        new Quaternionf()));
            }
            // Dust on every fourth fuse tick; a click sounds when 10 ticks remain.
            if (g.fuse % 4 == 0) {
                w.spawnParticle(Particle.DUST, g.pos.toLocation(w), 2, 0.05, 0.05, 0.05, 0,
                        new Particle.DustOptions(g.paint.bukkitColor(), 0.9f));
            }
            if (g.fuse == 10) {
                w.playSound(g.pos.toLocation(w), Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 2.0f);
            }
        }
    }

    private void burst(Grenade g, World w) {
        Location at = g.pos.toLocation(w);
        fx.splat(at, g.paint, true);
        at.getWorld().spawnParticle(Particle.DUST_COLOR_TRANSITION, at, 50,
                1.2, 0.8, 1.2, 0, new Particle.DustTransition(g.paint.bukkitColor(), Color.WHITE, 1.4f));

        // The paint burst uses a fixed size of 3.2, separate from grenadeRadius, which only
        // governs hits.
        game.paint.burst(g.paint, at, 3.2);
        
        double r = s().grenadeRadius;
        for (GamePlayer gv : new ArrayList<>(game.players.values())) {
            if (gv.left || !gv.alive || !game.enemies(g.owner, gv)) continue;
            LivingEntity vp = gv.body();
            if (vp == null) continue;
            // Distance is measured to a point one block above the body's feet, and bodies in
            // another world are skipped.
            Location body = vp.getLocation().add(0, 1.0, 0);
            if (!body.getWorld().equals(w) || body.distance(at) > r) continue;
            // A crate between you and the blast is a crate between you and the blast.
            Vector to = body.toVector().subtract(at.toVector());
            // Any block between blast and body blocks the hit; the 0.01 minimum keeps the trace
            // length positive when the body is at the blast point.
            RayTraceResult wall = w.rayTraceBlocks(at, to.clone().normalize(),
                    Math.max(0.01, to.length()), FluidCollisionMode.NEVER, true);
            if (wall != null) continue;
            game.hit(g.owner, gv, body, Weapon.GRENADE);
        }
    }

    void clear() {
        // Removes the displays that are still valid and forgets every ball and grenade, so nothing
        // in flight lands or bursts afterwards.
        for (Ball b : balls) kill(b);
        balls.clear();
        for (Grenade g : grenades) {
            if (g.display != null && g.display.isValid()) g.display.remove();
        }
        grenades.clear();
    }
}
