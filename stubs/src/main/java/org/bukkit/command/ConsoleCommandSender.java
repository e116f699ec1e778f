// Stand-in for the Bukkit API (Minecraft server): the server console; holds every permission.
package org.bukkit.command;

import standin.Out;

public class ConsoleCommandSender implements CommandSender {
    private final Spigot spigot = new Spigot(this);

    @Override
    public void sendMessage(String message) {
        for (String line : Out.plain(message).split("\n", -1)) Out.print("console> " + line);
    }

    @Override
    public String getName() { return "CONSOLE"; }
    @Override
    public Spigot spigot() { return spigot; }
    @Override
    public boolean hasPermission(String name) { return true; }
    @Override
    public void setOp(boolean value) { }
}
