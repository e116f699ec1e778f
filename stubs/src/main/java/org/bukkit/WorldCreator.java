// Stand-in for the Bukkit API (Minecraft server): the settings a new world is made with.
package org.bukkit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class WorldCreator {
    private final String name;
    private WorldType type;
    private String settings = "";

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() { return name; }
    public WorldCreator type(WorldType type) { this.type = type; return this; }
    public WorldCreator generateStructures(boolean generate) { return this; }
    public WorldCreator generatorSettings(String settings) { this.settings = settings; return this; }

    /** The top of the ground a flat world gets from its layers (bottom first, from y -64); null when there is none. */
    Integer floorY() {
        if (type != WorldType.FLAT) return 63;
        if (settings.isEmpty()) return -61;
        JsonObject o = JsonParser.parseString(settings).getAsJsonObject();
        int top = -65;
        boolean ground = false;
        for (JsonElement layer : o.getAsJsonArray("layers")) {
            int height = layer.getAsJsonObject().get("height").getAsInt();
            top += height;
            if (!layer.getAsJsonObject().get("block").getAsString().endsWith(":air")) ground = true;
        }
        return ground ? top : null;
    }

    public World createWorld() { return Bukkit.createWorld(this); }
}
