// Stand-in for org.bukkit.inventory.PlayerInventory (not the real Bukkit API): 36 storage slots, 4 armour slots and the off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {

    private static final int ARMOR = 36;
    private static final int OFF_HAND = 40;

    /** Slots 0-35 storage (0-8 the hotbar), 36-39 boots, leggings, chestplate, helmet, 40 the off hand. */
    public PlayerInventory(Player holder) {
        super(holder, 41, "Inventory");
    }

    @Override
    protected int addableSlots() {
        return ARMOR;
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(items, ARMOR);
    }

    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > ARMOR) {
            throw new IllegalArgumentException("At most 36 storage items, not " + contents.length);
        }
        for (int slot = 0; slot < ARMOR; slot++) {
            setItem(slot, slot < contents.length ? contents[slot] : null);
        }
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(items, ARMOR, OFF_HAND);
    }

    public void setArmorContents(ItemStack[] contents) {
        if (contents.length > 4) {
            throw new IllegalArgumentException("At most 4 armour items, not " + contents.length);
        }
        for (int i = 0; i < 4; i++) {
            setItem(ARMOR + i, i < contents.length ? contents[i] : null);
        }
    }

    public void setBoots(ItemStack item) {
        setItem(ARMOR, item);
    }

    public void setLeggings(ItemStack item) {
        setItem(ARMOR + 1, item);
    }

    public void setChestplate(ItemStack item) {
        setItem(ARMOR + 2, item);
    }

    public void setHelmet(ItemStack item) {
        setItem(ARMOR + 3, item);
    }

    /** An air stack when the off hand is empty, never null. */
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
