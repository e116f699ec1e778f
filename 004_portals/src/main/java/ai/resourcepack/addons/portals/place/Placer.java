package ai.resourcepack.addons.portals.place;

import ai.resourcepack.addons.portals.api.PortalOptions;
import ai.resourcepack.addons.portals.api.PortalPlace;
import ai.resourcepack.addons.portals.config.Settings;
import ai.resourcepack.addons.portals.portal.Pair;
import ai.resourcepack.addons.portals.portal.Portals;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Opens a pair between a player's marked destination and the spot just ahead
 * of them.
 *
 * <p>The destination is stored per player, in their persistent data.
 */
public final class Placer
{
    /** Mark a destination. */
    public static final String MARK = "portals.mark";
    /** Place a pair. */
    public static final String PLACE = "portals.place";
    /** Choose the size of a placed pair. */
    public static final String PLACE_SIZE = "portals.place.size";
    /** Not limited in the number of pairs owned. */
    public static final String PLACE_UNLIMITED = "portals.place.unlimited";
    /** Place a pair whose destination is in another world. */
    public static final String PLACE_OTHER_WORLD = "portals.place.otherworld";

    /** What happened, for the sender to be told. */
    public enum Result
    {
        /** A pair opened. */
        PLACED,
        /** No destination was marked. */
        NO_DESTINATION,
        /** The destination is in another world and that is not permitted. */
        OTHER_WORLD,
        /** The two sides are closer than the pair's size. */
        TOO_CLOSE,
        /** Opening failed because the place was not ready. */
        NOT_LOADED,
        /** Opening was cancelled. */
        CANCELLED
    }

    private final Portals portals;
    private final NamespacedKey destinationKey;
    /**
     * Not final so a config reload can swap it in.
     */
    private Settings settings;

    /**
     * @param plugin    Owner plugin — namespaces the persistent keys.
     * @param portals   The running pairs.
     * @param settings  Portal settings.
     */
    public Placer(final Plugin plugin, final Portals portals, final Settings settings)
    {
        this.portals = portals;
        this.settings = settings;
        // The key is namespaced by the plugin, so it is "destination" under this plugin's
        // namespace only.
        this.destinationKey = new NamespacedKey(plugin, "destination");
    }

    /** Replace the settings — config reload. */
    public void settings(final Settings settings)
    {
        this.settings = settings;
    }

    // --- The destination ---------------------------------------------------

    /** Mark where the player stands as their destination. */
    public void mark(final Player player)
    {
        this.setDestination(player, player.getLocation(), player.getLocation().getYaw());
    }

    /** Store a destination as "world;x;y;z;yaw". */
    public void setDestination(final Player player, final Location ground, final float yaw)
    {
        // Only whole block coordinates are kept; the fractional position is dropped and only the
        // yaw survives as a float. A world name holding ";" splits into more than five parts and
        // reads back as empty.
        final var value = ground.getWorld().getName()
            + ";" + ground.getBlockX()
            + ";" + ground.getBlockY()
            + ";" + ground.getBlockZ()
            + ";" + yaw;
        player.getPersistentDataContainer().set(this.destinationKey,
            PersistentDataType.STRING, value);
    }

    /**
     * The stored destination, if it parses and its world is still loaded.
     */
    public Optional<PortalPlace> destination(final Player player)
    {
        final var value = player.getPersistentDataContainer().get(this.destinationKey,
            PersistentDataType.STRING);
        if (value == null) return Optional.empty();

        final var p = value.split(";");
        // Anything but exactly five fields counts as no destination.
        if (p.length != 5) return Optional.empty();

        final var world = Bukkit.getWorld(p[0]);
        // A world that is not loaded also counts as no destination.
        if (world == null) return Optional.empty();

        try
        {
            final var ground = new Location(world, Integer.parseInt(p[1]),
                Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            return Optional.of(PortalPlace.standing(ground, Float.parseFloat(p[4])));
        }
        catch (final NumberFormatException e)
        {
            // Unparsable numbers yield empty rather than an exception.
            return Optional.empty();
        }
    }

    // --- Placing -----------------------------------------------------------

    /**
     * Open a pair between the spot ahead of the player and their destination.
     *
     * @param player  Who stands here.
     * @param size    A preferred size, or a non-positive value for the configured one.
     */
    public Result place(final Player player, final double size)
    {
        final var there = this.destination(player);
        if (there.isEmpty()) return Result.NO_DESTINATION;
        if (there.get().ground().getWorld() != player.getWorld()
            && !player.hasPermission(PLACE_OTHER_WORLD))
            return Result.OTHER_WORLD;

        final var feet = player.getLocation();
        // Snaps the yaw to the nearest quarter turn: 130 gives 90, and -100 gives -90.
        final float yaw = Math.round(feet.getYaw() / 90) * 90f;
        final var rad = Math.toRadians(yaw);
        // Yaw 0 looks toward +z and yaw 90 toward -x, hence (-sin, cos). At yaw 90 with distance 3
        // the spot is 3 blocks toward -x.
        final var ahead = feet.clone().add(
            -Math.sin(rad) * this.settings.distance(),
            0,
            Math.cos(rad) * this.settings.distance());
        // This end faces back toward the player, opposite the way they look.
        final var here = PortalPlace.standing(standable(ahead.getBlock()).getLocation(), yaw + 180f);

        final var hereLocation = here.ground();
        final var thereLocation = there.get().ground();
        // A non-positive size falls back to the configured one.
        final double across = size > 0 ? size : this.settings.size();
        // Only same-world ends can be too close. Squares avoid a square root: size 3 needs at
        // least 9 squared blocks apart.
        if (hereLocation.getWorld() == thereLocation.getWorld()
            && hereLocation.distanceSquared(thereLocation) < across * across)
            return Result.TOO_CLOSE;

        try
        {
            final var pair = this.portals.open(here, there.get(),
                PortalOptions.builder()
                    .owner(player.getUniqueId())
                    .size(across)
                    .build(),
                player);

            // An empty result means opening was refused, so it is reported as cancelled.
            if (pair.isEmpty()) return Result.CANCELLED;

            // Over the per-player limit, the oldest pairs go once the new one has opened.
            if (!player.hasPermission(PLACE_UNLIMITED))
            {
                // Index 0 is taken as the oldest. The loop stops one below the limit so the new pair
                // fits: with a limit of 3 and 3 owned, one goes.
                final var owned = this.portals.ownedBy(player.getUniqueId());
                owned.remove(pair.get());
                while (owned.size() >= this.settings.pairsPerPlayer())
                {
                    final var oldest = owned.remove(0);
                    this.portals.takeAway(oldest, player);
                }
            }
            return Result.PLACED;
        }
        catch (final IllegalStateException e)
        {
            // An IllegalStateException from opening is reported as the place not being ready.
            return Result.NOT_LOADED;
        }
    }

    /** Nearest pair in reach, favouring the ones looked at. */
    public Optional<Pair> nearest(final Player player, final double reach)
    {
        final var eye = player.getEyeLocation();
        final var look = eye.getDirection();

        Pair best = null;
        double bestScore = Double.MAX_VALUE;
        // Both ends are scored; a pair ranks by its better end.
        for (final var pair : this.portals.pairs())
        {
            for (final var end : pair.both())
            {
                final var middle = end.middle();
                if (middle.getWorld() != eye.getWorld()) continue;

                final var to = middle.toVector().subtract(eye.toVector());
                final double distance = to.length();
                if (distance > reach) continue;

                // Closer is better; straight ahead is better than behind.
                final double aim = distance < 1e-6
                    ? 1 : to.clone().multiply(1 / distance).dot(look);
                // Aim is the cosine between the look and the way to the end, from -1 to 1.
                // Straight ahead weights distance by 0.5, sideways by 1.5 and behind by 2.5, so a
                // pair 4 ahead scores 2 and one 2 behind scores 5. A zero distance counts as
                // straight ahead, which avoids dividing by zero.
                final double score = distance * (1.5 - aim);
                if (score < bestScore)
                {
                    bestScore = score;
                    best = pair;
                }
            }
        }

        return Optional.ofNullable(best);
    }

    /** Climb out of solid blocks, then drop down onto the ground below. */
    private static Block standable(final Block at)
    {
        var block = at;
        // At most 3 steps up; if all three are solid, a solid block is returned.
        for (int up = 0; up < 3 && !block.isPassable(); up++)
            block = block.getRelative(0, 1, 0);
        // Then at most 4 steps down while the block below is passable, so the result rests on
        // ground when ground is near.
        for (int down = 0; down < 4 && block.getRelative(0, -1, 0).isPassable(); down++)
            block = block.getRelative(0, -1, 0);
        return block;
    }
}
