/*
 * Bukkit entry point that requires the RPEngine plugin and disables itself if that plugin is
 * absent or not an RPEnginePlugin. Otherwise it builds one VehicleStatusService over the engine's
 * vehicles, registers it for events and drives its tick method.
 */
package ai.resourcepack.addons.vehiclestatus;

import ai.resourcepack.engine.RPEnginePlugin;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class VehicleStatusPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        Plugin found = getServer().getPluginManager().getPlugin("RPEngine");
        if (!(found instanceof RPEnginePlugin engine)) {
            getLogger().severe("RP Engine is not here; vehicle status has no vehicles to manage. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        VehicleStatusService service = new VehicleStatusService(this, engine.vehicles());
        getServer().getPluginManager().registerEvents(service, this);
        // Calls tick every server tick, starting one tick after enable.
        getServer().getScheduler().runTaskTimer(this, service::tick, 1L, 1L);
        getLogger().info("Vehicle damage is active for definitions with addons.vehicle-status enabled.");
    }
}
