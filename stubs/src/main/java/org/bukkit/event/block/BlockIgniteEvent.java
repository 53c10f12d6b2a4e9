// Stand-in for org.bukkit.event.block.BlockIgniteEvent (not the real Bukkit API): a block catches fire.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockIgniteEvent extends BlockEvent {

    public BlockIgniteEvent(Block block) {
        super(block);
    }
}
