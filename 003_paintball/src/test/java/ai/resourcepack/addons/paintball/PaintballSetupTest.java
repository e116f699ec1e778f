/*
 * Checks the plug-in end to end: start-up, building arenas, joining and the staff commands. Each
 * test drives a Host that boots a server in a temporary folder, loads PaintballPlugin and runs
 * scripted lines such as joins, player or console commands, clicks and ticks. Each scripted run
 * returns the printed output lines, which the assertions search through has. Most tests boot
 * through start and are shut down by stop after each test. A restart is done by stopping the host
 * and calling start again on the same folder, so anything the plug-in wrote to disk is read back.
 */
package ai.resourcepack.addons.paintball;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.addons.paintball.arena.Arena;
import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.game.Game;
import ai.resourcepack.addons.paintball.team.Team;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.Host;
import standin.UpdateServer;

/** Start, arenas, joining and the staff commands, as the plug-in runs them. */
class PaintballSetupTest {
    /**
     * Per-test temporary folder used as the server root; plug-in files such as
     * plugins/RPEngine/content/... and plugins/RPEPaintball/... end up under it.
     */
    @TempDir
    Path dir;
    Host host;
    PaintballPlugin plugin;

    /**
     * Reassigns host and plugin and returns the lines printed while enabling every plug-in.
     * PlaceholderAPI is loaded before PaintballPlugin, so it is present when the plug-in enables.
     */
    List<String> start(boolean papi) {
        host = Host.start(dir);
        if (papi) host.loadPlaceholderAPI();
        plugin = host.load(PaintballPlugin.class);
        return host.enableAll();
    }

    @AfterEach
    void stop() {
        // host is still null when a test fails before booting, and calling stop on it would then
        // throw.
        if (host != null) host.stop();
    }

    /**
     * Matches a fragment anywhere in any line, so assertions need not quote whole messages; an
     * empty list gives false.
     */
    static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void startInstallsContentSweepsStraysAndRegistersPlaceholders() {
        // Booted by hand so that one ItemDisplay tagged "paintball" can be spawned before
        // enabling; the start-up sweep should then report exactly one stray.
        host = Host.start(dir);
        host.server().getWorlds().get(0).spawn(host.server().getWorlds().get(0).getSpawnLocation(), ItemDisplay.class,
                d -> d.addScoreboardTag("paintball"));
        host.loadPlaceholderAPI();
        plugin = host.load(PaintballPlugin.class);
        List<String> out = host.enableAll();
        // On failure the message argument prints the whole start-up output.
        assertTrue(has(out, "Content         Installed into RP Engine"), String.join("\n", out));
        assertTrue(has(out, "Arenas          0 arenas"));
        assertTrue(has(out, "Removed 1 stray paint display(s)."));
        assertTrue(PlaceholderAPI.isRegistered("paintball"));
        assertTrue(Files.exists(dir.resolve("plugins/RPEngine/content/paintball/items/marker_ember.yml")));
        host.stop();
        // Reboots the same folder with false as the second argument, and the plug-in is expected
        // to report that RP Engine is absent and end up disabled.
        host = Host.start(dir, false);
        plugin = host.load(PaintballPlugin.class);
        assertTrue(has(host.enableAll(), "RP Engine isn't here"));
        assertFalse(plugin.isEnabled());
    }

    @Test
    void generateBuildsAnOpenFieldFromAPlayerOrTheConsole() {
        start(false);
        host.run("join alice op");
        // Without confirm, generate only asks for confirmation, so no arena exists yet.
        assertTrue(has(host.run("alice: /pb arena generate field"), "Run /pb arena generate field confirm"));
        assertNull(plugin.arenas().get("field"));
        // Words after confirm become the display name, while the id stays field.
        assertTrue(has(host.run("alice: /pb arena generate field confirm Big Field"), "Built Big Field."));
        Arena a = plugin.arenas().get("field");
        assertTrue(a.enabled() && a.missing().isEmpty() && a.hasFlags());
        assertEquals(5, a.spawnCount(Team.RED));
        assertEquals(Material.RED_CONCRETE, host.server().getWorlds().get(0).getBlockAt(0, 63, -24).getType());
        // The console has no position of its own, so it passes world and coordinates after at; the
        // arena is expected to contain the point one block above the given y (65 for 64).
        assertTrue(has(host.run("console: /pb arena generate far at world 200 64 0"), "Built and opened far in world."));
        assertTrue(plugin.arenas().get("far").contains(new org.bukkit.Location(a.world(), 200, 65, 0)));
    }

    @Test
    void aManualArenaIsBuiltStepByStepAndKeptAcrossARestart() {
        start(false);
        // The wand's left and right clicks mark the two corners of the bounds, and setbounds takes
        // them; x runs 10 to 20 inclusive, which gives the width of 11 checked after the restart.
        host.run("join alice op", "alice: /pb arena create yard", "alice: /pb arena wand",
                "click alice left block 10 63 10", "click alice right block 20 66 25", "alice: /pb arena setbounds yard");
        // Enabling is refused while pieces are missing, and the reply names each missing piece.
        assertTrue(has(host.run("alice: /pb arena enable yard"), "Yard still needs a waiting spot, a red spawn, a blue spawn."));
        // The spawn of kind any is added and then cleared, so spawnCount(null) is 0 after the
        // restart. The blue flag set with alice at x 18 is stored at the block centre, 18.5.
        host.run("tp alice 12 64 12", "alice: /pb arena setwaiting yard", "tp alice 13 64 14",
                "alice: /pb arena addspawn yard red", "alice: /pb arena addspawn yard any", "tp alice 18 64 22",
                "alice: /pb arena addspawn yard blue", "alice: /pb arena setflag yard blue",
                "alice: /pb arena clearspawns yard any", "alice: /pb arena name yard Back Yard",
                "alice: /pb arena set yard kill-limit 5", "alice: /pb arena set yard mode ffa");
        assertTrue(has(host.run("alice: /pb arena enable yard"), "Back Yard is open."));
        // A value that can't be read as a number is rejected, and the reply names the option.
        assertTrue(has(host.run("alice: /pb arena set yard kill-limit lots"), "kill-limit takes not a number: lots"));
        // unset removes the key altogether, so after the restart settings() has no mode entry.
        host.run("alice: /pb arena unset yard mode");
        host.stop();
        // Restarting proves that the arena, its name, flag, spawns and options were written to
        // disk and read back.
        start(false);
        Arena a = plugin.arenas().get("yard");
        assertEquals("Back Yard", a.name());
        assertTrue(a.enabled());
        assertEquals(0, a.spawnCount(null));
        assertEquals(18.5, a.flag(Team.BLUE).getX());
        assertEquals(5, plugin.settings(a).killLimit);
        assertEquals(11, (int) a.bounds().getWidthX());
        assertFalse(a.settings().containsKey("mode"));
        host.run("join alice op", "alice: /pb arena disable yard");
        // A disabled but complete arena is listed as ready.
        assertTrue(has(host.run("alice: /pb arena list"), "Back Yard (yard, world)  ready"));
        host.run("alice: /pb arena delete yard");
        assertNull(plugin.arenas().get("yard"));
    }

    @Test
    void joinLeaveTeamAndScoreboardRouteAndRefuse() {
        start(false);
        // Only alice is an operator; bob and carol get the plain player's view.
        host.run("join alice op", "join bob", "join carol");
        assertTrue(has(host.run("bob: /pb"), "No arena is open yet."));
        assertTrue(has(host.run("bob: /pb leave"), "You're not in paintball."));
        assertTrue(has(host.run("bob: /pb team red"), "Join first"));
        host.run("alice: /pb arena create yard");
        assertTrue(has(host.run("bob: /pb join yard"), "Yard is closed."));
        // With max-players 2, alice and bob fill the field, so carol is refused.
        host.run("alice: /pb arena generate field confirm", "alice: /pb arena set field max-players 2");
        host.run("alice: /pb join", "bob: /pb join field");
        assertTrue(has(host.run("carol: /pb join"), "Field is full (2 players)."));
        assertTrue(has(host.run("bob: /pb join"), "You are already playing."));
        assertTrue(has(host.run("bob: /pb team blue"), "You play for Blue."));
        assertTrue(has(host.run("bob: /pb scoreboard"), "bob> dialog: Scoreboard | Scoreboard | FIELD"));
        assertTrue(has(host.run("bob: /spawn"), "Not during paintball."));
        Game g = plugin.games().existing("field");
        assertEquals(2, g.size());
        assertTrue(has(host.run("bob: /pb leave"), "bob left."));
        assertFalse(plugin.games().playing(host.player("bob")));
        // When the last player leaves, the game is dropped, and existing returns null.
        host.run("alice: /pb leave");
        assertNull(plugin.games().existing("field"));
    }

    @Test
    void staffStartStopRunAsReloadAndSeeTheirOwnHelpAndCompletions() {
        start(false);
        host.run("join alice op", "join bob", "alice: /pb arena generate field confirm");
        // bob lacks the staff rights, so start is refused.
        assertTrue(has(host.run("bob: /pb start"), "You can't do that."));
        assertTrue(has(host.run("alice: /pb start field ctf"), "Match on Field starting."));
        Game g = plugin.games().existing("field");
        assertEquals(Game.Phase.FREEZE, g.phase());
        // reload still runs, but it leaves arenas.yml alone while a game has players.
        assertTrue(has(host.run("alice: /pb reload"), "arenas.yml is left alone while somebody is playing"));
        assertTrue(has(host.run("alice: /pb stop"), "The match was stopped."));
        assertEquals(Game.Phase.ENDED, g.phase());
        host.run("alice: /pb arena create yard");
        assertTrue(has(host.run("bob: /pb join field"), "bob joined"));
        // /pb as runs the rest of the line as bob, so permission checks use bob's rights; stop
        // fails for him even though alice sent it.
        assertTrue(has(host.run("alice: /pb as bob leave"), "bob left."));
        assertTrue(has(host.run("alice: /pb as bob stop"), "bob> chat: PAINTBALL ▏ You can't do that."));
        // Help and tab completion list only the subcommands the sender may use.
        assertFalse(has(host.run("bob: /pb help"), "/pb arena"));
        assertTrue(has(host.run("alice: /pb help"), "/pb arena list"));
        assertTrue(host.run("tab bob: /pb s").contains("bob> tab: [scoreboard]"));
        assertTrue(host.run("tab alice: /pb s").contains("alice> tab: [scoreboard, start, stop]"));
        assertTrue(host.run("tab alice: /pb arena addspawn field a").contains("alice> tab: [any]"));
    }

    @Test
    void aKitLeftByACrashIsGivenBackWithTheGamesModifiersCleared() throws IOException {
        start(false);
        // Joined directly as a Player object, so the test can fill the inventory and take a
        // snapshot without joining a game.
        Player alice = host.join("alice", false);
        alice.getInventory().setItem(4, new ItemStack(Material.GOLD_INGOT, 7));
        plugin.snapshots().take(alice);
        alice.getInventory().clear();
        alice.setGameMode(GameMode.ADVENTURE);
        // Leaves her as a crash would: kit cleared, ADVENTURE mode and a "freeze" speed modifier
        // in the plug-in's namespace. Rejoining must restore the items, SURVIVAL mode and a speed
        // attribute without modifiers.
        alice.getAttribute(Attribute.MOVEMENT_SPEED).addModifier(new AttributeModifier(new NamespacedKey(plugin, "freeze"), -1,
                AttributeModifier.Operation.MULTIPLY_SCALAR_1));
        host.run("quit alice", "join alice");
        assertEquals(7, alice.getInventory().getItem(4).getAmount());
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertTrue(alice.getAttribute(Attribute.MOVEMENT_SPEED).getModifiers().isEmpty());
        // The snapshot is used up by the restore.
        assertFalse(plugin.snapshots().has(alice.getUniqueId()));
    }

    @Test
    void holdersOfTheUpdateNodeAreToldOfANewVersion() {
        // The finally block resets the update server to null, so no later test sees a newer
        // version.
        UpdateServer.local().latest(139542, "9.9.9");
        try {
            start(false);
            // Only a player holding the update permission, here the op alice, gets the notice; bob
            // gets nothing.
            assertTrue(has(host.run("join alice op"), "alice> chat: PAINTBALL ▏ Paintball 9.9.9 is out (this server runs 1.0.0). Download · Discord"));
            assertFalse(has(host.run("join bob"), "is out"));
        } finally {
            UpdateServer.local().latest(139542, null);
        }
    }

    @Test
    void arenaOptionsParseAgainstTheConfigsOwnValues() {
        start(false);
        var config = plugin.getConfig();
        // Arena options come from the config's own keys, including mode-scoped keys, but not
        // ui.hud.
        assertTrue(Settings.arenaOptions(config).containsAll(List.of("kill-limit", "modes.ctf.kill-limit", "ffa.colours")));
        assertFalse(Settings.arenaOptions(config).contains("ui.hud"));
        // parse reads the text by the type of the config's example value: a list from "[green,
        // pink]", a double from "2.5". "mauve" is rejected for ffa.colours with
        // IllegalArgumentException.
        assertEquals(List.of("green", "pink"), Settings.parse("ffa.colours", Settings.example(config, "ffa.colours"), "[green, pink]"));
        assertEquals(2.5, Settings.parse("respawn-seconds", Settings.example(config, "respawn-seconds"), "2.5"));
        assertThrows(IllegalArgumentException.class, () -> Settings.parse("ffa.colours", Settings.example(config, "ffa.colours"), "mauve"));
        assertNotNull(Settings.example(config, "modes.ffa.kill-limit"));
    }
}
