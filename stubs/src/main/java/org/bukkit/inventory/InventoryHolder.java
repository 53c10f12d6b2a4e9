// Stand-in for org.bukkit.inventory.InventoryHolder (not the real Bukkit API): what owns an inventory, such as a menu or a player.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
