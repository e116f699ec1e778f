package ai.resourcepack.addons.cutscenes.libs.common.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Where work runs: the global thread, an entity's or a place's owner, or off the main thread.
 * This server kind has one main thread, so every kind goes through the Bukkit scheduler. Once the
 * plugin is disabled nothing new is scheduled: the call does nothing and its handle is inert.
 */
public final class Tasks {

    private Tasks() {}

    /** A scheduled task that can be cancelled. */
    public interface Handle {
        void cancel();
    }

    private static final Handle NONE = () -> {};

    /** Whether the server splits the world among region threads. Never on this scheduler. */
    public static boolean folia() {
        return false;
    }

    /** Moves an entity from the thread that owns it. */
    public static void teleport(Entity entity, Location to) {
        entity.teleport(to);
    }

    public static Handle global(Plugin plugin, Runnable task) {
        return globalLater(plugin, task, 0L);
    }

    public static Handle globalLater(Plugin plugin, Runnable task, long delay) {
        if (!plugin.isEnabled()) return NONE;
        return handle(Bukkit.getScheduler().runTaskLater(plugin, task, Math.max(0L, delay)));
    }

    public static Handle globalTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) return NONE;
        return handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
    }

    public static Handle async(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) return NONE;
        return handle(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    /** Runs on the entity's thread after {@code delay} ticks. */
    public static Handle onLater(Plugin plugin, Entity entity, Runnable task, long delay) {
        return globalLater(plugin, task, delay);
    }

    public static Handle onTimer(Plugin plugin, Entity entity, Runnable task, long delay, long period) {
        return globalTimer(plugin, task, delay, period);
    }

    /** Runs on the thread that owns the place. */
    public static Handle atTimer(Plugin plugin, Location at, Runnable task, long delay, long period) {
        return globalTimer(plugin, task, delay, period);
    }

    private static Handle handle(BukkitTask task) {
        return task::cancel;
    }
}
