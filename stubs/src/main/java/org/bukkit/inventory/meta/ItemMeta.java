// Stand-in for org.bukkit.inventory.meta.ItemMeta (not the real Bukkit API): an item's display name, lore and unbreakable flag.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private boolean unbreakable;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The display name, or null when none is set. */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /** A copy of the lore lines, or null when none are set. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lines) {
        this.lore = lines == null ? null : new ArrayList<>(lines);
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    /** The values that are set, as saved inside an ItemStack. */
    public Map<String, Object> serialize() {
        Map<String, Object> values = new LinkedHashMap<>();
        if (hasDisplayName()) {
            values.put("display-name", displayName);
        }
        if (hasLore()) {
            values.put("lore", new ArrayList<>(lore));
        }
        if (unbreakable) {
            values.put("Unbreakable", true);
        }
        return values;
    }

    /** Stand-in: reads back what serialize wrote. */
    public void deserialize(Map<?, ?> values) {
        if (values.get("display-name") != null) {
            displayName = values.get("display-name").toString();
        }
        if (values.get("lore") instanceof List<?> lines) {
            lore = new ArrayList<>();
            lines.forEach(line -> lore.add(String.valueOf(line)));
        }
        unbreakable = Boolean.TRUE.equals(values.get("Unbreakable"));
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }
}
