package ai.resourcepack.addons.gokarts.race;

import ai.resourcepack.addons.gokarts.GoKartsPlugin;
import ai.resourcepack.addons.gokarts.config.Messages;
import ai.resourcepack.addons.gokarts.text.Text;
import ai.resourcepack.addons.gokarts.track.Track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class RaceManager {

    private final GoKartsPlugin plugin;
    /**
     * One race per track id, kept in creation order, which is also the order races are ticked and
     * listed.
     */
    private final Map<String, Race> races = new LinkedHashMap<>();
    /**
     * Each player maps to at most one race; join refuses anyone already present.
     */
    private final Map<UUID, Race> byPlayer = new HashMap<>();
    // The last race reported as finished.
    private Race lastFinished;

    public RaceManager(GoKartsPlugin plugin) {
        this.plugin = plugin;
    }

    public Race race(Track track) {
        // Races are created on first use and stay until closed() removes them.
        return races.computeIfAbsent(track.id(), id -> new Race(plugin, this, track));
    }

    public Race lastFinished() {
        return lastFinished;
    }

    /**
     * Called by Race; the value is kept even after that race is removed from the map.
     */
    void finished(Race race) {
        lastFinished = race;
    }

    public Race existing(String trackId) {
        return races.get(trackId);
    }

    public Race of(Player p) {
        return byPlayer.get(p.getUniqueId());
    }

    public Collection<Race> races() {
        return races.values();
    }

    /** Whether any race owns this chassis. */
    boolean drives(UUID chassis) {
        for (Race r : races.values()) {
            if (r.owns(chassis)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the chassis belongs to a race. */
    public boolean isRaceKart(UUID chassis) {
        return drives(chassis);
    }

    /** Whether any race claims this entity as a bot figure. */
    public boolean isBotFigure(UUID entity) {
        for (Race r : races()) {
            if (r.hasBotFigure(entity)) {
                return true;
            }
        }
        return false;
    }

    /** The first enabled track with nothing missing, or null. */
    public Track defaultTrack() {
        for (Track t : plugin.tracks().enabled()) {
            if (t.missing().isEmpty()) {
                return t;
            }
        }
        return null;
    }

    public boolean join(Player p, Track track) {
        Messages m = plugin.messages();

        if (byPlayer.containsKey(p.getUniqueId())) {
            Text.send(p, m.component("already-in"));
            return false;
        }
        if (track == null) {
            Text.send(p, m.component("no-track"));
            return false;
        }
        if (!track.enabled()) {
            Text.send(p, m.component("track-closed", "track", track.name()));
            return false;
        }
        if (!track.missing().isEmpty()) {
            Text.send(p, m.component("track-not-ready",
                    "track", track.name(),
                    "missing", String.join(", ", track.missing())));
            return false;
        }

        Race race = race(track);
        // At most 32 entries per race, as counted by Race.size().
        if (race.size() >= 32) {
            Text.send(p, m.component("full", "track", track.name()));
            return false;
        }

        // Get the player out of any vehicle they are in before joining.
        plugin.content().engine().vehicles().of(p).ifPresent(v -> v.eject(p));

        // The player is registered before Race.join runs, and unregistered again if the
        // join is refused because the inventory could not be saved.
        byPlayer.put(p.getUniqueId(), race);
        if (!race.join(p)) {
            byPlayer.remove(p.getUniqueId());
            Text.send(p, Text.error("Your inventory could not be saved, so you were not let "
                    + "in. Tell staff."));
            return false;
        }
        return true;
    }

    public void leave(Player p) {
        // Unregistered before Race.leave runs; a player in no race is a no-op.
        Race r = byPlayer.remove(p.getUniqueId());
        if (r != null) {
            r.leave(p);
        }
    }

    public void stop(Race race) {
        race.stop();
    }

    /** Close the race on a track, if there is one. */
    public void shut(Track track) {
        Race r = existing(track.id());
        if (r != null) {
            r.close();
        }
    }

    void forget(Player p) {
        byPlayer.remove(p.getUniqueId());
    }

    void closed(Race race) {
        races.remove(race.track.id());
        // Compared by identity, so every player mapped to this race is dropped at once.
        byPlayer.values().removeIf(x -> x == race);
    }

    public void tick() {
        // Copy: a race may close itself (and so remove itself) while we walk.
        for (Race r : new ArrayList<>(races.values())) {
            try {
                r.tick();
            } catch (RuntimeException e) {
                plugin.getLogger().severe("The race on " + r.track.id() + " failed a tick: " + e);
                e.printStackTrace();
            }
        }
        // Karts outside every race.
        plugin.driving().tickLoose();
    }

    public void stopAll() {
        for (Race r : new ArrayList<>(races.values())) {
            r.close();
        }
        // Both maps are emptied after every race is closed, whatever the close calls left behind.
        races.clear();
        byPlayer.clear();
    }
}
