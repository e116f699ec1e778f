// Stand-in for the Bukkit API (Minecraft server): something that holds permissions.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
    void setOp(boolean value);
}
