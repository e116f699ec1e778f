/*
 * Keeps scenes in memory by id, each backed by one JSON file named after that id. load() rebuilds
 * the map from disk, and save() and delete() change file and map together. Every document goes
 * through SceneCheck before Gson maps it into SceneWire types. Each entry keeps the raw JSON
 * beside the typed copy, so fields the typed model lacks survive a save.
 */
package ai.resourcepack.addons.cutscenes.scene;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The loaded scenes, one JSON file each under scenes/.
 */
public final class Scenes {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Files are written pretty-printed, while GSON stays compact for other uses.
     */
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    /** A scene, loaded both typed and as its raw JSON. */
    public record Entry(SceneWire.Scene scene, JsonObject json) {}

    private final Path folder;
    private final Logger log;
    /**
     * A concurrent map lets readers query scenes while load or save replaces entries.
     */
    private final Map<String, Entry> scenes = new ConcurrentHashMap<>();

    public Scenes(Path folder, Logger log) {
        this.folder = folder;
        this.log = log;
    }

    public Path folder() {
        return folder;
    }

    /** Reads every scenes/*.json. Bad files are reported and skipped, never fatal. */
    public List<String> load() {
        List<String> problems = new ArrayList<>();
        Map<String, Entry> fresh = new TreeMap<>();
        boolean listed = false;
        try {
            Files.createDirectories(folder);
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    // The "*.json" glob guarantees the suffix, so this cut is safe.
                    String id = name.substring(0, name.length() - ".json".length());
                    try {
                        fresh.put(id, read(file, id));
                    } catch (IOException | RuntimeException e) {
                        problems.add(name + ": " + e.getMessage());
                    }
                }
            }
            listed = true;
        } catch (IOException e) {
            problems.add("scenes/: " + e.getMessage());
        }
        // If the folder could not be listed, the scenes already loaded stay as they were.
        // Otherwise new entries are merged in first and vanished ids are dropped after, so a scene
        // that still exists is never absent from the map at any moment.
        if (listed) {
            scenes.putAll(fresh);
            scenes.keySet().retainAll(fresh.keySet());
        }
        for (String p : problems) log.warning("Scene not loaded: " + p);
        return problems;
    }

    private static Entry read(Path file, String id) throws IOException {
        // A file such as My Scene.json fails here, since the id must match the lowercase pattern.
        if (!SceneCheck.SCENE_ID.matcher(id).matches())
            throw new IOException("a scene's file name is its id: a-z, 0-9, _ and -");
        JsonElement raw = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        return parse(raw, id);
    }

    /**
     * The shape check runs before Gson, so Gson only sees validated structure. A remaining type
     * mismatch is turned into an IOException.
     */
    public static Entry parse(JsonElement raw, String id) throws IOException {
        String problem = SceneCheck.check(raw, id);
        if (problem != null) throw new IOException(problem);
        JsonObject json = raw.getAsJsonObject();
        SceneWire.Scene scene;
        try {
            scene = GSON.fromJson(json, SceneWire.Scene.class);
        } catch (RuntimeException e) {
            throw new IOException("a field has the wrong type: " + e.getMessage());
        }
        return new Entry(scene, json);
    }

    public Optional<Entry> get(String id) {
        // A null id returns empty here, because ConcurrentHashMap rejects null keys.
        return id == null ? Optional.empty() : Optional.ofNullable(scenes.get(id));
    }

    public List<String> ids() {
        List<String> ids = new ArrayList<>(scenes.keySet());
        Collections.sort(ids);
        return ids;
    }

    public List<Entry> all() {
        List<Entry> all = new ArrayList<>();
        for (String id : ids()) all.add(scenes.get(id));
        return all;
    }

    /** Writes the file and, only on success, publishes the new entry. */
    public Entry save(SceneWire.Scene scene) throws IOException {
        // Going through the typed object drops any JSON fields the model does not hold.
        return save(scene.id, GSON.toJsonTree(scene).getAsJsonObject());
    }

    /** Saves a scene document verbatim, keeping fields this addon does not model. */
    public Entry save(String id, JsonObject json) throws IOException {
        // parse() also requires the document's own id to equal this one.
        requireId(id);
        Entry entry = parse(json, id);
        Files.createDirectories(folder);
        Path file = folder.resolve(id + ".json");
        // The ".part" name does not match "*.json", so load never picks up a half-written file.
        Path part = folder.resolve(id + ".json.part");
        Files.writeString(part, PRETTY.toJson(json), StandardCharsets.UTF_8);
        try {
            // An atomic move is tried first, and a plain replace is used where the file system
            // cannot move atomically.
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // The map changes only after the file is in place, so a failed write leaves the old entry.
        scenes.put(id, entry);
        return entry;
    }

    /** Deletes the file and forgets the scene. */
    public boolean delete(String id) throws IOException {
        requireId(id);
        // The scene is forgotten even when no file exists. The return value says whether a file
        // was actually deleted.
        scenes.remove(id);
        return Files.deleteIfExists(folder.resolve(id + ".json"));
    }

    private static void requireId(String id) throws IOException {
        if (id == null || !SceneCheck.SCENE_ID.matcher(id).matches())
            throw new IOException("a scene's id is a-z, 0-9, _ and -");
    }
}
