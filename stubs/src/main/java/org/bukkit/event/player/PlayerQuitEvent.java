// Stand-in for org.bukkit.event.player.PlayerQuitEvent (not the real Bukkit API): a player disconnects; still online while this runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
