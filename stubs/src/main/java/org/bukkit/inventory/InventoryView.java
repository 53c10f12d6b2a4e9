// Stand-in for org.bukkit.inventory.InventoryView (not the real Bukkit API): an open inventory above the player's own, numbered by raw slot.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    /** Raw slots count the top first, then the player's 27 main slots and 9 hotbar slots. */
    public int countSlots() {
        return top.getSize() + 36;
    }

    /** The inventory a raw slot is in, or null outside the view. */
    public Inventory getInventory(int rawSlot) {
        return rawSlot < 0 || rawSlot >= countSlots() ? null : rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot number inside the inventory that holds the raw slot. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }
}
