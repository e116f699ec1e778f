// Stand-in for the Bukkit API (Minecraft server): wraps what a listener threw.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
