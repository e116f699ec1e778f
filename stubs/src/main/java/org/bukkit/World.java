// Stand-in for the Bukkit API (Minecraft server): an in-memory world of blocks and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Integer floorY;
    private final Map<Long, Material> blocks = new HashMap<>();
    /** The states of blocks that have any (stairs facing east, a bottom slab...). */
    private final Map<Long, org.bukkit.block.data.BlockData> states = new HashMap<>();
    private final Set<Entity> entities = new LinkedHashSet<>();
    private Location spawn;
    private long time = 6000;
    private boolean loaded = true;
    /** The highest y a block was ever set at: above it and the floor there is only air. */
    private int top = Integer.MIN_VALUE;

    /** A world; floorY is the top of its stone floor, or null for a void world. */
    public World(String name, Integer floorY) {
        this.name = name;
        this.floorY = floorY;
        this.spawn = new Location(this, 0.5, floorY == null ? 64 : floorY + 1, 0.5);
    }

    public String getName() { return name; }
    public boolean isLoaded() { return loaded; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(Location at) { spawn = at.clone(); return true; }
    public long getTime() { return time % 24000; }
    public void setTime(long time) { this.time = time; }

    /** Called when the server unloads this world. */
    public void unloaded() {
        loaded = false;
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** The block type stored at a spot: what was set, else the floor (stone at floorY and below) or air. */
    public Material typeAt(int x, int y, int z) {
        Material m = blocks.get(key(x, y, z));
        if (m != null) return m;
        return floorY != null && y <= floorY && y >= getMinHeight() ? Material.STONE : Material.AIR;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(key(x, y, z), type);
        if (!type.isAir()) top = Math.max(top, y);
        states.remove(key(x, y, z));
    }

    /** The block's data: its type with the states it was given. */
    public org.bukkit.block.data.BlockData getBlockData(int x, int y, int z) {
        org.bukkit.block.data.BlockData d = states.get(key(x, y, z));
        return d != null ? d.clone() : typeAt(x, y, z).createBlockData();
    }

    public void setDataAt(int x, int y, int z, org.bukkit.block.data.BlockData data) {
        setTypeAt(x, y, z, data.getMaterial());
        if (data.hasStates()) states.put(key(x, y, z), data.clone());
    }

    /** The world's save folder, beside the other worlds in the server folder. */
    public java.io.File getWorldFolder() { return new java.io.File(Bukkit.getWorldContainer(), name); }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name.toLowerCase(java.util.Locale.ROOT)); }
    // No weather, mobs or daylight cycle run in the stand-in, so these settings change nothing.
    public void setDifficulty(Difficulty difficulty) { }
    public void setStorm(boolean storm) { }
    public void setThundering(boolean thundering) { }
    public <T> boolean setGameRule(GameRule<T> rule, T value) { return true; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location at) { return getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = Math.min(getMaxHeight() - 1, Math.max(top, floorY == null ? getMinHeight() : floorY)); y > getMinHeight(); y--) if (!typeAt(x, y, z).isAir()) return y;
        return getMinHeight();
    }

    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
    public boolean isChunkLoaded(int x, int z) { return loaded; }

    /** Adds an entity to this world's list (Entity.place calls it). */
    public void addEntity(Entity entity) { entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<LivingEntity> getLivingEntities() {
        return entities.stream().filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast).toList();
    }

    public List<Player> getPlayers() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z, java.util.function.Predicate<? super Entity> filter) {
        return getNearbyEntities(at, x, y, z).stream().filter(e -> filter == null || filter.test(e)).toList();
    }

    /** The first block along the ray that stops it (see standin.RayTrace), or null. */
    public org.bukkit.util.RayTraceResult rayTraceBlocks(Location start, org.bukkit.util.Vector direction, double maxDistance,
            FluidCollisionMode fluids, boolean ignorePassableBlocks) {
        return standin.RayTrace.blocks(this, start, direction, maxDistance, fluids, ignorePassableBlocks);
    }

    /** The nearer of the first block and the first entity (that the filter takes) along the ray, or null. */
    public org.bukkit.util.RayTraceResult rayTrace(Location start, org.bukkit.util.Vector direction, double maxDistance,
            FluidCollisionMode fluids, boolean ignorePassableBlocks, double raySize, java.util.function.Predicate<? super Entity> filter) {
        return standin.RayTrace.trace(this, start, direction, maxDistance, fluids, ignorePassableBlocks, raySize, filter);
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        return entities.stream().filter(e -> Math.abs(e.getLocation().getX() - at.getX()) <= x
                && Math.abs(e.getLocation().getY() - at.getY()) <= y && Math.abs(e.getLocation().getZ() - at.getZ()) <= z).toList();
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) {
        return spawn(at, type, null);
    }

    /** Makes the entity, lets the consumer set it up, then puts it into the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName(), e);
        }
        entity.place(this, at);
        if (setup != null) setup.accept(entity);
        return entity;
    }

    public Item dropItem(Location at, ItemStack item) {
        return spawn(at, Item.class, i -> i.setItemStack(item));
    }

    public Item dropItemNaturally(Location at, ItemStack item) {
        return dropItem(at, item);
    }

    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        playSound(at, sound, volume, pitch);
    }

    /** Particles are seen, not printed: the stand-in only checks that the data fits the particle. */
    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed, T data) {
        if (data != null && !particle.getDataType().isInstance(data)) throw new IllegalArgumentException("Wrong data for " + particle);
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed) {
        spawnParticle(particle, at, count, dx, dy, dz, speed, null);
    }

    public void spawnParticle(Particle particle, Location at, int count) {
        spawnParticle(particle, at, count, 0, 0, 0, 0, null);
    }

    /** Lightning that does no harm: those near hear the thunder. */
    public void strikeLightningEffect(Location at) {
        playSound(at, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1f, 1f);
    }

    /** Players within 16 blocks (times the volume when it is louder) hear it. */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        for (Player p : hearers(at, volume)) p.playSound(at, sound, volume, pitch);
    }

    /** Who hears a sound played here: the players within 16 blocks (times the volume). */
    public List<Player> hearers(Location at, float volume) {
        double range = 16.0 * Math.max(1.0f, volume);
        return getPlayers().stream().filter(p -> p.getLocation().distanceSquared(at) <= range * range).toList();
    }

    /** Ticks the world has run: the server's tick count. */
    public long getGameTime() { return Bukkit.getScheduler().currentTick(); }

    /** The stand-in worlds are plains through and through. */
    public org.bukkit.block.Biome getBiome(int x, int y, int z) { return org.bukkit.block.Biome.PLAINS; }
    public double getTemperature(int x, int y, int z) { return 0.8; }
    public double getHumidity(int x, int y, int z) { return 0.4; }
    public Environment getEnvironment() { return Environment.NORMAL; }

    public enum Environment { NORMAL, NETHER, THE_END }

    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        for (Player p : hearers(at, volume)) p.playSound(at, sound, category, volume, pitch);
    }

    private final Map<org.bukkit.plugin.Plugin, Set<Long>> tickets = new HashMap<>();

    /** Keeps a chunk loaded for a plug-in until it lets go; false when it already held it. */
    public boolean addPluginChunkTicket(int x, int z, org.bukkit.plugin.Plugin plugin) {
        return tickets.computeIfAbsent(plugin, p -> new LinkedHashSet<>()).add((long) x << 32 | (z & 0xFFFFFFFFL));
    }

    public boolean removePluginChunkTicket(int x, int z, org.bukkit.plugin.Plugin plugin) {
        Set<Long> held = tickets.get(plugin);
        boolean removed = held != null && held.remove((long) x << 32 | (z & 0xFFFFFFFFL));
        if (held != null && held.isEmpty()) tickets.remove(plugin);
        return removed;
    }

    /** The chunks each plug-in holds loaded. */
    public Map<org.bukkit.plugin.Plugin, Collection<Chunk>> getPluginChunkTickets() {
        Map<org.bukkit.plugin.Plugin, Collection<Chunk>> out = new HashMap<>();
        tickets.forEach((p, keys) -> out.put(p, keys.stream().map(k -> getChunkAt((int) (k >> 32), (int) (long) k)).toList()));
        return out;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
