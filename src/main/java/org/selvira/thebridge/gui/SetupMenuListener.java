package org.selvira.thebridge.gui;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.selvira.thebridge.TheBridge;

/**
 * Keeps the items of a {@link SetupMenu} in place and hands clicks on its slots to the menu.
 */
public class SetupMenuListener implements Listener {

    private final TheBridge plugin;

    public SetupMenuListener(TheBridge plugin) {
        this.plugin = plugin;
    }

    /** Every click in a view whose top is a setup menu is cancelled, also in the player's own slots. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof SetupMenu menu)) {
            return;
        }
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= top.getSize() || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        ClickType click = event.getClick();
        // Bukkit forbids closing or opening inventories inside a click event, and a click may do
        // both, so the menu acts on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> menu.handleClick(player, slot, click));
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SetupMenu) {
            event.setCancelled(true);
        }
    }
}
