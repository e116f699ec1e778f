// Stand-in for the Bukkit API (Minecraft server): keyed persistent data on an entity, item or chunk.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("value cannot be null");
        // Stores what toPrimitive returns as is, so a mutable value such as an array stays shared
        // with the caller and with copies; the server writes it out as NBT.
        values.put(key, type.toPrimitive(value, this));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        if (stored == null) return null;
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The found tag instance (" + stored.getClass().getSimpleName() + ") cannot store "
                    + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(stored), this);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        return stored != null && type.getPrimitiveType().isInstance(stored);
    }

    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    /** A copy with the same values (items copy their data with their meta). */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer other && other.values.keySet().equals(values.keySet())
                && values.entrySet().stream().allMatch(e -> java.util.Objects.deepEquals(e.getValue(), other.values.get(e.getKey())));
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
