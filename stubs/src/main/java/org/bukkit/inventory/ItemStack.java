// Stand-in for org.bukkit.inventory.ItemStack (not the real Bukkit API): a material, an amount and item meta, saved to YAML as in Bukkit.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class ItemStack implements ConfigurationSerializable, Cloneable {

    private final Material type;
    private int amount;
    /** Null until meta is set. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta to change and set back; null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta != null ? meta.clone() : newMeta(type);
    }

    private static ItemMeta newMeta(Material type) {
        return type.name().startsWith("LEATHER_") ? new LeatherArmorMeta() : new ItemMeta();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.serialize().isEmpty();
    }

    public boolean setItemMeta(ItemMeta newMeta) {
        // Any meta is kept and true is always returned, even for air; Bukkit returns false and
        // stores nothing when the meta does not suit the material.
        meta = newMeta == null ? null : newMeta.clone();
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && metaValues().equals(other.metaValues());
    }

    private Map<String, Object> metaValues() {
        return meta == null ? Map.of() : meta.serialize();
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        // No data-version key is written and meta is nested as a plain map; Bukkit also writes a
        // "v" data version and stores meta as a serializable ItemMeta object.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", type.name());
        if (amount != 1) {
            values.put("amount", amount);
        }
        if (hasItemMeta()) {
            values.put("meta", meta.serialize());
        }
        return values;
    }

    /** Reads what serialize wrote. */
    public static ItemStack deserialize(Map<String, Object> values) {
        Material type = Material.matchMaterial(String.valueOf(values.get("type")));
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type " + values.get("type"));
        }
        ItemStack stack = new ItemStack(type, values.get("amount") instanceof Number n ? n.intValue() : 1);
        if (values.get("meta") instanceof Map<?, ?> metaValues && type != Material.AIR) {
            stack.meta = newMeta(type);
            stack.meta.deserialize(metaValues);
        }
        return stack;
    }
}
