package ai.resourcepack.addons.gokarts.race;

import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VehicleInput;
import ai.resourcepack.engine.api.VehicleState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/** Ghost racers: karts that drive themselves and answer to the same engine everyone else does. */
final class Bots {

    private Bots() {}

    /** Skins that ship with Minecraft - no downloads, and no two the same. */
    private static final String[] SKINS = {
        "wide/steve", "slim/alex", "wide/ari", "slim/efe", "wide/kai",
        "slim/makena", "wide/noor", "slim/sunny", "wide/zuri"
    };

    /** Make the requested number of bots with names nobody else holds in this race. */
    static List<Racer> make(Race race, int count) {
        Set<String> taken = new HashSet<>();
        for (Racer r : race.members.values()) taken.add(r.name.toLowerCase(Locale.ROOT));
        List<String> names = new ArrayList<>(race.settings().botNames);
        Collections.shuffle(names);
        List<String> skins = new ArrayList<>(List.of(SKINS));
        Collections.shuffle(skins);

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        List<Racer> out = new ArrayList<>();
        // Shared across the loop, so fallback names keep counting: Bot 1, Bot 2, and so on.
        int spare = 1;
        for (int i = 0; i < count; i++) {
            String name = null;
            while (!names.isEmpty() && name == null) {
                String next = names.remove(0);
                // The name check ignores case, and duplicates in botNames are skipped.
                if (taken.add(next.toLowerCase(Locale.ROOT))) name = next;
            }
            while (name == null) {
                String next = "Bot " + (spare++);
                if (taken.add(next.toLowerCase(Locale.ROOT))) name = next;
            }
            // Skins repeat only after nine bots.
            Bot bot = new Bot(skins.get(i % skins.size()),
                    0.85 + rnd.nextDouble() * 0.15,     // 0.85..1.0
                    (rnd.nextDouble() - 0.5) * 2.4);    // -1.2..1.2
            out.add(new Racer(UUID.randomUUID(), name, bot));
        }
        return out;
    }

    // --- Habitation -----------------------------------------------------------------------------------

    static Entity figure(Racer r) {
        if (r.bot == null || r.bot.figure == null) return null;
        Entity e = Bukkit.getEntity(r.bot.figure);
        return (e != null && e.isValid()) ? e : null;
    }

    /** Put a figure in the kart's seat, summoning one if it is missing or has left. */
    static void seat(Race race, Racer r) {
        if (r.kart == null || !r.kart.isValid()) return;
        Entity figure = figure(r);
        if (figure == null) figure = summon(race, r);
        // A figure that is already riding something is left where it is.
        if (figure == null || figure.getVehicle() != null) return;
        Location at = r.kart.location();
        // The figure is teleported only if it is in another world or more than 3 blocks (9
        // squared) away.
        if (figure.getWorld() != at.getWorld() || figure.getLocation().distanceSquared(at) > 9) {
            figure.teleport(at.clone().add(0, 1, 0));
        }
        r.kart.carry(figure, 0);
    }

    static void remove(Racer r) {
        Entity figure = figure(r);
        if (figure != null) figure.remove();
        if (r.bot != null) r.bot.figure = null;
    }

    /** Ask the world for a figure, waiting a few calls between tries, twice in all. */
    private static Entity summon(Race race, Racer r) {
        Bot b = r.bot;
        Location at = r.kart.location().add(0, 1, 0);
        if (b.tag == null) b.tag = "gokarts_bot_" + r.id.toString().substring(0, 8);

        // Already there? Find it again by its tag.
        Entity found = find(at, b.tag);
        if (found != null) {
            b.figure = found.getUniqueId();
            if (found instanceof LivingEntity living && living.getEquipment() != null && r.colour != null) {
                ItemStack helmet = race.content().item("helmet_" + r.colour.id());
                if (helmet != null) living.getEquipment().setHelmet(helmet);
            }
            return found;
        }

        // Ask twice; if the world would not let us after that, note it once, for the server owner,
        // and stop.
        if (b.summons >= 2 && b.summonWait-- <= 0) {
            if (!warnedNoFigure) {
                warnedNoFigure = true;
                // The flag is static, so this logs once for all races until the class is reloaded.
                race.plugin.getLogger()
                        .info("Bots are racing with nobody to see in their seats: this server has no mannequins, "
                                + "which came with Minecraft 1.21.9.");
            }
            return null;
        }
        if (b.summonWait-- > 0 || b.summons >= 2) return null;

        // The player model that matches the skin.
        String model = b.skin.startsWith("slim") ? "slim" : "wide";
        // Backslashes are escaped before quotes, or the quote escapes would be doubled; this keeps
        // the name inside its quoted string.
        String name = r.name.replace("\\", "\\\\").replace("\"", "\\\"");
        String command = String.format(Locale.ROOT, "execute in %s run summon minecraft:mannequin %.3f %.3f %.3f {",
                at.getWorld().getKey(), at.getX(), at.getY(), at.getZ());
        // Only the first attempt carries the skin profile; the retry summons a plain mannequin
        // with the same tags and name.
        if (b.summons == 0) {
            command += "profile:{texture:\"minecraft:entity/player/" + b.skin + "\",model:\"" + model + "\"},";
        }
        command += "Tags:[\"gokarts\",\"gokarts_bot\",\"" + b.tag + "\"],"
                + "hide_description:1b,immovable:1b,Invulnerable:1b,Silent:1b,"
                + "CustomName:\"" + name + "\",CustomNameVisible:1b}";

        b.summons++;
        b.summonWait = 5;
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (RuntimeException ignored) {
            // Bad command syntax on this version: keep racing, just without a visible figure.
        }

        // The new figure is picked up by its tag on a later call.
        return null;
    }

    /** The mannequin already at this kart, if we have one. */
    private static Entity find(Location at, String tag) {
        // Searches 6 blocks around the same point the figure is summoned at.
        for (Entity e : at.getWorld().getNearbyEntities(at, 6, 6, 6)) {
            if (e.getScoreboardTags().contains(tag)) return e;
        }
        return null;
    }

    private static boolean warnedNoFigure;

    // --- Steering -------------------------------------------------------------------------------------

    /** Input with nothing pressed. */
    static final VehicleInput NOTHING = new VehicleInput(true, 0, 0,
            false, false, false, false, false, false, false);

    /** Distance between points of the racing line. */
    static final double STEP = 1.0;

    static void drive(Race race, Racer racer, List<double[]> line) {
        Vehicle v = racer.kart;
        Bot b = racer.bot;
        // A live kart still gets NOTHING, so it receives an input this tick.
        if (v == null || !v.isValid() || line.isEmpty() || racer.frozen > 0 || racer.respawnIn > 0) {
            if (v != null && v.isValid()) v.drive(NOTHING);
            return;
        }
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location at = v.location();
        int n = line.size();
        b.index = nearest(line, at, b.index);

        double speed = Math.abs(v.groundSpeed());
        boolean airborne = v.is(VehicleState.AIRBORNE);

        // Look ahead: further at speed, and further for better bots.
        int ahead = (int) Math.round((4 + speed * 0.38 * b.skill) / STEP);
        // Example: speed 10, skill 1.0 gives 4 + 3.8 = 7.8, so 8 points ahead; the modulo wraps
        // past the lap start.
        double[] target = line.get((b.index + ahead) % n);
        double[] next = line.get((b.index + ahead + 1) % n);

        // Cut the corner by keeping to this bot's own side of the rider line.
        double dx = next[0] - target[0], dz = next[2] - target[2];
        // Floored so repeated line points never divide by zero.
        double len = Math.max(1e-6, Math.hypot(dx, dz));
        // How tight is the road just ahead of the aim point? Tighter means the bot eases off its
        // lane, or it drives the inside wall at full tilt and goes nowhere.
        double bend = Math.abs(wrap(yaw(line, b.index + 4) - yaw(line, b.index + 4 + 18)));
        // Lane shrinks linearly to zero at a 60-degree bend: lane 1.2 at bend 30 gives 0.6.
        double lane = b.lane * Math.max(0, 1.0 - bend / 60.0);
        // (-dz, dx) / len is the unit normal to the line, so the lane value is a sideways offset
        // in blocks.
        double tx = target[0] + (-dz / len) * lane;
        double tz = target[2] + (dx / len) * lane;

        // Same yaw convention as heading: 0 faces +z, and positive turns toward -x.
        double want = Math.toDegrees(Math.atan2(-(tx - at.getX()), tz - at.getZ()));
        double diff = wrap(want - v.heading());

        // A proportional helm: enough to hold the line, not enough to look like a metronome.
        double steer = clamp(diff / 20.0 + rnd.nextGaussian() * 0.04 * (1.1 - b.skill), -1, 1);

        double throttle = 1;
        if (Math.abs(diff) > 75) throttle = 0.35;       // almost broadside: ease off and come round
        else if (bend > 80 && speed > race.settings().cruiseSpeed * 0.8) throttle = 0.55;

        // --- Manoeuvres --------------------------------------------------------------------
        boolean jump = false;
        double driftMin = race.settings().driftMinSpeed;
        if (b.drifting) {
            b.driftTicks++;
            boolean done =
                    airborne
                    || bend < 12
                    || b.driftTicks > 45
                    || speed < driftMin * 0.6
                    // Never drift the WRONG way: if the road has swung past the crossover, let go.
                    || (Math.signum(diff) != b.driftSide && Math.abs(diff) > 12);
            if (done) b.drifting = false;
            else jump = true;                            // the drift button is the jump button
        } else if (!airborne && bend > 30 && Math.abs(diff) > 6 && speed > driftMin + 1
                && rnd.nextDouble() < 0.08 * b.skill) {  // more likely for better bots
            b.drifting = true;
            b.driftTicks = 0;
            b.driftSide = Math.signum(diff);
            jump = true;
        }

        // Tricks ride out once airborne, better bots more often.
        if (airborne) {
            b.airTicks++;
            // Decided once per flight, on its first airborne tick: 90% at skill 1.0, 84% at 0.85.
            if (b.airTicks == 1) b.tricking = rnd.nextDouble() < 0.5 + 0.4 * b.skill;
            // The jump button is held only on air ticks 4 to 6.
            if (b.tricking && b.airTicks >= 4 && b.airTicks <= 6) jump = true;
        } else b.airTicks = 0;

        // Unstick: reverse for a beat when the wall has us. Wrong-way is not the goal, so steer
        // out of it hard and bring the heading back round.
        if (b.reverseTicks > 0) {
            b.reverseTicks--;
            throttle = -1;
            // Reversing turns the kart the other way, so steering against diff brings the heading
            // back round.
            steer = -Math.signum(diff);
            jump = false;
        } else if (racer.stillTicks > 25 && !airborne) {
            b.reverseTicks = 18;
            b.drifting = false;
        }

        // Items: a short, skill-shaped pause before use, so a bot does not empty its hand the
        // instant it picks something up.
        if (racer.item != null && racer.roulette == 0) {
            if (b.itemAt < 0) {
                // Skill 1.0 waits 15..56 ticks and skill 0.85 waits 15..67; the bound is always at
                // least 42, so nextInt gets a positive value.
                b.itemAt = race.clock + 15 + rnd.nextInt((int) Math.round(70 * (1.6 - b.skill)));
            } else if (race.clock >= b.itemAt) {
                b.itemAt = -1;
                race.useItem(racer);
            }
        } else {
            b.itemAt = -1;
        }

        v.drive(new VehicleInput(true, throttle, steer,
                throttle > 0, throttle < 0, steer < -0.15, steer > 0.15,
                jump, false, false));
    }

    /** Nearest spline index, searching near where we were first, then the whole line. */
    static int nearest(List<double[]> line, Location at, int from) {
        int n = line.size();
        int best = -1;
        double bestD = Double.MAX_VALUE;
        if (from >= 0) {
            for (int k = -8; k <= 40; k++) {
                int i = Math.floorMod(from + k, n);
                double d = distance2(line.get(i), at);
                if (d < bestD) { bestD = d; best = i; }
            }
            // 400 is 20 squared. Outside the window the search falls back to the whole line, and
            // with an empty line it returns -1.
            if (bestD < 400) return best;               // tracking fine (within ~20 blocks)
        }
        for (int i = 0; i < n; i++) {
            double d = distance2(line.get(i), at);
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    private static double distance2(double[] p, Location at) {
        double dx = p[0] - at.getX(), dy = (p[1] - at.getY()) * 2, dz = p[2] - at.getZ();
        // One block of height counts as two, so a stacked track section above or below is not
        // taken for the nearest point.
        return dx * dx + dy * dy + dz * dz;             // height counts double: do not swap floors
    }

    private static double yaw(List<double[]> line, int i) {
        int n = line.size();
        double[] a = line.get(Math.floorMod(i, n));
        double[] b = line.get(Math.floorMod(i + 1, n));
        return Math.toDegrees(Math.atan2(-(b[0] - a[0]), b[2] - a[2]));
    }

    /**
     * Java % keeps the sign, so both corrections are needed: 350 becomes -10 and -190 becomes 170.
     */
    static double wrap(double degrees) {
        double d = degrees % 360;
        if (d > 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
