// Stand-in for RP Engine: stands puppets up and keeps their skins (registered PNGs, baked into the pack on bake()).
package ai.resourcepack.engine.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

import ai.resourcepack.engine.RPEnginePlugin;
import standin.Out;

public final class Puppets {
    private final RPEnginePlugin engine;
    private final Map<String, Boolean> skins = new LinkedHashMap<>();
    private int numbers, baked;

    public Puppets(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public boolean available() { return true; }

    /** The skin key of an online player's own skin. */
    public String skinOf(UUID player) { return "player:" + player; }

    public Optional<Puppet> spawn(Location at, PuppetOptions options) {
        if (at == null || at.getWorld() == null) return Optional.empty();
        return Optional.of(new Puppet(engine, ++numbers, at, options));
    }

    /** Registers a skin PNG under a key; it is ready once baked. */
    public Optional<String> skin(String key, byte[] png, boolean slim) {
        if (key == null || png == null || png.length == 0) return Optional.empty();
        skins.put(key, false);
        return Optional.of(key);
    }

    public boolean ready(String key) { return Boolean.TRUE.equals(skins.get(key)); }

    public void bake() {
        int n = (int) skins.values().stream().filter(b -> !b).count();
        skins.replaceAll((k, v) -> true);
        if (n > 0) Out.print("engine> baked " + n + " skin" + (n == 1 ? "" : "s") + " into the pack (bake " + ++baked + ")");
    }
}
