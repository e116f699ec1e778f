/*
 * Plays whole matches on a generated field, alice on red against bob on blue, and checks phases,
 * scoring, weapons, flags, bots, stats, HUD output and the protections a game enforces. match
 * builds the shared setup: it boots with PlaceholderAPI, generates the field, applies each arena
 * option through /pb arena set, joins both players with bob moved to blue and keeps the resulting
 * Game. If a mode is given, match also starts the game and runs 70 ticks, which is long enough for
 * the freeze to end. aliceShootsBob is the standard kill used across the tests, and gp looks
 * players up in the kept Game. The host is stopped after each test.
 */
package ai.resourcepack.addons.paintball.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.addons.paintball.PaintballPlugin;
import ai.resourcepack.addons.paintball.stats.StatsStore;
import ai.resourcepack.addons.paintball.team.Paint;
import ai.resourcepack.addons.paintball.team.Team;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Matches as they are played from the runner's lines, alice (red) against bob (blue). */
class MatchTest {
    @TempDir
    Path dir;
    Host host;
    PaintballPlugin plugin;
    /**
     * Kept from setup and read after the match ends; the same Game goes back to WAITING, so later
     * phase checks still use this object.
     */
    Game game;

    /** A generated field with these arena options, alice and bob in it; started in the mode unless null. */
    List<String> match(String mode, String... options) {
        host = Host.start(dir);
        host.loadPlaceholderAPI();
        plugin = host.load(PaintballPlugin.class);
        host.enableAll();
        host.run("join alice op", "join bob", "alice: /pb arena generate field confirm");
        for (String o : options) host.run("alice: /pb arena set field " + o);
        host.run("alice: /pb join", "bob: /pb join", "bob: /pb team blue");
        game = plugin.games().existing("field");
        // With mode null the game is left in the lobby and nothing is returned. With "" it starts
        // without a mode word, which plays team deathmatch.
        return mode == null ? List.of() : host.run("alice: /pb start field " + mode, "tick 70");
    }

    /** Alice and bob face each other across open ground; alice holds the trigger. */
    List<String> aliceShootsBob() {
        // alice stands at z -6 facing yaw 0 (+z) and bob at z 6 facing yaw 180, on the same x.
        // Slot 0 holds the marker, and the trigger is held for 10 ticks.
        return host.run("tp alice 8.5 64 -6 0 0", "tp bob 8.5 64 6 180 0", "hold alice 0", "use alice on", "tick 10", "use alice off");
    }

    GamePlayer gp(String name) {
        // Looks the player up by UUID in the kept game; the result is null for someone not in it.
        return game.get(host.player(name).getUniqueId());
    }

    static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    @Test
    void aTeamMatchFreezesPlaysToTheKillLimitShowsTheEndAndGoesBackToTheLobby() {
        // With kill-limit 2, alice's second hit on bob ends the match.
        match(null, "kill-limit 2");
        assertTrue(has(host.run("alice: /pb start"), "Match on Field starting."));
        assertEquals(Game.Phase.FREEZE, game.phase());
        // During the freeze, movement speed is forced to 0.
        assertEquals(0.0, host.player("bob").getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED).getValue());
        // Joining during the countdown holds the newcomer like the rest.
        host.run("join carol", "carol: /pb join");
        assertEquals(0.0, host.player("carol").getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED).getValue());
        host.run("carol: /pb leave");
        // After 70 ticks the freeze ends with a whistle, and the phase is LIVE.
        assertTrue(has(host.run("tick 70"), "alice> sound: paintball:whistle"));
        assertEquals(Game.Phase.LIVE, game.phase());
        assertEquals(Team.RED, gp("alice").team);
        assertTrue(has(aliceShootsBob(), "bob> overlay value: pb_name_r = alice"));
        // Waits out bob's respawn, puts him back in the line of fire and waits again before the
        // second shot.
        host.run("tick 70", "tp bob 8.5 64 6 180 0", "tick 40");
        List<String> out = aliceShootsBob();
        assertTrue(has(out, "alice> sound: UI_TOAST_CHALLENGE_COMPLETE") && has(out, "bob> sound: ENTITY_VILLAGER_NO"));
        assertEquals(Game.Phase.ENDED, game.phase());
        assertSame(Team.RED, game.winner());
        // 60 ticks after the end, each player gets the result dialog: Victory for red, Defeat for
        // blue.
        out = host.run("tick 60");
        assertTrue(out.contains("alice> dialog: Scoreboard | Victory | FIELD Team deathmatch 2:54 | Red 2 - 0 Blue"), String.join("\n", out));
        assertTrue(has(out, "bob> dialog: Scoreboard | Defeat"));
        assertTrue(host.server().getWorlds().get(0).getEntities().stream().anyMatch(e -> e instanceof org.bukkit.entity.Firework));
        // 180 more ticks bring the game back to the lobby phase, with the lobby hotbar handed out
        // again.
        out = host.run("tick 180");
        assertEquals(Game.Phase.WAITING, game.phase());
        assertTrue(out.contains("bob> actionbar: Team deathmatch · 2 waiting · 0 vs 1 · you: BLUE"));
        assertEquals(Material.RED_CONCRETE, host.player("alice").getInventory().getItem(3).getType());
        StatsStore.Entry a = plugin.stats().player(host.player("alice").getUniqueId());
        assertEquals(2, a.total.kills);
        assertEquals(1, a.total.wins);
        assertEquals(1, plugin.stats().player(host.player("bob").getUniqueId()).total.losses);
        // Plays are counted per arena id.
        assertEquals(1, plugin.stats().plays("field"));
        // The lobby hotbar: colour, red, scoreboard, leave.
        host.run("hold alice 0", "click alice right", "hold alice 3", "click alice right");
        assertSame(Paint.RED, gp("alice").colourPick);
        assertSame(Team.RED, gp("alice").pick);
        // Slot 7 opens the scoreboard, which now shows the last match; slot 8 leaves the game.
        assertTrue(has(host.run("hold alice 7", "click alice right"), "alice> dialog: Scoreboard | Last match"));
        host.run("hold bob 8", "click bob right");
        assertFalse(plugin.games().playing(host.player("bob")));
    }

    @Test
    void theClockWarnsAndEndsInADrawWithTheConfiguredMarkers() {
        // match-seconds 20 is 400 ticks at 20 per second, so tick 400 reaches the time limit. With
        // no kills, there is no winner. teams.red.marker frost gives alice marker_frost in slot 0.
        match("", "match-seconds 20", "teams.red.marker frost");
        assertEquals("marker_frost", plugin.content().idOf(host.player("alice").getInventory().getItem(0)));
        List<String> out = host.run("tick 400");
        // A warning sound plays before time runs out.
        assertTrue(has(out, "alice> sound: BLOCK_NOTE_BLOCK_PLING"));
        assertEquals(Game.Phase.ENDED, game.phase());
        assertNull(game.winner());
        assertTrue(has(host.run("tick 60"), "bob> dialog: Scoreboard | Draw"));
    }

    @Test
    void freeForAllDealsColoursAndNamesTheChampion() {
        // With modes.ffa.kill-limit 1, one kill ends the free-for-all; colour-pick true lets bob
        // choose green.
        match(null, "modes.ffa.kill-limit 1", "colour-pick true");
        List<String> out = host.run("join carol", "carol: /pb join", "bob: /pb colour green", "alice: /pb start field ffa", "tick 70");
        assertSame(Paint.GREEN, gp("bob").paint);
        // Free-for-all gives no team; each player has a paint colour instead.
        assertNull(gp("alice").team);
        assertTrue(has(out, "overlay value: pb_status = 1st of 3 - first to 1"));
        aliceShootsBob();
        assertSame(gp("alice"), game.champion());
        out = host.run("tick 60");
        assertTrue(has(out, "alice> dialog: Scoreboard | Victory"), String.join("\n", out));
        assertTrue(has(out, "carol> dialog: Scoreboard | Defeat"));
        assertTrue(has(out, "carol> dialog: all: alice | acc"));
        // Places follow the standings: the champion is 1st, and bob is ranked 2nd.
        assertEquals(1, game.placeOf(gp("alice")));
        assertEquals(2, game.placeOf(gp("bob")));
    }

    @Test
    void captureTheFlagTakesDropsReturnsAndCaptures() {
        // One capture wins, and a dropped flag goes home after 1 second, which is 20 ticks.
        match(null, "ctf.captures 1", "ctf.flag-return-seconds 1");
        // Removing the red flag makes CTF refuse to start, until alice sets the flag again where
        // she stands at z -25.5.
        plugin.arenas().get("field").flag(Team.RED, null);
        assertTrue(has(host.run("alice: /pb start field ctf"), "This arena has no flags"));
        host.run("tp alice 0.5 64 -25.5", "alice: /pb arena setflag field red", "alice: /pb start field ctf", "tick 70");
        // The blue flag stands at 0.5 64 25.5; stepping onto it takes the flag and makes the
        // carrier glow.
        assertTrue(has(host.run("tp alice 0.5 64 25.5", "tick 2"), "alice took the Blue flag!"));
        assertTrue(host.player("alice").isGlowing());
        // Positions swapped from aliceShootsBob, so bob hits alice and she drops the flag she
        // carries.
        List<String> out = host.run("tp alice 8.5 64 6 180 0", "tp bob 8.5 64 -6 0 0", "hold bob 0", "use bob on", "tick 8");
        assertTrue(has(out, "alice dropped the Blue flag."));
        assertEquals(Flags.State.DROPPED, game.flags.state(Team.BLUE));
        // The 20 ticks exceed the 1-second return time, so the dropped flag goes home.
        assertTrue(has(host.run("use bob off", "tick 20"), "The Blue flag went home."));
        // alice respawns, takes the blue flag again and carries it to her own flag at z -25.5,
        // which scores the one capture needed and ends the match.
        host.run("tick 60", "tp alice 0.5 64 25.5", "tick 2");
        assertTrue(has(host.run("tp alice 8.5 64 6", "tick 2", "tp alice 0.5 64 -25.5", "tick 2"), "alice captured the Blue flag!"));
        assertEquals(1, game.score(Team.RED));
        assertEquals(Game.Phase.ENDED, game.phase());
        assertEquals(1, gp("alice").stats.captures);
    }

    @Test
    void theMarkerFiresHoldingUseEmptiesReloadsAndAims() {
        // A hopper of 4 with a 0.5-second reload, which is 10 ticks.
        match("", "marker.hopper 4", "marker.reload-seconds 0.5");
        Player alice = host.player("alice");
        // Holding the trigger for 6 ticks fires 2 shots, which leaves 4 - 2 = 2.
        host.run("use alice on", "tick 6", "use alice off");
        assertEquals(2, gp("alice").ammo);
        assertEquals(2, gp("alice").stats.shots);
        // The next hold empties the hopper, and a reload begins.
        host.run("use alice on", "tick 6");
        assertTrue(gp("alice").reloading > 0);
        // 12 ticks after release is more than the 10-tick reload, so the hopper is full again at
        // 4.
        host.run("use alice off", "tick 12");
        assertEquals(4, gp("alice").ammo);
        // Spread is 0.7 degrees standing, sprinting adds 2.4, and aiming (left click) drops it to
        // 0 and cuts movement speed.
        assertEquals(0.7, game.combat.spreadDegrees(gp("alice"), alice), 1e-9);
        host.run("sprint alice on");
        assertEquals(0.7 + 2.4, game.combat.spreadDegrees(gp("alice"), alice), 1e-9);
        host.run("click alice left");
        assertTrue(gp("alice").aiming);
        assertEquals(0.0, game.combat.spreadDegrees(gp("alice"), alice), 1e-9);
        assertTrue(Loadout.isAimed(plugin.content(), alice.getInventory().getItem(0)));
        assertTrue(alice.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED).getValue() < 0.1);
        // Switching slots ends aiming.
        host.run("hold alice 1");
        assertFalse(gp("alice").aiming);
        // Dropping the marker is expected to start a reload while the crossbow stays in slot 0.
        host.run("hold alice 0", "use alice on", "tick 2", "use alice off", "drop alice");
        assertTrue(gp("alice").reloading > 0);
        assertEquals(Material.CROSSBOW, alice.getInventory().getItem(0).getType());
        assertTrue(host.server().getWorlds().get(0).getEntitiesByClass(org.bukkit.entity.ItemDisplay.class).size() > 0);
    }

    @Test
    void grenadesWaitOutTheirCooldownAndMinesArmThenGoOffButNotInASpawn() {
        // No mine may be placed within 3 blocks of an enemy spawn.
        match("", "spawn-protection-radius 3");
        // alice looks straight down (pitch 90) with the grenade in slot 1, two blocks from bob.
        host.run("tp alice 8.5 64 -6 0 0", "tp bob 8.5 64 -4 180 0", "look alice 0 90", "hold alice 1");
        // A throw sets a 300-tick cooldown, so the second click throws nothing.
        assertTrue(has(host.run("click alice right"), "alice> cooldown: paintball:grenade 300 ticks"));
        assertFalse(has(host.run("click alice right"), "ENTITY_SNOWBALL_THROW"));
        host.run("tick 30");
        assertFalse(gp("bob").alive);
        // The newest kill-feed entry is at the head of feed.
        assertEquals(Weapon.GRENADE, game.feed.peekFirst().weapon());
        host.run("tick 60");
        // A mine placed at z 23, inside the radius of bob's spawn, is refused.
        host.run("hold alice 2", "tp alice 0.5 64 22.5");
        assertTrue(has(host.run("click alice right block 0 63 23"), "alice> actionbar: Not in their spawn."));
        // The mine at 8 63 5 arms over 40 ticks. bob steps away and then back next to it, and it
        // goes off.
        host.run("tp alice 8.5 64 4 0 0", "click alice right block 8 63 5", "tick 40", "tp bob 8.5 64 8", "tick 1",
                "tp bob 8.5 64 5", "tick 3");
        assertEquals(Weapon.MINE, game.feed.peekFirst().weapon());
        // Kills are 2 (grenade plus mine), while hits stay 0, because neither kill comes from a
        // marker shot.
        assertEquals(0, gp("alice").minesLeft);
        assertEquals(2, gp("alice").stats.kills);
        assertEquals(0, gp("alice").stats.hits);
    }

    @Test
    void aKnockedOutPlayerWatchesTheKillerThenRespawnsProtected() {
        // A 2-second respawn (40 ticks) and 1 second of spawn protection (20 ticks).
        match("", "respawn-seconds 2", "spawn-protection-seconds 1");
        aliceShootsBob();
        Player bob = host.player("bob");
        assertEquals(GameMode.SPECTATOR, bob.getGameMode());
        // A knocked-out player spectates the killer and holds nothing.
        assertSame(host.player("alice"), bob.getSpectatorTarget());
        assertTrue(bob.getInventory().getItem(0) == null);
        assertEquals(Weapon.MARKER, game.feed.peekFirst().weapon());
        // The killer leaves: the camera goes back to where bob fell.
        host.run("alice: /pb leave", "tick 1");
        assertNull(bob.getSpectatorTarget());
        // With the killer gone, bob's camera is placed where he fell, at z 6.
        assertEquals(6, bob.getLocation().getZ(), 0.01);
        // 45 ticks cover the 40-tick respawn; bob is back in ADVENTURE at the blue side (z > 20)
        // and protected, and 25 more ticks end the protection.
        host.run("tick 45");
        assertEquals(GameMode.ADVENTURE, bob.getGameMode());
        assertTrue(gp("bob").alive && game.isProtected(gp("bob")));
        assertTrue(bob.getLocation().getZ() > 20);
        host.run("tick 25");
        assertFalse(game.isProtected(gp("bob")));
        // Out of bounds: walked back to where he last stood inside.
        host.run("tp bob 8.5 64 6", "tick 10", "tp bob 40 64 0", "tick 1");
        assertTrue(game.arena().contains(bob.getLocation()));
    }

    @Test
    void practiceInTheLobbyCountsPracticeKills() {
        match(null);
        // In the lobby, slot 1 starts practice for alice, and bob starts it by command.
        host.run("hold alice 1", "click alice right", "bob: /pb practice", "tick 4");
        assertTrue(game.practising(host.player("alice")));
        assertTrue(has(aliceShootsBob(), "alice> overlay value: pb_you = 1"));
        // Practice kills are counted on their own, apart from the match stats, and the victim
        // stays alive.
        assertEquals(1, gp("alice").practiceKills);
        assertEquals(0, gp("alice").stats.kills);
        assertTrue(gp("bob").alive);
        host.run("hold bob 8", "click bob right");
        assertFalse(game.practising(host.player("bob")));
        // Starting the match ends practice.
        assertTrue(has(host.run("alice: /pb start"), "Match on Field starting."));
        assertFalse(game.practising(host.player("alice")));
    }

    @Test
    void botsFillTheTeamsWalkAimAndShoot() {
        // bots.fill 2 fills each team to 2. With bob gone, alice alone on red needs 1 bot and blue
        // needs 2, which makes 3 bots.
        match(null, "bots.fill 2");
        host.run("bob: /pb leave", "alice: /pb start", "tick 70");
        List<GamePlayer> bots = game.active().stream().filter(GamePlayer::isBot).toList();
        assertEquals(3, bots.size());
        assertEquals(1, bots.stream().filter(b -> b.team == Team.RED).count());
        assertTrue(bots.get(0).body() instanceof ArmorStand);
        List<org.bukkit.Location> were = bots.stream().map(b -> b.body().getLocation()).toList();
        host.run("tick 20");
        // At least one bot body is expected to move more than a block within 20 ticks.
        assertTrue(bots.stream().anyMatch(b -> b.body().getLocation().distance(were.get(bots.indexOf(b))) > 1));
        host.run("tick 400");
        assertTrue(bots.stream().mapToInt(b -> b.stats.shots).sum() > 0);
        // A player right-clicking a bot's armour stand body is cancelled.
        org.bukkit.event.player.PlayerInteractAtEntityEvent dress = new org.bukkit.event.player.PlayerInteractAtEntityEvent(
                host.player("alice"), bots.get(0).body(), new org.bukkit.util.Vector(), org.bukkit.inventory.EquipmentSlot.HAND);
        host.server().getPluginManager().callEvent(dress);
        assertTrue(dress.isCancelled());
    }

    @Test
    void rankingPlacesAndLifetimeTotals() {
        match(null);
        GamePlayer a = gp("alice"), b = gp("bob");
        // carol is put into the players map directly, without joining, so the test sets stats by
        // hand.
        GamePlayer c = new GamePlayer(java.util.UUID.randomUUID(), "carol");
        game.players.put(c.id, c);
        for (GamePlayer x : List.of(a, b, c)) x.paint = Paint.RED;
        a.stats.kills = 5;
        b.stats.kills = 3;
        c.stats.kills = 3;
        c.stats.deaths = 1;
        // Standings sort by kills. Equal kills share a place, so 5, 3, 3 gives places 1, 2, 2.
        assertEquals(List.of(a, b, c), game.standings());
        assertEquals(List.of(1, 2, 2), List.of(game.placeOf(a), game.placeOf(b), game.placeOf(c)));
        c.stats.captures = 1;
        c.team = b.team = Team.RED;
        // In the team roster, carol's capture puts her ahead of bob, even though their kills are
        // equal.
        assertEquals(List.of(c, b), game.roster(Team.RED));
        StatsStore stats = plugin.stats();
        a.stats.shots = 8;
        a.stats.hits = 2;
        a.stats.paint = 40;
        a.stats.mvps = 1;
        // The two records for alice add her totals: kills 5 + 5 = 10, paint 40 + 40 = 80, mvps 2.
        // Matches reach only 1, and wins and losses stay 0 with a null result. Accuracy is hits
        // over shots, 4/16 = 25%.
        stats.record(a.id, "alice", a.stats, true, null);
        stats.record(a.id, "alice", a.stats, false, null);
        // bob's Boolean.TRUE result gives him a win, which puts him top of the WINS list.
        stats.record(b.id, "bob", b.stats, true, Boolean.TRUE);
        StatsStore.Entry e = stats.player(a.id);
        assertEquals(List.of(10, 1, 0, 0), List.of(e.total.kills, e.total.matches, e.total.wins, e.total.losses));
        assertEquals(List.of(80L, 2L), List.of(e.total.paint, (long) e.total.mvps));
        assertEquals("25%", StatsStore.Stat.ACCURACY.format(e.total));
        // Stat.parse accepts a word other than the enum name, here "Won" for WINS.
        assertSame(StatsStore.Stat.WINS, StatsStore.Stat.parse("Won"));
        assertEquals("bob", stats.top(StatsStore.Stat.WINS).get(0).name);
        assertEquals("alice", stats.top(StatsStore.Stat.KILLS).get(0).name);
    }

    @Test
    void theHudTabListNameTagsAndScoreboardFollowTheMatch() {
        // With nametags.hide-behind-blocks on, the name tag is a TextDisplay riding alice that bob
        // is not shown.
        List<String> out = match("", "nametags.hide-behind-blocks true");
        assertTrue(has(out, "alice> overlay: paintball:hud shown"));
        assertTrue(has(out, "alice> overlay value: pb_gun = EMBER"));
        assertTrue(has(out, "alice> tab: ") && has(out, "FIELD Team deathmatch"));
        assertTrue(has(out, "alice> tab name: ▍ alice  0 / 0"));
        TextDisplay tag = (TextDisplay) host.player("alice").getPassengers().stream().filter(e -> e instanceof TextDisplay t
                && !t.getText().isEmpty()).findFirst().orElseThrow();
        assertFalse(host.player("bob").canSee(tag));
        // The swap-hands key opens the scoreboard.
        assertTrue(has(host.run("swap bob"), "bob> dialog: Scoreboard | Scoreboard | FIELD"));
    }

    @Test
    void placeholdersAnswerForArenasPlayersAndTheLeaderboard() {
        match(null, "kill-limit 1");
        host.run("alice: /pb start", "tick 70");
        aliceShootsBob();
        // The expected answer "1 Ending 1 alice 1 Red" gives alice's kills, the field's status,
        // its play count, the top killer, the top death count and alice's team.
        List<String> out = host.run("papi alice %paintball_player_kills% %paintball_arena_status_field% %paintball_arena_plays_field% "
                + "%paintball_leaderboard_kills_1% %paintball_leaderboard_deaths_1_value% %paintball_player_team%");
        assertTrue(out.contains("alice> papi: 1 Ending 1 alice 1 Red"), String.join("\n", out));
    }

    @Test
    void aGameProtectsItsPlayersAndBlocksOtherCommands() {
        match("");
        // Hunger, fall damage, pickups, block changes and most inventory clicks are cancelled for
        // players in a game, but slot 20 stays usable.
        List<String> out = host.run("hunger bob 5", "hurt bob 4", "pickup bob stone", "invclick bob 39", "invclick bob 20",
                "break bob 8 63 6", "build bob 8 64 7 stone", "bob: /spawn");
        for (String s : List.of("food level 5: cancelled", "fall damage 4.0: cancelled", "pickup of stone: cancelled",
                "inventory click on slot 39: cancelled", "inventory click on slot 20: done", "breaking smooth_stone: cancelled",
                "placing stone: cancelled", "bob> chat: PAINTBALL ▏ Not during paintball.")) {
            assertTrue(has(out, s), s + "\n" + String.join("\n", out));
        }
        // The bypass permission lets outside commands through mid-game.
        host.run("perm bob paintball.bypass.commands true");
        assertFalse(has(host.run("bob: /spawn"), "Not during paintball."));
        // A player in the game attacks one outside it.
        host.run("join carol");
        // A player in the game can't damage someone outside it.
        out = host.run("click bob left entity " + host.player("carol").getEntityId());
        assertTrue(has(out, "carol takes no damage"), String.join("\n", out));
    }

    @Test
    void leavingMidMatchAndStoppingTheServerGiveEveryoneTheirThingsBack() throws Exception {
        // Booted without PlaceholderAPI.
        host = Host.start(dir);
        plugin = host.load(PaintballPlugin.class);
        host.enableAll();
        Player alice = host.join("alice", true), bob = host.join("bob", false);
        alice.getInventory().setItem(5, new ItemStack(Material.GOLD_INGOT, 5));
        bob.getInventory().setItem(6, new ItemStack(Material.FEATHER, 2));
        host.run("alice: /pb arena generate field confirm", "alice: /pb join", "bob: /pb join", "alice: /pb start", "tick 70");
        // Leaving mid-match gives back the saved inventory and the SURVIVAL game mode.
        host.run("bob: /pb leave");
        assertEquals(2, bob.getInventory().getItem(6).getAmount());
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        // A snapshot cut short by a crash is not read as empty and deleted: it is kept as .bad.
        host.run("bob: /pb join");
        // One snapshot per player: snapshots/<uuid>.yml in the plug-in's folder.
        Path snapshot = dir.resolve("plugins/RPEPaintball/snapshots/" + bob.getUniqueId() + ".yml");
        java.nio.file.Files.writeString(snapshot, "items: [");
        host.run("bob: /pb leave");
        // The unreadable file is kept under the same name with .bad appended.
        assertEquals("items: [", java.nio.file.Files.readString(snapshot.resolveSibling(snapshot.getFileName() + ".bad")));
        host.stop();
        // host was already stopped, so clearing it stops the after-each hook from stopping it
        // twice; stopping the server is what gave alice her gold back.
        host = null;
        assertEquals(5, alice.getInventory().getItem(5).getAmount());
        assertNotNull(alice.getInventory().getItem(5));
    }
}
