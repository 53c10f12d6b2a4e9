// Stand-in for org.bukkit.event.player.PlayerJoinEvent (not the real Bukkit API): a player has connected and is online.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
