package ai.resourcepack.addons.skateboards;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Which foot leads.
 *
 * <p>Stored as a persistent flag on the player, so it is per player and
 * survives logging out.
 */
final class Stance {

    private final NamespacedKey key;

    Stance(Plugin plugin) {
        // The key is namespaced to this plugin. Changing the name "goofy" would orphan every
        // stored stance.
        this.key = new NamespacedKey(plugin, "goofy");
    }

    /** Whether this player rides goofy — right foot forward. */
    boolean isGoofy(Player player) {
        Byte flag = player.getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        // A missing flag means regular stance, so new players ride left foot forward. Any non-zero
        // byte means goofy.
        return flag != null && flag != 0;
    }

    /** Sets the stance. Removing instead of writing zero keeps nothing behind. */
    void set(Player player, boolean goofy) {
        if (goofy) {
            player.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        } else {
            player.getPersistentDataContainer().remove(key);
        }
    }
}
