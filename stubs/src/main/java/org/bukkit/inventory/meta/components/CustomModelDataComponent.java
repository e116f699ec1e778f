// Stand-in for the Bukkit API (Minecraft server): an item's custom model data (the strings the pack's item models read).
package org.bukkit.inventory.meta.components;

import java.util.ArrayList;
import java.util.List;

public class CustomModelDataComponent {
    private List<String> strings = new ArrayList<>();

    public List<String> getStrings() { return new ArrayList<>(strings); }
    public void setStrings(List<String> strings) { this.strings = new ArrayList<>(strings); }
}
