/*
 * Builds the editor's asset catalogue in two stages: build reads the engine registries, the online
 * players and the plugin's scene ids into SceneWire records, and fetchSkins then downloads the
 * skin images that build only located. The two stages share only the Built record. Its skins map
 * is keyed by the same CataloguePlayer objects that sit in the catalogue's player list, so
 * fetchSkins fills the catalogue in place and must run after build. Private helpers convert engine
 * keyframes, animation lists and looks into wire form.
 */
package ai.resourcepack.addons.cutscenes.edit;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.play.EmoteFiles;
import ai.resourcepack.addons.cutscenes.util.Looks;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.DialogInfo;
import ai.resourcepack.engine.api.EmoteInfo;
import ai.resourcepack.engine.api.EntityInfo;
import ai.resourcepack.engine.api.ItemInfo;
import ai.resourcepack.engine.api.ItemOptions;
import ai.resourcepack.engine.api.Keyframe;
import ai.resourcepack.engine.api.MobState;
import ai.resourcepack.engine.api.SoundInfo;
import ai.resourcepack.engine.api.TransitionInfo;
import ai.resourcepack.engine.api.VehicleInfo;
import ai.resourcepack.engine.api.VehicleSeat;
import ai.resourcepack.engine.api.VehicleState;
import ai.resourcepack.engine.api.VfxInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.profile.PlayerTextures;

/// Resolves every asset the editor's palettes offer into wire form — each playable piece by the engine's own type. Everything
/// is read on the calling thread — the skin download is left to [#fetchSkins].
public final class CatalogueBuilder {

    /**
     * Cap on listed players: once 32 are in the list, the remaining online players are dropped
     * along with their skins.
     */
    private static final int MAX_PLAYERS = 32;

    private CatalogueBuilder() {}

    /// The catalogue with the skins still to fetch. [#fetchSkins] fills them into the catalogue's players.
    public record Built(SceneWire.Catalogue catalogue, Map<SceneWire.CataloguePlayer, URL> skins) {}

    /**
     * Each asset section is filled independently. Sounds, transitions and mobs or vehicles whose
     * info lookup is empty are skipped, while vfx and dialogs are still listed with a null name.
     */
    public static Built build(CutscenesPlugin plugin) {
        var engine = plugin.engine();
        var c = new SceneWire.Catalogue();

        // Keyframes from the addon's own emote files win; the engine's keyframes are consulted
        // only when no file exists for that emote id.
        var keyframes = EmoteFiles.all(plugin);
        c.emotes = new ArrayList<>();
        // Copying the ids into a LinkedHashSet removes duplicates but keeps the engine's order, so
        // each emote is listed once.
        for (String id : new LinkedHashSet<>(engine.emotes().ids())) {
            Optional<EmoteInfo> info = engine.emotes().info(id);
            if (info.isEmpty() || info.get().isGroup()) continue; // emote groups are not listed.
            var e = new SceneWire.CatalogueEmote();
            e.id = id;
            e.name = info.get().name();
            e.length = info.get().length();
            e.loop = info.get().loop();
            EmoteFiles.Emote frames = keyframes.get(id);
            if (frames != null) {
                e.animators = frames.animators();
                e.root = frames.root();
            } else engine.emotes().keyframes(id).ifPresent(k -> {
                e.animators = wireBones(k.bones());
                // A missing root stays null rather than becoming an empty channel map.
                e.root = k.root() == null ? null : wireChannels(k.root());
            });
            c.emotes.add(e);
        }

        c.models = new ArrayList<>();
        for (String id : engine.models().ids()) {
            var m = new SceneWire.CatalogueModel();
            m.id = id;
            m.kind = "model";
            // Plain models take their look from the engine's model item built with default
            // options; a model with no item gets a null look.
            m.look = engine.models().itemFor(id, ItemOptions.defaults()).map(Looks::of).orElse(null);
            m.animations = animations(engine, id, engine.models().animationsOf(id));
            c.models.add(m);
        }
        for (ContentId id : engine.mobs().ids()) {
            Optional<EntityInfo> found = engine.mobs().info(id);
            if (found.isEmpty()) continue;
            EntityInfo info = found.get();
            var m = new SceneWire.CatalogueModel();
            m.id = id.toString();
            m.kind = "mob";
            m.name = info.name().orElse(null);
            // The rig is the model id when there is one, else the carrier string. With neither,
            // rig is null, and the mob gets an empty animation list even if its state map is
            // filled.
            String rig = info.model().map(ContentId::toString).orElse(info.carrier().orElse(null));
            m.look = look(engine, info.model(), info.carrier());
            m.scale = (double) info.scale();
            m.turn = (double) info.turn();
            Map<String, String> states = new LinkedHashMap<>();
            Set<String> names = new LinkedHashSet<>();
            // Animations bound to states are added to the set first, so they lead the list, and
            // any of the rig's own animations with the same name collapse into one entry.
            for (Map.Entry<MobState, String> s : info.animations().entrySet()) {
                // Lowercasing with Locale.ROOT keeps state keys the same whatever the server's
                // default locale is.
                states.put(s.getKey().name().toLowerCase(Locale.ROOT), s.getValue());
                names.add(s.getValue());
            }
            if (rig != null) names.addAll(engine.models().animationsOf(rig));
            // An empty state map is sent as null instead of an empty object.
            m.states = states.isEmpty() ? null : states;
            m.animations = animations(engine, rig, new ArrayList<>(names));
            c.models.add(m);
        }
        for (ContentId id : engine.vehicles().ids()) {
            Optional<VehicleInfo> found = engine.vehicles().info(id);
            if (found.isEmpty()) continue;
            VehicleInfo info = found.get();
            var m = new SceneWire.CatalogueModel();
            m.id = id.toString();
            m.kind = "vehicle";
            m.name = info.name().orElse(null);
            String rig = info.model().map(ContentId::toString).orElse(info.carrier().orElse(null));
            m.look = look(engine, info.model(), info.carrier());
            m.scale = info.scale();
            Set<String> names = new LinkedHashSet<>();
            // Vehicle states only contribute animation names; no state map is sent for vehicles.
            for (Map.Entry<VehicleState, String> s : info.animations().entrySet()) names.add(s.getValue());
            if (rig != null) names.addAll(engine.models().animationsOf(rig));
            m.animations = animations(engine, rig, new ArrayList<>(names));
            m.seats = new ArrayList<>();
            // Each seat is flattened to an x, y, z array, kept in the order the engine lists the
            // seats.
            for (VehicleSeat seat : info.seats()) m.seats.add(new double[] {seat.x(), seat.y(), seat.z()});
            c.models.add(m);
        }

        c.vfx = new ArrayList<>();
        for (ContentId id : engine.vfx().ids())
            c.vfx.add(entry(id.toString(), engine.vfx().info(id).map(VfxInfo::name).orElse(null)));

        c.sounds = new ArrayList<>();
        for (ContentId id : engine.sounds().ids()) {
            Optional<SoundInfo> info = engine.sounds().info(id);
            if (info.isEmpty()) continue;
            var s = new SceneWire.CatalogueSound();
            s.id = id.toString();
            s.event = info.get().event();
            s.length = info.get().length();
            c.sounds.add(s);
        }
        c.music = new ArrayList<>();
        // Music entries carry an id only; the name is always null.
        for (ContentId id : engine.music().ids()) c.music.add(entry(id.toString(), null));

        c.transitions = new ArrayList<>();
        for (ContentId id : engine.transitions().ids()) {
            Optional<TransitionInfo> info = engine.transitions().info(id);
            if (info.isEmpty()) continue;
            var t = new SceneWire.CatalogueTransition();
            t.id = id.toString();
            t.name = info.get().name();
            t.inTicks = info.get().inTicks();
            t.holdTicks = info.get().holdTicks();
            t.outTicks = info.get().outTicks();
            c.transitions.add(t);
        }
        c.dialogs = new ArrayList<>();
        for (ContentId id : engine.dialogs().ids())
            c.dialogs.add(entry(id.toString(), engine.dialogs().info(id).map(DialogInfo::name).orElse(null)));

        c.huds = new ArrayList<>();
        for (ContentId id : engine.overlays().ids()) {
            if (id.namespace().equals("cutscenes")) continue; // skip this addon's own overlays.
            c.huds.add(entry(id.toString(), null));
        }

        c.items = new ArrayList<>();
        for (ContentId id : engine.items().ids()) {
            Optional<ItemStack> stack = engine.items().create(id);
            // Items whose stack cannot be created, or whose stack yields no look, are left out
            // entirely rather than listed without one.
            var look = stack.map(Looks::of).orElse(null);
            if (look == null) continue;
            var item = new SceneWire.CatalogueItem();
            item.id = id.toString();
            item.name = engine.items().info(id).flatMap(ItemInfo::name).orElse(null);
            item.look = look;
            c.items.add(item);
        }

        c.players = new ArrayList<>();
        Map<SceneWire.CataloguePlayer, URL> skins = new LinkedHashMap<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The cap is checked before adding, so at most MAX_PLAYERS entries are ever added.
            if (c.players.size() >= MAX_PLAYERS) break;
            var cp = new SceneWire.CataloguePlayer();
            cp.name = p.getName();
            cp.uuid = p.getUniqueId().toString();
            // A RuntimeException while reading the profile skips the slim flag and the skin URL,
            // but the player is still added below.
            try {
                var textures = p.getPlayerProfile().getTextures();
                cp.slim = textures.getSkinModel() == PlayerTextures.SkinModel.SLIM;
                // Only the URL is recorded here; the download happens later in fetchSkins, so
                // build itself makes no network request.
                if (textures.getSkin() != null) skins.put(cp, textures.getSkin());
            } catch (RuntimeException ignored) {
                // No skin: the player is listed without one.
            }
            c.players.add(cp);
        }
        c.scenes = plugin.scenes().ids();
        return new Built(c, skins);
    }

    /// Fetches every player's skin PNG — the blocking part — and stores it as base64.
    public static void fetchSkins(Built built) {
        for (Map.Entry<SceneWire.CataloguePlayer, URL> e : built.skins().entrySet()) {
            // Skins are fetched one after another, each capped at 65536 bytes. A failed or
            // oversized download leaves that player's skin field unset.
            byte[] png = download(e.getValue(), 65536);
            if (png != null) e.getKey().skin = Base64.getEncoder().encodeToString(png);
        }
    }

    /// Fetches a PNG over https from the Minecraft texture host only, with timeouts and a size cap. `null` is an expected
    /// outcome, never an error.
    public static byte[] download(URL url, int limit) {
        if (url == null) return null;
        // The host is compared lowercased, and a URL without a host becomes an empty string, which
        // then fails the check.
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
        if (!host.equals("textures.minecraft.net")) return null;
        try {
            // The request URL is rebuilt from the host and path alone, so the given URL's scheme,
            // port, query and user info are dropped and https is always used.
            URL safe = URI.create("https://" + host + url.getPath()).toURL();
            HttpURLConnection c = (HttpURLConnection) safe.openConnection();
            // HttpURLConnection timeouts are in milliseconds, so each of connecting and reading
            // may wait up to four seconds.
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestProperty("User-Agent", "RPECutscenes");
            // Any status other than 200 yields null without reading the body.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                // Reading one byte past the limit separates a body of exactly the limit from a
                // longer one: with a limit of 65536, a 65536-byte body is returned and a
                // 65537-byte body gives null.
                byte[] data = in.readNBytes(limit + 1);
                return data.length > limit ? null : data;
            }
        } catch (Exception e) {
            // Malformed paths, connection errors and read failures all end here as null.
            return null;
        }
    }

    /// The one look source of a placed thing: the engine's model item when it has a model, else its carrier.
    private static SceneWire.ItemLook look(RPEnginePlugin engine, Optional<ContentId> model, Optional<String> carrier) {
        // When a model is present but has no item, the result is null; there is no fallback to the
        // carrier.
        if (model.isPresent()) return engine.items().create(model.get()).map(Looks::of).orElse(null);
        return carrier.map(s -> Looks.of(Looks.carrier(s))).orElse(null);
    }

    private static List<SceneWire.CatalogueAnimation> animations(RPEnginePlugin engine, String rig, List<String> names) {
        List<SceneWire.CatalogueAnimation> out = new ArrayList<>();
        // Returns an empty list, never null, when there is no rig.
        if (rig == null) return out;
        for (String name : names) {
            var a = new SceneWire.CatalogueAnimation();
            a.name = name;
            OptionalDouble length = engine.models().animationLength(rig, name);
            // Length falls back to 0 when the engine reports no length for this rig and animation
            // name.
            a.length = length.orElse(0);
            a.loop = engine.models().animationLoops(rig, name);
            out.add(a);
        }
        return out;
    }

    private static Map<String, Map<String, List<SceneWire.Keyframe>>> wireBones(Map<String, Map<String, List<Keyframe>>> bones) {
        Map<String, Map<String, List<SceneWire.Keyframe>>> out = new LinkedHashMap<>();
        // A null bone map gives an empty map, and bones whose channel map is null are dropped.
        if (bones == null) return out;
        for (Map.Entry<String, Map<String, List<Keyframe>>> b : bones.entrySet())
            if (b.getValue() != null) out.put(b.getKey(), wireChannels(b.getValue()));
        return out;
    }

    private static Map<String, List<SceneWire.Keyframe>> wireChannels(Map<String, List<Keyframe>> channels) {
        Map<String, List<SceneWire.Keyframe>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<Keyframe>> ch : channels.entrySet()) {
            List<SceneWire.Keyframe> frames = new ArrayList<>();
            if (ch.getValue() != null) for (Keyframe k : ch.getValue()) {
                // Null frames and frames with fewer than three values are skipped. Only the first
                // three values are copied, so a four-value frame is cut to three.
                if (k == null || k.value == null || k.value.length < 3) continue;
                var w = new SceneWire.Keyframe();
                w.time = k.time;
                w.value = new float[] {k.value[0], k.value[1], k.value[2]};
                w.interpolation = k.interpolation;
                frames.add(w);
            }
            // A channel whose frame list is null, or whose frames were all skipped, is still sent,
            // with an empty list.
            out.put(ch.getKey(), frames);
        }
        return out;
    }

    /**
     * Plain id and name pair shared by the vfx, music, dialog and overlay lists; the name may be
     * null.
     */
    private static SceneWire.CatalogueEntry entry(String id, String name) {
        var e = new SceneWire.CatalogueEntry();
        e.id = id;
        e.name = name;
        return e;
    }
}
