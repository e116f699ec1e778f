// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Fox extends Animals implements Sittable {
    private boolean sitting;

    public boolean isSitting() { return sitting; }
    public void setSitting(boolean sitting) { this.sitting = sitting; }
    private boolean sleeping;

    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }

    private Type type = Type.RED;

    public void setFoxType(Type value) { this.type = value; }

    public enum Type { RED, SNOW }
}
