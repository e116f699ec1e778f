// Stand-in for the Bukkit API (Minecraft server): an event a listener may cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
