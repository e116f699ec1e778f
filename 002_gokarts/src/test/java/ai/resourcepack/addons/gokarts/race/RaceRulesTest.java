/*
 * Runs the race rules against a fully loaded GoKartsPlugin on a Host started in a temporary
 * folder. race() writes config.yml, starts and enables the host, then replays a script that
 * generates the circuit "ring", joins alice and starts her race. Tests move kart chassis straight
 * onto checkpoints or item boxes and advance the host by ticks. They then check the Racer's
 * fields, the output lines that Host.run returns, and the saved records.yml. The host, plugin and
 * track fields are set by race() and shared with the helpers, and stop() shuts the host down after
 * each test.
 */
package ai.resourcepack.addons.gokarts.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.addons.gokarts.GoKartsPlugin;
import ai.resourcepack.addons.gokarts.track.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The rules races rest on: gates and laps in order, records, item odds by place, respawn triggers. */
class RaceRulesTest {
    /**
     * Each test gets a fresh folder, so its config.yml and records.yml start empty and are never
     * seen by another test.
     */
    @TempDir
    Path dir;
    private Host host;
    private GoKartsPlugin plugin;
    private Track track;

    /** A built circuit "ring", alice in its race past GO (with bots when asked). */
    private Racer race(String config, int bots) throws Exception {
        // The config is written before Host.start, so the plugin has it on disk when it loads and
        // enables.
        Files.createDirectories(dir.resolve("plugins/RPEGoKarts"));
        Files.writeString(dir.resolve("plugins/RPEGoKarts/config.yml"), config);
        host = Host.start(dir);
        plugin = host.load(GoKartsPlugin.class);
        host.enableAll();
        // The script waits 400 ticks after generating before anyone joins, then 85 ticks after the
        // start. With bots > 0 the start command gains a flag, e.g. bots=1 gives "alice: /kart
        // start --withBots=1".
        host.run("join alice op", "alice: /kart track generate ring", "tick 400", "alice: /kart join",
                "alice: /kart start" + (bots > 0 ? " --withBots=" + bots : ""), "tick 85");
        track = plugin.tracks().get("ring");
        return plugin.races().of(host.player("alice")).racer(host.player("alice"));
    }

    @AfterEach
    void stop() {
        // host is still null when race() threw before Host.start, for example when writing the
        // config failed.
        if (host != null) host.stop();
    }

    /**
     * Teleports the chassis instead of driving it, then runs one tick so the plugin sees the new
     * position; the lines printed during that tick are returned.
     */
    private List<String> driveTo(Racer r, double x, double y, double z) {
        r.kart.chassis().moveTo(new Location(track.world(), x, y, z));
        return host.run("tick 1");
    }

    private List<String> gate(Racer r, int i) {
        Track.Checkpoint c = track.checkpoints().get(i);
        return driveTo(r, c.x(), c.y(), c.z());
    }

    @Test
    void gatesCountOnlyInOrderAndLapsEndInTheFinishAndARecord() throws Exception {
        Racer r = race("race:\n  laps: 5\n", 0);
        int n = track.checkpoints().size();
        // Gate 1 was skipped, so reaching gate 2 must leave next at 1.
        gate(r, 2);
        assertEquals(1, r.next);
        List<String> out = List.of();
        // The circuit's own 3 laps, not config.yml's.
        for (int lap = 0; lap < 3; lap++) {
            // Each lap passes gates 1 to n-1 and then gate 0, the finish line; out keeps only the
            // lines of the last crossing, where the win message is printed.
            for (int i = 1; i < n; i++) gate(r, i);
            out = gate(r, 0);
        }
        assertTrue(r.finished);
        assertEquals(1, r.place);
        assertTrue(out.stream().anyMatch(l -> l.contains("alice wins on Meadow Ring in")));
        // The record message comes some time after the finish, so the test waits 45 ticks before
        // checking the output and records.yml.
        out = host.run("tick 45");
        assertTrue(out.stream().anyMatch(l -> l.contains("New lap record: alice")));
        YamlConfiguration records = YamlConfiguration.loadConfiguration(dir.resolve("plugins/RPEGoKarts/records.yml").toFile());
        assertEquals("alice", records.getString("ring.lap.name"));
        assertEquals(r.bestLap, records.getLong("ring.lap.ticks"));
    }

    @Test
    void boxesDealItemsByPlace() throws Exception {
        // The first odds entry gives only banana and the second only rocket. So a racer in second
        // place, which uses the second entry, can only draw a rocket.
        Racer r = race("items:\n  roulette: 0.1\n  odds:\n    - {banana: 1, banana-bunch: 0, decoy: 0, orb: 0, nitro: 0, triple-nitro: 0, drone: 0,"
                + " overdrive: 0, shield: 0, smoke: 0, horn: 0, surge: 0}\n    - {rocket: 1}\n", 1);
        Racer bot = plugin.races().of(host.player("alice")).order.stream().filter(Racer::isBot).findFirst().orElseThrow();
        // alice stays behind the bot, then drives through a box.
        bot.kart.chassis().moveTo(new Location(track.world(), track.checkpoints().get(1).x(), track.checkpoints().get(1).y(), track.checkpoints().get(1).z()));
        host.run("tick 2");
        var box = track.boxes().get(0);
        // The chassis is placed one block below the box's own position so that it drives through
        // the box.
        driveTo(r, box.getX(), box.getY() - 1, box.getZ());
        host.run("tick 5");
        assertEquals(2, r.position);
        assertEquals(Item.ROCKET, r.item);
    }

    @Test
    void kartsThatFallSinkOrStallArePutBack() throws Exception {
        Racer r = race("race:\n  stuck-seconds: 3\n", 0);
        Track.Checkpoint c = track.checkpoints().get(0);
        var first = r.kart;
        // Two blocks under the track floor is the fall case. After 25 ticks the kart must be a new
        // object, back near gate 0's x within half a block.
        driveTo(r, c.x(), track.floor() - 2, c.z());
        host.run("tick 25");
        assertNotSame(first, r.kart);
        assertEquals(c.x(), r.kart.location().getX(), 0.5);

        var second = r.kart;
        Location at = second.location();
        // Water in the kart's block and in the block above it is the sink case; a new kart must
        // replace it within 45 ticks.
        at.getBlock().setType(Material.WATER);
        at.clone().add(0, 1, 0).getBlock().setType(Material.WATER);
        host.run("tick 45");
        assertNotSame(second, r.kart);

        var third = r.kart;
        // 60 + 20 * 5 = 160 ticks, well past stuck-seconds 3 (60 ticks). The check passes if the
        // stalled kart was replaced or a respawn is still counting down.
        host.run("tick " + (60 + 20 * 5));
        assertTrue(third != r.kart || r.respawnIn > 0);
    }
}
