// Stand-in for the Bukkit API (Minecraft server): a connected player; what they are shown is printed.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

import standin.Out;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final Spigot spigot = new Spigot(this);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<UUID> hidden = new HashSet<>();
    private boolean op, sneaking, sprinting, flying, allowFlight, online, playedBefore;
    private String displayName;
    private float walkSpeed = 0.2f;
    private int foodLevel = 20, level;
    private float saturation = 5f, exp;

    /** A player that joins the server (the host makes them). */
    public Player(String name, UUID id) {
        this.name = name;
        this.uuid = id;
    }

    @Override
    public String getName() { return name; }
    public String getDisplayName() { return displayName == null ? name : displayName; }
    public void setDisplayName(String name) { this.displayName = name; }
    public String getPlayerListName() { return getDisplayName(); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public void setPlayedBefore(boolean played) { this.playedBefore = played; }
    @Override
    public Player getPlayer() { return online ? this : null; }
    public String getLocale() { return "en_us"; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneak) { this.sneaking = sneak; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean value) { this.flying = value; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean flight) { this.allowFlight = flight; }
    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float value) { this.walkSpeed = value; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int value) { this.foodLevel = value; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float value) { this.saturation = value; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public void updateInventory() { }

    @Override
    public boolean isOp() { return op; }
    @Override
    public void setOp(boolean value) { this.op = value; }

    /** Sets a permission as a permissions plug-in would (the host's perm line). */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node.toLowerCase(Locale.ROOT));
        else permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return permissions.containsKey(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        Boolean set = permissions.get(node);
        if (set != null) return set;
        for (Map.Entry<String, Boolean> e : permissions.entrySet()) {
            Object child = Bukkit.getServer().children(e.getKey()).get(node);
            if (child != null && e.getValue()) return Boolean.parseBoolean(String.valueOf(child));
        }
        return Bukkit.getServer().defaultPermission(node, op);
    }

    @Override
    public void sendMessage(String message) {
        Out.to(name, "chat", message);
    }

    @Override
    public Spigot spigot() { return spigot; }

    public void sendTitle(String title, String subtitle) {
        sendTitle(title, subtitle, 10, 70, 20);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Out.to(name, "title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    public void resetTitle() { }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        Out.print(name + "> sound: " + sound.name());
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        Out.print(name + "> sound: " + sound);
    }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    /** Says a chat line; a line starting with '/' is a command, as when typed in the chat box. */
    public void chat(String message) {
        if (!message.startsWith("/")) {
            Bukkit.getOnlinePlayers().forEach(p -> Out.to(p.getName(), "chat", "<" + getDisplayName() + "> " + message));
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, message);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) Bukkit.getServer().dispatchCommand(this, event.getMessage().substring(1));
    }

    @Override
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Fires PlayerTeleportEvent first; a cancelled teleport does not happen. */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (!online) return super.teleport(to);
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled() && super.teleport(event.getTo());
    }

    public void kickPlayer(String message) {
        Out.to(name, "kicked", message);
    }

    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }

    /** The Spigot part of a player: chat components and the action bar. */
    public static class Spigot extends CommandSender.Spigot {
        private final Player player;

        public Spigot(Player player) {
            super(player);
            this.player = player;
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) Out.to(player.getName(), "actionbar", text);
            else player.sendMessage(text);
        }
    }
}
