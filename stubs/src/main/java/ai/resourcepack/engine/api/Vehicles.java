// Stand-in for RP Engine: the vehicles in the worlds, placed from vehicle definitions.
package ai.resourcepack.engine.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import ai.resourcepack.engine.RPEnginePlugin;

public final class Vehicles {
    private final RPEnginePlugin engine;
    private final List<Vehicle> vehicles = new ArrayList<>();
    private int numbers;

    public Vehicles(RPEnginePlugin engine) {
        this.engine = engine;
    }

    /** Every vehicle still in a world. */
    public List<Vehicle> loaded() {
        vehicles.removeIf(v -> !v.isValid());
        return new ArrayList<>(vehicles);
    }

    /** Places a vehicle of a definition; empty when there is no such vehicle definition. */
    public Optional<Vehicle> spawn(Location at, ContentId id) {
        return info(id).map(info -> {
            Vehicle v = new Vehicle(++numbers, info, at);
            vehicles.add(v);
            standin.Out.print("engine> " + v.label() + ": " + id + " placed at " + standin.Out.where(at));
            return v;
        });
    }

    public boolean isRiding(UUID player) {
        return loaded().stream().anyMatch(v -> v.occupants().stream().anyMatch(p -> p.getUniqueId().equals(player)));
    }

    /** The vehicle the player rides. */
    public Optional<Vehicle> of(Player player) {
        return loaded().stream().filter(v -> v.occupants().contains(player)).findFirst();
    }

    /** The vehicle an entity is the body of. */
    public Optional<Vehicle> at(Entity entity) {
        return loaded().stream().filter(v -> v.entity() == entity).findFirst();
    }

    public List<Vehicle> near(Location at, double radius) {
        return loaded().stream().filter(v -> v.location().getWorld() == at.getWorld()
                && v.location().distanceSquared(at) <= radius * radius).toList();
    }

    /** A vehicle by the number the runner shows (v1, v2...). */
    public Optional<Vehicle> byNumber(int number) {
        return loaded().stream().filter(v -> v.number() == number).findFirst();
    }

    /** One engine tick: vehicles move by their velocity. */
    public void tick() {
        for (Vehicle v : loaded()) v.tick();
    }

    public void removeAll() {
        loaded().forEach(Vehicle::remove);
    }

    /** Every vehicle definition's id. */
    public java.util.Collection<ContentId> ids() { return engine.definitions("vehicles").keySet(); }

    public Optional<VehicleInfo> info(ContentId id) {
        return engine.definition("vehicles", id).map(def -> new VehicleInfo(id, def));
    }
}
