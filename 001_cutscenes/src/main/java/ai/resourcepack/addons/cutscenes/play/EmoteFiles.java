package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads the emote files, from the jar and from the data folder.
 */
public final class EmoteFiles {

    /** One emote: its length, whether it loops, and its keys. */
    public record Emote(double length, boolean loop,
            Map<String, Map<String, List<SceneWire.Keyframe>>> animators,
            Map<String, List<SceneWire.Keyframe>> root) {}

    private static final Gson GSON = new Gson();
    private static final Type ANIMATORS = new TypeToken<
            Map<String, Map<String, List<SceneWire.Keyframe>>>>() {}.getType();
    private static final Type ROOT = new TypeToken<
            Map<String, List<SceneWire.Keyframe>>>() {}.getType();

    private EmoteFiles() {}

    /** The emotes shipped in the jar, keyed by name. */
    public static Map<String, Emote> own(CutscenesPlugin plugin) {
        Map<String, Emote> out = new HashMap<>();
        // A missing resource yields an empty map.
        try (InputStream in = plugin.getResource("content/cutscenes/emotes/cutscenes.json")) {
            if (in != null) read(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)), out);
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Could not read the built-in emotes: " + e.getMessage());
        }
        return out;
    }

    /** Every emote in the content folder, with the jar's own emotes taking precedence. */
    public static Map<String, Emote> all(CutscenesPlugin plugin) {
        Map<String, Emote> out = new HashMap<>();
        Path content = plugin.engine().getDataFolder().toPath().resolve("content");
        if (Files.isDirectory(content)) {
            // Only regular files whose parent folder is named exactly "emotes", at most four
            // levels under content.
            try (var stream = Files.walk(content, 4)) {
                stream.filter(p -> p.getParent() != null
                                && p.getParent().getFileName().toString().equals("emotes"))
                        .filter(Files::isRegularFile)
                        .forEach(p -> readFile(p, out));
            } catch (IOException | RuntimeException ignored) {}
        }
        // Built-in emotes replace folder emotes with the same name.
        out.putAll(own(plugin));
        return out;
    }

    private static void readFile(Path file, Map<String, Emote> out) {
        // The extension check ignores case. Files with other extensions are skipped.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            if (name.endsWith(".json")) {
                read(JsonParser.parseString(text), out);
            } else if (name.endsWith(".yml") || name.endsWith(".yaml")) {
                // A YAML file is converted to a JSON tree and read the same way.
                Object loaded = new Yaml().load(text);
                // The loaded YAML is turned into a JSON tree so both formats go through read().
                read(GSON.toJsonTree(loaded), out);
            }
        } catch (IOException | RuntimeException e) {
            // A malformed emote file is skipped; the folder scan moves on.
        }
    }

    /** Read {@code "name": { length, loop, animators, root }} objects. */
    static void read(JsonElement root, Map<String, Emote> out) {
        if (root == null || !root.isJsonObject()) return;
        for (var e : root.getAsJsonObject().entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            var o = e.getValue().getAsJsonObject();
            // Entries without "animators" are skipped.
            if (!o.has("animators")) continue; // not an emote
            try {
                // A missing length is 0.0 and a missing loop is false.
                double length = o.has("length") ? o.get("length").getAsDouble() : 0.0;
                boolean loop = o.has("loop") && o.get("loop").getAsBoolean();
                Map<String, Map<String, List<SceneWire.Keyframe>>> animators =
                        GSON.fromJson(o.get("animators"), ANIMATORS);
                Map<String, List<SceneWire.Keyframe>> r =
                        o.has("root") ? GSON.fromJson(o.get("root"), ROOT) : null;
                Emote emote = new Emote(length, loop, animators, r);
                // A later entry with the same key replaces an earlier one, including an alias.
                out.put(e.getKey(), emote);
                // Also registered under its "name", unless that is taken.
                if (o.has("name") && o.get("name").isJsonPrimitive()) {
                    // The alias never replaces an existing entry.
                    out.putIfAbsent(o.get("name").getAsString(), emote);
                }
            } catch (RuntimeException ex) {
                // skip the one entry and keep the rest
            }
        }
    }
}
