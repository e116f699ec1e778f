// Stand-in for the Bukkit API (Minecraft server): whether a ray trace stops at fluids.
package org.bukkit;

public enum FluidCollisionMode { NEVER, ALWAYS }
