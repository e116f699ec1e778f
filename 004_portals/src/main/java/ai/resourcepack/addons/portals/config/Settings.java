package ai.resourcepack.addons.portals.config;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The portal settings from config.yml, read once per (re)load.
 *
 * @param size           the default hole edge, in blocks
 * @param object         the ContentId of the ring shader object
 * @param lifetimeTicks  how long a pair lasts; 0 or less is forever
 * @param loopFirstTicks ticks from opening to the first loop sound
 * @param loopEveryTicks ticks between loop sounds
 * @param soundOpen      sound played on opening; blank is none
 * @param soundClose     sound played on closing; blank is none
 * @param soundLoop      sound repeated while open; blank is none
 * @param soundVolume    the volume of every portal sound
 * @param distance       how far ahead of the player the near end goes
 * @param pairsPerPlayer how many pairs a player may own at once
 */
public record Settings(double size, String object, int lifetimeTicks, int loopFirstTicks,
                       int loopEveryTicks, String soundOpen, String soundClose, String soundLoop,
                       float soundVolume, double distance, int pairsPerPlayer) {

    public static Settings read(FileConfiguration config) {
        return new Settings(
            config.getDouble("portal.size", 3),
            config.getString("portal.object", "portals:ring"),
            config.getInt("portal.lifetime-ticks", 0),
            config.getInt("sounds.loop-first-ticks", 40),
            config.getInt("sounds.loop-every-ticks", 80),
            config.getString("sounds.open", ""),
            config.getString("sounds.close", ""),
            config.getString("sounds.loop", ""),
            (float) config.getDouble("sounds.volume", 1),
            config.getDouble("place.distance", 3),
            config.getInt("place.pairs-per-player", 3));
    }
}
