package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.config.Messages;
import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.content.Content;
import ai.resourcepack.addons.paintball.team.Paint;
import ai.resourcepack.addons.paintball.team.Skin;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.addons.paintball.text.Text;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Builds the player's loadout out of content items. */
public final class Loadout {
    private Loadout() {}

    /** Set on lobby hotbar items, telling us which one was clicked. */
    public static NamespacedKey LOBBY_KEY;

    /**
     * Must run before any lobby item is built or read. LOBBY_KEY is null until then, and lobbyItem
     * and lobbyAction both use it.
     */
    public static void init(Plugin plugin) { LOBBY_KEY = new NamespacedKey(plugin, "lobby"); }

    /** Cooldown group shared by every grenade. */
    public static final NamespacedKey GRENADE_COOLDOWN = new NamespacedKey("paintball", "grenade");

    /** No swing animation and no attack reach, so a left click does not swing the marker. */
    private static final String MARKER_HANDS =
        "minecraft:swing_animation={type:\"none\"},"
      + "minecraft:attack_range={min_reach:0f,max_reach:0f,min_creative_reach:0f,max_creative_reach:0f,hitbox_margin:0f}";

    /** A silent, endless consumable, so right click is a held use that fires the marker. */
    private static final String MARKER_TRIGGER =
        "minecraft:consumable={consume_seconds:3600f,animation:\"none\",sound:\"minecraft:intentionally_empty\",has_consume_particles:false},"
      + "minecraft:use_effects={can_sprint:true,speed_multiplier:1.0f,interact_vibrations:false}";

    /**
     * Static, so the warning is logged once for the whole plugin, not once per item.
     */
    private static boolean warnedComponents;

    /**
     * Rebuilds the item with extra data components appended to its own. If the server rejects the
     * component string, the item is returned unchanged and a warning is logged once.
     */
    static ItemStack withComponents(ItemStack item, String extra) {
        ItemMeta meta = item.getItemMeta();
        // The component string is a bracketed list such as "[a=1,b=2]". An item with no meta is
        // treated as having no components.
        String own = meta == null ? "[]" : meta.getAsComponentString();
        // Strips the outer brackets: "[a,b]" becomes "a,b", and "[]" becomes an empty string.
        String inner = own.length() >= 2 ? own.substring(1, own.length() - 1) : "";
        // For example, a stick with own "[a]" and extra "b" gives "minecraft:stick[a,b]". A comma
        // goes in only when both sides are non-empty.
        String spec = "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT)
                + "[" + (inner.isEmpty() ? extra : inner + "," + extra) + "]";
        try {
            ItemStack out = Bukkit.getItemFactory().createItemStack(spec);
            // The factory builds a fresh stack, so the original count is copied over.
            out.setAmount(item.getAmount());
            return out;
        } catch (IllegalArgumentException e) {
            // Components not accepted: hand back the item without them.
            if (!warnedComponents) {
                warnedComponents = true;
                Bukkit.getLogger().warning("[RPEPaintball] The server would not take the marker's components ("
                        + e.getMessage() + "). It still fires, but a left click swings instead of aiming.");
            }
            // The same instance that was passed in, not a copy.
            return item;
        }
    }

    /** A marker of either tier. Loadout items are recognised by their content id. */
    public static boolean isMarker(Content content, ItemStack stack) {
        String id = content.idOf(stack);
        // Any id starting with "marker_" counts, the aiming tier included.
        return id != null && id.startsWith("marker_");
    }

    /** The aiming tier of a marker. */
    public static boolean isAimed(Content content, ItemStack stack) {
        String id = content.idOf(stack);
        // For example, "marker_x_aim" is aimed and "marker_x" is not.
        return id != null && id.startsWith("marker_") && id.endsWith("_aim");
    }

    public static boolean isMine(Content content, ItemStack stack) {
        String id = content.idOf(stack);
        return id != null && id.startsWith("mine_");
    }

    public static boolean isGrenade(Content content, ItemStack stack) {
        String id = content.idOf(stack);
        return id != null && id.startsWith("grenade_");
    }

    /** A firing marker in the skin's idle model. */
    public static ItemStack marker(Content content, Skin skin) { return marker(content, skin, false); }
    public static ItemStack marker(Content content, Skin skin, boolean aimed) {
        return marker(content, skin, aimed, true);
    }
    /**
     * With {@code fires=false} the consumable trigger is left out, so the item cannot be used;
     * lobby items pass that.
     */
    static ItemStack marker(Content content, Skin skin, boolean aimed, boolean fires) {
        ItemStack item = content.item(aimed ? skin.aimedItem() : skin.item());
        ItemMeta meta = item.getItemMeta();
        // Capped before the components are appended, because withComponents reads this meta and
        // carries the cap into the rebuilt item.
        if (meta != null) { meta.setMaxStackSize(1); item.setItemMeta(meta); }
        // Lobby markers keep the no-swing hands but get no consumable, so a right click does
        // nothing.
        return withComponents(item, fires ? MARKER_HANDS + "," + MARKER_TRIGGER : MARKER_HANDS);
    }

    /** Team mask, worn on the head with a camera overlay. */
    static ItemStack mask(Content content, Paint paint) {
        ItemStack item = content.item("mask_" + paint.id());
        ItemMeta meta = item.getItemMeta();
        // Without meta the plain content item is returned, with no head slot or overlay.
        if (meta == null) return item;
        EquippableComponent worn = meta.getEquippable();
        worn.setSlot(EquipmentSlot.HEAD);
        worn.setCameraOverlay(new NamespacedKey("paintball", "misc/mask_overlay"));
        // Cannot be swapped off or dispensed.
        worn.setSwappable(false);
        worn.setDispensable(false);
        worn.setDamageOnHurt(false);
        // Putting the mask on makes no sound.
        worn.setEquipSound(Sound.INTENTIONALLY_EMPTY);
        meta.setEquippable(worn);
        item.setItemMeta(meta);
        return item;
    }

    /** Leather tinted to the paint's colour, so the same pieces serve every team. */
    static ItemStack armour(Material material, Paint paint) {
        ItemStack item = new ItemStack(material);
        // Any non-leather material is returned plain: untinted, breakable and with its tooltip.
        if (item.getItemMeta() instanceof LeatherArmorMeta meta) {
            meta.setColor(paint.bukkitColor());
            meta.setUnbreakable(true);
            meta.setHideTooltip(true);
            item.setItemMeta(meta);
        }
        return item;
    }

    static ItemStack grenade(Content content, Paint paint, int cooldownTicks) {
        ItemStack item = content.item("grenade_" + paint.id());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setMaxStackSize(1);
        // Cooldown in seconds, at least one tick, shared across all grenades.
        UseCooldownComponent cooldown = meta.getUseCooldown();
        // For example, 40 ticks gives 2.0 seconds. Zero or negative ticks give 0.05 seconds, one
        // tick at 20 ticks per second.
        cooldown.setCooldownSeconds(Math.max(0.05F, cooldownTicks / 20f));
        // Because the group is shared, throwing one grenade puts every grenade item on cooldown.
        cooldown.setCooldownGroup(GRENADE_COOLDOWN);
        meta.setUseCooldown(cooldown);
        item.setItemMeta(meta);
        return item;
    }

    static ItemStack mine(Content content, Paint paint, int left) {
        ItemStack item = content.item("mine_" + paint.id());
        // Clamped to 1..99, so zero or fewer mines still yields one item. Callers check minesLeft
        // first.
        item.setAmount(Math.max(1, Math.min(99, left)));
        return item;
    }

    static void equip(Content content, Settings s, Player p, GamePlayer gp, Skin skin) {
        PlayerInventory inv = p.getInventory();
        // Cleared first so nothing from the lobby or an earlier loadout survives.
        inv.clear();
        inv.setItem(0, marker(content, skin));
        inv.setItem(1, grenade(content, gp.paint, s.grenadeCooldownTicks));
        // Slot 2 stays empty at zero mines, since mine() would still hand out one.
        if (gp.minesLeft > 0) inv.setItem(2, mine(content, gp.paint, gp.minesLeft));
        inv.setHelmet(mask(content, gp.paint));
        inv.setChestplate(armour(Material.LEATHER_CHESTPLATE, gp.paint));
        inv.setLeggings(armour(Material.LEATHER_LEGGINGS, gp.paint));
        inv.setBoots(armour(Material.LEATHER_BOOTS, gp.paint));
        inv.setHeldItemSlot(0);
    }

    /** Lobby hotbar actions, stored on the items under {@link #LOBBY_KEY}. */
    public static final String LEAVE = "leave";

    public static final String SCOREBOARD = "scoreboard";

    public static final String PICK_RED = "pick_red";
    public static final String PICK_BLUE = "pick_blue";
    public static final String COLOUR = "colour";

    public static final String PRACTICE = "practice";

    public static final String PRACTICE_LEAVE = "practice_leave";

    static void lobby(Content content, Messages messages, Player p, Team pick, boolean teams, boolean colours, Paint colour, Skin skin, boolean practice) {
        PlayerInventory inv = p.getInventory();
        inv.clear();
        // Slot 0 is a non-firing marker; when colours can be picked it becomes the colour picker,
        // named after the current choice.
        if (colours) {
            ItemStack picker = marker(content, skin, false, false);
            ItemMeta meta = picker.getItemMeta();
            if (meta != null) {
                // With no colour chosen, a neutral grey and the "colour-any" text are used.
                String hex = colour == null ? "#E8EAED" : colour.color().asHexString();
                String name = colour == null ? messages.plain("colour-any") : messages.name(colour);
                // The display name is cleared so the item name set below is what shows.
                meta.setDisplayName(null);
                meta.setItemName(Text.legacy(
                        messages.component("item-colour", "colour", hex, "name", name)));
                meta.setLore(List.of(
                        Text.legacy(messages.component("item-colour-lore")),
                        "",
                        Text.legacy(messages.component("item-use"))));
                // The same string as COLOUR.
                meta.getPersistentDataContainer().set(LOBBY_KEY, PersistentDataType.STRING, "colour");
                picker.setItemMeta(meta);
            }
            inv.setItem(0, picker);
        } else {
            // Without colour picking, slot 0 is a non-firing EMBER marker with no lobby action, so
            // lobbyAction returns null for it.
            inv.setItem(0, marker(content, Skin.EMBER, false, false));
        }
        if (practice) {
            inv.setItem(1, lobbyItem(new ItemStack(Material.TARGET), PRACTICE, messages, "item-practice"));
        }
        // The chosen team glints.
        if (teams) {
            // Only the picked team glints. With no pick, neither does.
            inv.setItem(3, picked(lobbyItem(new ItemStack(Material.RED_CONCRETE), PICK_RED, messages, "item-team-red"), pick == Team.RED));
            inv.setItem(5, picked(lobbyItem(new ItemStack(Material.BLUE_CONCRETE), PICK_BLUE, messages, "item-team-blue"), pick == Team.BLUE));
        }
        inv.setItem(7, lobbyItem(new ItemStack(Material.GOLD_INGOT), SCOREBOARD, messages, "item-scoreboard"));
        inv.setItem(8, lobbyItem(new ItemStack(Material.BARRIER), LEAVE, messages, "item-leave"));
        inv.setHeldItemSlot(0);
    }

    /** The item that leaves a practice session. */
    static ItemStack practiceExit(Messages messages) {
        return lobbyItem(new ItemStack(Material.FEATHER), PRACTICE_LEAVE, messages, "item-practice-leave");
    }

    private static ItemStack lobbyItem(ItemStack item, String action, Messages messages, String key) {
        ItemMeta meta = item.getItemMeta();
        meta.setItemName(Text.legacy(messages.component(key)));
        meta.setLore(List.of(
                Text.legacy(messages.component(key + "-lore")),
                "",
                Text.legacy(messages.component("item-use"))));
        meta.getPersistentDataContainer().set(LOBBY_KEY, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack picked(ItemStack item, boolean on) {
        ItemMeta meta = item.getItemMeta();
        // False forces the glint off rather than falling back to the default.
        meta.setEnchantmentGlintOverride(on);
        item.setItemMeta(meta);
        return item;
    }

    /** The action on a lobby hotbar item, or null if the item isn't one. */
    public static String lobbyAction(ItemStack item) {
        // Null for items without meta or without the key, which includes all match loadout items.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(LOBBY_KEY, PersistentDataType.STRING);
    }
}
