// Stand-in for the Bukkit API (Minecraft server): a player profile; filling it in needs the game's profile service,
// which this server cannot reach, so update() fails.
package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlayerTextures getTextures() { return textures; }

    /** Looks the profile up at the profile service: not reachable here. */
    public CompletableFuture<PlayerProfile> update() {
        Bukkit.getLogger().warning("Profile lookup for " + name + ": the profile service is not reachable from this server");
        return CompletableFuture.failedFuture(new java.io.IOException("profile service not reachable"));
    }
}
