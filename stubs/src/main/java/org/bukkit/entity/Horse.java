// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Horse extends Animals {
    private Color color = Color.WHITE;

    public void setColor(Color value) { this.color = value; }

    public enum Color { WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN }
}
