/*
 * Tests the plug-in's startup, how it builds and undoes tracks, and the /kart command tree on a
 * simulated server. start boots Host in a fresh temp dir, loads and enables the plug-in, and
 * returns the enable output. Some tests boot Host themselves so they can first write config, spawn
 * entities or set system properties. Assertions read the output lines, Track objects from
 * plugin.tracks(), world blocks and worlds, and the YAML files the plug-in writes. @AfterEach
 * stops whatever host is left.
 */
package ai.resourcepack.addons.gokarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.addons.gokarts.track.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.UpdateServer;

/** The start, tracks and commands, each run from the plug-in's start as the runner does. */
class TrackJobsTest {
    /**
     * A new directory per test, so worlds, configs and tracks.yml start empty.
     */
    @TempDir
    Path dir;
    private Host host;
    private GoKartsPlugin plugin;

    /**
     * Returns the enable output, so tests can check the startup report.
     */
    private List<String> start() {
        host = Host.start(dir);
        plugin = host.load(GoKartsPlugin.class);
        return host.enableAll();
    }

    @AfterEach
    void stop() {
        // Host may be null if a test failed early.
        if (host != null) host.stop();
    }

    /**
     * Matches part of any output line; exact-line checks use out.contains instead.
     */
    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void startsInstallsContentWritesConfigAndSwapsOldWording() throws Exception {
        Path config = dir.resolve("plugins/RPEGoKarts/config.yml");
        Files.createDirectories(config.getParent());
        // An existing config with a custom lap count, the old wording of item-nitro and a custom
        // item-orb. Enable must keep the custom values and replace only the old wording.
        Files.writeString(config, "race:\n  laps: 5\nmessages:\n  item-nitro: Nitro - F to boost\n  item-orb: My own orb\n");
        host = Host.start(dir);
        // Left over from a crash: an item display and a bot figure.
        World w = Bukkit.getWorlds().get(0);
        // Entities tagged "gokarts" and "gokarts_bot" stand for leftovers from a crash; enable has
        // to remove both.
        w.spawn(w.getSpawnLocation(), org.bukkit.entity.ItemDisplay.class).addScoreboardTag("gokarts");
        w.spawn(w.getSpawnLocation(), org.bukkit.entity.ArmorStand.class).addScoreboardTag("gokarts_bot");
        plugin = host.load(GoKartsPlugin.class);
        List<String> out = host.enableAll();
        assertTrue(has(out, "Removed 2 stray item display(s) and bot(s)."));
        assertTrue(w.getEntities().isEmpty());
        assertTrue(has(out, "Content  Installed into RP Engine, which reloaded once"));
        assertTrue(has(out, "Tracks   None yet"));
        assertTrue(plugin.isEnabled());
        // Reads back the file the plug-in saved on enable.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(config.toFile());
        assertEquals(5, saved.getInt("race.laps"));
        // A key missing from the written config is filled in with its default.
        assertEquals(13, saved.getInt("karts.cruise-speed"));
        assertEquals("Nitro - use it to boost", saved.getString("messages.item-nitro"));
        assertEquals("My own orb", saved.getString("messages.item-orb"));
        // Enable copies the kart definitions into the engine's content folder.
        assertTrue(Files.isRegularFile(dir.resolve("plugins/RPEngine/content/gokarts/vehicles/kart_red.yml")));
    }

    @Test
    void withoutTheEngineItDisablesItself() {
        // Booting with false leaves RP Engine out, so the plug-in disables itself.
        host = Host.start(dir, false);
        plugin = host.load(GoKartsPlugin.class);
        List<String> out = host.enableAll();
        assertTrue(has(out, "RP Engine isn't here"));
        assertFalse(plugin.isEnabled());
        host.stop();
        // An engine too old is refused the same way; bots need a newer one still.
        System.setProperty("rpengine.version", "0.2.44");
        try {
            assertTrue(has(start(), "Go Karts needs RP Engine 0.2.45 or newer, and this server has 0.2.44."));
        } finally {
            System.clearProperty("rpengine.version");
        }
        assertFalse(plugin.isEnabled());
        // Version parts are compared as numbers, so 0.10.0 beats 0.2.x. A -SNAPSHOT suffix still
        // counts, and a two-part "0.2" does not reach the minimum.
        assertTrue(GoKartsPlugin.atLeast("0.10.0", GoKartsPlugin.MIN_ENGINE));
        assertTrue(GoKartsPlugin.atLeast("0.2.51-SNAPSHOT", GoKartsPlugin.BOTS_ENGINE));
        assertFalse(GoKartsPlugin.atLeast("0.2", GoKartsPlugin.MIN_ENGINE));
    }

    @Test
    void generatesInItsOwnWorldThenUndoDeletesIt() {
        start();
        // The reload is sent while the build is still running, so it is refused.
        List<String> out = host.run("join alice op", "alice: /kart track generate ring desert Sand Loop", "alice: /kart reload", "tick 400");
        assertTrue(has(out, "A track is still being built or undone (ring). Reload once it is done."));
        assertTrue(has(out, "Making a new desert world for it, gokarts_ring"));
        assertTrue(has(out, "alice> chat: GO KARTS ▏ 50%"));
        assertTrue(has(out, "ring is built and open"));
        Track t = plugin.tracks().get("ring");
        assertEquals("Sand Loop", t.name());
        assertTrue(t.enabled() && t.missing().isEmpty() && t.ownWorld());
        // A generated circuit has 8 grid slots, 6 item boxes and at least three checkpoints.
        assertEquals(8, t.grid().size());
        assertTrue(t.checkpoints().size() >= 3 && t.boxes().size() == 6);
        assertEquals("gokarts_ring", host.player("alice").getWorld().getName());
        // alice is moved to the lobby's height.
        assertEquals(t.lobby().getBlockY(), host.player("alice").getLocation().getBlockY());
        // There is a solid block under the lobby to stand on.
        assertFalse(t.lobby().clone().add(0, -1, 0).getBlock().getType().isAir());

        // After a restart the track, its own world and the undo are there again.
        host.stop();
        // Restarting on the same directory must load the track, its world and its undo data again.
        out = start();
        assertTrue(has(out, "Tracks  1 track. /kart join, then /kart start"));
        assertNotNull(Bukkit.getWorld("gokarts_ring"));
        assertEquals("Sand Loop", plugin.tracks().get("ring").name());
        // The first undo only warns; the one with confirm does it.
        out = host.run("join alice op", "alice: /kart track undo ring", "alice: /kart track undo ring confirm");
        assertTrue(has(out, "deletes the world gokarts_ring"));
        assertTrue(has(out, "Undone. ring is forgotten."));
        assertNull(Bukkit.getWorld("gokarts_ring"));
        // The world folder is removed from disk too.
        assertFalse(Files.exists(dir.resolve("gokarts_ring")));
        assertNull(plugin.tracks().get("ring"));
    }

    @Test
    void generatesHereAndUndoPutsTheBlocksAndTheOldTrackBack() {
        start();
        World w = Bukkit.getWorlds().get(0);
        // A hay block inside the area about to be built on; the build clears it and undo must
        // bring it back.
        w.getBlockAt(30, 66, 12).setType(Material.HAY_BLOCK);
        // Generating "here" first asks for confirm. The confirm line also picks the neon prefab.
        List<String> out = host.run("join alice op", "tp alice 20 64 10 -90 0", "alice: /kart track create home",
                "alice: /kart track generate home here", "alice: /kart track generate home here confirm neon", "tick 500");
        assertTrue(has(out, "This builds the circuit where you stand"));
        assertTrue(has(out, "home is built and open"));
        Track t = plugin.tracks().get("home");
        assertEquals("neon", t.prefab());
        assertFalse(t.ownWorld());
        assertTrue(w.getBlockAt(30, 66, 12).getType().isAir());
        // The start straight runs the way alice faced (east), from where she stood.
        assertTrue(t.grid().get(0).getX() < 20 && Math.abs(t.grid().get(0).getZ() - 10) < 4);

        out = host.run("alice: /kart track undo home confirm", "tick 200");
        assertTrue(has(out, "Putting back"));
        assertTrue(has(out, "Undone. home goes back to what it was before."));
        // Undo puts back the hay, the stone ground and the air above it.
        assertEquals(Material.HAY_BLOCK, w.getBlockAt(30, 66, 12).getType());
        assertEquals(Material.STONE, w.getBlockAt(20, 63, 10).getType());
        assertTrue(w.getBlockAt(20, 64, 10).getType().isAir());
        // home was created before it was generated, so undo leaves it as it was then, with no
        // grid.
        assertTrue(plugin.tracks().get("home").grid().isEmpty());
    }

    @Test
    void manualTrackIsBuiltUpEnabledOnlyWhenCompleteAndSavedAtOnce() {
        start();
        // The track is enabled too early, which lists what it is missing. Three checkpoints go in
        // with radius 6 by default, then 4, then 5, while radius 99 is refused.
        List<String> out = host.run("join alice op", "tp alice 5 64 5 90 0", "alice: /kart track create lane",
                "alice: /kart track enable lane", "alice: /kart track setlobby lane", "alice: /kart track addgrid lane",
                "alice: /kart track addcheckpoint lane", "tp alice 30 64 5", "alice: /kart track addcheckpoint lane 4",
                "tp alice 30 64 30", "alice: /kart track addcheckpoint lane 99", "alice: /kart track addcheckpoint lane 5",
                "alice: /kart track addbox lane", "alice: /kart track laps lane 2", "alice: /kart track name lane Back Lane",
                "alice: /kart track enable lane", "alice: /kart track list");
        assertTrue(has(out, "lane still needs a lobby (setlobby), a grid slot (addgrid), at least three checkpoints"));
        assertTrue(has(out, "Checkpoint 0 (the start/finish line) added, radius 6.0."));
        // Radii outside 1 to 64 are refused, so the third checkpoint is added with 5.
        assertTrue(has(out, "A checkpoint's radius is a number of blocks from 1 to 64; 99 is not."));
        assertTrue(has(out, "lane is open."));
        assertTrue(has(out, "lane Back Lane - 1 grid, 3 gates, 1 boxes - open"));
        // The file is read with no reload or stop, which shows each edit is saved at once.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dir.resolve("plugins/RPEGoKarts/tracks.yml").toFile());
        assertEquals(2, saved.getInt("tracks.lane.laps"));
        assertEquals(3, saved.getList("tracks.lane.checkpoints").size());

        // The first delete only warns; the one with confirm deletes.
        out = host.run("alice: /kart track disable lane", "tp alice 0 64 0", "alice: /kart track tp lane",
                "alice: /kart track cleargrid lane", "alice: /kart track clearcheckpoints lane", "alice: /kart track clearboxes lane",
                "alice: /kart track delete lane", "alice: /kart track delete lane confirm", "alice: /kart track list");
        assertTrue(has(out, "lane is closed."));
        // tp lane puts alice back at the lobby, which was set at x 5.
        assertEquals(5.0, host.player("alice").getLocation().getX(), 1e-9);
        assertTrue(has(out, "/kart track delete lane confirm - this ends its race"));
        assertTrue(has(out, "Deleted lane."));
        assertTrue(has(out, "No tracks yet."));
        // The deleted track is also gone from tracks.yml.
        assertNull(YamlConfiguration.loadConfiguration(dir.resolve("plugins/RPEGoKarts/tracks.yml").toFile()).get("tracks.lane"));
    }

    @Test
    void giveHandsOutKartItemsByPermission() {
        start();
        // alice gives bob a blue kart and the unknown colour grey is refused. bob is refused until
        // he gets gokarts.give, then gives alice a green kart and takes the default red kart
        // himself.
        List<String> out = host.run("join alice op", "join bob", "alice: /kart give blue bob", "alice: /kart give grey",
                "bob: /kart give", "perm bob gokarts.give true", "bob: /kart give green alice", "bob: /kart give", "inv bob");
        assertTrue(has(out, "bob> chat: GO KARTS ▏ Here is a blue kart."));
        assertTrue(has(out, "alice> chat: GO KARTS ▏ Gave bob a blue kart."));
        assertTrue(has(out, "No kart colour called grey. Pick one of: red, blue, green"));
        assertTrue(has(out, "bob> chat: GO KARTS ▏ You may not do that."));
        // The kart items are paper named after their colour, in bob's slots 0 and 1.
        assertTrue(has(out, "bob> slot 0: paper x1 \"Blue Kart\""));
        assertTrue(has(out, "bob> slot 1: paper x1 \"Red Kart\""));
        // The green kart went to alice, so bob's inventory listing has none.
        assertFalse(has(out, "Green Kart"));
    }

    @Test
    void reloadHelpAndTabCompletion() throws Exception {
        start();
        // Rewritten after enable, so only reload can pick up the new message.
        Files.writeString(dir.resolve("plugins/RPEGoKarts/config.yml"), "messages:\n  left: Bye!\n");
        List<String> out = host.run("join alice op", "join bob", "alice: /kart reload", "bob: /kart reload", "bob: /kart",
                "alice: /kart what", "tab alice: /kart tr", "tab alice: /kart track generate x m", "tab alice: /kart s", "tab bob: /kart s");
        assertTrue(has(out, "Reloaded. Tracks and records were read again."));
        assertEquals("Bye!", plugin.messages().raw("left"));
        assertTrue(has(out, "bob> chat: GO KARTS ▏ You may not do that."));
        // A bare /kart shows help. bob's help leaves out the staff-only reload line that alice
        // sees.
        assertTrue(has(out, "bob> chat: GO KARTS ▏ /kart colour <colour> - the kart you'd like"));
        assertFalse(has(out, "bob> chat: GO KARTS ▏ /kart reload"));
        assertTrue(has(out, "alice> chat: GO KARTS ▏ /kart reload"));
        // Completions are checked as whole lines: "tr" gives track, a prefab starting with m gives
        // meadow, and "s" gives start and stop.
        assertTrue(out.contains("alice> tab: [track]"));
        assertTrue(out.contains("alice> tab: [meadow]"));
        assertTrue(out.contains("alice> tab: [start, stop]"));
        // bob gets no completions for "s", since start and stop are for staff.
        assertTrue(out.contains("bob> tab: []"));
    }

    @Test
    void updateNoticeForThoseWithThePermission() {
        // The local update server reports 9.9.9 as latest, and the finally block resets it to
        // null.
        UpdateServer.local().latest(140138, "9.9.9");
        try {
            start();
            assertTrue(has(host.run("join alice op"), "alice> chat: GO KARTS ▏ Go Karts 9.9.9 is out; this server runs 1.0.0. Download · Discord"));
            // bob lacks the permission, so he gets no notice.
            assertFalse(has(host.run("join bob"), "is out"));
        } finally {
            UpdateServer.local().latest(140138, null);
        }
    }

    @Test
    void theConsoleGeneratesAtAPlaceItNames() {
        start();
        // The console has no position, so it names a world, coordinates, a yaw and optionally a
        // prefab. The unknown world is refused.
        List<String> out = host.run("console: /kart track generate far at nowhere 0 64 0 0", "console: /kart track generate far at world 400 64 400 90 frost",
                "tick 500", "console: /kart track undo far");
        assertTrue(has(out, "No world called nowhere is loaded."));
        assertTrue(has(out, "console> GO KARTS ▏ far is built and open."));
        Track t = plugin.tracks().get("far");
        assertEquals("world", t.worldName());
        assertEquals("frost", t.prefab());
        // The grid lies within 20 blocks of the named point.
        assertTrue(Math.abs(t.grid().get(0).getX() - 400) < 20 && Math.abs(t.grid().get(0).getZ() - 400) < 20);
        // An undo without confirm only warns what it would put back.
        assertTrue(has(out, "puts back the "));
    }
}
