/*
 * Turns the equipment section of the config into a kit and applies it to players. load must run
 * first: it parses and validates the item list and armor toggles into fields, which otherwise stay
 * empty and false. giveRoundEquipment wipes the player through resetPlayer, switches to survival,
 * places each item with its {team} placeholder resolved to the team name, and optionally adds
 * unbreakable leather armor dyed red or blue. prepareForLobby only wipes and switches to
 * adventure.
 */
package org.selvira.thebridge.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.selvira.thebridge.match.MatchTeam;

public class EquipmentGiver {

    private final JavaPlugin plugin;
    private final List<ItemSpec> items = new ArrayList<>();
    private boolean giveArmor;
    private boolean dyeArmor;

    /**
     * One parsed config entry; material keeps the raw text, {team} included, so it can be resolved
     * per team.
     */
    private static final class ItemSpec {
        private final String material;
        private final int amount;
        private final int slot;
        private final boolean unbreakable;

        private ItemSpec(String material, int amount, int slot, boolean unbreakable) {
            this.material = material;
            this.amount = amount;
            this.slot = slot;
            this.unbreakable = unbreakable;
        }

        private String material() {
            return material;
        }

        private int amount() {
            return amount;
        }

        private int slot() {
            return slot;
        }

        private boolean unbreakable() {
            return unbreakable;
        }
    }

    public EquipmentGiver(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first lets repeated calls replace rather than append to the item list.
        items.clear();

        giveArmor = plugin.getConfig().getBoolean("equipment.armor.enabled", true);
        dyeArmor = plugin.getConfig().getBoolean("equipment.armor.dye-by-team", true);

        for (Map<?, ?> entry : plugin.getConfig().getMapList("equipment.items")) {
            Object materialValue = entry.get("material");

            if (materialValue == null) {
                plugin.getLogger().warning("config.yml: an equipment item has no 'material'. Ignored.");
                continue;
            }

            String material = materialValue.toString();
            // Validate with RED substituted for the {team} placeholder.
            Material test = Material.matchMaterial(material.replace("{team}", "RED"));

            // Names that do not resolve, are not items, or are any air type are dropped with a
            // warning.
            if (test == null || !test.isItem() || test == Material.AIR || test == Material.CAVE_AIR || test == Material.VOID_AIR) {
                plugin.getLogger().warning("config.yml: equipment item '" + material + "' is not a valid item. Ignored.");
                continue;
            }

            // amount defaults to 1 and slot to -1; unbreakable is true only when the value's text
            // is "true" in any case, so a missing key reads as "null" and gives false.
            items.add(new ItemSpec(
                    material,
                    readInt(entry.get("amount"), 1),
                    readInt(entry.get("slot"), -1),
                    Boolean.parseBoolean(String.valueOf(entry.get("unbreakable")))
            ));
        }
    }

    /**
     * Only numeric YAML values count; a quoted string such as "5" falls back.
     */
    private int readInt(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        return fallback;
    }

    public void prepareForLobby(Player player) {
        resetPlayer(player);
        player.setGameMode(GameMode.ADVENTURE);
    }

    public void giveRoundEquipment(Player player, MatchTeam team) {
        resetPlayer(player);
        player.setGameMode(GameMode.SURVIVAL);

        PlayerInventory inventory = player.getInventory();

        for (ItemSpec spec : items) {
            // With material "{team}_WOOL" and team BLUE this resolves BLUE_WOOL; a name that fails
            // for this team is skipped.
            Material material = Material.matchMaterial(spec.material().replace("{team}", team.name()));
            if (material == null) {
                continue;
            }

            // Amount is clamped to 1..max stack size: 100 of a 64-stack item gives 64, and 0 or
            // negative gives 1.
            ItemStack stack = new ItemStack(
                    material,
                    Math.max(1, Math.min(spec.amount(), material.getMaxStackSize()))
            );

            if (spec.unbreakable()) {
                ItemMeta meta = stack.getItemMeta();
                if (meta != null) {
                    meta.setUnbreakable(true);
                    stack.setItemMeta(meta);
                }
            }

            // Slots 0-35 are the hotbar and main inventory and overwrite whatever is there; -1 or
            // any other value goes through addItem to free space.
            if (spec.slot() >= 0 && spec.slot() < 36) {
                inventory.setItem(spec.slot(), stack);
            } else {
                inventory.addItem(stack);
            }
        }

        if (giveArmor) {
            inventory.setHelmet(armorPiece(Material.LEATHER_HELMET, team));
            inventory.setChestplate(armorPiece(Material.LEATHER_CHESTPLATE, team));
            inventory.setLeggings(armorPiece(Material.LEATHER_LEGGINGS, team));
            inventory.setBoots(armorPiece(Material.LEATHER_BOOTS, team));
        }

        player.updateInventory();
    }

    private ItemStack armorPiece(Material material, MatchTeam team) {
        ItemStack piece = new ItemStack(material);
        ItemMeta meta = piece.getItemMeta();

        if (meta == null) {
            return piece;
        }

        // Armor is always unbreakable; dye applies only when enabled and the meta is leather
        // armor.
        meta.setUnbreakable(true);

        if (dyeArmor && meta instanceof LeatherArmorMeta) {
            ((LeatherArmorMeta) meta).setColor(team == MatchTeam.RED ? Color.RED : Color.BLUE);
        }

        piece.setItemMeta(meta);
        return piece;
    }

    /**
     * Leaves the player in a blank state so neither lobby nor round inherits items, effects,
     * flight, damage or experience from before.
     */
    private void resetPlayer(Player player) {
        PlayerInventory inventory = player.getInventory();

        inventory.clear();
        inventory.setArmorContents(new ItemStack[4]);
        inventory.setItemInOffHand(null);

        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }

        player.setAllowFlight(false);
        player.setFlying(false);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20F);
        player.setLevel(0);
        player.setExp(0F);
        player.setFireTicks(0);
        player.setFallDistance(0F);
    }
}
