// Stand-in for org.bukkit.event.EventPriority (not the real Bukkit API): the order handlers run in, lowest first.
package org.bukkit.event;

public enum EventPriority {
    LOW, NORMAL, HIGH, MONITOR
}
