// Stand-in for MythicMobs: a mob type, known by its internal name.
package io.lumine.mythic.api.mobs;

public record MythicMob(String getInternalName) {
}
