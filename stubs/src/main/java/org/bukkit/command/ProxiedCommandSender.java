// Stand-in for the Bukkit API (Minecraft server): a command run on behalf of another sender (/execute as).
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCallee();
}
