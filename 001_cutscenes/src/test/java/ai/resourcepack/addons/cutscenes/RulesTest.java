/*
 * Checks the rules playback rests on, against one inline scene: how Sampler poses each camera and
 * picks and blends the live one, and how Condition evaluates branch expressions. The camera test
 * parses SCENE once with Scenes.parse and samples named cameras at chosen ticks. The condition
 * test hands Condition.test a fake Facts whose answers are fixed, so every expected result can be
 * worked out by hand.
 */
package ai.resourcepack.addons.cutscenes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.addons.cutscenes.play.Condition;
import ai.resourcepack.addons.cutscenes.play.Sampler;
import ai.resourcepack.addons.cutscenes.scene.Scenes;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules playback rests on: camera sampling and branch conditions. */
class RulesTest {
    /**
     * Built so each expected number is easy to trace: pan turns from yaw 350 to 10 over ticks 0 to
     * 10, aim sits 5 blocks straight over actor a at tick 0, zoom's shake runs from tick 50 for 10
     * ticks, and the cut to zoom at tick 20 blends over 10 ticks, ending at 30.
     */
    static final String SCENE = """
            {"format": 1, "id": "rules", "length": 100, "area": {"world": "world", "min": [0, 0, 0], "max": [9, 9, 9]},
             "settings": {}, "screen": [], "events": [], "markers": [],
             "actors": [{"id": "a", "path": [{"t": 0, "pos": [0, 0, 0]}, {"t": 20, "pos": [10, 0, 0]}], "clips": []}],
             "cameras": [
               {"id": "pan", "path": [{"t": 0, "pos": [0, 0, 0], "yaw": 350}, {"t": 10, "pos": [10, 0, 0], "yaw": 10}]},
               {"id": "aim", "path": [{"t": 0, "pos": [0, 5, 0]}], "target": [{"t": 0, "actor": "a", "height": 0}]},
               {"id": "follow", "path": [], "target": [{"t": 0, "actor": "a", "mode": "follow"}]},
               {"id": "zoom", "path": [{"t": 0, "pos": [0, 0, 0]}], "zoom": [{"t": 0, "value": 2}], "shake": [{"t": 50, "length": 10, "strength": 4}]}],
             "shots": [{"t": 0, "camera": "pan"}, {"t": 20, "camera": "zoom", "blend": 10}]}
            """;

    /**
     * Throws NoSuchElementException when no camera has that id, which fails the calling test.
     */
    static SceneWire.Camera camera(SceneWire.Scene s, String id) {
        return s.cameras.stream().filter(c -> c.id.equals(id)).findFirst().orElseThrow();
    }

    @Test
    void camerasFollowTheirPathsTargetsZoomShakeAndBlendAtCuts() throws IOException {
        SceneWire.Scene s = Scenes.parse(JsonParser.parseString(SCENE), "rules").scene();
        // Tick 5 is halfway between pan's keys at x 0 and x 10, so x is 5.
        Sampler.Pose pan = Sampler.cameraPose(s, camera(s, "pan"), 5);
        assertEquals(5, pan.pos()[0], 1e-9);
        // 350 and 10 are 20 degrees apart across 0, so halfway is 0 (or 360 before wrapping);
        // going the long way would give 180.
        assertEquals(0, Sampler.wrapDegrees(pan.yaw()), 1e-9, "turns the short way round");

        assertEquals(90, Sampler.cameraPose(s, camera(s, "aim"), 0).pitch(), 1e-6, "looks down at its target");

        Sampler.Pose follow = Sampler.cameraPose(s, camera(s, "follow"), 0);
        assertEquals(0, follow.pos()[0], 1e-9);
        assertEquals(2.1, follow.pos()[1], 1e-9, "half a block over the eyes");
        assertEquals(-4, follow.pos()[2], 1e-9, "four blocks behind");

        Sampler.Pose zoom = Sampler.cameraPose(s, camera(s, "zoom"), 0);
        assertEquals(2, zoom.pos()[2], 1e-9, "moved forward along its view");
        assertEquals(0, zoom.yaw(), 1e-9);
        // Tick 53 falls inside the shake burst of ticks 50 to 60, and tick 60 is its end.
        assertNotEquals(0, Sampler.cameraPose(s, camera(s, "zoom"), 53).yaw(), "shaking");
        assertEquals(0, Sampler.cameraPose(s, camera(s, "zoom"), 60).yaw(), 1e-9, "the burst is over");

        // The cut is at tick 20 exactly: tick 19 still belongs to pan.
        assertEquals("pan", Sampler.liveCamera(s, 19).id);
        assertEquals("zoom", Sampler.liveCamera(s, 20).id);
        // At tick 25 the pose is taken while blending from pan, whose path ends at x 10, to zoom
        // at x 0.
        double mid = Sampler.livePose(s, 25).pos()[0];
        assertTrue(mid > 0 && mid < 10, "halfway through the blend: " + mid);
        assertEquals(0, Sampler.livePose(s, 30).pos()[0], 1e-9, "the blend is over");
    }

    @Test
    void conditionsCombinePrefixesComparisonsAndParentheses() {
        Set<String> facts = Set.of("perm:story.vip", "tag:red");
        // has joins kind and arg with a colon, so only perm story.vip and tag red hold; fill turns
        // every {count} into 3.
        Condition.Facts f = new Condition.Facts() {
            @Override public String fill(String text) { return text.replace("{count}", "3"); }
            @Override public boolean has(String kind, String arg) { return facts.contains(kind + ":" + arg); }
        };
        assertTrue(Condition.test("perm:story.vip && !tag:blue", f));
        assertTrue(Condition.test("perm:nope || tag:red", f));
        assertFalse(Condition.test("(perm:story.vip && perm:nope) || tag:blue", f));
        // With {count} as 3: 3 >= 2 and 3 != 4.
        assertTrue(Condition.test("{count} >= 2 && {count} != 4", f));
        assertTrue(Condition.test("5 == 5.0", f));
        // Passes only if contains ignores case, since the text has World and the word is world.
        assertTrue(Condition.test("'Hello World' contains world", f));
        // Malformed, empty or unclosed input is expected to give false, not an exception.
        assertFalse(Condition.test("perm:story.vip) tag:red", f), "text left over");
        assertFalse(Condition.test("", f));
        assertFalse(Condition.test("(perm:story.vip", f), "unclosed");
    }
}
