package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.team.Team;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * The crowd when there are not enough humans: figures standing in for players.
 *
 * <p>A bot has an entity, not a client. {@link #tick} drives it: it looks for enemies, walks,
 * strafes, and fires through the same combat code players use.
 *
 * <p>Identity is a scoreboard tag written on the figure; figures are not persistent.
 */
final class Bots {

    private final Game game;

    /** Walking speed and jump velocity, per tick. */
    private static final double SPEED = 0.20;
    private static final double JUMP = 0.42;

    /** Engagement ranges in blocks: sight range, back off inside {@code NEAR}, close in from {@code FAR}. */
    private static final double SIGHT = 48, NEAR = 6, FAR = 20;

    private boolean warnedNoFigure;

    Bots(Game game) {
        this.game = game;
    }

    private Settings s() {
        return game.settings();
    }

    // -------------------------------------------------------------------------------------------
    // Roster
    // -------------------------------------------------------------------------------------------

    /** Top the room up to the configured crowd (see {@link Settings#botsFill}). Never drops a human. */
    void fill() {
        var s = s();
        var bots = new ArrayList<GamePlayer>();
        // Head counts per team, indexed by ordinal. Bots are not counted.
        var people = new int[Team.values().length];
        int peopleInAll = 0;
        for (var gp : game.active()) {
            if (gp.isBot()) bots.add(gp);
            else {
                peopleInAll++;
                if (gp.team != null) people[gp.team.ordinal()]++;
            }
        }
        // Also tears down every bot once the last human leaves.
        if (peopleInAll == 0) {
            // The crowd is for company, not for playing alone.
            for (var b : bots) remove(b);
            return;
        }
        if (game.mode.teams()) {
            // Only the first two teams are compared.
            int most = Math.max(people[0], people[1]);
            // Example: botsFill 3, even teams on, humans 5 and 1. The target is 5 per team, so 0
            // bots go to the first team and 4 to the second. With even teams off the target is 3,
            // giving 0 and 2.
            int target = Math.max(s.botsFill, s.botsEvenTeams ? most : 0);
            for (var t : Team.values()) {
                var ours = new ArrayList<GamePlayer>();
                for (var b : bots) if (b.team == t) ours.add(b);
                int want = Math.max(0, target - people[t.ordinal()]);
                trim(ours, want);
                // Starts from the trimmed count, so only the shortfall is added.
                for (int i = ours.size(); i < want; i++) add(t);
            }
            // In team mode a bot with no team never stays.
            for (var b : bots) if (b.team == null) remove(b);
        } else {
            // Example: botsFill 8 with 3 humans gives 5 bots; 8 or more humans give none.
            int want = Math.max(0, s.botsFill - peopleInAll);
            trim(bots, want);
            for (int i = bots.size(); i < want; i++) add(null);
        }
    }

    private void trim(List<GamePlayer> bots, int keep) {
        // false sorts before true, so dead bots sit at the front and go first. The caller's list
        // is reordered and shrunk in place.
        bots.sort((a, b) -> Boolean.compare(a.alive, b.alive)); // spare the living
        while (bots.size() > keep) remove(bots.remove(0));
    }

    /** Add a bot to the roster, and to the field when a round is live. */
    private void add(Team team) {
        // A random id, not tied to any real player.
        var gp = new GamePlayer(UUID.randomUUID(), name());
        gp.bot = new Bot();
        gp.team = team;
        // One team, one paint; without teams, a free one.
        gp.paint = team != null ? team.paint() : game.freestPaint();
        gp.reset();
        // Set after reset(), so this is the value the bot keeps.
        gp.minesLeft = 0; // mines are for people

        // Half the bots attack, half defend: per team when there is one, across everyone otherwise.
        int attackers = 0, all = 0;
        for (var o : game.active()) if (o.isBot() && o.team == team) {
            all++;
            if (o.bot.attacker) attackers++;
        }
        // Counted before this bot joins the roster. The first bot attacks (0 <= 0). A second with
        // one attacker already defends (1 <= 0 is false). A third attacks (1 <= 1). Ties go to
        // attack. Teamless bots count only teamless bots.
        gp.bot.attacker = attackers <= all / 2;

        game.players.put(gp.id, gp);
        // Outside a live round the bot is only on the roster, with no figure.
        if (game.live()) game.spawnBot(gp, game.phase == Game.Phase.FREEZE);
    }

    /** Remove a bot entirely: figure, roster entry, and anything it was carrying. */
    void remove(GamePlayer gp) {
        // Whatever the bot carries is dropped before the figure and the roster entry go.
        game.flags.drop(gp);
        var figure = gp.bot == null ? null : gp.bot.figure();
        if (figure != null) figure.remove();
        game.players.remove(gp.id);
    }

    void clear() {
        // Iterates a copy because remove() takes entries out of game.players.
        for (var gp : new ArrayList<>(game.players.values())) if (gp.isBot()) remove(gp);
    }

    /** A name no one else on the board wears. */
    private String name() {
        var taken = new HashSet<String>();
        // Names compare case-insensitively.
        for (var gp : game.players.values()) taken.add(gp.name.toLowerCase(Locale.ROOT));
        // add() both checks a name and reserves it, so the configured list never repeats a name
        // already on the board.
        for (var n : s().botNames) if (taken.add(n.toLowerCase(Locale.ROOT))) return n;
        int i = 1;
        while (!taken.add("bot " + i)) i++;
        return "Bot " + i;
    }

    // -------------------------------------------------------------------------------------------
    // Figures
    // -------------------------------------------------------------------------------------------

    /**
     * Put a bot on the field, reusing its figure when it has one in the same world. Returns true
     * when a new figure was created.
     */
    boolean place(GamePlayer gp, Location at) {
        var figure = gp.bot.figure();
        boolean made = false;
        // A figure is reused only in the same world. Any other case removes it and summons a new
        // one.
        if (figure != null && figure.getWorld().equals(at.getWorld())) {
            Nametags.teleport(figure, at);
        } else {
            if (figure != null) figure.remove();
            figure = summon(gp, at);
            if (figure == null) return false; // no figure could be spawned: the bot stays dormant
            gp.bot.figure = figure.getUniqueId();
            made = true;
        }
        figure.setVelocity(new Vector());
        figure.setGlowing(false);
        dress(gp, figure);
        // Undoes the hiding done by splat().
        figure.setVisibleByDefault(true);
        // A fresh spawn means a fresh situation: no stale target, no stale detour.
        var b = gp.bot;
        b.target = null;
        b.detour = null;
        // Restarts the stuck check from the new spot, so the jump of a teleport is not measured as
        // movement.
        b.lastPos = at.clone();
        b.lastPosAt = game.now;
        b.burst = 0;
        return made;
    }

    /** A bot gets splatted: stopped and hidden from the world until it is placed again. */
    void splat(GamePlayer gp) {
        var figure = gp.bot.figure();
        if (figure == null) return;
        figure.setVelocity(new Vector());
        figure.setVisibleByDefault(false);
    }

    /** Summon a fresh figure. Mannequins where the server has them; armour stands where it does not. */
    private LivingEntity summon(GamePlayer gp, Location at) {
        var w = at.getWorld();
        // Look the mannequin up by name so the pack still loads on servers without it.
        EntityType type;
        try {
            // valueOf throws when the constant does not exist on this server, which selects the
            // armour stand path.
            type = EntityType.valueOf("MANNEQUIN");
        } catch (IllegalArgumentException e) {
            type = EntityType.ARMOR_STAND;
            // Warns once per Bots instance, not once per summon.
            if (!warnedNoFigure) {
                warnedNoFigure = true;
                game.plugin.getLogger().warning("This server has no mannequins (Minecraft 1.21.9 and newer), "
                        + "so bots are armour stands.");
            }
        }
        var kind = type.getEntityClass();
        // The spawn below needs a living entity class. Without one, place() returns false and the
        // bot has no figure.
        if (kind == null || !LivingEntity.class.isAssignableFrom(kind)) return null;
        Entity e;
        try {
            // The callback runs before the entity enters the world, so the tags and flags hold
            // from its first tick.
            e = w.spawn(at, kind, made -> {
                made.setPersistent(false); // they vanish on restart; the roster is in memory
                made.addScoreboardTag("paintball");
                // isFigure() recognises figures by this tag alone.
                made.addScoreboardTag("paintball_bot");
                made.setInvulnerable(true);
                made.setSilent(true);
                made.setCustomName(gp.name);
                made.setCustomNameVisible(true);
                if (made instanceof LivingEntity living) {
                    living.setRemoveWhenFarAway(false);
                    living.setCollidable(false);
                }
                if (made instanceof ArmorStand stand) {
                    stand.setArms(true);
                    stand.setBasePlate(false);
                }
            });
        } catch (RuntimeException ex) {
            game.plugin.getLogger().warning("Could not put a bot on the field: " + ex);
            return null;
        }
        // The class check above guarantees the cast.
        return (LivingEntity) e;
    }

    /** The figure wears what the player wears: the mask, the team kit, and a marker. */
    private void dress(GamePlayer gp, LivingEntity figure) {
        var eq = figure.getEquipment();
        // With no equipment slots the figure stays undressed.
        if (eq == null) return;
        eq.setHelmet(Loadout.mask(game.content, gp.paint));
        eq.setChestplate(Loadout.armour(Material.LEATHER_CHESTPLATE, gp.paint));
        eq.setLeggings(Loadout.armour(Material.LEATHER_LEGGINGS, gp.paint));
        eq.setBoots(Loadout.armour(Material.LEATHER_BOOTS, gp.paint));
        eq.setItemInMainHand(Loadout.marker(game.content, game.skinOf(gp), false, false));
    }

    // -------------------------------------------------------------------------------------------
    // The brain
    // -------------------------------------------------------------------------------------------

    /** Drive one bot for one tick. */
    void tick(GamePlayer gp) {
        var me = gp.body();
        if (me == null) return;
        var b = gp.bot;
        var at = me.getLocation();
        // place() returns true only when a new figure was made, and only then are the team
        // displays refreshed. Without a last inside spot the bot goes to a spawn.
        if (!game.arena.contains(at)) {
            // Forced out of the arena: put it back where it last stood inside, or at a spawn.
            if (place(gp, gp.lastInside != null ? gp.lastInside : game.spawnFor(gp))) game.hud.refreshTeams();
            return;
        }
        // Where the bot last stood on solid ground inside the field: where it goes when forced out.
        if (game.now % 10 == 0 && me.isOnGround()) gp.lastInside = at;
        reload(gp);

        // Re-scan the room now and then, not every tick.
        if (game.now >= b.nextLook) {
            // Rescans every 5 ticks. Targets are compared by identity.
            b.nextLook = game.now + 5;
            var seen = nearestInSight(gp, me);
            if (seen != b.target) {
                b.target = seen;
                b.seenSince = game.now;
            }
        }
        var target = b.target;
        // A target that died or left counts as no target.
        var them = target != null && target.alive && !target.left ? target.body() : null;

        if (them == null) {
            b.target = null;
            var goal = objective(gp, me);
            if (goal != null) {
                var way = goal.toVector().subtract(at.toVector()).setY(0);
                // Stops within about 1.22 blocks of the goal (squared distance below 1.5).
                walk(gp, me, way.lengthSquared() < 1.5 ? new Vector() : way);
                // Looks at a point 4 blocks ahead along the way, at eye height.
                face(me, at.clone().add(way.clone().normalize().multiply(4)).add(0, me.getEyeHeight(), 0));
            } else walk(gp, me, new Vector());
            return;
        }

        // Aim and fire come before the move for this tick.
        var aim = chest(them);
        var across = aim.toVector().subtract(at.toVector()).setY(0);
        double distance = across.length();
        face(me, aim);
        shoot(gp, me, them, aim);

        // Engagement: strafe side to side, close in from afar, back off when too close. Mid-errand
        // the bot keeps walking toward its objective and only strafes a little.
        if (game.now >= b.strafeUntil) {
            var r = ThreadLocalRandom.current();
            b.strafe = r.nextBoolean() ? 1 : -1;
            // Each side-step lasts 15 to 44 ticks.
            b.strafeUntil = game.now + 15 + r.nextInt(30);
        }
        // A unit vector toward the target. When the target is straight above or below, +X stands
        // in, so nothing is divided by zero.
        var to = distance < 1e-3 ? new Vector(1, 0, 0) : across.clone().multiply(1 / distance);
        // (-z, 0, x) is the direction turned a quarter circle, at weight 0.8. Beyond FAR (20) the
        // bot also closes in. Inside NEAR (6) it backs off at 0.7.
        var move = new Vector(-to.getZ(), 0, to.getX()).multiply(b.strafe * 0.8);
        if (onAnErrand(gp)) {
            var goal = objective(gp, me);
            var way = goal == null ? new Vector() : goal.toVector().subtract(at.toVector()).setY(0);
            // The objective gets full weight and the strafe drops to 0.8 × 0.3 = 0.24. Closer than
            // about 1.22 blocks, the plain strafe stays.
            if (way.lengthSquared() > 1.5) move = way.normalize().add(move.multiply(0.3));
        } else if (distance > FAR) move.add(to);
        else if (distance < NEAR) move.subtract(to.clone().multiply(0.7));
        // walk() normalises the vector, so only its direction counts.
        walk(gp, me, move);
    }

    /**
     * Mid-objective in CTF: carrying the flag, or an attacker while nobody on its team carries
     * the enemy flag.
     */
    private boolean onAnErrand(GamePlayer gp) {
        if (game.mode != Mode.CTF || gp.team == null) return false;
        // && binds tighter than ||: carrying, or an attacker while the enemy flag has no carrier.
        return game.flags.carrying(gp) || gp.bot.attacker && game.flags.carrierOf(gp.team.other()) == null;
    }

    // -------------------------------------------------------------------------------------------
    // Steps of the brain
    // -------------------------------------------------------------------------------------------

    private void reload(GamePlayer gp) {
        // Counts down only while reloading, and refills the hopper on the tick it reaches zero.
        if (gp.reloading > 0 && --gp.reloading == 0) gp.ammo = s().hopper;
    }

    /** Fire when the reaction delay has passed, the burst allows it, and no reload is running. */
    private void shoot(GamePlayer gp, LivingEntity me, LivingEntity them, Location aim) {
        var b = gp.bot;
        var s = s();
        if (gp.reloading > 0 || game.now < gp.nextShot) return;           // reloading, or between shots
        if (game.now - b.seenSince < s.botReactionTicks) return;          // just saw them: human delay
        if (b.burst <= 0) {
            if (game.now < b.burstAt) return;                             // waiting out between bursts
            var r = ThreadLocalRandom.current();
            // nextInt(6) gives 0 to 5, so a burst is 4 to 9 shots.
            b.burst = 4 + r.nextInt(6);                                   // a burst is four to nine shots
        }
        // Lead the target: shots travel, and a moving player moves between trigger and impact.
        var lead = them.getVelocity().setY(0).multiply(aim.distance(me.getEyeLocation()) / Math.max(0.5, s.speed));
        var target = aim.toVector().add(lead);
        // A moving bot shoots less accurately, like a moving player.
        boolean moving = me.getVelocity().setY(0).lengthSquared() > 0.008;
        double spread = s.botSpread + (moving ? s.movingSpread * 0.5 : 0);
        game.combat.fireFrom(gp, me.getEyeLocation(), target, spread);
        gp.stats.shots++;
        gp.nextShot = game.now + s.fireIntervalTicks;
        // After a burst's last shot, the next burst waits 8 to 23 ticks.
        if (--b.burst <= 0) b.burstAt = game.now + 8 + ThreadLocalRandom.current().nextInt(16);
        if (--gp.ammo <= 0) {
            gp.reloading = s.reloadTicks;
            // An empty hopper ends the burst, so a new burst is drawn once the reload is done.
            b.burst = 0;
        }
    }

    /**
     * The nearest enemy with a clear line: within sight range and not behind blocks. Bots never
     * shoot through blocks — their eyes are the rayTrace below, nothing else.
     */
    private GamePlayer nearestInSight(GamePlayer gp, LivingEntity me) {
        var eye = me.getEyeLocation();
        GamePlayer best = null;
        // Squared distances throughout; anything 48 blocks or farther is never picked.
        double nearest = SIGHT * SIGHT;
        for (var o : game.active()) {
            if (!o.alive || !game.enemies(gp, o) || game.isProtected(o)) continue;
            var them = o.body();
            if (them == null || !them.getWorld().equals(eye.getWorld())) continue;
            if (them instanceof Player p && p.getGameMode() == GameMode.SPECTATOR) continue;
            var chest = chest(them);
            double d = chest.distanceSquared(eye);
            // The cheap distance test runs first, so the ray trace only runs for candidates nearer
            // than the best so far.
            if (d >= nearest || !clear(eye, chest)) continue;
            nearest = d;
            best = o;
        }
        return best;
    }

    /** Line of sight through the arena's real blocks. */
    private static boolean clear(Location from, Location to) {
        var line = to.toVector().subtract(from.toVector());
        double length = line.length();
        // Points this close count as clear, which also avoids dividing by zero.
        if (length < 1e-3) return true;
        // Fluids and passable blocks do not block sight; only solid collision does.
        var wall = from.getWorld().rayTraceBlocks(from, line.multiply(1 / length), length,
                FluidCollisionMode.NEVER, true);
        return wall == null;
    }

    /** The aim point: mid-chest. */
    private static Location chest(LivingEntity e) {
        // 60% of the entity's height above its feet.
        return e.getLocation().add(0, e.getHeight() * 0.6, 0);
    }

    /** Where a roaming bot is headed: the objective for its mode and its side. */
    private Location objective(GamePlayer gp, LivingEntity me) {
        var at = me.getLocation();
        if (game.mode == Mode.CTF && gp.team != null) {
            var ours = gp.team;
            var theirs = ours.other();
            if (game.flags.carrying(gp)) return game.flags.homeOf(ours);   // run it home
            var thief = game.flags.carrierOf(ours);                        // our flag is away: stop them
            var thiefBody = thief == null ? null : thief.body();
            if (thiefBody != null) return thiefBody.getLocation();
            if (gp.bot.attacker) {
                // Steal, or — with a mate running the flag home — go meet them and cover the way.
                var mate = game.flags.carrierOf(theirs);
                var escort = mate == null || mate == gp ? null : mate.body();
                return escort != null ? escort.getLocation() : game.flags.at(theirs);
            }
            var home = game.flags.at(ours);
            // A defender walks back only when more than 6 blocks from its flag; nearer, it hunts.
            if (home != null && home.distanceSquared(at) > 6 * 6) return home; // back to guard the flag
        }
        // Everyone else (and CTF defenders near their flag): hunt the nearest enemy.
        Location best = null;
        // Unlike nearestInSight, hunting ignores sight, range and protection.
        double nearest = Double.MAX_VALUE;
        for (var o : game.active()) {
            if (!o.alive || !game.enemies(gp, o)) continue;
            var them = o.body();
            if (them == null || !them.getWorld().equals(at.getWorld())) continue;
            double d = them.getLocation().distanceSquared(at);
            if (d < nearest) {
                nearest = d;
                best = them.getLocation();
            }
        }
        if (best != null) return best;
        // Nobody to hunt: walk to the middle.
        var box = game.arena.bounds();
        // With no arena bounds this returns null, and the bot stands still.
        return box == null ? null : new Location(at.getWorld(), box.getCenterX(), at.getY(), box.getCenterZ());
    }

    /**
     * Walk toward {@code way}: set horizontal velocity, hop over obstacles, and take a detour
     * when blocked or when the bot has barely moved for a second.
     */
    private void walk(GamePlayer gp, LivingEntity me, Vector way) {
        var b = gp.bot;
        var at = me.getLocation();
        var v = me.getVelocity();
        // A zero way stops sideways motion but keeps vertical speed, so falls and jumps carry on.
        if (way.lengthSquared() < 1e-6) {
            me.setVelocity(new Vector(0, v.getY(), 0));
            // Standing still on purpose is not being stuck: the stuck check restarts from here.
            b.lastPos = at.clone();
            b.lastPosAt = game.now;
            return;
        }
        var dir = way.clone().setY(0).normalize();

        // Stuck check, once a second: less than half a block of movement means a new plan.
        var r = ThreadLocalRandom.current();
        // A running detour overrides the goal direction.
        if (b.detour != null && game.now < b.detourUntil) dir = b.detour.clone();
        // Every 20 ticks. Under 0.25 squared, meaning under half a block moved, the bot turns to
        // one side, drifts back 0.3, and keeps that for 20 to 44 ticks.
        if (game.now - b.lastPosAt >= 20) {
            if (b.lastPos != null && b.lastPos.getWorld().equals(at.getWorld())
                    && b.lastPos.distanceSquared(at) < 0.25) {
                b.detour = new Vector(-dir.getZ(), 0, dir.getX()).multiply(r.nextBoolean() ? 1 : -1)
                        .add(dir.clone().multiply(-0.3)).normalize();
                b.detourUntil = game.now + 20 + r.nextInt(25);
                dir = b.detour.clone();
            }
            // The reference spot is renewed at every check, stuck or not.
            b.lastPos = at.clone();
            b.lastPosAt = game.now;
        }

        double y = v.getY();
        // The block 0.7 blocks ahead at foot level.
        var ahead = at.clone().add(dir.clone().multiply(0.7)).getBlock();
        if (ahead.getType().isSolid()) {
            // A hop needs two free blocks above the obstacle, and a free block two above the bot's
            // own feet for head room.
            boolean step = !ahead.getRelative(0, 1, 0).getType().isSolid()
                    && !ahead.getRelative(0, 2, 0).getType().isSolid()
                    && !at.getBlock().getRelative(0, 2, 0).getType().isSolid();
            // Jumps only from the ground. Otherwise it sidesteps for 15 to 34 ticks, unless a
            // detour is already running.
            if (step && me.isOnGround()) y = JUMP;
            else if (b.detour == null || game.now >= b.detourUntil) {
                b.detour = new Vector(-dir.getZ(), 0, dir.getX()).multiply(r.nextBoolean() ? 1 : -1);
                b.detourUntil = game.now + 15 + r.nextInt(20);
                dir = b.detour.clone();
            }
        }
        double speed = SPEED;
        if (game.flags.carrying(gp)) speed *= s().carrierSpeed; // flag carriers move at the carrier speed
        me.setVelocity(new Vector(dir.getX() * speed, y, dir.getZ() * speed));
    }

    /** Point the body at a location. */
    private static void face(LivingEntity me, Location target) {
        var eye = me.getEyeLocation();
        var d = target.toVector().subtract(eye.toVector());
        if (d.lengthSquared() < 1e-6) return;
        // Minecraft yaw: 0 faces +Z, so atan2 takes -x and z. Pitch is negative when looking up.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.getX(), d.getZ()));
        float pitch = (float) Math.toDegrees(-Math.atan2(d.getY(), Math.hypot(d.getX(), d.getZ())));
        me.setRotation(yaw, pitch);
    }

    // -------------------------------------------------------------------------------------------
    // Lookups
    // -------------------------------------------------------------------------------------------

    /** True for any entity that is a bot figure (by its scoreboard tag). */
    static boolean isFigure(Entity e) {
        return e.getScoreboardTags().contains("paintball_bot");
    }

    /** The roster entry a figure stands for, or {@code null}. */
    GamePlayer of(Entity e) {
        var id = e.getUniqueId();
        // A linear scan of the roster. Any entity that is not a bot figure gives null.
        for (var gp : game.players.values()) if (gp.bot != null && id.equals(gp.bot.figure)) return gp;
        return null;
    }

}
