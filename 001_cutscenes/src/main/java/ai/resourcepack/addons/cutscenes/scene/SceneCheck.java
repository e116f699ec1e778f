/*
 * Validates a parsed scene JSON tree field by field and stops at the first problem. It returns a
 * short readable reason, or null when the scene passes. Small private helpers test numbers,
 * whole-number tick times, 3-number positions and key lists. check() walks the top level, then
 * actors, cameras and the timed lists in that order. Actor and camera ids share one set, so they
 * must be unique across both.
 */
package ai.resourcepack.addons.cutscenes.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Tests a scene file's shape before the rest of the addon touches it. */
public final class SceneCheck {
    private SceneCheck() {}

    public static final int MAX_SCENE_TICKS = 12_000;
    public static final int MAX_ACTORS = 120, MAX_CAMERAS = 32, MAX_KEYS = 2_000, MAX_ITEMS = 2_000;
    public static final Pattern ID = Pattern.compile("^[A-Za-z0-9_.-]{1,48}$");
    public static final Pattern SCENE_ID = Pattern.compile("^[a-z0-9_-]{1,48}$");

    /**
     * True only for an array of exactly three finite numbers; NaN and infinities fail.
     */
    private static boolean vec(JsonElement v) {
        if (v == null || !v.isJsonArray()) return false;
        JsonArray a = v.getAsJsonArray();
        if (a.size() != 3) return false;
        for (JsonElement n : a) if (!(number(n) && Double.isFinite(n.getAsDouble()))) return false;
        return true;
    }

    private static boolean number(JsonElement v) {
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber();
    }

    private static boolean tick(JsonElement v) {
        return tick(v, MAX_SCENE_TICKS);
    }

    /**
     * A tick must be a whole number from 0 to max inclusive: 40.0 passes, while 40.5 and -1 fail.
     */
    private static boolean tick(JsonElement v, int max) {
        if (!number(v)) return false;
        double d = v.getAsDouble();
        return d == Math.rint(d) && d >= 0 && d <= max;
    }

    /**
     * Returns null when the keys are fine, otherwise a message that starts with the caller's
     * label. The size limit is checked before walking the entries.
     */
    private static String keysOk(JsonElement keys, String where) {
        if (keys == null || !keys.isJsonArray()) return where + " needs a list of keys";
        JsonArray a = keys.getAsJsonArray();
        if (a.size() > MAX_KEYS) return where + " has too many keys";
        for (JsonElement k : a)
            if (!k.isJsonObject() || !tick(k.getAsJsonObject().get("t")) || !vec(k.getAsJsonObject().get("pos")))
                return where + " has a key without a time and a position";
        return null;
    }

    /**
     * Yields null for a missing field and also for a number or object there, so {"id": 5} counts
     * as having no id.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    /** Everything the format promises. Returns why it is unfit, or null when it is fine. */
    public static String check(JsonElement raw, String id) {
        // Each guard returns right away, so later steps may assume every earlier field exists with
        // the right shape.
        if (raw == null || !raw.isJsonObject()) return "A scene is an object";
        JsonObject s = raw.getAsJsonObject();
        // The comparison is done on doubles, so both 1 and 1.0 are accepted.
        if (!number(s.get("format")) || s.get("format").getAsDouble() != 1.0) return "This addon reads scene format 1";
        // A null id skips the check that the document names this scene.
        if (id != null && !id.equals(str(s, "id"))) return "That is not this scene (its id is not " + id + ")";
        // The length reuses the tick rule but also excludes 0, giving 1 to MAX_SCENE_TICKS.
        if (!tick(s.get("length")) || s.get("length").getAsDouble() < 1) return "A scene is 1 tick to 10 minutes long";
        JsonElement areaEl = s.get("area");
        if (areaEl == null || !areaEl.isJsonObject()) return "A scene needs its area";
        JsonObject area = areaEl.getAsJsonObject();
        if (str(area, "world") == null || !vec(area.get("min")) || !vec(area.get("max")))
            return "A scene needs its area";
        JsonElement settings = s.get("settings");
        if (settings == null || !settings.isJsonObject()) return "A scene needs its settings";
        // All six lists are confirmed to be arrays before any is read, which makes the later
        // getAsJsonArray calls safe.
        for (String list : new String[]{"actors", "cameras", "shots", "screen", "events", "markers"}) {
            JsonElement l = s.get(list);
            if (l == null || !l.isJsonArray()) return "A scene needs a list of " + list;
        }
        JsonArray actors = s.getAsJsonArray("actors"), cameras = s.getAsJsonArray("cameras");
        if (actors.size() > MAX_ACTORS) return "A scene holds at most " + MAX_ACTORS + " actors";
        if (cameras.size() > MAX_CAMERAS) return "A scene holds at most " + MAX_CAMERAS + " cameras";
        Set<String> ids = new HashSet<>();
        for (JsonElement ae : actors) {
            if (!ae.isJsonObject()) return "Every actor needs an id";
            JsonObject a = ae.getAsJsonObject();
            String aid = str(a, "id");
            if (aid == null || !ID.matcher(aid).matches()) return "Every actor needs an id";
            if (!ids.add(aid)) return "Two things are called " + aid;
            String bad = keysOk(a.get("path"), "Actor " + aid);
            if (bad != null) return bad;
            JsonElement clips = a.get("clips");
            // Clips must be present as an array, and each clip needs a whole tick time and a
            // string kind.
            if (clips == null || !clips.isJsonArray() || clips.getAsJsonArray().size() > MAX_KEYS)
                return "Actor " + aid + " has too many clips";
            for (JsonElement clip : clips.getAsJsonArray())
                if (!clip.isJsonObject() || !tick(clip.getAsJsonObject().get("t")) || str(clip.getAsJsonObject(), "kind") == null)
                    return "Actor " + aid + " has a clip without a time";
        }
        for (JsonElement ce : cameras) {
            if (!ce.isJsonObject()) return "Every camera needs an id";
            JsonObject c = ce.getAsJsonObject();
            String cid = str(c, "id");
            if (cid == null || !ID.matcher(cid).matches()) return "Every camera needs an id";
            if (!ids.add(cid)) return "Two things are called " + cid;
            String bad = keysOk(c.get("path"), "Camera " + cid);
            if (bad != null) return bad;
        }
        // These four lists are checked only for count and for a valid t on each object.
        for (String list : new String[]{"shots", "screen", "events", "markers"}) {
            JsonArray items = s.getAsJsonArray(list);
            if (items.size() > MAX_ITEMS) return "Too many " + list;
            for (JsonElement item : items)
                if (!item.isJsonObject() || !tick(item.getAsJsonObject().get("t")))
                    return "Something in " + list + " has no time";
        }
        return null;
    }
}
