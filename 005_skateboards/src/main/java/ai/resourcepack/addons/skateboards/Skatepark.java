package ai.resourcepack.addons.skateboards;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The skatepark pieces and the {@code /skatepark} command that hands them out.
 *
 * <p>The {@code park_} pieces are plain registry items; nothing here spawns or
 * modifies them.
 */
final class Skatepark {

    /** The registry-id prefix that marks a skatepark piece. */
    static final String PREFIX = "park_";

    private final RPEnginePlugin engine;
    private final Supplier<Messages> messages;

    Skatepark(RPEnginePlugin engine, Supplier<Messages> messages) {
        this.engine = engine;
        this.messages = messages;
    }

    /** Every {@code park_} piece the registry knows, for whatever content set is loaded. */
    List<ContentId> pieces() {
        List<ContentId> out = new ArrayList<>();
        for (ContentId id : engine.items().ids()) {
            // Only this addon's namespace counts, so another addon's park_ items are never listed
            // or given.
            if (id.namespace().equals(SkateboardsPlugin.NAMESPACE) && id.path().startsWith(PREFIX)) {
                out.add(id);
            }
        }
        return out;
    }

    /** The short name a builder types: {@code park_quarter_pipe} -> {@code quarter_pipe}. */
    static String shortName(ContentId id) {
        // The prefix is cut by length, not checked. Only pass ids that came from pieces().
        return id.path().substring(PREFIX.length());
    }

    boolean command(CommandSender sender, String[] args) {
        Messages m = messages.get();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(m.get("players-only"));
            return true;
        }

        List<ContentId> pieces = pieces();
        // This is checked before the arguments, so even "all" or a piece name gets the "none"
        // reply when nothing is loaded.
        if (pieces.isEmpty()) {
            player.sendMessage(m.get("park-none"));
            return true;
        }

        // /skatepark — say what is available.
        if (args.length == 0) {
            StringBuilder names = new StringBuilder();
            for (ContentId id : pieces) {
                if (names.length() > 0) names.append(", ");
                names.append(shortName(id));
            }
            player.sendMessage(m.get("park-list",
                    "count", String.valueOf(pieces.size()), "pieces", names.toString()));
            return true;
        }

        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String wanted = args[0].toLowerCase(Locale.ROOT);

        // /skatepark all — the whole park, at once.
        if (wanted.equals("all")) {
            int given = 0;
            for (ContentId id : pieces) {
                // The count covers only pieces the engine could create, so it may be lower than
                // the list.
                if (give(player, id)) given++;
            }
            player.sendMessage(m.get("park-all", "count", String.valueOf(given)));
            return true;
        }

        // /skatepark <piece> — accept the short name or the full path.
        for (ContentId id : pieces) {
            // The first match wins. Both "quarter_pipe" and "park_quarter_pipe" select the same
            // piece.
            if (!shortName(id).equals(wanted) && !id.path().equals(wanted)) continue;
            boolean ok = give(player, id);
            player.sendMessage(ok ? m.get("park-given", "piece", shortName(id)) : m.get("no-item"));
            return true;
        }

        player.sendMessage(m.get("park-unknown", "piece", args[0]));
        return true;
    }

    /** Completes the first argument of {@code /skatepark}. */
    List<String> complete(String[] args) {
        // Only the first argument completes. An empty prefix matches "all" and every piece.
        if (args.length != 1) return List.of();
        String typed = args[0].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if ("all".startsWith(typed)) out.add("all");
        for (ContentId id : pieces()) {
            if (shortName(id).startsWith(typed)) out.add(shortName(id));
        }
        return out;
    }

    /** Gives one piece into the inventory, dropping any overflow. */
    private boolean give(Player player, ContentId id) {
        Optional<ItemStack> stack = engine.items().create(id);
        // Returning false lets the caller report the engine's refusal as "no-item".
        if (stack.isEmpty()) return false;
        for (ItemStack overflow : player.getInventory().addItem(stack.get()).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), overflow);
        }
        return true;
    }
}
