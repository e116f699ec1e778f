package ai.resourcepack.addons.portals.platform;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * What the running server can do, and the nearest thing when it cannot.
 */
public final class Platform
{
    private Platform() {}

    /**
     * Caps the main-thread chunk loads done in each tick.
     */
    private static final int CHUNKS_PER_TICK = 4;

    /**
     * {@code Player.teleport(Location, TeleportFlag.Relative...)} with the
     * velocity flags, so the player's velocity is kept across the teleport.
     * Resolved once, reflectively; null where Paper's API is missing.
     */
    private static final Method TELEPORT_WITH_FLAGS;
    private static final Object VELOCITY_FLAGS;

    static
    {
        Method teleport = null;
        Object flags = null;
        try
        {
            // On a server without this class the lookup throws, and the flagged teleport stays
            // unavailable.
            final var flag = Class.forName("io.papermc.paper.entity.TeleportFlag");
            final var relative = Class.forName("io.papermc.paper.entity.TeleportFlag$Relative");
            final var wanted = new Object[] {
                Platform.enumValue(relative, "VELOCITY_X"),
                Platform.enumValue(relative, "VELOCITY_Y"),
                Platform.enumValue(relative, "VELOCITY_Z"),
                Platform.enumValue(relative, "VELOCITY_ROTATION")
            };
            // The varargs array, built reflectively since its type may not exist.
            final var array = Array.newInstance(flag, wanted.length);
            for (var i = 0; i < wanted.length; ++i)
                Array.set(array, i, wanted[i]);

            // The lookup needs the exact array class of the varargs parameter, hence the
            // reflectively built array.
            teleport = Player.class.getMethod("teleport", Location.class, array.getClass());
            flags = array;
        }
        catch (final ReflectiveOperationException | RuntimeException e)
        {
            // RuntimeException also covers a missing enum constant from Enum.valueOf. The flags
            // stay null whenever teleport does.
            teleport = null;
        }
        TELEPORT_WITH_FLAGS = teleport;
        VELOCITY_FLAGS = flags;
    }

    /**
     * {@code World.getChunkAtAsync(int, int, boolean)}, where the server has it.
     */
    private static final Method CHUNK_AT_ASYNC;

    static
    {
        Method async = null;
        try
        {
            // The true argument asks for generation when the chunk does not exist yet.
            async = World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
        }
        catch (final NoSuchMethodException e)
        {
            async = null;
        }
        CHUNK_AT_ASYNC = async;
    }

    /** Spigot: the main-thread fallback's queue. */
    private static final Deque<Load> loads = new ArrayDeque<>();

    private record Load(World world, int x, int z, CompletableFuture<Chunk> done) {}

    private static Object enumValue(final Class<?> type, final String name)
    {
        return Enum.valueOf(type.asSubclass(Enum.class), name);
    }

    /** Paper API is present — flagged teleports and async chunks exist. */
    public static boolean isPaper()
    {
        // Both Paper features must resolve for the server to count as Paper.
        return TELEPORT_WITH_FLAGS != null && CHUNK_AT_ASYNC != null;
    }

    /**
     * Move a player to {@code to}, carrying {@code velocity} along.
     *
     * <p>Same world with Paper: one flagged teleport that keeps the velocity.
     * Otherwise the player is teleported and {@code velocity} set afterwards.
     */
    public static void carry(final Player player, final Location to, final Vector velocity)
    {
        // The flagged teleport is only used within one world; crossing worlds always takes the
        // plain path.
        if (TELEPORT_WITH_FLAGS != null && to.getWorld() == player.getWorld())
        {
            try
            {
                // The prebuilt array is passed as the varargs parameter itself.
                TELEPORT_WITH_FLAGS.invoke(player, to, VELOCITY_FLAGS);
                return;
            }
            catch (final ReflectiveOperationException | RuntimeException e)
            {
                // Fall through to a plain teleport.
            }
        }

        player.teleport(to);
        player.setVelocity(velocity);
    }

    /**
     * A chunk by its chunk coordinates, loaded or generated if needed.
     *
     * <p>Paper loads it asynchronously; elsewhere it is queued and loaded on
     * the main thread by {@link #tick}, a few per tick.
     */
    public static CompletableFuture<Chunk> chunkAt(final World world, final int x, final int z)
    {
        if (CHUNK_AT_ASYNC != null)
        {
            try
            {
                return (CompletableFuture<Chunk>) CHUNK_AT_ASYNC.invoke(world, x, z, true);
            }
            catch (final ReflectiveOperationException | RuntimeException e)
            {
                // Fall through to the queued load.
            }
        }

        final var done = new CompletableFuture<Chunk>();
        loads.add(new Load(world, x, z, done));
        return done;
    }

    /** Spigot: finish a few of the queued chunk loads. */
    public static void tick()
    {
        // First in, first out, at most four per call: ten queued loads take three ticks.
        for (int i = 0; i < CHUNKS_PER_TICK && !loads.isEmpty(); ++i)
        {
            final var load = loads.poll();
            try
            {
                load.done().complete(load.world().getChunkAt(load.x(), load.z()));
            }
            catch (final RuntimeException e)
            {
                // A failed load still completes its future, so whoever waits on it is not left
                // hanging.
                load.done().completeExceptionally(e);
            }
        }
    }
}
