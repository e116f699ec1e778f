// Stand-in for the Bukkit API (Minecraft server): a keyed change to an attribute's value.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

/**
 * Holds a modifier's key, amount, operation and slot group, with the three-argument form using
 * EquipmentSlotGroup.ANY.
 */
public class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
        this.slot = slot;
    }

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this(key, amount, operation, EquipmentSlotGroup.ANY);
    }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }

    public enum Operation {
        ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
    }
}
