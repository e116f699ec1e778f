/*
 * Answers PlaceholderAPI requests under the "paintball" identifier. It lowercases the parameter
 * and routes on its prefix to the arena, leaderboard or player handler. Arena answers combine the
 * arena, its settings and any existing game. Leaderboard and lifetime stats go through StatsStore
 * and its Stat keywords. A player's arena and team come from the game that online player is in.
 * Null means the text is not recognised, while an empty string means a known placeholder with
 * nothing to show.
 */
package ai.resourcepack.addons.paintball.stats;

import ai.resourcepack.addons.paintball.PaintballPlugin;
import ai.resourcepack.addons.paintball.arena.Arena;
import ai.resourcepack.addons.paintball.game.Game;
import ai.resourcepack.addons.paintball.game.GamePlayer;
import ai.resourcepack.addons.paintball.game.Mode;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.addons.paintball.text.Text;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI bridge: %paintball_arena_...%, %paintball_leaderboard_...% and %paintball_player_...%.
 */
public final class PaintballExpansion extends PlaceholderExpansion {

    private final PaintballPlugin plugin;

    public PaintballExpansion(PaintballPlugin plugin) { this.plugin = plugin; }

    @Override public String getIdentifier() { return "paintball"; }
    @Override public String getAuthor() { return "Example Studio"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Every key and name below, arena names included, is matched in lower case, so
        // "arena_status_Dome" reaches arena() as "status_dome".
        String p = params.toLowerCase(Locale.ROOT);
        if (p.startsWith("arena_")) return arena(p.substring(6));
        if (p.startsWith("leaderboard_")) return leaderboard(p.substring(12));
        if (p.startsWith("player_")) {
            // Player placeholders need a subject; without one the placeholder is known but blank.
            if (player == null) return "";
            return player(player, p.substring(7));
        }
        return null; // not ours
    }

    /* -------- %paintball_arena_<stat>_<name>% -------- */
    private String arena(String rest) {
        // The split is at the first underscore, so the stat keyword holds none and the arena name
        // may: "players_red_base" asks for players in arena "red_base".
        int cut = rest.indexOf('_');
        if (cut < 0) return null;
        String what = rest.substring(0, cut);
        Arena arena = plugin.arenas().get(rest.substring(cut + 1));
        if (arena == null) return ""; // unknown arena name → empty, never throw

        // This is null while no game exists for the arena, and each case below then reads as an
        // idle lobby.
        Game game = plugin.games().existing(arena.id());

        return switch (what) {
            case "status" -> status(arena, game);
            case "players" -> String.valueOf(game == null ? 0 : game.size());
            case "max" -> String.valueOf(plugin.settings(arena).maxPlayers);
            case "plays" -> String.valueOf(plugin.stats().plays(arena.id()));
            case "name" -> arena.name();
            // 0 until the match has been played
            case "red" -> String.valueOf(game != null && game.played() ? game.score(Team.RED) : 0);
            case "blue" -> String.valueOf(game != null && game.played() ? game.score(Team.BLUE) : 0);
            // a lobby shows the mode it would play
            case "mode" -> plugin.messages().plain("mode-" + (game != null ? game.mode() : plugin.modeOf(arena)).id());
            case "leader" -> leader(game);
            // full match length while waiting, live clock once it's running
            case "time" -> game == null ? Text.clock(plugin.settings(arena).matchSeconds) : game.clockText();
            default -> null;
        };
    }

    /** Team modes name the team in front; FFA can only name a player. */
    private String leader(Game game) {
        if (game == null || !game.played()) return "";
        if (game.mode() == Mode.FFA) {
            List<GamePlayer> top = game.standings();
            return top.isEmpty() ? "" : top.get(0).name();
        }
        int red = game.score(Team.RED);
        int blue = game.score(Team.BLUE);
        // A tied team score names nobody.
        if (red == blue) return "";
        return plugin.messages().name(red > blue ? Team.RED : Team.BLUE);
    }

    private String status(Arena arena, Game game) {
        String key;
        // Checks run in priority order, so an arena with missing setup reads not-configured even
        // when it is disabled or has a game.
        if (!arena.missing().isEmpty()) key = "status-not-configured";
        else if (!arena.enabled()) key = "status-maintenance";
        else if (game == null) key = "status-ready";
        else key = switch (game.phase()) {
            case FREEZE -> "status-starting";
            case LIVE -> "status-in-game";
            case ENDED -> "status-ending";
            default -> "status-ready";
        };
        return Text.legacy(plugin.messages().component(key));
    }

    /* -------- %paintball_player_<stat>% -------- */
    private String player(OfflinePlayer player, String what) {
        // blank while in no game
        if (what.equals("arena") || what.equals("team")) {
            Player online = player.getPlayer();
            // Only an online player can be in a game; an offline player gets a blank.
            Game game = online == null ? null : plugin.games().of(online);
            if (game == null) return "";
            if (what.equals("arena")) return game.arena().name();
            GamePlayer gp = game.get(online.getUniqueId());
            if (gp == null) return "";
            // the team in team modes, otherwise the player's paint
            return gp.team() != null ? plugin.messages().name(gp.team())
                    : gp.paint() != null ? plugin.messages().name(gp.paint()) : "";
        }
        // Anything else must be a stat keyword, aliases such as "won" or "caps" included.
        StatsStore.Stat stat = StatsStore.Stat.parse(what);
        if (stat == null) return null;
        StatsStore.Entry e = plugin.stats().player(player.getUniqueId());
        // A player with no record formats as an empty StatLine, giving 0 counts, "0%" accuracy and
        // "0.00" KD.
        return stat.format(e == null ? new StatLine() : e.total);
    }

    /* -------- %paintball_leaderboard_<stat>_<place>% -------- */
    private String leaderboard(String rest) {
        // A trailing "_value" asks for the number instead of the name, and it is stripped before
        // the place is parsed.
        boolean value = rest.endsWith("_value");
        if (value) rest = rest.substring(0, rest.length() - 6);
        // The last underscore separates the place: "kills_3" gives stat "kills" and place 3.
        int cut = rest.lastIndexOf('_');
        if (cut < 0) return null;
        StatsStore.Stat stat = StatsStore.Stat.parse(rest.substring(0, cut));
        int place;
        try { place = Integer.parseInt(rest.substring(cut + 1)); } catch (NumberFormatException e) { return null; }
        // Places are 1-based, so 0, negative places and unknown stats all count as unrecognised.
        if (stat == null || place < 1) return null;
        List<StatsStore.Entry> top = plugin.stats().top(stat);
        // A place past the ranked entries shows "0" for a value and a blank for a name.
        if (place > top.size()) return value ? "0" : ""; // empty slot, not an error
        StatsStore.Entry e = top.get(place - 1);
        return value ? stat.format(e.total) : e.name;
    }
}
