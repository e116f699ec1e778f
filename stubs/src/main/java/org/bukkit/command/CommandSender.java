// Stand-in for the Bukkit API (Minecraft server): who runs a command (a player or the console).
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();

    Spigot spigot();

    /** The Spigot part of a sender: chat components. */
    class Spigot {
        private final CommandSender sender;

        public Spigot(CommandSender sender) {
            this.sender = sender;
        }

        public void sendMessage(BaseComponent component) {
            sender.sendMessage(component.toLegacyText());
        }
    }
}
