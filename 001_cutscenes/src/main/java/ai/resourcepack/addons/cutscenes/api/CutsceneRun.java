package ai.resourcepack.addons.cutscenes.api;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import java.util.List;

import org.bukkit.entity.Player;

/** One playback, from its first frame to its last. */
public interface CutsceneRun {
    SceneWire.Scene scene();
    List<Player> viewers();

    /** The clock, in ticks. */
    int tick();

    boolean paused();
    boolean ended();

    /** Move the clock. */
    void seek(int tick);

    /** Jump to a marker. Returns whether it was there. */
    boolean jump(String marker);

    /** A viewer asks to skip, under the scene's skip mode. Returns whether it counted. */
    boolean requestSkip(Player p);

    void stop();
}
