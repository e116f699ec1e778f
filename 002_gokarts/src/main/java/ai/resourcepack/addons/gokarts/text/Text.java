package ai.resourcepack.addons.gokarts.text;

import ai.resourcepack.addons.gokarts.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.gokarts.libs.kyori.adventure.text.format.TextDecoration;
import ai.resourcepack.addons.gokarts.libs.kyori.adventure.text.minimessage.MiniMessage;
import ai.resourcepack.addons.gokarts.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * MiniMessage parsing, sending to players, and the race clock.
 */
public final class Text {

    private Text() {
    }

    public static final MiniMessage MM = MiniMessage.miniMessage();

    public static final String BRAND =
            "<bold><gradient:#FF4655:#FFD23F:#2E9BFF>GO KARTS</gradient></bold>";

    /** Parses MiniMessage, without stray italics. */
    public static Component mm(String miniMessage) {
        return MM.deserialize(miniMessage).decoration(TextDecoration.ITALIC, false);
    }

    /** A message headed by the brand. */
    public static Component msg(String miniMessage) {
        return mm(BRAND + " <#5F6368>▏</#5F6368> <#E8EAED>" + miniMessage);
    }

    public static Component error(String miniMessage) {
        return mm(BRAND + " <#5F6368>▏</#5F6368> <#FF5C5C>" + miniMessage);
    }

    /**
     * Race ticks as minutes, seconds and hundredths, 20 ticks a second: 1234 gives "1:01.70".
     * Negative input reads as 0:00.00, and minutes are not wrapped into hours.
     */
    public static String raceClock(long ticks) {
        long cs = Math.max(0, ticks) * 5;
        return (cs / 6000) + ":" + String.format("%02d.%02d", cs / 100 % 60, cs % 100);
    }

    public static void send(CommandSender to, Component text) {
        to.spigot().sendMessage(bungee(text));
    }

    public static void actionBar(Player to, Component text) {
        to.spigot().sendMessage(ChatMessageType.ACTION_BAR, bungee(text));
    }

    /** The adventure to bungee bridge for the Spigot API. */
    public static BaseComponent bungee(Component text) {
        return ComponentSerializer.deserialize(
                GsonComponentSerializer.gson().serialize(text));
    }
}
