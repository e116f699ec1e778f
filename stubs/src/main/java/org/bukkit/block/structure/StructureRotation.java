// Stand-in for the Bukkit API (Minecraft server): how far a structure is turned.
package org.bukkit.block.structure;

public enum StructureRotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }
