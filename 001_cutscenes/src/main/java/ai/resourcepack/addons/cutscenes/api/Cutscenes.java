package ai.resourcepack.addons.cutscenes.api;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/** What other plugins may ask of the cutscene system. */
public interface Cutscenes {

    /** The live service, if the plugin is running. */
    static Optional<Cutscenes> get() {
        RegisteredServiceProvider<Cutscenes> p =
                Bukkit.getServicesManager().getRegistration(Cutscenes.class);
        // Empty when no provider is registered, that is, before the plugin enables or after it
        // disables.
        return p == null ? Optional.empty() : Optional.ofNullable(p.getProvider());
    }

    List<String> ids();

    Optional<SceneWire.Scene> scene(String id);

    /** Play a scene for these viewers. */
    Optional<CutsceneRun> play(String id, Collection<? extends Player> viewers);

    /** Play it at the given location. */
    Optional<CutsceneRun> play(String id, Collection<? extends Player> viewers, Location start);

    /** The run this player is in, if any. */
    Optional<CutsceneRun> runOf(Player player);

    Collection<? extends CutsceneRun> runs();
}
