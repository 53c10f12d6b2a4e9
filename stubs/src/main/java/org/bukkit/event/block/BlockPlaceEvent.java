// Stand-in for org.bukkit.event.block.BlockPlaceEvent (not the real Bukkit API): a player places a block; it is already in the world while this runs.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {

    private final BlockState replacedState;
    private final Player player;

    public BlockPlaceEvent(Block placed, BlockState replacedState, Player player) {
        super(placed);
        this.replacedState = replacedState;
        this.player = player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    /** The block as it was before the placement. */
    public BlockState getBlockReplacedState() {
        return replacedState;
    }

    public Player getPlayer() {
        return player;
    }
}
