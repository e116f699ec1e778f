// Stand-in for the Bukkit API (Minecraft server): an entity in a world, with position, motion, passengers and data.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public class Entity implements PersistentDataHolder {
    private static int ids;
    private final int entityId = ++ids;
    protected UUID uuid = UUID.randomUUID();
    protected World world;
    protected Location location;
    private Vector velocity = new Vector();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private Entity vehicle;
    private boolean removed;
    private String customName;
    private boolean customNameVisible, glowing, silent, invulnerable, persistent = true;
    private boolean gravity = true;
    private boolean onGround = true;
    private int fireTicks;
    private float fallDistance;

    /** Puts a new entity into a world (World.spawn and the host call it). */
    public void place(World world, Location at) {
        this.world = world;
        this.location = at.clone();
        this.location.setWorld(world);
        world.addEntity(this);
    }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uuid; }
    public World getWorld() { return world; }
    public Location getLocation() { return location.clone(); }

    /** Moves the entity where it stands, without events (movement by the host and the engine). */
    public void moveTo(Location to) {
        if (to.getWorld() != null && to.getWorld() != world) {
            world.removeEntity(this);
            world = to.getWorld();
            world.addEntity(this);
        }
        location = to.clone();
        location.setWorld(world);
        for (Entity p : passengers) p.moveTo(to);
    }

    public boolean teleport(Location to) {
        if (removed || !passengers.isEmpty()) return false;
        if (vehicle != null) vehicle.removePassenger(this);
        moveTo(to);
        return true;
    }

    public boolean teleport(Entity to) { return teleport(to.getLocation()); }
    public Vector getVelocity() { return velocity.clone(); }
    /**
     * The velocity is only stored, and so is gravity: nothing here moves the entity by them, while
     * the server applies both each tick.
     */
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    /**
     * These sizes are the same for every entity here, while Bukkit gives each entity its own size.
     */
    public double getHeight() { return 1.0; }
    public double getWidth() { return 0.6; }
    /** Where it stands, its width across and its height up. */
    public org.bukkit.util.BoundingBox getBoundingBox() {
        double half = getWidth() / 2;
        return new org.bukkit.util.BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + getHeight(), location.getZ() + half);
    }
    public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isValid() { return !removed && world != null && world.isLoaded(); }
    public boolean isDead() { return removed; }

    public void remove() {
        if (removed) return;
        removed = true;
        eject();
        if (vehicle != null) vehicle.removePassenger(this);
        if (world != null) world.removeEntity(this);
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Its EntityType, from the simple name of the first class in its hierarchy that names one. */
    public EntityType getType() {
        // Bukkit reports each entity's own type. Here the type comes from class names, so the
        // result is null when no class up to Object matches an EntityType constant.
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
            for (EntityType t : EntityType.values()) if (t.name().equals(name)) return t;
        }
        return null;
    }

    public String getName() {
        if (customName != null) return customName;
        EntityType type = getType();
        return type == null ? getClass().getSimpleName() : type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public void setCustomName(String name) { this.customName = name; }
    public void setCustomNameVisible(boolean flag) { this.customNameVisible = flag; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean flag) { this.glowing = flag; }
    public void setSilent(boolean flag) { this.silent = flag; }
    public void setInvulnerable(boolean flag) { this.invulnerable = flag; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean flag) { this.persistent = flag; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { this.fireTicks = ticks; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { this.fallDistance = distance; }
    public Set<String> getScoreboardTags() { return tags; }
    private boolean visibleByDefault = true, visualFire;
    private final Set<String> metadata = new java.util.HashSet<>();

    public boolean isVisibleByDefault() { return visibleByDefault; }
    public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }
    /** Turns it where it stands. */
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }
    public void setVisualFire(boolean fire) { this.visualFire = fire; }
    /** Metadata other plug-ins set (Citizens marks its NPCs with "NPC"); only its presence is kept. */
    public boolean hasMetadata(String key) { return metadata.contains(key); }
    /**
     * The value is dropped here, while Bukkit stores each plug-in's MetadataValue under the key.
     */
    public void setMetadata(String key, Object value) { metadata.add(key); }
    /**
     * There is no cap here, while Bukkit refuses a new tag once an entity has 1024.
     */
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    public boolean isEmpty() { return passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }

    public boolean addPassenger(Entity passenger) {
        // An entity riding itself gives false here, while Bukkit throws IllegalArgumentException.
        if (passenger == this || passengers.contains(passenger)) return false;
        if (passenger.vehicle != null) passenger.vehicle.removePassenger(passenger);
        passengers.add(passenger);
        passenger.vehicle = this;
        passenger.moveTo(location);
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        return true;
    }

    public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (Entity p : new ArrayList<>(passengers)) removePassenger(p);
        return true;
    }

    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + uuid.toString().substring(0, 8) + (customName == null ? "" : ", " + customName) + "}";
    }
}
