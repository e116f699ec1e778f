// Stand-in server (Minecraft server): the item metas of kinds with their own (leather armour, fireworks).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

final class ItemMetas {
    private ItemMetas() {
    }

    /** Dyed leather armour. */
    static final class Leather extends Meta implements LeatherArmorMeta {
        private Color color;

        @Override public void setColor(Color color) { this.color = color; }
    }

    /** A filled map, naming its map. */
    static final class FilledMap extends Meta implements org.bukkit.inventory.meta.MapMeta {
        private org.bukkit.map.MapView map;

        @Override public org.bukkit.map.MapView getMapView() { return map; }
        @Override public void setMapView(org.bukkit.map.MapView map) { this.map = map; }
    }

    /** A firework rocket. */
    static final class Firework extends Meta implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override public void addEffect(FireworkEffect effect) { effects.add(effect); }
        @Override public void setPower(int power) { this.power = power; }

        @Override
        public Firework clone() {
            Firework copy = (Firework) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }
    }
}
