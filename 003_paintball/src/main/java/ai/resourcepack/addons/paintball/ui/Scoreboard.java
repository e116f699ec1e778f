/*
 * Fills an RP Engine dialog with the state of a Game. open picks a title message from the game
 * phase and the viewer's result, then gathers localised labels and header values into one string
 * map. It pushes player rows to the dialog through listRows before calling show with the dialog id
 * configured for the mode. FFA sends one ranked list named "all" of at most eight players, while
 * team modes send both team scores and one list per team of at most five. Rows in both layouts are
 * built by row, so they use the same keys.
 */
package ai.resourcepack.addons.paintball.ui;

import ai.resourcepack.addons.paintball.PaintballPlugin;
import ai.resourcepack.addons.paintball.config.Messages;
import ai.resourcepack.addons.paintball.game.Game;
import ai.resourcepack.addons.paintball.game.GamePlayer;
import ai.resourcepack.addons.paintball.game.Mode;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.engine.api.Dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Le tableau de score : un dialogue rempli de valeurs et de rangées de
 * joueurs.
 */
public final class Scoreboard {

    private final PaintballPlugin plugin;

    public Scoreboard(PaintballPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player p, Game game) {
        Dialogs dialogs = plugin.content().engine().dialogs();
        // Null when the viewer is not in the game, for example a spectator. The code below falls
        // back to 0 kills and to the defeat title in that case.
        GamePlayer me = game.get(p.getUniqueId());
        // On ENDED, Game.won decides, null meaning a draw. A viewer with no GamePlayer sees the
        // defeat title when someone won. WAITING after a played game shows the last result
        // instead of the live title.
        String key = switch (game.phase()) {
            case ENDED -> {
                // Without a GamePlayer, the result is null, meaning a draw, only when both winner
                // and champion are null. Otherwise it is FALSE, which shows the defeat title.
                Boolean won = me != null ? game.won(me)
                        : game.winner() == null && game.champion() == null ? null : Boolean.FALSE;
                yield won == null ? "scoreboard-draw" : won ? "scoreboard-victory" : "scoreboard-defeat";
            }
            case WAITING -> game.played() ? "scoreboard-last" : "scoreboard-live";
            default -> "scoreboard-live";
        };
        // Draw, live and last titles all fall to the default white.
        String colour = switch (key) {
            case "scoreboard-victory" -> "#ffd23f";
            case "scoreboard-defeat" -> "#ff4655";
            default -> "#ffffff";
        };
        Messages m = plugin.messages();
        Mode mode = game.mode();
        Map<String, String> values = new HashMap<>();
        values.put("pb_title", m.plain(key));
        values.put("pb_title_colour", colour);
        values.put("pb_time", game.clockText());
        values.put("pb_map", game.arena().name().toUpperCase());
        values.put("pb_mode", m.plain("mode-" + mode.id()));
        // Each header label comes from the message "scoreboard-" plus its name, so pb_h_kills
        // holds the plain text of scoreboard-kills.
        for (String h : List.of("red", "blue", "kills", "deaths", "accuracy", "captures", "players", "place")) {
            values.put("pb_h_" + h, m.plain("scoreboard-" + h));
        }
        values.put("pb_close", m.plain("scoreboard-close"));

        if (mode == Mode.FFA) {
            // Classement général : les huit premiers dans la rangée `all`.
            List<GamePlayer> all = game.standings();
            values.put("pb_you", String.valueOf(me == null ? 0 : me.stats().kills));
            // The first entry of standings is treated as the leader. An empty game shows 0 and an
            // empty name.
            values.put("pb_leader", String.valueOf(all.isEmpty() ? 0 : all.get(0).stats().kills));
            values.put("pb_leader_name", all.isEmpty() ? "" : all.get(0).name());
            List<Map<String, String>> rows = new ArrayList<>();
            for (GamePlayer gp : all) {
                // Rows past the eighth are dropped, and the loop stops early.
                if (rows.size() == 8) break;
                Map<String, String> row = row(gp);
                // The place comes from game.placeOf rather than the row's index in the list.
                row.put("place", String.valueOf(game.placeOf(gp)));
                rows.add(row);
            }
            dialogs.listRows(p, "all", rows);
        } else {
            values.put("pb_red", String.valueOf(game.score(Team.RED)));
            values.put("pb_blue", String.valueOf(game.score(Team.BLUE)));
            // Every Team gets its own list under its id, even though only RED and BLUE scores are
            // put in the values.
            for (Team t : Team.values()) {
                List<Map<String, String>> rows = new ArrayList<>();
                for (GamePlayer gp : game.roster(t)) {
                    // Each team list holds at most five players in roster order.
                    if (rows.size() == 5) break;
                    rows.add(row(gp));
                }
                dialogs.listRows(p, t.id(), rows);
            }
        }
        String id = plugin.settings().scoreboard(mode);
        // A dialog that fails to show only logs a warning. The rows already sent stay as they
        // were, and nothing is thrown.
        if (!dialogs.show(p, id, values)) {
            plugin.getLogger().warning("Could not open the scoreboard dialog " + id + " for " + p.getName()
                    + ". Is it in RP Engine's content (/rp reload)?");
        }
    }

    /** Clés de la rangée — identiques dans les deux modes. */
    private static Map<String, String> row(GamePlayer gp) {
        Map<String, String> row = new HashMap<>();
        // The dialog reads the player name from the empty key.
        row.put("", gp.name()); // clé vide = nom du joueur
        row.put("k", String.valueOf(gp.stats().kills));
        row.put("d", String.valueOf(gp.stats().deaths));
        // The accuracy value is shown with a percent sign appended.
        row.put("acc", gp.stats().accuracy() + "%");
        row.put("cap", String.valueOf(gp.stats().captures));
        return row;
    }
}
