// Stand-in for RP Engine: the emotes puppets play, read from content/<ns>/emotes/*.json ({name: {length, loop, animators, root}}).
package ai.resourcepack.engine.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ai.resourcepack.engine.RPEnginePlugin;

public final class Emotes {
    private final RPEnginePlugin engine;
    private final Map<String, JsonObject> emotes = new LinkedHashMap<>();

    public Emotes(RPEnginePlugin engine) {
        this.engine = engine;
    }

    /** Reads the emote files of the installed content, content/&lt;ns&gt;/emotes/*.json (the engine's reload finds them). */
    public void load(List<Path> files) {
        emotes.clear();
        try {
            for (Path f : files) {
                JsonElement root = JsonParser.parseString(Files.readString(f));
                if (!root.isJsonObject()) continue;
                root.getAsJsonObject().entrySet().forEach(e -> {
                    if (e.getValue().isJsonObject()) emotes.put(e.getKey(), e.getValue().getAsJsonObject());
                });
            }
        } catch (IOException | RuntimeException e) {
            engine.getLogger().warning("Could not read emotes: " + e.getMessage());
        }
    }

    public Collection<String> ids() {
        return List.copyOf(emotes.keySet());
    }

    public Optional<EmoteInfo> info(String id) {
        JsonObject o = emotes.get(id);
        if (o == null) return Optional.empty();
        return Optional.of(new EmoteInfo(o.has("name") ? o.get("name").getAsString() : id,
                o.has("length") ? o.get("length").getAsDouble() : 0, o.has("loop") && o.get("loop").getAsBoolean(), false));
    }

    public Optional<PuppetAnimation> keyframes(String id) {
        JsonObject o = emotes.get(id);
        if (o == null || !o.has("animators")) return Optional.empty();
        Map<String, Map<String, List<Keyframe>>> bones = new LinkedHashMap<>();
        o.getAsJsonObject("animators").entrySet().forEach(b -> bones.put(b.getKey(), channels(b.getValue().getAsJsonObject())));
        Map<String, List<Keyframe>> root = o.has("root") ? channels(o.getAsJsonObject("root")) : null;
        EmoteInfo info = info(id).orElseThrow();
        return Optional.of(new PuppetAnimation(bones, root, info.length(), info.loop()));
    }

    private static Map<String, List<Keyframe>> channels(JsonObject o) {
        Map<String, List<Keyframe>> out = new LinkedHashMap<>();
        o.entrySet().forEach(ch -> {
            List<Keyframe> frames = new ArrayList<>();
            ch.getValue().getAsJsonArray().forEach(k -> {
                JsonObject f = k.getAsJsonObject();
                float[] v = new float[3];
                for (int i = 0; i < 3; i++) v[i] = f.getAsJsonArray("value").get(i).getAsFloat();
                frames.add(new Keyframe(f.get("time").getAsDouble(), v, f.has("interpolation") ? f.get("interpolation").getAsString() : "linear"));
            });
            out.put(ch.getKey(), frames);
        });
        return out;
    }
}
