// Stand-in for org.bukkit.event.Cancellable (not the real Bukkit API): an event a listener can stop.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
