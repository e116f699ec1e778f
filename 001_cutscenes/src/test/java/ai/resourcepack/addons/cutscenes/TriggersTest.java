/*
 * Runs the whole plugin on a Host in a temporary folder and checks which scene each player ends up
 * watching after scripted joins, moves, teleports, clicks and ticks. Each test first writes scene
 * files copied from example/scenes/walk.json with a new id and its own triggers, then boots the
 * host through start(), so the files exist before the plugin is enabled. watching asks the
 * plugin's runs for a player's current scene, and stop shuts the host down after every test.
 */
package ai.resourcepack.addons.cutscenes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Scenes start from the triggers in their settings, behind the gate. */
class TriggersTest {
    /**
     * A fresh folder per test, so trigger records in seen.yml and cooldowns.yml never carry over
     * between tests.
     */
    @TempDir
    Path dir;
    /**
     * Set by start(), or directly by the MythicMobs tests; null when a test fails before that,
     * which is why stop checks it.
     */
    Host host;
    CutscenesPlugin plugin;
    World world;

    /** The walk scene under another id, with these triggers (and settings JSON put before them). */
    void scene(String id, String triggers) throws IOException {
        Path scenes = Files.createDirectories(dir.resolve("plugins/RPECutscenes/scenes"));
        // The replacements only bite while walk.json contains the exact texts "walk" in quotes and
        // "triggers": []; the triggers argument is spliced in as raw JSON.
        Files.writeString(scenes.resolve(id + ".json"), Files.readString(Path.of("example/scenes/walk.json"))
                .replace("\"walk\"", "\"" + id + "\"").replace("\"triggers\": []", "\"triggers\": [" + triggers + "]"));
    }

    /** The same, carried by an anchor at its local origin, so it plays where its trigger says. */
    void portable(String id, String triggers) throws IOException {
        scene(id, triggers);
        Path file = dir.resolve("plugins/RPECutscenes/scenes/" + id + ".json");
        // Puts the anchor first inside settings by matching the exact text that opens the settings
        // object.
        Files.writeString(file, Files.readString(file).replace("\"settings\": {", "\"settings\": {\"anchor\": {\"pos\": [0, 0, 0]},"));
    }

    void start() {
        host = Host.start(dir);
        plugin = host.load(CutscenesPlugin.class);
        host.enableAll();
        // The first world is where spawned test entities are placed.
        world = host.server().getWorlds().get(0);
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    boolean watching(String player, String scene) {
        // False when the player has no run at all, as well as when the run is another scene.
        return plugin.runs().runOf(host.player(player)).map(r -> r.scene().id.equals(scene)).orElse(false);
    }

    @Test
    void aRegionFiresOnEnteringOnceUntilResetAndTakesNearbyPlayers() throws IOException {
        // gate fires once per player and also takes players within 5 blocks; yard only cools down
        // for 600 ticks.
        scene("gate", "{\"kind\": \"region\", \"region\": {\"min\": [0, 0, 0], \"max\": [3, 3, 3]}, \"once\": true, \"who\": \"nearby\", \"radius\": 5}");
        scene("yard", "{\"kind\": \"region\", \"region\": {\"min\": [10, 0, 10], \"max\": [13, 3, 13]}, \"cooldown\": 600}");
        start();
        // Alice crosses from 4,4 into the region at 1,1; bob at 4,4 is sqrt(3²+3²) ≈ 4.24 blocks
        // from her, inside the radius of 5.
        host.run("join alice op", "join bob", "tp alice 20 64 20", "tp bob 4 64 4", "move alice 4 64 4", "move alice 1 64 1");
        assertTrue(watching("alice", "gate"));
        assertTrue(watching("bob", "gate"), "who: nearby");
        // The once record for gate's trigger is stored under the key gate#0.
        assertTrue(Files.readString(dir.resolve("plugins/RPECutscenes/data/seen.yml")).contains("gate#0"));

        // Stopping and walking back in must not replay a once trigger.
        host.run("alice: /cutscene stop all", "tick 2", "move alice 20 64 20", "move alice 1 64 1");
        assertFalse(watching("alice", "gate"), "once");
        // Resetting alice for gate reports one record forgotten, and after it the same entry plays
        // again.
        List<String> out = host.run("console: /cutscene reset alice gate", "move alice 20 64 20", "move alice 1 64 1");
        assertTrue(out.contains("console> Cutscenes » Forgot 1 trigger records of alice."), out::toString);
        assertTrue(watching("alice", "gate"));

        // A player with cool-downs and no "once" records loses the cool-downs too.
        host.run("join dave", "tp dave 11 64 11", "tick 2");
        assertTrue(watching("dave", "yard"));
        host.run("console: /cutscene stop dave", "tick 2", "tp dave 20 64 20", "tick 2");
        // The reset reports 0 records, since dave has no once records, yet the re-entry plays,
        // showing his cool-down was cleared as well.
        out = host.run("console: /cutscene reset dave", "tp dave 11 64 11", "tick 2");
        assertTrue(out.contains("console> Cutscenes » Forgot 0 trigger records of dave."), out::toString);
        assertTrue(watching("dave", "yard"));
    }

    @Test
    void theGateChecksPermissionARunningSceneAndTheCooldown() throws IOException {
        // door needs both the story.door permission and no cool-down.
        scene("door", "{\"kind\": \"region\", \"region\": {\"min\": [0, 0, 0], \"max\": [3, 3, 3]}, \"cooldown\": 600, \"permission\": \"story.door\"}");
        start();
        // Without the permission the entry does nothing.
        host.run("join bob", "tp bob 20 64 20", "tp bob 1 64 1", "tick 2");
        assertFalse(watching("bob", "door"), "no permission");
        // With the permission granted, entering by teleport counts as entering.
        host.run("perm bob story.door true", "tp bob 20 64 20", "tick 2", "tp bob 1 64 1", "tick 2");
        assertTrue(watching("bob", "door"), "teleporting in");
        // The cool-down is stored under door#0.
        assertTrue(Files.readString(dir.resolve("plugins/RPECutscenes/data/cooldowns.yml")).contains("door#0"));
        // Stopped before the scene's own "cutscene reset" at tick 30, which would clear the cool-down.
        host.run("console: /cutscene stop bob", "tick 2", "tp bob 20 64 20", "tick 2", "tp bob 1 64 1", "tick 2");
        assertFalse(watching("bob", "door"), "cooling down");
    }

    @Test
    void joinWorldRespawnAndAdvancementTriggers() throws IOException {
        scene("welcome", "{\"kind\": \"join\"}");
        scene("nether", "{\"kind\": \"world\", \"value\": \"other\"}");
        scene("again", "{\"kind\": \"respawn\"}");
        scene("prize", "{\"kind\": \"advancement\", \"value\": \"story/mine_stone\"}");
        start();
        // The join trigger is expected to fire after 40 ticks: not at 39, at 40.
        host.run("join alice", "tick 39");
        assertFalse(watching("alice", "welcome"));
        host.run("tick 1");
        assertTrue(watching("alice", "welcome"));
        host.run("console: /cutscene stop alice", "world other", "tp alice 0 64 0 other", "tick 20");
        assertTrue(watching("alice", "nether"));
        host.run("console: /cutscene stop alice", "respawn alice", "tick 20");
        assertTrue(watching("alice", "again"));
        // The advancement arrives with the minecraft namespace, while the trigger value has none.
        host.run("console: /cutscene stop alice", "advancement alice minecraft:story/mine_stone", "tick 10");
        assertTrue(watching("alice", "prize"));
    }

    @Test
    void taggedEntitiesNpcsBlocksItemsAndAnchoredScenesPlayedAtThePlayer() throws IOException {
        scene("statue", "{\"kind\": \"entity\", \"at\": \"target\"}");
        portable("carried", "{\"kind\": \"respawn\", \"at\": \"player\"}");
        // The value carries an &e colour code, while the entity's custom name is plain Old Tom.
        scene("npc", "{\"kind\": \"npc\", \"value\": \"&eOld Tom\"}");
        scene("chest", "{\"kind\": \"block\", \"region\": {\"min\": [5, -1, 5], \"max\": [6, 0, 6]}}");
        scene("book", "{\"kind\": \"item\", \"value\": \"blaze_rod\"}");
        start();
        // The tag cutscene:statue names the scene the entity starts.
        ArmorStand tagged = world.spawn(world.getSpawnLocation(), ArmorStand.class, a -> a.addScoreboardTag("cutscene:statue"));
        ArmorStand tom = world.spawn(world.getSpawnLocation(), ArmorStand.class, a -> {
            a.setCustomName("Old Tom");
            // The NPC metadata marks the armor stand as an NPC for the npc trigger.
            a.setMetadata("NPC", true);
        });
        List<String> out = host.run("join alice", "click alice right entity " + tagged.getEntityId());
        assertTrue(watching("alice", "statue"), out::toString);
        // The statue trigger asks to play at the target but the scene has no anchor; the test
        // expects a warning and the scene still playing.
        assertTrue(out.stream().anyMatch(l -> l.contains("plays it at the target, but the scene has no anchor")), out::toString);
        host.run("console: /cutscene stop alice", "click alice right entity " + tom.getEntityId());
        assertTrue(watching("alice", "npc"));
        // The click at y 63 is expected to hit the chest trigger's region.
        host.run("console: /cutscene stop alice", "click alice right block 5 63 5");
        assertTrue(watching("alice", "chest"));
        // Right-clicking air while holding the blaze rod starts the item trigger.
        host.run("console: /cutscene stop alice", "give alice blaze_rod", "click alice right air");
        assertTrue(watching("alice", "book"));
        out = host.run("console: /cutscene stop alice", "tp alice 20 64 30", "respawn alice", "tick 22");
        assertTrue(watching("alice", "carried"));
        // The anchored scene is expected to stand its actor up at 1.5 64.0 1.5 after respawn,
        // following at: player.
        assertTrue(out.stream().anyMatch(l -> l.contains("stands up at 1.5 64.0 1.5")), "at: player, carried to the spawn: " + out);
    }

    @Test
    void aMythicTriggerIsNotRegisteredWithoutMythicMobs() throws IOException {
        scene("boss", "{\"kind\": \"mythic\", \"value\": \"SkeletonKing\"}");
        // Not start(), because the test needs the output of enableAll itself.
        host = Host.start(dir);
        plugin = host.load(CutscenesPlugin.class);
        List<String> out = host.enableAll();
        assertTrue(out.contains("[WARNING] [RPECutscenes] A scene has a MythicMobs trigger, and MythicMobs is not on this server."), out::toString);
    }

    @Test
    void withMythicMobsASpawnPlaysForThoseNearIt() throws IOException {
        scene("boss", "{\"kind\": \"mythic\", \"value\": \"SkeletonKing\", \"radius\": 10}");
        host = Host.start(dir);
        host.loadMythicMobs();
        plugin = host.load(CutscenesPlugin.class);
        host.enableAll();
        // A Zombie spawn must not start a SkeletonKing scene; bob at 100,100 is then well beyond
        // the radius of 10.
        host.run("join alice", "join bob", "tp bob 100 64 100", "mythic Zombie 2 64 2", "tick 1");
        assertFalse(watching("alice", "boss"));
        host.run("mythic SkeletonKing 2 64 2", "tick 1");
        assertTrue(watching("alice", "boss"));
        assertFalse(watching("bob", "boss"), "too far");
    }
}
