// Stand-in for the Bukkit API (Minecraft server): the registry where plug-ins offer services to each other.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    /**
     * Unlike Bukkit's services manager, registering or unregistering here fires no service events.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        Collections.sort(providers);
    }

    public void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.getPlugin() == plugin);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> p : providers) if (p.getService() == service) return (RegisteredServiceProvider<T>) p;
        return null;
    }
}
