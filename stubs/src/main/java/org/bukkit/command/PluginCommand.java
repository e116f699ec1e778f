// Stand-in for the Bukkit API (Minecraft server): a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor == null ? owner : executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getDescription().getFullName() + " - plugin is disabled.");
            return true;
        }
        if (!testPermission(sender)) return true;
        boolean ok;
        try {
            ok = getExecutor().onCommand(sender, this, label, args);
        } catch (Throwable t) {
            owner.getServer().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + owner.getDescription().getFullName(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return true;
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owner.isEnabled()) return List.of();
        List<String> out = null;
        if (completer != null) out = completer.onTabComplete(sender, this, alias, args);
        if (out == null && getExecutor() instanceof TabCompleter t) out = t.onTabComplete(sender, this, alias, args);
        // Where neither completer answers, Bukkit falls back to player names; the stub gives an
        // empty list.
        return out == null ? List.of() : out;
    }
}
