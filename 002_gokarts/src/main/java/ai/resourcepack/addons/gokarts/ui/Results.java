/*
 * Shows one player the standings of the race's last results in a dialog, filling header values,
 * the track's lap record and up to eight rows, and falls back to chat lines when the dialog cannot
 * be shown. The rows are handed to the dialog engine before show is called.
 */
package ai.resourcepack.addons.gokarts.ui;

import ai.resourcepack.addons.gokarts.GoKartsPlugin;
import ai.resourcepack.addons.gokarts.config.Messages;
import ai.resourcepack.addons.gokarts.race.Race;
import ai.resourcepack.addons.gokarts.race.Records;
import ai.resourcepack.addons.gokarts.text.Text;
import ai.resourcepack.engine.api.Dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/** End-of-race standings: the results dialog (place, driver, time and best lap per row, plus the
 *  track's lap record), with a chat standings table as fallback. */
public final class Results {

    private final GoKartsPlugin plugin;

    public Results(GoKartsPlugin plugin) {
        this.plugin = plugin;
    }

    /** @return whether the dialog is showing; the list holds at most 8 rows. */
    public boolean open(Player p, Race race) {
        List<Race.Result> results = race.lastResults();
        // With no results nothing is shown, not even chat, and the caller gets false.
        if (results.isEmpty()) {
            return false;
        }
        Dialogs dialogs = plugin.content().engine().dialogs();
        Messages m = plugin.messages();

        Map<String, String> values = new HashMap<>();
        values.put("gk_r_title", m.plain("results-title"));
        values.put("gk_r_track", race.track().name());
        values.put("gk_r_laps", m.plain("results-laps", "laps", String.valueOf(race.laps())));
        Records.Entry lap = plugin.records().lap(race.track().id());
        // Without a stored lap record for this track, the record line is an empty string.
        values.put("gk_r_fastest", lap == null ? "" : m.plain("results-record",
                "time", Text.raceClock(lap.ticks()), "name", lap.name()));
        values.put("gk_h_place", m.plain("results-place"));
        values.put("gk_h_driver", m.plain("results-driver"));
        values.put("gk_h_time", m.plain("results-time"));
        values.put("gk_h_best", m.plain("results-best"));

        List<Map<String, String>> rows = new ArrayList<>();
        for (Race.Result r : results) {
            // Only the first eight results become dialog rows, while the chat fallback below lists
            // every result.
            if (rows.size() == 8) break;
            Map<String, String> row = new HashMap<>();
            // The driver name is stored under the empty key, beside the named place, time and best
            // columns.
            row.put("", r.name());
            // A DNF result shows a dash for its place and the DNF label for its time.
            row.put("place", r.dnf() ? "-" : String.valueOf(r.place()));
            row.put("time", r.dnf() ? m.plain("results-dnf") : Text.raceClock(r.ticks()));
            // A negative best lap shows as a dash.
            row.put("best", r.bestLap() < 0 ? "-" : Text.raceClock(r.bestLap()));
            rows.add(row);
        }
        dialogs.listRows(p, "all", rows);

        String id = plugin.settings().results;
        if (dialogs.show(p, id, values)) return true;

        plugin.getLogger().warning("Could not open the results dialog " + id + " for "
                + p.getName() + ". Is it in RP Engine's content (/rp reload)?");
        for (Race.Result r : results) {
            // The name is escaped so tags in player names are not parsed as MiniMessage markup.
            Text.send(p, Text.mm("<#9AA0A6>" + (r.dnf() ? "-" : r.place()) + ".</#9AA0A6> <#E8EAED>"
                    + Text.MM.escapeTags(r.name()) + "</#E8EAED> <#FFD23F>"
                    + (r.dnf() ? m.plain("results-dnf") : Text.raceClock(r.ticks())) + "</#FFD23F>"));
        }
        // False is returned even though the chat standings were sent.
        return false;
    }
}
