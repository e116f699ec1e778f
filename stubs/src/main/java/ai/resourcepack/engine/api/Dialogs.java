// Stand-in for RP Engine: dialogs (content/<ns>/dialogs/*.yml: name, body, inputs [{key, label}], buttons [{label, command}], console-commands {name: lines}); shown ones are printed, typing and clicks come from the runner.
package ai.resourcepack.engine.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.event.DialogClickEvent;
import standin.Out;

public final class Dialogs {
    private final RPEnginePlugin engine;
    private final Map<UUID, ContentId> showing = new HashMap<>();
    /** Per player: the values a dialog's text is filled with, and the rows of its lists. */
    private final Map<UUID, Map<String, String>> fills = new HashMap<>();
    private final Map<UUID, Map<String, List<Map<String, String>>>> lists = new HashMap<>();
    /** Per player: what they entered into the fields of dialogs, by field key. */
    private final Map<UUID, Map<String, String>> entered = new HashMap<>();

    public Dialogs(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public Iterable<ContentId> ids() { return engine.definitions("dialogs").keySet(); }

    public Optional<DialogInfo> info(ContentId id) {
        return engine.definition("dialogs", id).map(d -> {
            Map<String, String> commands = new LinkedHashMap<>();
            d.node("console-commands").ifPresent(n -> n.keys().forEach(k -> commands.put(k, String.join("\n", n.strings(k)))));
            return new DialogInfo(d.string("name").orElse(id.toString()), commands);
        });
    }

    private List<DefinitionNode> buttons(DefinitionNode d) {
        return nodes(d, "buttons");
    }

    private List<DefinitionNode> nodes(DefinitionNode d, String list) {
        return d.raw(list) instanceof List<?> l ? l.stream().filter(Map.class::isInstance).map(m -> new DefinitionNode((Map<?, ?>) m)).toList() : List.of();
    }

    /** Sets the rows a list of the player's dialogs shows; the "" key of a row is its name. */
    public void listRows(Player player, String list, List<Map<String, String>> rows) {
        lists.computeIfAbsent(player.getUniqueId(), k -> new LinkedHashMap<>()).put(list, List.copyOf(rows));
    }

    /** Shows a dialog whose {key} placeholders are filled with these values, then the rows of its lists. */
    public boolean show(Player player, String id, Map<String, String> values) {
        fills.put(player.getUniqueId(), Map.copyOf(values));
        if (!show(player, id)) return false;
        lists.getOrDefault(player.getUniqueId(), Map.of()).forEach((list, rows) -> {
            for (Map<String, String> row : rows) {
                StringBuilder line = new StringBuilder(player.getName() + "> dialog: " + list + ": " + row.getOrDefault("", ""));
                row.forEach((k, v) -> { if (!k.isEmpty()) line.append(" | ").append(k).append(' ').append(v); });
                Out.print(line.toString());
            }
        });
        return true;
    }

    private String fill(Player player, String text) {
        for (var e : fills.getOrDefault(player.getUniqueId(), Map.of()).entrySet()) text = text.replace("{" + e.getKey() + "}", e.getValue());
        return text;
    }

    public boolean show(Player player, String id) {
        Optional<ContentId> cid = ContentId.parse(id);
        Optional<DefinitionNode> d = cid.flatMap(c -> engine.definition("dialogs", c));
        if (d.isEmpty()) return false;
        showing.put(player.getUniqueId(), cid.get());
        String who = player.getName() + "> dialog: ";
        Out.print(who + fill(player, d.get().string("name").orElse(id)) + d.get().string("body").map(b -> " | " + Out.plain(fill(player, b))).orElse(""));
        for (DefinitionNode input : nodes(d.get(), "inputs")) Out.print(who + "[" + input.string("key").orElse("") + "] " + input.string("label").orElse(""));
        List<DefinitionNode> buttons = buttons(d.get());
        for (int i = 0; i < buttons.size(); i++) Out.print(who + "[" + (i + 1) + "] " + buttons.get(i).string("label").orElse(""));
        return true;
    }

    public Optional<ContentId> showing(Player player) { return Optional.ofNullable(showing.get(player.getUniqueId())); }

    public void close(Player player) {
        if (showing.remove(player.getUniqueId()) != null) Out.print(player.getName() + "> dialog: closed");
    }

    /** What the player last entered into a dialog's field with this key. */
    public Optional<String> value(Player player, String key) {
        return Optional.ofNullable(entered.getOrDefault(player.getUniqueId(), Map.of()).get(key));
    }

    /** The player types a text into a field (by key) of the dialog they see. */
    public void type(Player player, String key, String text) {
        ContentId id = showing.get(player.getUniqueId());
        if (id == null || nodes(engine.definition("dialogs", id).orElseThrow(), "inputs").stream().noneMatch(i -> i.string("key").orElse("").equals(key)))
            throw new IllegalArgumentException(player.getName() + " sees no field " + key);
        entered.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>()).put(key, text);
    }

    /** The player clicks a button (1-based) of the dialog they see: the click event, then its command as them. */
    public void click(Player player, int button) {
        ContentId id = showing.get(player.getUniqueId());
        List<DefinitionNode> buttons = id == null ? List.of() : buttons(engine.definition("dialogs", id).orElseThrow());
        if (button < 1 || button > buttons.size()) throw new IllegalArgumentException(player.getName() + " sees no button " + button);
        String command = buttons.get(button - 1).string("command").orElse("");
        close(player);
        DialogClickEvent event = new DialogClickEvent(player, id, command);
        engine.getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled() && !command.isBlank()) player.performCommand(command.startsWith("/") ? command.substring(1) : command);
    }
}
