package ai.resourcepack.addons.paintball.game;

/**
 * Appending keeps existing ordinals. Inserting or reordering constants shifts them.
 */
public enum Weapon {
    /** A paint marker. */
    MARKER,
    GRENADE,
    MINE
}
