package ai.resourcepack.addons.portals.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The Portals API for other plugins: open, find and manage linked portal
 * pairs.
 *
 * <pre><code>Optional&lt;PortalPair&gt; pair = PortalsApi.get().open(
 *     PortalPlace.standing(loc1, yaw1),
 *     PortalPlace.standing(loc2, yaw2),
 *     PortalOptions.builder().build());</code></pre>
 */
public interface PortalsApi {

    /** The current {@link PortalsApi}, or throw {@link IllegalStateException}. */
    static PortalsApi get() {
        // Looked up on every call, so it reflects the service being registered late in onEnable or
        // dropped on disable.
        RegisteredServiceProvider<PortalsApi> reg =
            Bukkit.getServicesManager().getRegistration(PortalsApi.class);
        if (reg == null) throw new IllegalStateException("Portals is not enabled");
        // With several registrations, Bukkit returns the one with the highest priority.
        return reg.getProvider();
    }

    /**
     * Open a portal with ends at the two places.
     *
     * @return the pair, or empty when it could not be opened
     */
    Optional<PortalPair> open(PortalPlace here, PortalPlace there,
                              PortalOptions options);

    /** A snapshot of the current pairs. */
    List<PortalPair> pairs();

    /** A snapshot of the pairs whose owner is {@code owner}. */
    List<PortalPair> pairsOwnedBy(UUID owner);

    /** Look up a pair by its {@linkplain PortalPair#id() id}. */
    Optional<PortalPair> pair(UUID id);

    /**
     * The pair with the end nearest to {@code near} within {@code radius}
     * blocks, in the same world as {@code near}.
     */
    Optional<PortalPair> pairNear(Location near, double radius);

    /**
     * Set a player's destination.
     *
     * @param ground the block the destination rests on
     * @param yaw    the turn of the destination
     */
    void setDestination(Player player, Location ground, float yaw);
}
