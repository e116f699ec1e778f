// Stand-in for the Bukkit API (Minecraft server): turns maps tagged "==" back into the objects they were saved from.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new LinkedHashMap<>();

    static {
        registerClass(ItemStack.class);
        registerClass(PotionEffect.class);
    }

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> type) {
        ALIASES.put(type.getSimpleName(), type);
        ALIASES.put(type.getName(), type);
    }

    public static String alias(Class<?> type) {
        return type.getSimpleName();
    }

    /** The object a tagged map stands for (via the class's static deserialize(Map)); null when unknown. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Class<? extends ConfigurationSerializable> type = ALIASES.get(String.valueOf(args.get(SERIALIZED_TYPE_KEY)));
        if (type == null) return null;
        try {
            Method m = type.getMethod("deserialize", Map.class);
            return type.cast(m.invoke(null, args));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + type.getName(), e);
        }
    }
}
