// Stand-in for the Bukkit API (Minecraft server): the listeners registered for one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /**
     * Duplicates are accepted here; Bukkit's register throws IllegalStateException for a listener
     * already registered.
     */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Listener listener) {
        listeners.removeIf(l -> l.getListener() == listener);
    }

    public synchronized void unregister(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
    }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL) {
            ALL.forEach(h -> h.unregister(listener));
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            ALL.forEach(h -> h.unregister(plugin));
        }
    }

    public static void unregisterAll() {
        synchronized (ALL) {
            ALL.forEach(h -> {
                synchronized (h) {
                    h.listeners.clear();
                }
            });
        }
    }
}
