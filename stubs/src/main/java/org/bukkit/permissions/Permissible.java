// Stand-in for the Bukkit API (Minecraft server): something that holds permissions.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
    boolean isPermissionSet(String name);
    boolean isOp();
    void setOp(boolean value);
}
