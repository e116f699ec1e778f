// Stand-in for the Bukkit API (Minecraft server): the skin of a player profile.
package org.bukkit.profile;

import java.net.URL;

public class PlayerTextures {
    private URL skin;
    private SkinModel model = SkinModel.CLASSIC;

    public URL getSkin() { return skin; }
    public SkinModel getSkinModel() { return model; }

    public enum SkinModel { CLASSIC, SLIM }
}
