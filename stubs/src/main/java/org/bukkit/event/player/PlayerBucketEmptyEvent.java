// Stand-in for org.bukkit.event.player.PlayerBucketEmptyEvent (not the real Bukkit API): a player pours a bucket out.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {

    public PlayerBucketEmptyEvent(Player player, Block blockClicked, BlockFace blockFace) {
        super(player, blockClicked, blockFace);
    }
}
