// Stand-in for org.bukkit.inventory.Inventory (not the real Bukkit API): numbered item slots with a holder and a title.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {

    private final InventoryHolder holder;
    private final String title;
    /** Empty slots are null. */
    protected final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Stand-in: the title a view of this inventory shows. */
    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    /** The item in the slot (the stored stack itself), or null when empty. */
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** Stores a copy of the item; null or air empties the slot. */
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    /** The slots addItem may fill. */
    protected int addableSlots() {
        return items.length;
    }

    /** Adds to similar stacks first, then to empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            int left = stack.getAmount();
            int max = stack.getType().getMaxStackSize();
            for (int slot = 0; slot < addableSlots() && left > 0; slot++) {
                ItemStack there = items[slot];
                if (there != null && there.isSimilar(stack) && there.getAmount() < max) {
                    int moved = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < addableSlots() && left > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack put = stack.clone();
                    put.setAmount(Math.min(left, max));
                    items[slot] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
