// Stand-in for the Bukkit API (Minecraft server): a command executor that also completes.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
