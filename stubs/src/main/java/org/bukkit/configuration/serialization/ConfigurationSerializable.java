// Stand-in for the Bukkit API (Minecraft server): an object a configuration saves as a map and reads back.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
