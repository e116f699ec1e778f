// Stand-in for the Bukkit API (Minecraft server): a display entity showing text.
package org.bukkit.entity;

import org.bukkit.Color;

public class TextDisplay extends Display {
    private String text;
    private Color background;
    private boolean defaultBackground, seeThrough, shadowed;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    /**
     * These four setters only store values nothing here reads; Bukkit also has getters for them.
     */
    public void setBackgroundColor(Color color) { this.background = color; }
    public void setDefaultBackground(boolean flag) { this.defaultBackground = flag; }
    public void setSeeThrough(boolean flag) { this.seeThrough = flag; }
    public void setShadowed(boolean flag) { this.shadowed = flag; }
}
