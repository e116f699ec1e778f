package ai.resourcepack.addons.portals.text;

import ai.resourcepack.addons.portals.libs.kyori.adventure.text.minimessage.MiniMessage;
import ai.resourcepack.addons.portals.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.command.CommandSender;

/**
 * The one place a MiniMessage string becomes something a player's screen can read.
 *
 * It is parsed into a component and then flattened with {@link GsonComponentSerializer} into JSON chat
 * text, which is handed to the BungeeCord chat API.
 */
public final class Text {

    /**
     * One parser is shared by every message.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Text() {}

    /** Parses {@code miniMessage} and sends it. */
    public static void send(CommandSender to, String miniMessage) {
        // BungeeCord's sendMessage takes its own component type, so the parsed Adventure component
        // is passed over as JSON chat text.
        to.spigot()
                .sendMessage(ComponentSerializer.deserialize(GsonComponentSerializer.gson()
                        .serialize(MM.deserialize(miniMessage))));
    }
}
