// Stand-in for the Bukkit API (Minecraft server): boss bar flags; the addons create bars with none.
package org.bukkit.boss;

public enum BarFlag {}
