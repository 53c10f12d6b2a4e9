// Stand-in for org.bukkit.event.inventory.ClickType (not the real Bukkit API): how a slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE
}
