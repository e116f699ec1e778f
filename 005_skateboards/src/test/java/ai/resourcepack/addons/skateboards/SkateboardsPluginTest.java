/*
 * End-to-end tests of the skateboard add-on running in a test host alongside the engine plugin.
 * Each test boots the host through start(), which can write config.yml first. It then drives the
 * host with scripted command strings such as join, tick, keys and click, and asserts on the lines
 * that come back: chat, sounds, console output and engine log lines. The host is stopped after
 * every test, and a test that restarts mid-way stops it itself before calling start again. Boards
 * are looked up through the engine by the numbers it assigns, v1 being the first.
 */
package ai.resourcepack.addons.skateboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.event.ModelBreakEvent;
import ai.resourcepack.engine.api.event.ModelPlaceEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.UpdateServer;

class SkateboardsPluginTest {
    /**
     * The exact chat line for a deck being handed over, used both for /skateboard and for the join
     * gift; it is compared as a whole line, so any wording change must be made here too.
     */
    private static final String GIVEN = "alice> chat: [Skateboards] Here's a board. Right-click the ground to set it down, then"
            + " right-click it to hop on. /skateboard controls for the keys.";
    @TempDir
    Path dir;
    /**
     * Replaced on every start, so after a restart these point at the new host and the new plugin
     * instance.
     */
    private Host host;
    private SkateboardsPlugin plugin;

    /**
     * Config lines are joined with newlines and written before the host starts, so the plugin
     * reads them on enable; with no arguments no file is written and the defaults apply. Returns
     * the lines printed while enabling.
     */
    private List<String> start(String... config) throws IOException {
        if (config.length > 0) {
            Path folder = Files.createDirectories(dir.resolve("plugins/RPESkateboards"));
            Files.writeString(folder.resolve("config.yml"), String.join("\n", config) + "\n");
        }
        host = Host.start(dir);
        plugin = host.load(SkateboardsPlugin.class);
        return host.enableAll();
    }

    @AfterEach
    void stop() {
        // Null when a test failed before start ran.
        if (host != null) host.stop();
    }

    private RPEnginePlugin engine() {
        // Looks the engine up by its plugin name; the cast assumes that name belongs to the
        // engine's own class.
        return (RPEnginePlugin) host.server().getPluginManager().getPlugin("RPEngine");
    }

    private Vehicle board(int number) {
        // Throws if no vehicle has that number, which fails the test rather than returning null.
        return engine().vehicles().byNumber(number).orElseThrow();
    }

    /**
     * Substring match on any line, unlike List.contains, which needs the whole line to match.
     */
    private static boolean has(List<String> out, String part) {
        return out.stream().anyMatch(line -> line.contains(part));
    }

    /**
     * Counts decks by their display name, summing stack amounts; empty inventory slots are null
     * and are skipped.
     */
    private static long decks(Player p) {
        return java.util.Arrays.stream(p.getInventory().getContents())
                .filter(i -> i != null && "Skateboard".equals(i.getItemMeta().getDisplayName())).mapToInt(ItemStack::getAmount).sum();
    }

    /** alice, op, riding a board placed at 0.5 64 0.5 facing +Z. */
    private Player riding() throws IOException {
        start();
        // The board is spawned as v1 facing +Z and the player mounted at once, so callers can send
        // keys straight away.
        host.run("join alice op", "vehicle skateboards:skateboard 0.5 64 0.5", "mount alice v1");
        return host.player("alice");
    }

    @Test
    void startInstallsTheContentOnceAndPrintsTheBanner() throws IOException {
        List<String> out = start();
        // Either separator in the banner is accepted.
        assertTrue(has(out, "Skateboards 1.0.0 - add-on for RP Engine - Skateboards with real tricks.")
                || has(out, "Skateboards 1.0.0 · add-on for RP Engine · Skateboards with real tricks."), String.join("\n", out));
        assertTrue(has(out, "Content   Installed into RP Engine, which reloaded once"));
        assertTrue(has(out, "Commands  /skateboard for a board, /skatepark for somewhere to ride"));
        assertTrue(engine().items().ids().stream().anyMatch(id -> id.toString().equals("skateboards:deck")));
        host.stop();
        // A second start in the same folder finds the content already installed, so the engine is
        // not reloaded again.
        out = start();
        assertFalse(has(out, "Installed into RP Engine"), "the same content again: no reload");
        assertTrue(plugin.isEnabled());
    }

    @Test
    void withoutTheEngineOrWhenTheInstallFailsItDisablesItself() throws IOException {
        // The false argument starts the host without the engine plugin.
        host = Host.start(dir, false);
        plugin = host.load(SkateboardsPlugin.class);
        assertTrue(has(host.enableAll(), "RP Engine is not here, and a skateboard is nothing without it. Disabling."));
        assertFalse(plugin.isEnabled());
        // The host is stopped before the same folder is reused for a start with the engine.
        host.stop();
        // A file where the content folder goes makes the install fail.
        Files.createDirectories(dir.resolve("plugins/RPEngine"));
        Files.writeString(dir.resolve("plugins/RPEngine/content"), "");
        assertTrue(has(start(), "Could not install the skateboard content"));
        assertFalse(plugin.isEnabled());
    }

    @Test
    void skateboardGivesADeckAndDropsWhatDoesNotFit() throws IOException {
        start();
        // The console cannot hold a board, so it gets a refusal instead of a deck.
        List<String> out = host.run("join alice", "alice: /skateboard", "console: /skateboard");
        assertTrue(out.contains(GIVEN));
        assertTrue(out.contains("console> [Skateboards] Only a player can hold a skateboard."));
        Player alice = host.player("alice");
        assertEquals(1, decks(alice));
        // All 36 main slots are filled with full stacks, so the next deck cannot fit and must be
        // dropped as one item entity.
        for (int i = 0; i < 36; i++) alice.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        host.run("alice: /skateboard");
        assertEquals(1, alice.getWorld().getEntities().stream().filter(e -> e instanceof org.bukkit.entity.Item).count());
    }

    @Test
    void controlsAlsoFromTheConsole() throws IOException {
        start();
        assertTrue(has(host.run("console: /skateboard controls"), "console> [Skateboards] W to push, S to push it backwards"));
    }

    @Test
    void stanceIsKeptAndTurnsARiderRound() throws IOException {
        Player alice = riding();
        // With nothing stored, the stance defaults to left foot forward.
        assertTrue(host.run("alice: /skateboard stance").contains(
                "alice> chat: [Skateboards] You ride left foot forward. /skateboard stance left|right to change."));
        host.run("tick 2");
        // Changing stance while mounted swaps the pose set and turns the rider round on the next
        // tick.
        List<String> out = host.run("alice: /skateboard stance goofy", "tick 1");
        assertTrue(out.contains("alice> chat: [Skateboards] You ride right foot forward now - turning you round."));
        assertTrue(out.contains("engine> alice on v1: goofy poses"));
        assertTrue(out.contains("engine> alice on v1: faces 270.00"));
        // Goofy is stored as byte 1 in the player's data container under the key "goofy".
        assertEquals((byte) 1, alice.getPersistentDataContainer().get(new NamespacedKey(plugin, "goofy"), PersistentDataType.BYTE));
        // Stepping off first means the change back is made off the board, so the reply says
        // nothing about turning.
        host.run("stepoff alice");
        assertTrue(host.run("alice: /skateboard stance regular").contains("alice> chat: [Skateboards] You ride left foot forward now."));
        // Going back to regular removes the key rather than storing 0.
        assertFalse(alice.getPersistentDataContainer().has(new NamespacedKey(plugin, "goofy"), PersistentDataType.BYTE));
    }

    @Test
    void hereSetsABoardAheadWithinTheLimits() throws IOException {
        start();
        // Yaw -90 faces +x, so the board goes one block ahead along x.
        host.run("join alice op", "tp alice 10.3 64 0.2 -90 0");
        assertTrue(host.run("alice: /skateboard here").contains("alice> chat: [Skateboards] Board's down. Right-click it to step on."));
        Vehicle v = board(1);
        // Traced: x 10.3 is in block 10, the block ahead is 11, and its centre is 11.5; z 0.2 is
        // in block 0, centre 0.5.
        assertEquals(11.5, v.location().getX(), 1e-9);
        assertEquals(0.5, v.location().getZ(), 1e-9);
        assertEquals(64.0, v.location().getY(), 1e-9);
        // The owner is kept as a UUID string in the vehicle's own data.
        assertEquals(host.player("alice").getUniqueId().toString(),
                v.data().get(new NamespacedKey(plugin, "owner"), PersistentDataType.STRING));
        // Unlimited by op; without it, the cooldown comes first, then the limit.
        host.run("perm alice skateboards.here.unlimited false");
        assertTrue(has(host.run("alice: /skateboard here"), "Give it 10s before putting another one down."));
        // These edits to the live config take effect on the next command without a reload.
        plugin.getConfig().set("spawn-limits.cooldown-seconds", 0);
        plugin.getConfig().set("spawn-limits.max-per-player", 1);
        // One board is already out and the limit is now 1.
        assertTrue(has(host.run("alice: /skateboard here"), "You already have 1 boards out."));
        host.run("perm alice skateboards.here.unlimited true");
        // Cancelling the engine's place event makes the add-on refuse with its own message.
        Listener places = new Listener() {
            @EventHandler
            public void refuse(ModelPlaceEvent event) {
                event.setCancelled(true);
            }
        };
        host.server().getPluginManager().registerEvents(places, plugin);
        assertTrue(host.run("alice: /skateboard here").contains("alice> chat: [Skateboards] You can't put a board down here."));
        host.run("join bob");
        // A second player with no op and no permission is refused outright.
        assertTrue(has(host.run("bob: /skateboard here"), "Setting a board down with /skateboard here is for staff."));
        // None of the refused attempts left a board behind; only the first one exists.
        assertEquals(1, engine().vehicles().loaded().size());
        HandlerList.unregisterAll(places);
        // With the vehicle definition deleted and the engine reloaded, placing fails with a
        // different message.
        Files.delete(dir.resolve("plugins/RPEngine/content/skateboards/vehicles/skateboard.yml"));
        engine().reload();
        assertTrue(host.run("alice: /skateboard here").contains("alice> chat: [Skateboards] Couldn't set a board down there."));
    }

    @Test
    void reloadReadsTheConfigAgainAndAnythingElseGivesTheUsage() throws IOException {
        start();
        host.run("join alice op");
        // The reply is still the stock text, so reload re-reads the file and drops this in-memory
        // change.
        plugin.getConfig().set("messages.reloaded", "changed");
        assertTrue(host.run("alice: /skateboard reload").contains("alice> chat: [Skateboards] Config reloaded."));
        host.run("perm alice skateboards.reload false");
        // Without the reload permission the subcommand falls through to the usage line, like any
        // unknown word.
        assertTrue(has(host.run("alice: /skateboard reload"), "/skateboard for a board, /skateboard controls for the keys"));
        assertTrue(has(host.run("alice: /skateboard kickflip"), "/skateboard for a board, /skateboard controls for the keys"));
        assertTrue(host.run("console: /skateboard reload").contains("console> [Skateboards] Config reloaded."));
    }

    @Test
    void skateparkListsAndGivesPieces() throws IOException {
        start();
        host.run("join alice");
        // Pieces are listed in alphabetical order with their count.
        assertTrue(host.run("alice: /skatepark").contains("alice> chat: [Skateboards] 4 skatepark pieces: funbox, grind_rail, kicker,"
                + " quarter_pipe. /skatepark <piece> for one, /skatepark all for the lot."));
        // Piece names match regardless of case, and the park_ prefix is also accepted.
        assertTrue(has(host.run("alice: /skatepark Quarter_Pipe"), "Here's a quarter_pipe."));
        assertTrue(has(host.run("alice: /skatepark park_kicker"), "Here's a kicker."));
        assertTrue(has(host.run("alice: /skatepark all"), "all 4 pieces"));
        // One quarter_pipe, one kicker and the four pieces from all make 6 items.
        assertEquals(6, java.util.Arrays.stream(host.player("alice").getInventory().getContents()).filter(i -> i != null)
                .mapToInt(ItemStack::getAmount).sum());
        assertTrue(has(host.run("alice: /skatepark halfpipe"), "There's no park piece called halfpipe."));
        for (String piece : List.of("funbox", "grind_rail", "kicker", "quarter_pipe")) {
            // With every piece item definition deleted and the engine reloaded, /skatepark all has
            // nothing to give.
            Files.delete(dir.resolve("plugins/RPEngine/content/skateboards/items/park_" + piece + ".yml"));
        }
        engine().reload();
        assertTrue(has(host.run("alice: /skatepark all"), "The engine has no park pieces yet"));
    }

    @Test
    void tabCompletionFollowsThePermissions() throws IOException {
        start();
        host.run("join alice");
        // "here" is left out of the completions until the player has its permission.
        assertTrue(host.run("tab alice: /skateboard h").contains("alice> tab: []"));
        assertTrue(host.run("tab alice: /skateboard c").contains("alice> tab: [controls]"));
        assertTrue(host.run("tab alice: /skateboard stance r").contains("alice> tab: [right]"));
        host.run("perm alice skateboards.here true");
        assertTrue(host.run("tab alice: /skateboard h").contains("alice> tab: [here]"));
        assertTrue(host.run("tab alice: /skatepark k").contains("alice> tab: [kicker]"));
        assertTrue(host.run("tab alice: /skatepark a").contains("alice> tab: [all]"));
    }

    @Test
    void joinGiftOnFirstJoinWithThePermission() throws IOException {
        start("give-on-join: true");
        assertTrue(host.run("join alice").contains(GIVEN));
        // With give-on-join on and first-join-only at its default, a rejoin gets no second gift.
        assertFalse(has(host.run("quit alice", "join alice"), "Here's a board"), "first-join-only");
        // A second player's first join gives one deck.
        host.run("join bob", "quit bob");
        // With first-join-only off, every join gives a deck, so the next join brings the count to
        // 2.
        plugin.getConfig().set("first-join-only", false);
        host.run("join bob");
        assertEquals(2, decks(host.player("bob")));
        // Without skateboards.use, no gift is given.
        host.run("perm bob skateboards.use false", "quit bob");
        assertFalse(has(host.run("join bob"), "Here's a board"));
    }

    @Test
    void pushingTuckingAndLyingBack() throws IOException {
        riding();
        // One tick before the keys lets the mount settle before pushing begins.
        List<String> out = host.run("tick 1", "keys alice w", "tick 1");
        assertTrue(out.contains("engine> v1 holds alice"));
        assertTrue(out.contains("engine> alice on v1: plain poses"));
        assertTrue(out.contains("engine> alice on v1: emote skateboards_push"));
        assertTrue(out.contains("alice> sound: BLOCK_STONE_STEP"));
        assertTrue(out.contains("engine> v1: speed limit 9.00"));
        // 80 ticks of pushing should level off below the 9.00 limit, between 7.5 and 8.5.
        host.run("tick 80");
        double speed = board(1).groundSpeed();
        assertTrue(speed > 7.5 && speed <= 8.5, "pushes stop at the cap: " + speed);
        out = host.run("keys alice w sprint", "tick 20");
        assertTrue(out.contains("engine> alice on v1: emote skateboards_tuck"));
        assertTrue(out.contains("engine> v1: no speed limit"));
        assertTrue(out.contains("engine> alice on v1: faces 0.00"));
        // The bound speed * 0.995 * 0.995 lets the tuck lose about 1% over its 20 ticks.
        assertTrue(board(1).groundSpeed() > speed * 0.995 * 0.995, "tucking keeps the speed up");
        // Five ticks of sneak restore the limit but do not yet count as lying back.
        out = host.run("keys alice sneak", "tick 5");
        assertFalse(has(out, "skateboards_coffin"), "a tap of sneak is not lying back");
        assertTrue(out.contains("engine> v1: speed limit 9.00"));
        // Two more ticks, 7 in all, and the coffin pose starts.
        assertTrue(host.run("tick 2").contains("engine> alice on v1: emote skateboards_coffin"));
        out = host.run("keys alice", "tick 1");
        assertTrue(out.contains("engine> alice on v1: emote skateboards_moving"));
        assertTrue(out.contains("engine> alice on v1: faces 90.00"));
    }

    @Test
    void pushingBackwardsReversesAndASpinLandsFakie() throws IOException {
        riding();
        // Holding S for 60 ticks rolls the board backwards along -z from its start at 0.5, at no
        // more than 4.5.
        List<String> out = host.run("keys alice s", "tick 60", "keys alice");
        assertTrue(out.contains("engine> alice on v1: emote skateboards_pushback"));
        assertTrue(out.contains("engine> alice on v1: emote skateboards_reversing"));
        assertTrue(board(1).location().getZ() < 0.5);
        assertTrue(board(1).groundSpeed() <= 4.5);
        // A jump with a turn key while rolling backwards lands as a fakie.
        assertTrue(host.run("keys alice jump a", "tick 2", "keys alice", "tick 12").contains("alice> chat: [Skateboards] Fakie!"));
    }

    @Test
    void oneSpinPerJumpAndTheLandingCallOut() throws IOException {
        riding();
        host.run("keys alice w", "tick 30", "keys alice");
        // Changing the turn key mid-air still gives exactly one spin line, of 320 degrees, per
        // jump.
        List<String> out = host.run("keys alice jump d a", "tick 5");
        assertEquals(1, out.stream().filter(l -> l.equals("engine> v1: spins 320.00 degrees")).count(), String.join("\n", out));
        assertTrue(out.contains("engine> alice on v1: emote skateboards_airborne"));
        assertTrue(host.run("keys alice", "tick 10").contains("alice> chat: [Skateboards] Landed it."));
        // With trick-messages off, the landing sends no chat line at all.
        plugin.getConfig().set("trick-messages", false);
        assertFalse(has(host.run("keys alice jump a", "tick 2", "keys alice", "tick 12"), "chat:"));
    }

    @Test
    void wallRideAndGoofyPoses() throws IOException {
        Player alice = riding();
        // Sets the goofy stance straight in the data container, bypassing the command.
        alice.getPersistentDataContainer().set(new NamespacedKey(plugin, "goofy"), PersistentDataType.BYTE, (byte) 1);
        // A stone block beside the board on its +x side turns the jump into a wall ride instead of
        // going airborne.
        alice.getWorld().setTypeAt(1, 64, 0, Material.STONE);
        List<String> out = host.run("keys alice jump", "tick 2");
        assertTrue(out.contains("engine> alice on v1: goofy poses"));
        assertTrue(out.contains("engine> alice on v1: emote skateboards_wallride_goofy"));
        assertFalse(has(out, "skateboards_airborne"));
        assertTrue(host.run("keys alice", "tick 1").contains("engine> alice on v1: emote skateboards_idle_goofy"));
    }

    @Test
    void bailTellsTheRiderUnlessBailingIsOff() throws IOException {
        riding();
        List<String> out = host.run("bail alice");
        assertTrue(out.contains("alice> chat: [Skateboards] Bailed! Land it straight (or straight backwards) next time."));
        assertTrue(out.contains("alice> sound: ENTITY_PLAYER_HURT"));
        assertTrue(board(1).isEmpty());
        // With bail off, the engine keeps the rider on and logs the cancelled bail.
        plugin.getConfig().set("bail", false);
        assertTrue(host.run("mount alice v1", "bail alice").contains("engine> alice stays on v1 (bail cancelled)"));
    }

    @Test
    void pickUpIsRefusedForSomeoneElsesBoardAndByTheProbes() throws IOException {
        start();
        // The first player stands at z -1 facing +z and places a board they own ahead.
        host.run("join alice op", "join bob", "tp alice 0.5 64 -1 0 0", "alice: /skateboard here");
        int entity = board(1).entity().getEntityId();
        // Pick-up needs sneak plus right-click; the second player is refused for not owning the
        // board.
        host.run("sneak bob on");
        assertTrue(host.run("click bob right entity " + entity).contains("bob> chat: [Skateboards] That isn't yours to pick up."));
        // With the others permission granted, a cancelled engine break event is the next thing
        // that refuses.
        host.run("perm bob skateboards.pickup.others true");
        Listener breaks = new Listener() {
            @EventHandler
            public void protect(ModelBreakEvent event) {
                event.setCancelled(true);
            }
        };
        host.server().getPluginManager().registerEvents(breaks, plugin);
        assertTrue(host.run("click bob right entity " + entity).contains("bob> chat: [Skateboards] You can't pick that up here."));
        HandlerList.unregisterAll(breaks);
        // A cancelled interact event refuses the owner too, and the board stays in the world.
        host.server().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void protect(PlayerInteractEntityEvent event) {
                event.setCancelled(true);
            }
        }, plugin);
        host.run("sneak alice on");
        List<String> out = host.run("click alice right entity " + entity);
        assertTrue(has(out, "You can't pick that up here."), "the interact probe refuses the owner too");
        assertTrue(board(1).isValid());
    }

    @Test
    void pickingUpGivesTheDeckBack() throws IOException {
        start();
        host.run("join alice op", "tp alice 0.5 64 -1 0 0", "alice: /skateboard here");
        int entity = board(1).entity().getEntityId();
        // Without sneak a right-click picks nothing up and plays no sound.
        assertFalse(has(host.run("click alice right entity " + entity), "sound"), "no sneak, no pick-up");
        host.run("sneak alice on");
        assertTrue(host.run("click alice right entity " + entity).contains("alice> sound: ENTITY_ITEM_PICKUP"));
        assertTrue(engine().vehicles().loaded().isEmpty());
        // /skateboard here used no deck, so the one deck counted is the board given back.
        assertEquals(1, decks(host.player("alice")));
    }

    @Test
    void steppingOffLiftsTheSpeedLimit() throws IOException {
        riding();
        // Pushing sets the 9.00 limit, and stepping off must clear it.
        host.run("keys alice w", "tick 2");
        assertTrue(host.run("stepoff alice").contains("engine> v1: no speed limit"));
    }

    @Test
    void aBoardPlacedFromTheDeckIsClaimedByItsPlacer() throws IOException {
        start();
        // Placing the deck uses it up, sets the board on the block centre (3.5) and records the
        // placer as owner.
        host.run("join alice", "join bob", "alice: /skateboard", "place alice 3 64 3", "tick 1");
        Vehicle v = board(1);
        assertEquals(3.5, v.location().getX(), 1e-9);
        assertEquals(0, decks(host.player("alice")));
        host.run("sneak bob on");
        assertTrue(host.run("click bob right entity " + v.entity().getEntityId()).contains("bob> chat: [Skateboards] That isn't yours to pick up."));
    }

    @Test
    void updateNoticeFromTheUpdateServer() throws IOException {
        // Publishes a newer version for the plugin's resource id on the local update server before
        // start.
        UpdateServer.local().latest(139432, "9.9.9");
        try {
            List<String> out = start();
            assertTrue(has(out, "Update   9.9.9 is out, you run 1.0.0: https://www.spigotmc.org/resources/139432/"), String.join("\n", out));
            // An op gets the notice on join; a player without op does not.
            assertTrue(host.run("join alice op").contains(
                    "alice> chat: [Skateboards] Skateboards 9.9.9 is out (you have 1.0.0). Update · Discord"));
            assertFalse(has(host.run("join bob"), "is out"));
            host.stop();
            // update-check off skips both the console line and the join notice.
            out = start("update-check: false");
            assertFalse(has(out, "9.9.9"));
            assertFalse(has(host.run("join alice op"), "is out"));
        } finally {
            // The update server is shared across tests, so the entry is cleared even if an
            // assertion fails.
            UpdateServer.local().latest(139432, null);
        }
    }

    @Test
    void rules() {
        // wrap180 maps into (-180, 180]: 190 becomes -170, and -180 becomes 180.
        assertEquals(-170.0, SkateboardMechanics.wrap180(190), 1e-9);
        assertEquals(180.0, SkateboardMechanics.wrap180(-180), 1e-9);
        assertEquals(180.0, SkateboardMechanics.wrap180(180), 1e-9);
    }
}
