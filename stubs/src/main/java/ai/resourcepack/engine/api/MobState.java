// Stand-in for RP Engine: the states a mob definition maps to animations.
package ai.resourcepack.engine.api;

public enum MobState {
    IDLE, WALK, RUN, ATTACK, HURT, DEATH
}
