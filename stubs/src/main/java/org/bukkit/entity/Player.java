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
    public String getPlayerListName() { return listName != null ? listName : getDisplayName(); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public void setPlayedBefore(boolean played) { this.playedBefore = played; }
    @Override
    public Player getPlayer() { return online ? this : null; }
    /**
     * This stub always returns "en_us", whereas Bukkit gives the language the player's client has
     * chosen.
     */
    public String getLocale() { return "en_us"; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneak) { this.sneaking = sneak; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean value) { this.flying = value; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean flight) { this.allowFlight = flight; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int value) { this.foodLevel = value; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float value) { this.saturation = value; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }

    @Override
    public void setOp(boolean value) { this.op = value; }

    /** Sets a permission as a permissions plug-in would (the host's perm line). */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node.toLowerCase(Locale.ROOT));
        else permissions.put(node.toLowerCase(Locale.ROOT), value);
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

    /**
     * The three timing arguments are ignored here, while Bukkit uses them as the title's fade-in,
     * stay and fade-out in ticks.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Out.to(name, "title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    /**
     * This does nothing in the stub, unlike Bukkit, where it clears the title and subtitle the
     * player is shown.
     */
    public void resetTitle() { }

    /**
     * The location, volume and pitch are ignored here and only the sound's name is printed,
     * whereas Bukkit plays the sound at that spot with that volume and pitch.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        Out.print(name + "> sound: " + sound.name());
    }

    public void playSound(Location at, Sound sound, org.bukkit.SoundCategory category, float volume, float pitch) {
        playSound(at, sound, volume, pitch);
    }

    public void stopSound(String sound, org.bukkit.SoundCategory category) {
        Out.print(name + "> sound stopped: " + sound);
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        Out.print(name + "> sound: " + sound);
    }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    /** Says a chat line; a line starting with '/' is a command, as when typed in the chat box. */
    public void chat(String message) {
        // A plain line goes straight to every online player with no chat event fired first,
        // whereas in Bukkit the chat event lets plug-ins change or cancel the message.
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
        org.bukkit.World from = getWorld();
        if (event.isCancelled() || !super.teleport(event.getTo())) return false;
        if (getWorld() != from) Bukkit.getPluginManager().callEvent(new org.bukkit.event.player.PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** Fires PlayerGameModeChangeEvent first; a cancelled change does not happen. */
    @Override
    public void setGameMode(org.bukkit.GameMode mode) {
        if (online && mode != getGameMode()) {
            org.bukkit.event.player.PlayerGameModeChangeEvent event = new org.bukkit.event.player.PlayerGameModeChangeEvent(this, mode);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
        }
        super.setGameMode(mode);
    }

    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }
    /**
     * The plugin argument is ignored here, so one show undoes any hide, while Bukkit records which
     * plug-ins hid a player and keeps them hidden until each one has shown them again.
     */
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }

    private Entity spectatorTarget;
    private final java.util.Map<String, Integer> particles = new java.util.TreeMap<>();
    private final Set<UUID> shownEntities = new HashSet<>();
    private org.bukkit.profile.PlayerProfile profile;

    public Entity getSpectatorTarget() { return spectatorTarget; }

    /** A spectator watches through the target's eyes; others cannot. */
    public void setSpectatorTarget(Entity target) {
        if (target != null && getGameMode() != org.bukkit.GameMode.SPECTATOR) throw new IllegalStateException(name + " is not a spectator");
        if (target != null && target != spectatorTarget) Out.print(name + "> camera: through " + target.getName() + "'s eyes");
        spectatorTarget = target;
    }

    public void setPlayerTime(long time, boolean relative) {
        Out.print(name + "> time: " + time + (relative ? "" : " (fixed)"));
    }

    public void resetPlayerTime() { Out.print(name + "> time: the world's"); }
    public void setPlayerWeather(org.bukkit.WeatherType type) { Out.print(name + "> weather: " + type.name().toLowerCase(Locale.ROOT)); }
    public void resetPlayerWeather() { Out.print(name + "> weather: the world's"); }

    /** Shows this player alone another block at a spot; the world keeps its own. */
    public void sendBlockChange(Location at, org.bukkit.block.data.BlockData data) {
        Out.print(name + "> block: " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " looks like " + data.getAsString());
    }

    public void playSound(Location at, String sound, org.bukkit.SoundCategory category, float volume, float pitch) {
        playSound(at, sound, volume, pitch);
    }

    public void playSound(Entity from, String sound, org.bukkit.SoundCategory category, float volume, float pitch) {
        playSound(from.getLocation(), sound, volume, pitch);
    }

    /** Particles only this player sees: counted, and printed once a tick (see {@link #showParticles}). */
    public void spawnParticle(org.bukkit.Particle particle, Location at, int count, double dx, double dy, double dz, double speed) {
        spawnParticle(particle, at.getX(), at.getY(), at.getZ(), count, dx, dy, dz, speed, null);
    }

    /** Prints the particles shown to this player alone since the last call, one line per kind. */
    public void showParticles() {
        particles.forEach((kind, n) -> Out.print(name + "> particles: " + kind + " x" + n));
        particles.clear();
    }

    /** Lets this player see an entity that is hidden by default. */
    public void showEntity(Plugin plugin, Entity entity) { shownEntities.add(entity.getUniqueId()); }
    public void hideEntity(Plugin plugin, Entity entity) { shownEntities.remove(entity.getUniqueId()); }

    public boolean canSee(Entity entity) {
        return entity instanceof Player p ? canSee(p) : entity.isVisibleByDefault() || shownEntities.contains(entity.getUniqueId());
    }

    private org.bukkit.inventory.ItemStack inUse;
    private String listName, header, footer;
    private org.bukkit.scoreboard.Scoreboard scoreboard;

    /** Holds use on the item in hand (right click held), as the runner's "use" line says; an item with the
     *  consumable component is held in use until released or until another item is in hand. */
    public void setUsing(boolean using) {
        org.bukkit.inventory.ItemStack held = getInventory().getItemInMainHand();
        boolean usable = held.hasItemMeta() && held.getItemMeta() instanceof standin.Meta m && m.components().has("minecraft:consumable");
        inUse = using && usable ? held.clone() : null;
    }

    public boolean isHandRaised() { return getItemInUse() != null; }

    public org.bukkit.inventory.ItemStack getItemInUse() {
        if (inUse != null && !inUse.isSimilar(getInventory().getItemInMainHand())) inUse = null;
        return inUse;
    }

    /** The item (its cooldown group, or else its kind) is shown cooling down on the hotbar. */
    public void setCooldown(org.bukkit.inventory.ItemStack item, int ticks) {
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        Object group = meta != null && meta.getUseCooldown().getCooldownGroup() != null ? meta.getUseCooldown().getCooldownGroup()
                : item.getType().getKey();
        Out.print(name + "> cooldown: " + group + " " + ticks + " ticks");
    }

    public void setPlayerListName(String name) {
        String shown = name == null ? getName() : name;
        if (!shown.equals(getPlayerListName())) Out.print(this.name + "> tab name: " + Out.plain(shown));
        listName = name;
    }

    /** Printed when it changes. */
    public void setPlayerListHeaderFooter(String header, String footer) {
        if (java.util.Objects.equals(header, this.header) && java.util.Objects.equals(footer, this.footer)) return;
        this.header = header;
        this.footer = footer;
        Out.print(name + "> tab: " + Out.plain(header).replace("\n", " / ") + " | " + Out.plain(footer).replace("\n", " / "));
    }

    public void setScoreboard(org.bukkit.scoreboard.Scoreboard board) { this.scoreboard = board; }

    /** Particles only this player sees: counted like the others. */
    public <T> void spawnParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double dx, double dy, double dz,
            double speed, T data) {
        particles.merge(particle.name(), Math.max(1, count), Integer::sum);
        getWorld().spawnParticle(particle, new Location(getWorld(), x, y, z), count, dx, dy, dz, speed, data);
    }

    public org.bukkit.profile.PlayerProfile getPlayerProfile() {
        if (profile == null) profile = new org.bukkit.profile.PlayerProfile(uuid, name);
        return profile;
    }

    /** The Spigot part of a player: chat components and the action bar. */
    public static class Spigot extends CommandSender.Spigot {
        private final Player player;

        public Spigot(Player player) {
            super(player);
            this.player = player;
        }

        private String actionBar;

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            // The action bar stays up while it is resent, so only a change is printed.
            if (position != ChatMessageType.ACTION_BAR) player.sendMessage(text);
            else if (!text.equals(actionBar)) Out.to(player.getName(), "actionbar", actionBar = text);
        }
    }
}
