/*
 * Builds Adventure components from MiniMessage strings with italics switched off, and adds a brand
 * prefix to normal and error messages. Components reach players through Spigot's BungeeCord chat
 * API by converting them to Gson JSON and back. A second output path flattens components into
 * section-code strings with hex colours, replacing keybind components with fixed key names. All
 * members are static, and the private constructor keeps the class from being instantiated.
 */
package ai.resourcepack.addons.paintball.text;

import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.KeybindComponent;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.flattener.ComponentFlattener;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.format.TextColor;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.format.TextDecoration;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.minimessage.MiniMessage;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.Map;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Déserialisation MiniMessage, envoi aux joueurs et sérialisation en codes
 * de section.
 */
public final class Text {

    private Text() {
    }

    public static final MiniMessage MM = MiniMessage.miniMessage();

    /** Couleurs de texte. */
    public static final TextColor BODY = TextColor.color(0xE8EAED);
    public static final TextColor MUTED = TextColor.color(0x9AA0A6);
    /**
     * BODY and DIM share their hex values with the tags hard-coded in msg and error, so changing
     * these constants does not change those prefixes.
     */
    public static final TextColor DIM = TextColor.color(0x5F6368);

    public static final String BRAND =
            "<bold><gradient:#FF4655:#FFD23F:#2E9BFF>PAINTBALL</gradient></bold>";

    /** Déserialise du MiniMessage — sans italique parasite. */
    public static Component mm(String miniMessage, TagResolver... resolvers) {
        // Italic is set explicitly to false rather than left unset, so places that italicise text
        // by default, such as item names and lore, show it upright.
        return MM.deserialize(miniMessage, resolvers).decoration(TextDecoration.ITALIC, false);
    }

    /** Message préfixé par la marque. */
    public static Component msg(String miniMessage, TagResolver... resolvers) {
        // The caller's string is appended raw after the body colour tag, so its own tags nest
        // inside that colour, and the resolvers apply to the whole string including BRAND.
        return mm(BRAND + " <#5F6368>▏</#5F6368> <#E8EAED>" + miniMessage, resolvers);
    }

    public static Component error(String miniMessage, TagResolver... resolvers) {
        // Same layout as msg, with the body coloured red instead of light grey.
        return mm(BRAND + " <#5F6368>▏</#5F6368> <#FF5C5C>" + miniMessage, resolvers);
    }

    public static Component plain(String text, TextColor color) {
        // The text is not parsed as MiniMessage, so any tags in it appear literally.
        return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
    }

    public static String clock(int seconds) {
        // Negative input is clamped to 0. Minutes are not wrapped, so 125 gives "2:05" and 3600
        // gives "60:00".
        seconds = Math.max(0, seconds);
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    public static void send(CommandSender to, Component text) {
        // Goes through bungee because CommandSender.spigot() accepts only BungeeCord components.
        to.spigot().sendMessage(bungee(text));
    }

    public static void actionBar(Player to, Component text) {
        to.spigot().sendMessage(ChatMessageType.ACTION_BAR, bungee(text));
    }

    /** Passerelle adventure → bungee pour l'API Spigot. */
    public static BaseComponent bungee(Component text) {
        // The component is serialised to JSON with Gson and parsed back with Bungee's serializer,
        // which is the only link between the two component models.
        return ComponentSerializer.deserialize(
                GsonComponentSerializer.gson().serialize(text));
    }

    // ── Noms lisibles des touches pour les composants keybind ──
    private static final Map<String, String> KEYS = Map.of(
            "key.swapOffhand", "F",
            "key.drop", "Q",
            "key.inventory", "E",
            "key.playerlist", "Tab",
            "key.attack", "Left Click",
            "key.use", "Right Click",
            "key.jump", "Space",
            "key.sneak", "Shift");

    /**
     * Sérialise en codes de section ({@code §x§R§R§G§G§B§B}) ; les composants
     * keybind sont remplacés par le nom de la touche.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .flattener(ComponentFlattener.basic().toBuilder()
                    .mapper(KeybindComponent.class, k -> KEYS.getOrDefault(k.keybind(), k.keybind()))
                    .build())
            .build();

    /** Sérialise en codes de section. */
    public static String legacy(Component text) {
        // Keybinds missing from KEYS come out as their raw id, so key.chat stays "key.chat". Hex
        // colours are written as § x followed by each of the six digits prefixed by §.
        return LEGACY.serialize(text);
    }
}
