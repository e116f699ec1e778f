package ai.resourcepack.addons.cutscenes.text;

import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.format.TextDecoration;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.minimessage.MiniMessage;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Text helpers: MiniMessage parsing, sending a kyori component as a base
 * component and the typewriter reveal. */
public final class Text {

    private Text() {}

    public static final MiniMessage MM = MiniMessage.miniMessage();

    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.builder()
            .character('&').hexColors().build();

    /** MiniMessage, italic off by default. */
    public static Component mm(String miniMessage, TagResolver... resolvers) {
        return MM.deserialize(miniMessage, resolvers).decoration(TextDecoration.ITALIC, false);
    }

    /** Sends a component through the Spigot chat API, converted via JSON. */
    public static void send(CommandSender to, Component text) {
        to.spigot().sendMessage(bungee(text));
    }

    public static void actionBar(Player to, Component text) {
        to.spigot().sendMessage(ChatMessageType.ACTION_BAR, bungee(text));
    }

    public static BaseComponent bungee(Component text) {
        return ComponentSerializer.deserialize(GsonComponentSerializer.gson().serialize(text));
    }

    /** A component as a § string. */
    public static String legacy(Component text) {
        return SECTION.serialize(text);
    }

    /** & codes to a kyori component. */
    public static Component ampersand(String text) {
        return AMPERSAND.deserialize(text == null ? "" : text);
    }

    /** & codes to a § string. Only for APIs that take strings. */
    public static String colour(String text) {
        return legacy(ampersand(text));
    }

    /** A component as plain text without formatting. */
    public static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    // --- Typewriter reveal ------------------------------------------------

    /** Visible prefix for the typewriter. Colour codes are passed through
     * whole, because they print nothing. */
    public static String reveal(String text, int letters) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length()
                    && "0123456789abcdefklmnorABCDEFKLMNOR#".indexOf(text.charAt(i + 1)) >= 0) {
                if (text.charAt(i + 1) == '#' && i + 8 <= text.length()) {
                    out.append(text, i, i + 8);
                    i += 7;
                } else {
                    out.append(c).append(text.charAt(i + 1));
                    i++;
                }
            } else {
                if (shown >= letters) break;
                out.append(c);
                shown++;
            }
        }
        return out.toString();
    }

    /** Letter count as it appears on screen, without colour codes. */
    public static int letters(String text) {
        return plain(ampersand(text)).length();
    }
}
