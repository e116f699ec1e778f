package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.PaintballPlugin;
import ai.resourcepack.addons.paintball.arena.Arena;
import ai.resourcepack.addons.paintball.config.Messages;
import ai.resourcepack.addons.paintball.text.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.Player;

/** One game per arena, and which game each player is in. */
public final class GameManager {

    private final PaintballPlugin plugin;
    private final Map<String, Game> games = new LinkedHashMap<>();
    private final Map<UUID, Game> byPlayer = new HashMap<>();

    public GameManager(PaintballPlugin plugin) {
        this.plugin = plugin;
    }

    /** Runs every game for one tick; one game failing does not stop the others. */
    public void tick() {
        for (Game g : new ArrayList<>(games.values())) {
            try {
                g.tick();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Paintball on " + g.arena().id() + " failed a tick", e);
            }
        }
    }

    /** Closes every game, so everyone gets their own things back (each close drops its game through reset). */
    public void stopAll() {
        for (Game g : new ArrayList<>(games.values())) g.close();
    }

    public Collection<Game> games() {
        return games.values();
    }

    public Game existing(String arenaId) {
        return games.get(arenaId);
    }

    public Game of(Player p) {
        return byPlayer.get(p.getUniqueId());
    }

    public boolean playing(Player p) {
        return byPlayer.containsKey(p.getUniqueId());
    }

    /** The first open arena with nothing missing, or null. */
    public Arena defaultArena() {
        for (Arena a : plugin.arenas().all()) {
            if (a.enabled() && a.missing().isEmpty()) return a;
        }
        return null;
    }

    /** Puts a player into the arena's game, or tells them why not. */
    public boolean join(Player p, Arena arena) {
        Messages m = plugin.messages();
        if (playing(p)) {
            Text.send(p, m.component("already-playing"));
            return false;
        }
        if (arena == null) {
            Text.send(p, m.component("no-arena"));
            return false;
        }
        if (!arena.enabled()) {
            Text.send(p, m.component("arena-closed", "arena", arena.name()));
            return false;
        }
        if (!arena.missing().isEmpty()) {
            Text.send(p, m.component("arena-not-ready", "arena", arena.name(),
                    "missing", String.join(", ", arena.missing())));
            return false;
        }
        Game game = games.get(arena.id());
        int max = plugin.settings(arena).maxPlayers;
        if (game != null && max > 0 && game.size() >= max) {
            Text.send(p, m.component("arena-full", "arena", arena.name(), "max", String.valueOf(max)));
            return false;
        }
        if (game == null) {
            game = new Game(plugin, this, arena);
            games.put(arena.id(), game);
        }
        byPlayer.put(p.getUniqueId(), game);
        game.join(p);
        return true;
    }

    public void leave(Player p) {
        Game game = byPlayer.remove(p.getUniqueId());
        if (game != null) game.leave(p);
    }

    /** Closes the game on an arena that was closed. */
    public void shut(Arena arena) {
        Game game = games.get(arena.id());
        if (game != null) game.stop();
    }

    void forget(Player p) {
        byPlayer.remove(p.getUniqueId());
    }

    /** Drops a closed game. */
    void reset(Arena arena) {
        games.remove(arena.id());
        byPlayer.values().removeIf(g -> g.arena() == arena);
    }
}
