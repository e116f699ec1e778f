package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.edit.CatalogueBuilder;
import ai.resourcepack.addons.cutscenes.libs.common.scheduler.Tasks;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.api.Puppets;

import java.net.URL;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * The skins cutscenes put on puppets, and the one pack bake behind a batch of them.
 *
 * <p>Each actor with its own skin registers it with the engine's puppets under a key; skins that
 * are not ready yet ask for a bake, which waits on a repeating timer until no run is live, so a
 * burst of new skins collapses into one bake.
 */
public final class Skins {

    private final CutscenesPlugin plugin;
    /** {@code sceneId/actorId} -> the puppet key its skin was registered under. */
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    /** Lowercased player name -> the puppet key, so a player's skin is fetched once. */
    private final Map<String, String> byName = new ConcurrentHashMap<>();
    /** Names with a profile lookup already in flight, so another is not started. */
    private final Map<String, Boolean> lookingUp = new ConcurrentHashMap<>();
    /** Lowercased player name -> further slots waiting on the lookup already in flight. */
    private final Map<String, Set<String>> waiting = new ConcurrentHashMap<>();
    /** A bake has been asked for and has not run yet. */
    private volatile boolean bakeWanted;
    /** The repeating timer waiting out the runs behind {@link #bakeWanted}. */
    private Tasks.Handle bakeTimer;

    public Skins(CutscenesPlugin plugin) {
        this.plugin = plugin;
    }

    private Puppets puppets() {
        return plugin.engine().puppets();
    }

    /** The puppet key {@code scene}'s {@code actor} wears, or {@code null} if none is resolved yet. */
    public String keyFor(SceneWire.Scene scene, SceneWire.Actor actor) {
        // The key format matches the slot built in prepare.
        return keys.get(scene.id + "/" + actor.id);
    }

    /** Register every puppet-wearing actor's own skin; new ones ask for a bake. No-op without puppets. */
    public void prepare(SceneWire.Scene scene) {
        if (!puppets().available() || scene.actors == null) {
            return;
        }
        for (SceneWire.Actor actor : scene.actors) {
            // Skins for both puppet kinds: an NPC, and a stand-in for a viewer.
            if (actor == null || !("npc".equals(actor.kind)
                    || "viewer".equals(actor.kind) && "stand_in".equals(actor.viewerFallback)) || actor.skin == null) {
                continue;
            }
            String slot = scene.id + "/" + actor.id;
            if (actor.skin.png != null && !actor.skin.png.isBlank()) {
                try {
                    // Decoding throws IllegalArgumentException on bad base64; the catch below
                    // turns that into a warning.
                    byte[] png = Base64.getDecoder().decode(stripDataUrl(actor.skin.png));
                    Optional<String> key = puppets().skin(scene.id + ":" + actor.id, png, actor.skin.slim);
                    key.ifPresent(k -> remember(slot, k));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Scene " + scene.id + ", actor " + actor.id
                            + ": its skin is not base64.");
                }
            } else if (actor.skin.player != null && !actor.skin.player.isBlank()) {
                String name = actor.skin.player.trim();
                // Names are matched case-insensitively, both in the cache and for in-flight
                // lookups.
                String known = byName.get(name.toLowerCase(Locale.ROOT));
                if (known != null) {
                    remember(slot, known);
                } else {
                    // fetched asynchronously; the skin joins the next bake like any other
                    lookUp(name, actor.skin.slim, slot);
                }
            }
        }
    }

    /** Accept a data URL or bare base64. */
    private static String stripDataUrl(String s) {
        int comma = s.indexOf(',');
        return s.startsWith("data:") && comma > 0 ? s.substring(comma + 1) : s.trim();
    }

    /**
     * Resolve a skin from a player name: an asynchronous profile update, then a size-capped download
     * of the skin, registered on the global scheduler. Only one lookup per name runs at a time, and a
     * found key is cached by name.
     */
    private void lookUp(String name, boolean slimAsked, String slot) {
        // putIfAbsent claims the name atomically; a name that fails the 1 to 16 character pattern
        // is never looked up.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            return;
        }
        if (lookingUp.putIfAbsent(name.toLowerCase(Locale.ROOT), true) != null) {
            waiting.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> ConcurrentHashMap.newKeySet()).add(slot);
            return;
        }
        PlayerProfile profile;
        try {
            profile = Bukkit.createPlayerProfile(name);
        } catch (RuntimeException e) {
            // The claim is released here, or the name could never be looked up again.
            lookingUp.remove(name.toLowerCase(Locale.ROOT));
            return;
        }
        // whenComplete may run off the main thread, so registration is handed to the global
        // scheduler below.
        profile.update().whenComplete((updated, error) -> {
            try {
                if (error != null || updated == null) {
                    return;
                }
                PlayerTextures textures = updated.getTextures();
                URL url = textures.getSkin();
                if (url == null) {
                    return;
                }
                boolean slim = slimAsked || textures.getSkinModel() == PlayerTextures.SkinModel.SLIM;
                // Size-capped download of the skin image.
                byte[] png = CatalogueBuilder.download(url, 64 * 1024);
                if (png == null) {
                    return;
                }
                Tasks.global(plugin, () -> puppets().skin(name, png, slim).ifPresent(k -> {
                    byName.put(name.toLowerCase(Locale.ROOT), k);
                    remember(slot, k);
                    Set<String> more = waiting.remove(name.toLowerCase(Locale.ROOT));
                    if (more != null) {
                        more.forEach(s -> remember(s, k));
                    }
                }));
            } finally {
                // The claim is released on every exit path, including early returns and
                // exceptions.
                lookingUp.remove(name.toLowerCase(Locale.ROOT));
            }
        });
    }

    /** Note which slot a puppet key answers for, and ask for a bake if it is not ready. */
    private void remember(String slot, String key) {
        keys.put(slot, key);
        // A key that is already ready needs no bake.
        if (!puppets().ready(key)) {
            wantBake();
        }
    }

    /** Arm the repeating timer; it bakes once no run is live. */
    private synchronized void wantBake() {
        bakeWanted = true;
        if (bakeTimer != null) {
            return;
        }
        // A repeating global timer collapses a burst of asks into one bake.
        bakeTimer = Tasks.globalTimer(plugin, this::tryBake, 60L, 100L);
    }

    /** The timer's pulse: bake unless a run is live, then stop. */
    private synchronized void tryBake() {
        if (!bakeWanted) {
            stopTimer();
            return;
        }
        // The bake is put off while any run is live and tried again on the next pulse.
        if (!plugin.runs().runs().isEmpty()) {
            return;
        }
        bakeWanted = false;
        stopTimer();
        plugin.getLogger().info("Baking new NPC skins into the rigs pack.");
        puppets().bake();
    }

    private void stopTimer() {
        if (bakeTimer != null) {
            bakeTimer.cancel();
            bakeTimer = null;
        }
    }

    /** Drop the timer on unload. */
    public void shutdown() {
        stopTimer();
    }
}
