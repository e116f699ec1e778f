// Stand-in for the Bukkit API (Minecraft server): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    void cancel();
}
