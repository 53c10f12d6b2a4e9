// Stand-in for org.bukkit.event.Event (not the real Bukkit API): something that happened, handed to listeners.
package org.bukkit.event;

public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
