package ai.resourcepack.addons.skateboards;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VehicleInput;
import ai.resourcepack.engine.api.VehicleState;
import ai.resourcepack.engine.api.event.VehicleBailEvent;
import ai.resourcepack.engine.api.event.VehicleExitEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Riding mechanics for the boards in use, advanced by {@link #tick()}. */
final class SkateboardMechanics implements Listener {

    // ====================================================================
    // Every knob that changes how the board FEELS. Tune here.
    // ====================================================================

    /** Speed above which W no longer pushes. */
    static final double PUSH_CAP = 8.0;
    /** Speed added per push. */
    static final double PUSH_BOOST = 2.4;
    /** Ticks between pushes. */
    static final int PUSH_INTERVAL = 14;
    /** How long to hold the pushing pose, ticks. */
    static final int PUSH_EMOTE_TICKS = 14;

    // Pushing backwards.
    /** Speed added per backward push. */
    static final double PUSH_BACK_BOOST = 1.4;
    /** Cap on backward speed. */
    static final double PUSH_BACK_CAP = 4.0;
    /** Backward pushes only start below this forward speed. */
    static final double PUSH_BACK_FROM = 0.5;

    /** Speed limit applied whenever the rider isn't tucking. */
    static final double CRUISE_LIMIT = 9.0;
    /** Speed added per tick while tucking. */
    static final double TUCK_GAIN = 0.05;
    /** Minimum speed to tuck. */
    static final double TUCK_MIN_SPEED = 2.0;
    /** Spin given by one flick of A/D in the air. */
    static final double SPIN = 320.0;
    /** A landing within this many degrees of the heading counts as landed. */
    static final double BAIL_FROM = 50.0;
    /** A landing more than this many degrees from the heading counts as fakie. */
    static final double BAIL_TO = 130.0;
    /** Below this landing speed, blocks/second, no landing message is sent. */
    static final double BAIL_MIN_SPEED = 3.0;

    /** Emotes for the push, push-back, tuck, lie-back and wall-ride poses. */
    static final String EMOTE_PUSH = "skateboards_push";
    static final String EMOTE_PUSH_BACK = "skateboards_pushback";
    static final String EMOTE_TUCK = "skateboards_tuck";
    static final String EMOTE_COFFIN = "skateboards_coffin";
    static final String EMOTE_WALLRIDE = "skateboards_wallride";

    /** Occupant yaw for each stance. */
    static final double REGULAR_YAW = 90.0;
    static final double GOOFY_YAW = 270.0;
    /** Occupant yaw while tucking. */
    static final double TUCK_YAW = 0.0;
    /** Occupant yaw while lying back. */
    static final double COFFIN_YAW = 0.0;

    /** Minimum speed to lie back. */
    static final double COFFIN_MIN_SPEED = 2.0;

    /** Sneak held longer than this many ticks lies back; anything shorter is a tap. */
    static final int SNEAK_TAP_TICKS = 5;

    // ====================================================================

    private final Plugin plugin;
    private final RPEnginePlugin engine;
    /**
     * Keyed by board UUID. An entry is dropped when the board has no driver, on exit, or on
     * pick-up, so the next rider starts fresh.
     */
    private final Map<UUID, Ride> rides = new HashMap<>();
    private final Supplier<Messages> messages;
    private final BooleanSupplier bailing;
    private final BooleanSupplier talking;
    private final VehicleGuard guard;
    private final Stance stance;

    SkateboardMechanics(Plugin plugin, RPEnginePlugin engine, Stance stance,
            Supplier<Messages> messages, BooleanSupplier bailing, BooleanSupplier talking,
            VehicleGuard guard) {
        this.plugin = plugin;
        this.engine = engine;
        this.stance = stance;
        this.messages = messages;
        this.bailing = bailing;
        this.talking = talking;
        this.guard = guard;
    }

    /**
     * The rider's stance changed - forget the cached stance, facing and emote
     * so the next tick sets them up fresh.
     */
    void restance(Player rider) {
        // Does nothing if the rider is not in a vehicle. Clearing known, facing and worn defeats
        // all three caches, so the next tick re-reads the stance and re-sends the turn and the
        // emote.
        engine.vehicles().of(rider).ifPresent(board -> {
            Ride ride = rides.get(board.uniqueId());
            if (ride != null) {
                ride.known = false;
                ride.facing = null;
                ride.worn = null;
            }
        });
    }

    /** What one rider is doing. */
    private static final class Ride {
        /**
         * Ticks until the next push; it counts down only on ground ticks.
         */
        int pushCooldown;
        /** Ticks left to hold the pushing pose after a push. */
        int pushEmoteLeft;
        boolean tucking;
        /** Lying back, held while sneak stays down. */
        boolean coffin;
        /** Consecutive ticks sneak has been held. */
        int sneakTicks;
        /**
         * Stays false while wall riding, so leaving the wall never triggers a landing check.
         */
        boolean wasAirborne;
        boolean flicked;
        /**
         * Mirrors whether CRUISE_LIMIT is set on the board, so setSpeedLimit is sent only on
         * change.
         */
        boolean limited;
        /**
         * Board position on the previous tick; landed derives the travel direction from it.
         */
        Location last;

        boolean goofy;
        boolean known;
        /**
         * Null means the rider has not been turned yet.
         */
        Double facing;
        /** The emote last dressed; re-dressed only on change. */
        String worn;
    }

    /** The emote the board's current state calls for. */
    private static String stateEmote(Vehicle board, boolean goofy) {
        String base;
        if (board.is(VehicleState.AIRBORNE)) {
            base = "skateboards_airborne";
        } else if (board.is(VehicleState.TURNING)) {
            base = "skateboards_turning";
        } else if (board.is(VehicleState.REVERSING)) {
            base = "skateboards_reversing";
        } else if (board.is(VehicleState.MOVING)) {
            base = "skateboards_moving";
        } else {
            base = "skateboards_idle";
        }
        return goofy ? base + "_goofy" : base;
    }

    /** Re-dress only when the wanted emote differs from the one worn. */
    private static void wear(Vehicle board, Player rider, Ride ride, String emote) {
        // Any pose gets the goofy suffix for goofy riders, e.g. skateboards_tuck becomes
        // skateboards_tuck_goofy. Names from stateEmote already carry it and are not doubled.
        String wanted = ride.goofy && !emote.endsWith("_goofy") ? emote + "_goofy" : emote;
        if (wanted.equals(ride.worn)) {
            return;
        }
        ride.worn = wanted;
        board.dress(rider, wanted);
    }

    void tick() {
        for (Vehicle board : engine.vehicles().loaded()) {
            if (!board.id().equals(SkateboardsPlugin.BOARD)) continue;

            Optional<Player> driver = board.driver();
            if (driver.isEmpty()) {
                rides.remove(board.uniqueId());
                continue;
            }
            // A new Ride has known false, so its first tick sets up stance and hold.
            ride(board, driver.get(), rides.computeIfAbsent(board.uniqueId(), id -> new Ride()));
        }
    }

    private void ride(Vehicle board, Player rider, Ride ride) {
        if (!ride.known) {
            ride.goofy = stance.isGoofy(rider);
            ride.known = true;
            board.holdOccupant(rider, true);
            board.dressVariant(rider, ride.goofy ? "goofy" : null);
        }

        VehicleInput input = board.input();
        double speed = board.groundSpeed();
        boolean airborne = board.is(VehicleState.AIRBORNE);
        Location now = board.location();

        // Wall riding is checked first. On the wall neither the air nor the ground path runs, so
        // no spin happens and the push cooldown does not tick.
        boolean wall = board.wallRiding();
        if (wall) {
            ride.coffin = false;
            ride.tucking = false;
            // No flick allowed while on the wall.
            ride.flicked = true;
            wear(board, rider, ride, EMOTE_WALLRIDE);
        } else if (airborne) {
            inTheAir(board, input, ride);
        } else {
            // Runs before wasAirborne and last are updated, so it still sees the previous tick.
            if (ride.wasAirborne) landed(board, rider, ride, now);
            onTheGround(board, rider, input, speed, ride);
        }

        // A jump off the wall counts as a fresh jump, because inTheAir sees wasAirborne false and
        // resets flicked.
        ride.wasAirborne = airborne && !wall;
        ride.last = now;

        // Yaw priority: lying back, then tuck, then stance.
        face(board, rider, ride, ride.coffin ? COFFIN_YAW : ride.tucking ? TUCK_YAW
                : (ride.goofy ? GOOFY_YAW : REGULAR_YAW));

        // The state emote, unless a held pose or a push pose is showing.
        if (!wall && !ride.tucking && !ride.coffin && ride.pushEmoteLeft == 0) {
            wear(board, rider, ride, stateEmote(board, ride.goofy));
        }
    }

    /** Turn the rider to the given yaw, only when it changes. */
    private static void face(Vehicle board, Player rider, Ride ride, double yaw) {
        // facing is checked for null before the unboxing comparison.
        if (ride.facing != null && ride.facing == yaw) return;
        ride.facing = yaw;
        board.turnOccupant(rider, yaw);
    }

    /** Ground controls: lie back, tuck, push backwards or push forwards. */
    private void onTheGround(Vehicle board, Player rider, VehicleInput input, double speed, Ride ride) {
        if (ride.pushCooldown > 0) ride.pushCooldown--;
        if (ride.pushEmoteLeft > 0) ride.pushEmoteLeft--;

        if (input.sneak()) {
            ride.sneakTicks++;
        } else {
            ride.sneakTicks = 0;
        }
        // Sneak must be held for at least 6 consecutive ticks and speed must exceed 2.0. Releasing
        // sneak ends lying back on the next ground tick.
        ride.coffin = (ride.sneakTicks > SNEAK_TAP_TICKS) && speed > COFFIN_MIN_SPEED;

        if (ride.coffin) {
            ride.tucking = false;
            // Lying back keeps the cruise limit; only tucking lifts it.
            limit(board, ride, true);
            wear(board, rider, ride, EMOTE_COFFIN);
            return;
        }

        // Holding S cancels a tuck, so a backward push works even with sprint held.
        boolean tuck = input.sprint() && speed > TUCK_MIN_SPEED && !input.backward();
        ride.tucking = tuck;
        limit(board, ride, !tuck);
        if (tuck) {
            wear(board, rider, ride, EMOTE_TUCK);
            board.nudge(TUCK_GAIN);
            return;
        }

        if (input.backward()) {
            // Speed along the board's forward direction; negative when reversing.
            double along = board.is(VehicleState.REVERSING) ? -speed : speed;
            // Backward pushes overshoot the cap by at most 0.5. For example, at along -3.5 the
            // push is min(1.4, 4.5 - 3.5) = 1.0, giving -4.5.
            if (along < PUSH_BACK_FROM && along > -PUSH_BACK_CAP && ride.pushCooldown == 0) {
                board.nudge(-Math.min(PUSH_BACK_BOOST, PUSH_BACK_CAP + 0.5 + along));
                wear(board, rider, ride, EMOTE_PUSH_BACK);
                ride.pushCooldown = PUSH_INTERVAL;
                ride.pushEmoteLeft = PUSH_EMOTE_TICKS;
                rider.getWorld().playSound(board.location(), Sound.BLOCK_STONE_STEP, 0.4f, 0.8f);
            }
            // Holding S never falls through to a forward push, even when no push fires.
            return;
        }

        if (input.forward() && speed < PUSH_CAP) {
            if (ride.pushCooldown == 0) {
                // Same 0.5 overshoot forwards: at speed 7 the push is min(2.4, 8.5 - 7) = 1.5,
                // reaching 8.5.
                board.nudge(Math.min(PUSH_BOOST, PUSH_CAP + 0.5 - speed));
                wear(board, rider, ride, EMOTE_PUSH);
                ride.pushCooldown = PUSH_INTERVAL;
                ride.pushEmoteLeft = PUSH_EMOTE_TICKS;
                rider.getWorld().playSound(board.location(), Sound.BLOCK_STONE_STEP, 0.4f, 0.8f);
            }
            return;
        }
    }

    private void inTheAir(Vehicle board, VehicleInput input, Ride ride) {
        // First airborne tick after the ground. Clearing the ground state stops a pose or a held
        // sneak from carrying into the landing.
        if (!ride.wasAirborne) {
            // Just left the ground: clear the ground state.
            ride.flicked = false;
            ride.coffin = false;
            ride.sneakTicks = 0;
            ride.pushEmoteLeft = 0;
            ride.tucking = false;
        }
        // One spin per jump.
        if (!ride.flicked && (input.left() || input.right())) {
            // If both A and D are held, right wins.
            board.spin(input.right() ? SPIN : -SPIN);
            ride.flicked = true;
        }
    }

    /** After a flicked jump, tells the rider whether they landed straight or fakie. */
    private void landed(Vehicle board, Player rider, Ride ride, Location now) {
        // Only flicked jumps get a message. A world change between ticks or talking being off
        // skips it.
        if (!ride.flicked || ride.last == null || ride.last.getWorld() != now.getWorld()
                || !talking.getAsBoolean()) {
            return;
        }
        double dx = now.getX() - ride.last.getX();
        double dz = now.getZ() - ride.last.getZ();
        // Treats the one-tick move as 1/20 s; for example, 0.1 blocks moved gives 2 b/s, below 3,
        // so no message.
        if (Math.hypot(dx, dz) * 20 < BAIL_MIN_SPEED) {
            return;
        }
        // Travel direction in the Location.yaw convention: -X is 90, +Z is 0.
        double travelYaw = Math.toDegrees(Math.atan2(-dx, dz));
        // For example, travel 170 with heading -170 gives a difference of 340, which wraps to -20,
        // so off is 20 and the landing counts. Between 50 and 130 no message is sent.
        double off = Math.abs(wrap180(travelYaw - board.heading()));
        if (off < BAIL_FROM) {
            rider.sendMessage(messages.get().get("landed"));
        } else if (off > BAIL_TO) {
            rider.sendMessage(messages.get().get("fakie"));
        }
    }

    /** Cancels bails when bailing is off; otherwise tells the rider and plays a sound. */
    @EventHandler
    public void onBail(VehicleBailEvent event) {
        if (!event.vehicle().id().equals(SkateboardsPlugin.BOARD)) return;
        if (!bailing.getAsBoolean()) {
            event.setCancelled(true);
            return;
        }
        if (talking.getAsBoolean()) {
            event.getPlayer().sendMessage(messages.get().get("bailed"));
        }
        event.getPlayer().getWorld().playSound(event.getPlayer().getLocation(), Sound.ENTITY_PLAYER_HURT, 0.6f, 1f);
    }

    private void limit(Vehicle board, Ride ride, boolean on) {
        if (ride.limited == on) return;
        ride.limited = on;
        board.setSpeedLimit(on ? CRUISE_LIMIT : 0);
    }

    /** Sneak-right-click an empty board to pick it back up as an item. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPickUp(PlayerInteractAtEntityEvent event) {
        // Only the main hand while sneaking, so the off-hand duplicate of the click and plain
        // clicks pass through.
        if (event.getHand() != EquipmentSlot.HAND || !event.getPlayer().isSneaking()) {
            return;
        }
        Optional<Vehicle> found = engine.vehicles().at(event.getRightClicked());
        if (found.isEmpty() || !found.get().id().equals(SkateboardsPlugin.BOARD)
                || !found.get().isEmpty()) {
            return;
        }
        // Cancelled before the checks, so a refused or failed pick-up still does not pass the
        // click on to the board.
        event.setCancelled(true);
        String refused = guard.refusePickUp(event.getPlayer(), found.get(), event.getRightClicked());
        if (refused != null) {
            event.getPlayer().sendMessage(refused);
            return;
        }
        // The item is made before removing the board, so a missing item leaves the board in place.
        Optional<ItemStack> item = engine.items().create(SkateboardsPlugin.DECK);
        if (item.isEmpty()) {
            return;
        }
        Vehicle board = found.get();
        rides.remove(board.uniqueId());
        // The item is given only if removal succeeded, so a failed remove does not hand out a
        // second board.
        if (board.remove()) {
            Player player = event.getPlayer();
            for (ItemStack overflow : player.getInventory().addItem(item.get()).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), overflow);
            }
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.2f);
        }
    }

    /** Forgets the ride and lifts any speed limit it set. */
    @EventHandler
    public void onExit(VehicleExitEvent event) {
        // The limit is lifted only if this class set it.
        Ride ride = rides.remove(event.vehicle().uniqueId());
        if (ride != null && ride.limited) {
            event.vehicle().setSpeedLimit(0);
        }
    }

    /** Wrap a difference of two bearings into (-180, 180]. */
    static double wrap180(double degrees) {
        // Java's % keeps the sign, e.g. -190 % 360 = -190, and +360 gives 170. 190 becomes -170;
        // 180 and -180 both become 180.
        double wrapped = degrees % 360;
        if (wrapped < 0) wrapped += 360;
        return wrapped > 180 ? wrapped - 360 : wrapped;
    }
}
