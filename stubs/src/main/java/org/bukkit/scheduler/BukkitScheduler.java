// Stand-in for the Bukkit API (Minecraft server): runs tasks on server ticks; async ones on a thread pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, where the server advances ticks, time moves here only when tick() is called, and
 * awaitAsync has no Bukkit counterpart.
 */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private int ids;

    private final class Task implements BukkitTask {
        final int id = ++ids;
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        public int getTaskId() { return id; }
        public void cancel() { cancelled = true; }
    }

    public long currentTick() {
        return tick;
    }

    /** Runs one server tick: every sync task due now runs in scheduling order; async ones are handed to the pool. */
    public void tick() {
        tick++;
        List<Task> due;
        synchronized (tasks) {
            due = tasks.stream().filter(t -> t.due <= tick && !t.cancelled).sorted(Comparator.comparingInt(t -> t.id)).toList();
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due = tick + t.period;
            else t.cancelled = true;
            if (t.sync) run(t);
            else runAsync(t);
        }
        synchronized (tasks) {
            tasks.removeIf(t -> t.cancelled);
        }
    }

    private void runAsync(Task t) {
        synchronized (running) {
            running.add(pool.submit(() -> run(t)));
        }
    }

    private void run(Task t) {
        try {
            t.body.run();
        } catch (Throwable e) {
            Bukkit.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getDescription().getFullName() + " generated an exception", e);
        }
    }

    /** Waits until every async task handed out so far has finished. */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> now;
            synchronized (running) {
                now = new ArrayList<>(running);
                running.clear();
            }
            if (now.isEmpty()) return;
            for (Future<?> f : now) {
                try {
                    f.get(30, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                    // the task logged its own failure
                }
            }
        }
    }

    private BukkitTask add(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, sync, delay, period);
        // An async task with no delay starts at once, before any tick; Bukkit hands async tasks to
        // its pool only on the next tick.
        if (!sync && delay <= 0 && period <= 0) {
            t.cancelled = true;
            runAsync(t);
            return t;
        }
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }
    /**
     * A period of 0 or below becomes 1 here, so the task always repeats; in Bukkit a negative
     * period means the task runs once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, true, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
        }
    }
}
