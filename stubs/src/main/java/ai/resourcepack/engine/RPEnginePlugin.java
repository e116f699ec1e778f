// Stand-in for RP Engine: the engine plug-in ("RPEngine") with its content registries and vehicles.
package ai.resourcepack.engine;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.api.ShaderObjects;
import ai.resourcepack.engine.api.Dialogs;
import ai.resourcepack.engine.api.Emotes;
import ai.resourcepack.engine.api.Icons;
import ai.resourcepack.engine.api.Mobs;
import ai.resourcepack.engine.api.Models;
import ai.resourcepack.engine.api.Music;
import ai.resourcepack.engine.api.Overlays;
import ai.resourcepack.engine.api.Puppets;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.api.Transitions;
import ai.resourcepack.engine.api.Vfx;
import ai.resourcepack.engine.api.Vehicles;

public class RPEnginePlugin extends JavaPlugin {
    public static final String VERSION = "0.2.99";
    private final Map<String, Map<ContentId, DefinitionNode>> registries = new LinkedHashMap<>();
    private final Vehicles vehicles = new Vehicles(this);
    private final Items items = new Items(this);
    private final ShaderObjects shaderObjects = new ShaderObjects(this);
    private final Puppets puppets = new Puppets(this);
    private final Models models = new Models(this);
    private final Mobs mobs = new Mobs(this);
    private final Emotes emotes = new Emotes(this);
    private final Vfx vfx = new Vfx(this);
    private final Sounds sounds = new Sounds(this);
    private final Music music = new Music(this);
    private final Transitions transitions = new Transitions(this);
    private final Dialogs dialogs = new Dialogs(this);
    private final Overlays overlays = new Overlays(this);
    private final Icons icons = new Icons(this);

    @Override
    public void onEnable() {
        reload();
        getServer().getScheduler().runTaskTimer(this, vehicles::tick, 1L, 1L);
    }

    @Override
    public void onDisable() {
        vehicles.removeAll();
    }

    /** Reads every installed definition, content/&lt;ns&gt;/&lt;kind&gt;/&lt;path&gt;.yml, into its kind's registry, and the emote files. */
    public void reload() {
        registries.clear();
        Path content = getDataFolder().toPath().resolve("content");
        int count = 0;
        List<Path> emoteFiles = new ArrayList<>();
        if (Files.isDirectory(content)) {
            try (Stream<Path> files = Files.walk(content)) {
                for (Path file : files.sorted().toList()) {
                    Path rel = content.relativize(file);
                    if (rel.getNameCount() < 3) continue;
                    String ns = rel.getName(0).toString(), kind = rel.getName(1).toString();
                    if (rel.getNameCount() == 3 && kind.equals("emotes") && file.toString().endsWith(".json")) emoteFiles.add(file);
                    if (!file.toString().endsWith(".yml")) continue;
                    String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                    path = path.substring(0, path.length() - ".yml".length());
                    try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        Object read = new Yaml().load(in);
                        Map<?, ?> map = read instanceof Map<?, ?> m ? m : Map.of();
                        registries.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(new ContentId(ns, path), new DefinitionNode(map));
                        count++;
                    } catch (RuntimeException e) {
                        getLogger().log(Level.WARNING, "Bad definition " + rel + ": " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not read content", e);
            }
        }
        emotes.load(emoteFiles);
        getLogger().info("Reloaded " + count + " definitions");
    }

    /** The definitions of one kind (vehicles, items, emotes...), by id. */
    public Map<ContentId, DefinitionNode> definitions(String kind) {
        return registries.getOrDefault(kind, Map.of());
    }

    public Optional<DefinitionNode> definition(String kind, ContentId id) {
        return Optional.ofNullable(definitions(kind).get(id));
    }

    public Vehicles vehicles() {
        return vehicles;
    }

    public ShaderObjects shaderObjects() { return shaderObjects; }

    public Items items() {
        return items;
    }

    public Puppets puppets() { return puppets; }
    public Models models() { return models; }
    public Mobs mobs() { return mobs; }
    public Emotes emotes() { return emotes; }
    public Vfx vfx() { return vfx; }
    public Sounds sounds() { return sounds; }
    public Music music() { return music; }
    public Transitions transitions() { return transitions; }
    public Dialogs dialogs() { return dialogs; }
    public Overlays overlays() { return overlays; }
    public Icons icons() { return icons; }
}
