/*
 * Builds a starter scene over one box-shaped area. Its one camera sits near the low corner, at a
 * fixed height, and is turned toward the box's horizontal middle. A single shot at tick 0 selects
 * that camera, and every other list starts empty. Camera coordinates are measured from the area's
 * own min corner, because the middle is taken as half the size rather than min plus half.
 */
package ai.resourcepack.addons.cutscenes.scene;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import java.util.ArrayList;
import java.util.List;

/** Makes a brand new scene and writes the first camera pointing at the area. */
public final class NewScene {
    private NewScene() {}

    /** A fresh scene over one area, with the author's first camera already roughed in. */
    public static SceneWire.Scene of(String id, String world, int[] min, int[] max) {
        SceneWire.Area area = new SceneWire.Area();
        area.world = world;
        area.min = min.clone();
        area.max = max.clone();

        // Sizes count blocks inclusively, so min 0 and max 9 gives 10 on that axis.
        double[] size = {max[0] - min[0] + 1, max[1] - min[1] + 1, max[2] - min[2] + 1};
        double cx = size[0] / 2.0;
        double cz = size[2] / 2.0;
        // The ground is capped at 2 but drops for shallow areas: a box 1 block tall gives 0.
        double ground = Math.min(2.0, size[1] - 1.0);

        // Stand off past one corner, high enough to see in, then auto-aim at the middle.
        double[] camPos = {Math.max(0.5, cx - size[0] * 0.35), ground + 3.0, Math.max(0.5, cz - size[2] * 0.35)};
        // For a 10×10 footprint the middle is (5, 5) and the camera sits at (1.5, 1.5), so dx = dz
        // = 3.5.
        double dx = cx - camPos[0];
        double dz = cz - camPos[2];
        // The yaw is 0 when the target lies straight along +z and 90 when it lies along -x. The
        // 3.5/3.5 case gives atan2(-3.5, 3.5) = -45°.
        double yaw = Math.atan2(-dx, dz) * 180.0 / Math.PI;

        SceneWire.Scene scene = new SceneWire.Scene();
        scene.format = 1;
        scene.id = id;
        scene.name = id;
        scene.area = area;
        scene.length = 200;
        SceneWire.Settings settings = new SceneWire.Settings();
        settings.skip = "sneak";
        settings.hideOthers = true;
        settings.end = "return";
        settings.letterbox = false;
        settings.triggers = new ArrayList<>();
        scene.settings = settings;
        scene.actors = new ArrayList<>();

        SceneWire.Key key = new SceneWire.Key();
        key.t = 0;
        key.pos = camPos;
        key.yaw = Math.round(yaw);
        key.pitch = 20f;
        key.ease = "smooth";

        SceneWire.Camera camera = new SceneWire.Camera();
        camera.id = "camera_1";
        camera.name = "Camera 1";
        camera.smooth = true;
        // Wrapping List.of in an ArrayList keeps the path growable for later key edits.
        camera.path = new ArrayList<>(List.of(key));
        scene.cameras = new ArrayList<>(List.of(camera));

        SceneWire.Shot shot = new SceneWire.Shot();
        shot.t = 0;
        // This must equal the camera id above, or the shot points at nothing.
        shot.camera = "camera_1";
        scene.shots = new ArrayList<>(List.of(shot));

        scene.screen = new ArrayList<>();
        scene.events = new ArrayList<>();
        scene.markers = new ArrayList<>();
        return scene;
    }
}
