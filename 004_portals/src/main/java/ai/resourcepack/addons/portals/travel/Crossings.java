package ai.resourcepack.addons.portals.travel;

import ai.resourcepack.addons.portals.api.event.PortalTravelEvent;
import ai.resourcepack.addons.portals.platform.Platform;
import ai.resourcepack.addons.portals.platform.Ticks;
import ai.resourcepack.addons.portals.portal.Frame;
import ai.resourcepack.addons.portals.portal.Pair;
import ai.resourcepack.addons.portals.portal.Portal;
import ai.resourcepack.addons.portals.portal.Portals;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.permissions.Permissible;
import org.bukkit.util.Vector;

/**
 * Notices when somebody passes through a travel portal — and only a travel portal.
 *
 * A crossing is a move that starts in front of a portal's plane and ends on or behind it, with the
 * point where it meets the plane lying inside the portal's radius. A short cooldown keeps a single
 * step through from firing twice.
 */
public final class Crossings implements Listener {

    public static final String PERMISSION = "portals.travel";

    /** Ticks after a crossing during which no further crossing counts for that player. */
    private static final int COOLDOWN_TICKS = 4;

    private final Portals portals;
    /**
     * Player id to the tick of their last counted crossing; only forget removes entries.
     */
    private final Map<UUID, Integer> lastCrossed = new HashMap<>();

    public Crossings(Portals portals) {
        this.portals = portals;
    }

    /**
     * Runs after other listeners at MONITOR, and moves they cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getWorld() != to.getWorld()) {
            return; // a change of world is a teleport, not a step
        }
        if (!may(player)) {
            return;
        }

        Integer last = lastCrossed.get(player.getUniqueId());
        int now = Ticks.now();
        // With a 4-tick cooldown, a crossing at tick 100 means moves at ticks 101 to 103 are
        // ignored and 104 counts again.
        if (last != null && now - last < COOLDOWN_TICKS) {
            return;
        }
        // The crossing point is judged at eye height rather than at the player's feet.
        double eye = player.getEyeHeight();
        for (Pair pair : portals.pairs()) {
            if (!pair.travel()) {
                continue;
            }
            for (Portal portal : pair.both()) {
                Frame frame = portal.frame();
                if (frame.world() != to.getWorld()) {
                    continue;
                }
                // The hit circle is 0.15 smaller than the portal, and a portal with radius below
                // 0.55 never carries anyone.
                double r = portal.radius() - 0.15;
                if (r < 0.4) {
                    continue;
                }
                double cFrom = frame.c(from.getX(), from.getZ());
                double cTo = frame.c(to.getX(), to.getZ());
                // Only a move from strictly in front to on or behind counts, which also keeps
                // cFrom - cTo above zero for the division below.
                if (!(cFrom > 0 && cTo <= 0)) {
                    continue;
                }
                // This is the fraction of the move at which the plane is met, for example cFrom
                // 0.3 and cTo -0.1 give 0.75.
                double s = cFrom / (cFrom - cTo);
                double hitX = from.getX() + (to.getX() - from.getX()) * s;
                double hitY = from.getY() + eye + (to.getY() - from.getY()) * s;
                double hitZ = from.getZ() + (to.getZ() - from.getZ()) * s;
                double a = frame.a(hitX, hitZ);
                double b = frame.b(hitY);
                if (a * a + b * b >= r * r) {
                    continue;
                }
                // The cooldown starts even if the trip is later cancelled.
                lastCrossed.put(player.getUniqueId(), now);
                carry(player, to, pair, portal);
                // At most one portal is taken per move.
                return;
            }
        }
    }

    /** Whether this player may travel through portals. */
    private static boolean may(Permissible who) {
        return who.hasPermission(PERMISSION);
    }

    /** Moves the player from the portal they went in to the matching place at its partner. */
    private void carry(Player player, Location to, Pair pair, Portal portal) {
        Frame here = portal.frame();
        Frame there = portal.partner().frame();
        // The end of the move is mapped, not the hit point.
        Vector at = here.carry(there, to.getX(), to.getY(), to.getZ());
        float yaw = to.getYaw() + here.turnTo(there);
        Location carried = new Location(there.world(), at.getX(), at.getY(), at.getZ(), yaw, to.getPitch());

        // Fired before anything is moved; listeners may cancel the trip or change its destination.
        PortalTravelEvent event = new PortalTravelEvent(player, pair, portal == pair.here(), carried);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // A listener may have replaced the destination.
        Location target = event.to();

        Platform.carry(player, target, here.carryDirection(there, player.getVelocity()));
    }

    /** Forgets a player's last crossing. */
    public void forget(UUID player) {
        lastCrossed.remove(player);
    }
}
