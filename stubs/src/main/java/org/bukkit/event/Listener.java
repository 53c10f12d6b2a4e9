// Stand-in for org.bukkit.event.Listener (not the real Bukkit API): marks a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener {
}
