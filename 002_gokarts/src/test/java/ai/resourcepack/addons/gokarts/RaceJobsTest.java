/*
 * Runs whole races on a simulated server, with each test booting the plug-in from scratch. start
 * writes an optional config.yml, boots Host in a fresh temp dir, loads and enables the plug-in,
 * then has alice generate the circuit "ring" and waits for it to be built. Scripted lines go
 * through host.run, which returns the printed output, and has searches that output for substrings.
 * Tests check chat, overlay, dialog and sound lines, and also inventories, game modes and the
 * engine's vehicle registry reached through engine(). The @AfterEach hook stops the host unless a
 * test already stopped it and set the field to null.
 */
package ai.resourcepack.addons.gokarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.Vehicle;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Races on a generated circuit, each run from the plug-in's start as the runner does. */
class RaceJobsTest {
    /**
     * JUnit gives each test a new directory, so config, snapshots and tracks.yml never carry over
     * from one test to the next.
     */
    @TempDir
    Path dir;
    /**
     * Null until start or a test assigns it; stop relies on that null check.
     */
    private Host host;
    private GoKartsPlugin plugin;

    /** Starts the server with alice (op) and a built, open circuit "ring". */
    private void start(String config) throws Exception {
        // With a null config the plug-in keeps its defaults. The file has to be written before
        // Host.start so it is read on enable, and its folder is created first because writeString
        // needs the parent to exist.
        if (config != null) {
            java.nio.file.Files.createDirectories(dir.resolve("plugins/RPEGoKarts"));
            java.nio.file.Files.writeString(dir.resolve("plugins/RPEGoKarts/config.yml"), config);
        }
        host = Host.start(dir);
        plugin = host.load(GoKartsPlugin.class);
        host.enableAll();
        // The 400 ticks give the generator time to finish; every test built on start assumes
        // "ring" is built and open afterwards.
        host.run("join alice op", "alice: /kart track generate ring", "tick 400");
    }

    @AfterEach
    void stop() {
        // Skips tests that failed before start, and the one that stops the host itself and clears
        // the field.
        if (host != null) host.stop();
    }

    /**
     * Matches part of any output line, so a check only needs a fragment of the message; exact-line
     * checks use out.contains instead.
     */
    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    private RPEnginePlugin engine() {
        // The cast reaches vehicles() on the engine, and it assumes a plug-in registered as
        // "RPEngine" is loaded.
        return (RPEnginePlugin) host.server().getPluginManager().getPlugin("RPEngine");
    }

    @Test
    void joinSnapshotsAndLeaveGivesItBack() throws Exception {
        start(null);
        Player bob = host.join("bob", false);
        // Five dirt in slot 3 marks bob's own inventory, so each later check can tell whether the
        // snapshot came back.
        bob.getInventory().setItem(3, new ItemStack(Material.DIRT, 5));
        // Checks an unknown track, a good join and a repeat join. Disabling the track then closes
        // its waiting race and hands bob's things back.
        List<String> out = host.run("bob: /kart join nowhere", "bob: /kart join ring", "bob: /kart join ring", "alice: /kart track disable ring");
        assertTrue(has(out, "No track called nowhere."));
        assertTrue(has(out, "bob> chat: GO KARTS ▏ You are in the Meadow Ring lobby. Staff will start the race."));
        assertTrue(has(out, "You are already in a race."));
        assertTrue(has(out, "bob> chat: GO KARTS ▏ The race on Meadow Ring was closed."));
        assertEquals(5, bob.getInventory().getItem(3).getAmount());
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());

        // With ring disabled, a bare join finds no open track.
        assertTrue(has(host.run("bob: /kart join"), "There is no open track yet."));
        // The first join fails on the closed track. After enable, the second join clears slot 3
        // and switches bob to adventure mode.
        out = host.run("bob: /kart join ring", "alice: /kart track enable ring", "bob: /kart join ring");
        assertTrue(has(out, "Meadow Ring is closed."));
        assertNull(bob.getInventory().getItem(3));
        assertEquals(GameMode.ADVENTURE, bob.getGameMode());
        // The second leave shows that the first one really took bob out.
        out = host.run("bob: /kart leave", "bob: /kart leave");
        assertTrue(has(out, "You left the race, and have your things back."));
        assertTrue(has(out, "You are not in a race."));
        assertEquals(5, bob.getInventory().getItem(3).getAmount());

        // A crash leaves the snapshot behind: it comes back on the next join.
        host.run("bob: /kart join ring");
        // Snapshots are stored per player, named by UUID, under the plug-in folder.
        Path snapshot = dir.resolve("plugins/RPEGoKarts/snapshots/" + bob.getUniqueId() + ".yml");
        // The file is read while bob is in the race, when it exists.
        byte[] left = java.nio.file.Files.readAllBytes(snapshot);
        host.run("bob: /kart leave");
        bob.getInventory().clear();
        // Putting the file back after a normal leave makes it look as if the server crashed
        // mid-race.
        java.nio.file.Files.write(snapshot, left);
        host.quit(bob);
        bob = host.join("bob", false);
        // The rejoin only restores after a few ticks, so the check waits 6.
        host.tick(6);
        assertEquals(5, bob.getInventory().getItem(3).getAmount());

        // A snapshot cut short by a crash is not read as empty and deleted: it is kept as .bad.
        host.run("bob: /kart join ring");
        // Cutting the YAML off mid-list makes it unreadable. The plug-in must keep it rather than
        // treat it as an empty inventory.
        java.nio.file.Files.writeString(snapshot, "items: [");
        host.run("bob: /kart leave");
        assertEquals("items: [", java.nio.file.Files.readString(snapshot.resolveSibling(snapshot.getFileName() + ".bad")));
    }

    @Test
    void colourIsKeptAndUnknownOnesListed() throws Exception {
        start(null);
        // A bare join takes the default open track. "tick 2" lets the kart be placed so its colour
        // shows in the output.
        List<String> out = host.run("alice: /kart colour mauve", "alice: /kart colour pink", "alice: /kart join", "alice: /kart start", "tick 2");
        assertTrue(has(out, "No kart colour called mauve. Pick one of: red, blue, green, yellow, orange, purple, pink, cyan."));
        assertTrue(has(out, "Your next kart is pink."));
        assertTrue(has(out, "gokarts:kart_pink placed"));
    }

    @Test
    void aRaceWithBotsRunsToTheResults() throws Exception {
        // A five-unit finish-timeout keeps the wait after the first finisher short.
        start("race:\n  finish-timeout: 5\n");
        List<String> out = host.run("alice: /kart join", "alice: /kart start --withBots=2", "tick 90");
        assertTrue(has(out, "alice> chat: GO KARTS ▏ W/S drive"));
        assertTrue(has(out, "alice> overlay: gokarts:hud shown"));
        assertTrue(has(out, "alice> sound: BLOCK_NOTE_BLOCK_BELL"));
        // Each HUD value is checked on its own, with the expected text as the failure message.
        for (String hud : List.of("gk_lap = [gokarts:lap_1_3]", "gk_pos = [gokarts:place_", "gk_lights = [gokarts:lights_go]",
                "gk_center = [gokarts:count_3_0]", "gk_item = [gokarts:item_empty]", "gk_map = [gokarts:map_meadow]", "gk_p1 = [gokarts:chip_")) {
            assertTrue(has(out, "alice> overlay value: " + hud), hud);
        }
        // At least one gk_map value must also contain "_me_".
        assertTrue(has(out, "[gokarts:map_meadow]") && out.stream().anyMatch(l -> l.startsWith("alice> overlay value: gk_map") && l.contains("_me_")));
        // No mannequins here: each bot asks for a figure twice, then races unseen.
        assertEquals(4, out.stream().filter(l -> l.startsWith("console> Unknown command")).count());
        // orElseThrow fails the test outright if alice has no kart.
        Vehicle kart = engine().vehicles().of(host.player("alice")).orElseThrow();
        assertTrue(kart.isEnabled());
        // alice never presses a key, so after 2400 ticks the timeout ends the race with her as
        // DNF.
        out = host.run("tick 2400", "alice: /kart results");
        assertTrue(has(out, "wins on Meadow Ring in"));
        assertTrue(has(out, "alice> chat: GO KARTS ▏ Time is up."));
        assertTrue(has(out, "Fastest lap:"));
        assertTrue(has(out, "alice> dialog: Results | Meadow Ring | 3 laps"));
        assertTrue(has(out, "alice> dialog: all: alice | best - | place - | time DNF"));
        assertTrue(has(out, "alice> overlay: gokarts:hud hidden"));
        assertTrue(has(out, "alice> actionbar: Meadow Ring 1 in the lobby /kart start"));
        // Her kart is removed once the race ends.
        assertTrue(engine().vehicles().of(host.player("alice")).isEmpty());
    }

    @Test
    void stopScoresARunningRaceAndClosesAWaitingOne() throws Exception {
        start(null);
        // A stop with no race does nothing, and a stop on a waiting race closes it. The console
        // then stops a running race by track id, which scores it.
        List<String> out = host.run("alice: /kart stop", "alice: /kart join", "alice: /kart stop", "alice: /kart join",
                "alice: /kart start", "tick 100", "console: /kart stop ring");
        assertTrue(has(out, "No race to stop."));
        assertTrue(has(out, "The race on Meadow Ring was closed."));
        assertTrue(has(out, "The race was stopped."));
        assertTrue(has(out, "alice> dialog: all: alice | best - | place - | time DNF"));
    }

    /** alice (op) and bob race with one bot; the lights are out after this. */
    private void raceWithBob() throws Exception {
        start(null);
        // After 90 ticks the start lights are out, so karts can drive.
        host.run("join bob", "alice: /kart join", "bob: /kart join", "alice: /kart start --withBots=1", "tick 90");
    }

    @Test
    void itemsAreHandedOutUsedAndScrapped() throws Exception {
        raceWithBob();
        // "swap" uses the held item, which is why the item name falls back to "No item".
        List<String> out = host.run("alice: /kart item jetpack", "console: /kart item rocket alice", "tick 2", "swap alice", "tick 2");
        assertTrue(has(out, "No item called jetpack."));
        assertTrue(has(out, "alice> overlay value: gk_item_name = Rocket - use it to fire at the kart ahead"));
        assertTrue(has(out, "alice> overlay value: gk_item_name = No item"));
        // A right click and a swing each spend one of the three boosts, and dropping scraps what
        // is left.
        out = host.run("alice: /kart item triple-nitro bob", "tick 2", "click bob right", "tick 8", "swing bob", "tick 2", "drop bob", "tick 1");
        assertTrue(has(out, "bob> overlay value: gk_item_name = Triple Nitro - 3 boosts left"));
        assertTrue(has(out, "bob> overlay value: gk_item_name = Triple Nitro - 2 boosts left"));
        assertTrue(has(out, "bob> overlay value: gk_item_name = Triple Nitro - 1 boosts left"));
        assertTrue(has(out, "bob> overlay value: gk_center2 = ITEM SCRAPPED"));
        // Giving an item to someone offline is refused by name.
        assertTrue(has(host.run("alice: /kart item orb carol"), "Nobody called carol is online."));
    }

    @Test
    void racersAreGuardedAndKeptToTheirOwnKarts() throws Exception {
        raceWithBob();
        // Each world action by a racer must be cancelled. The two other-plugin commands and the
        // colour change check which commands are allowed during a race.
        List<String> out = host.run("hurt bob 3", "hunger bob 5", "break bob 0 63 0", "build bob 0 64 0 stone", "pickup bob stone",
                "invclick bob 2", "hold bob 4", "bob: /spawn", "bob: /msg alice hi", "bob: /kart colour red");
        for (String guard : List.of("fall damage 3.0", "food level 5", "breaking white_concrete", "placing stone", "pickup of stone", "inventory click on slot 2")) {
            assertTrue(has(out, "host> " + guard + ": cancelled"), guard);
        }
        // Switching the held slot to 4 is undone.
        assertEquals(0, host.player("bob").getInventory().getHeldItemSlot());
        assertTrue(has(out, "bob> chat: GO KARTS ▏ Not during a race. /kart leave first."));
        // Exactly one of the commands is refused with this line, and /kart colour still works
        // mid-race.
        assertEquals(1, out.stream().filter(l -> l.contains("Not during a race")).count());
        assertTrue(has(out, "Your next kart is red."));
        // Reload leaves tracks and records alone while a race runs.
        assertTrue(has(host.run("alice: /kart reload"), "A race is running, so tracks and records were left as they are."));
        Vehicle bobs = engine().vehicles().of(host.player("bob")).orElseThrow();
        String alices = engine().vehicles().of(host.player("alice")).orElseThrow().label();
        // A racer may not take another racer's kart, and carol, who is not in the race, may not
        // ride one either.
        assertTrue(has(host.run("mount bob " + alices), "engine> bob may not ride " + alices));
        host.join("carol", false);
        assertTrue(has(host.run("mount carol " + bobs.label()), "engine> carol may not ride " + bobs.label()));
    }

    @Test
    void bumpsFastEnoughMakeANoise() throws Exception {
        raceWithBob();
        String alices = engine().vehicles().of(host.player("alice")).orElseThrow().label();
        String bobs = engine().vehicles().of(host.player("bob")).orElseThrow().label();
        // An impact at 2.5 squishes and one at 1.5 does not, so the sound threshold lies between
        // the two.
        assertTrue(has(host.run("impact " + alices + " vehicle 2.5 front " + bobs), "alice> sound: ENTITY_SLIME_SQUISH"));
        assertFalse(has(host.run("impact " + alices + " vehicle 1.5 front " + bobs), "ENTITY_SLIME_SQUISH"));
    }

    @Test
    void freeDrivingHasPadsDriftBoostsAndASpeedometer() throws Exception {
        // No circuit is needed here: alice drives a kart given with /kart give on open ground.
        host = Host.start(dir);
        plugin = host.load(GoKartsPlugin.class);
        host.enableAll();
        // A 3 by 3 patch of pad blocks at x 8 to 10 lies in the path of a kart heading from x 0.5
        // towards +x.
        for (int x = 8; x < 11; x++) for (int z = -1; z <= 1; z++) org.bukkit.Bukkit.getWorlds().get(0).getBlockAt(x, 63, z)
                .setType(Material.MAGENTA_GLAZED_TERRACOTTA);
        // Yaw -90 faces +x. Holding W for 30 ticks carries the kart onto the pads, which gives the
        // BOOST readout.
        List<String> out = host.run("join alice op", "alice: /kart give", "tp alice 0.5 64 0.5 -90 0", "place alice 0 64 0",
                "mount alice v1", "keys alice w", "tick 30");
        assertTrue(has(out, "engine> v1: gokarts:kart_red placed at 0.5 64.0 0.5"));
        assertTrue(has(out, "alice> actionbar: 9 km/h"));
        assertTrue(has(out, "km/h · BOOST"));
        // Holding W, D and jump drifts the kart. Going back to just W ends the drift, which plays
        // the firework sound.
        out = host.run("keys alice w d jump", "tick 30", "keys alice w", "tick 5");
        assertTrue(has(out, "km/h · DRIFT"));
        assertTrue(has(out, "alice> sound: ENTITY_FIREWORK_ROCKET_LAUNCH"));
    }

    @Test
    void asRunsAWordForAnotherAndDisablingGivesSnapshotsBack() throws Exception {
        raceWithBob();
        // bob, not an op, is refused. alice can make bob leave, and after the nested form she is
        // still in the race.
        List<String> out = host.run("bob: /kart as alice leave", "alice: /kart as bob leave", "alice: /kart as bob as alice leave");
        assertTrue(has(out, "bob> chat: GO KARTS ▏ You may not do that."));
        assertTrue(has(out, "bob> chat: GO KARTS ▏ You left the race, and have your things back."));
        assertNotNull(plugin.races().of(host.player("alice")));
        // With only the bot left besides her, alice leaving closes the race and the bot goes.
        host.run("alice: /kart leave", "alice: /kart join", "alice: /kart start --withBots=1", "tick 5", "alice: /kart leave");
        // No engine vehicles are left, and the race on ring is gone.
        assertTrue(engine().vehicles().loaded().isEmpty());
        assertNull(plugin.races().existing("ring"));
        host.run("alice: /kart join");
        // Stopping the host disables the plug-in while alice is in the lobby. Setting the field to
        // null keeps @AfterEach from stopping it twice.
        host.stop();
        host = null;
        // Disabling hands back her snapshot, including survival mode.
        assertEquals(GameMode.SURVIVAL, org.bukkit.Bukkit.getPlayerExact("alice").getGameMode());
    }

    @Test
    void theLobbyAutoStartsAtTheMinimumAndKeepsPlayersIn() throws Exception {
        // The race starts by itself once two players are in, after a 3-second countdown.
        start("race:\n  auto-start: true\n  min-players: 2\n  lobby-countdown: 3\n");
        // bob is moved away from the lobby. One tick later he has to be back near it.
        List<String> out = host.run("join bob", "alice: /kart join", "tick 20", "bob: /kart join", "move bob 40 64 40", "tick 1");
        assertTrue(has(out, "alice> actionbar: Meadow Ring 1 in the lobby /kart start"));
        assertTrue(host.player("bob").getLocation().distance(plugin.tracks().get("ring").lobby()) < 5);
        // 60 ticks cover the 3-second countdown, so the race has started by the end.
        out = host.run("tick 60");
        assertTrue(has(out, "bob> actionbar: Meadow Ring 2 in the lobby, starting in 2s"));
        assertTrue(has(out, "alice> overlay: gokarts:hud shown"));
        assertTrue(engine().vehicles().of(host.player("bob")).isPresent());
    }

    @Test
    void theGridPunishesAJumpStartAndRewardsARocketStart() throws Exception {
        start(null);
        // alice presses W at tick 30, before the lights are out, which is a jump start. bob
        // presses 20 ticks later, as the lights go, which is a rocket start.
        List<String> out = host.run("join bob", "alice: /kart join", "bob: /kart join", "alice: /kart start", "tick 30",
                "keys alice w", "tick 20", "keys bob w", "tick 35");
        assertTrue(has(out, "alice> chat: GO KARTS ▏ Jump start! Wait for the lights."));
        assertTrue(has(out, "bob> chat: GO KARTS ▏ Rocket start!"));
        // The jump start leaves alice's kart disabled, while bob's stays enabled.
        assertFalse(engine().vehicles().of(host.player("alice")).orElseThrow().isEnabled());
        assertTrue(engine().vehicles().of(host.player("bob")).orElseThrow().isEnabled());
    }
}
