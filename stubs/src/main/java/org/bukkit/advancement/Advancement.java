// Stand-in for the Bukkit API (Minecraft server): an advancement, known by its key.
package org.bukkit.advancement;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class Advancement implements Keyed {
    private final NamespacedKey key;

    public Advancement(NamespacedKey key) {
        this.key = key;
    }

    @Override public NamespacedKey getKey() { return key; }
}
