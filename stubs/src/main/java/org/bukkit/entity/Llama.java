// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Llama extends Animals {
    private Color color = Color.CREAMY;

    public void setColor(Color value) { this.color = value; }

    public enum Color { CREAMY, WHITE, BROWN, GRAY }
}
