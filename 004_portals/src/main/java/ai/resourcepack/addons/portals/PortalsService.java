/*
 * Serves the public portal API by delegating to the plugin's portal registry and placer, fetching
 * them from the plugin on every call. List results are copied into unmodifiable snapshots, and id
 * and proximity lookups scan every pair in turn.
 */
package ai.resourcepack.addons.portals;

import ai.resourcepack.addons.portals.api.PortalOptions;
import ai.resourcepack.addons.portals.api.PortalPair;
import ai.resourcepack.addons.portals.api.PortalPlace;
import ai.resourcepack.addons.portals.api.PortalsApi;
import ai.resourcepack.addons.portals.portal.Pair;
import ai.resourcepack.addons.portals.portal.Portal;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The {@link PortalsApi} implementation, backed by the plugin's portals
 * and placer.
 */
final class PortalsService implements PortalsApi {

    private final PortalsPlugin plugin;

    PortalsService(PortalsPlugin plugin) { this.plugin = plugin; }

    @Override
    public Optional<PortalPair> open(PortalPlace here, PortalPlace there,
                                     PortalOptions options) {
        Objects.requireNonNull(here, "here");
        Objects.requireNonNull(there, "there");
        Objects.requireNonNull(options, "options");
        // The fourth argument is passed as null, and the internal pair is widened to the public
        // type.
        return plugin.portals().open(here, there, options, null)
            .map(pair -> (PortalPair) pair);
    }

    @Override
    public List<PortalPair> pairs() {
        // List.copyOf makes an unmodifiable snapshot, so later opens or removals do not show in
        // the returned list.
        return List.copyOf(plugin.portals().pairs());
    }

    @Override
    public List<PortalPair> pairsOwnedBy(UUID owner) {
        return List.copyOf(plugin.portals().ownedBy(owner));
    }

    @Override
    public Optional<PortalPair> pair(UUID id) {
        // The first pair whose id matches wins; a null id never equals a UUID, so it yields empty.
        for (Pair pair : plugin.portals().pairs()) {
            if (pair.id().equals(id)) return Optional.of(pair);
        }
        return Optional.empty();
    }

    /**
     * The pair with the end closest to {@code near}, within
     * {@code radius}; ends in another world are skipped.
     */
    @Override
    public Optional<PortalPair> pairNear(Location near, double radius) {
        PortalPair best = null;
        // The search bound starts at the squared radius and tightens as ends are found. With
        // radius 3 the bound is 9; an end 2 blocks away (4) is kept and the bound drops to 4. A
        // negative radius squares to the same bound as its positive.
        double bestSq = radius * radius;
        for (Pair pair : plugin.portals().pairs()) {
            for (Portal end : pair.both()) {
                Location middle = end.middle();
                // Worlds are compared by reference, not with equals.
                if (middle.getWorld() != near.getWorld()) continue;
                double sq = middle.distanceSquared(near);
                // With <=, a later end at the same distance replaces the earlier one.
                if (sq <= bestSq) {
                    bestSq = sq;
                    best = pair;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    @Override
    public void setDestination(Player player, Location ground, float yaw) {
        plugin.placer().setDestination(player, ground, yaw);
    }
}
