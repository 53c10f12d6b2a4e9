// Stand-in for org.bukkit.event.block.BlockBurnEvent (not the real Bukkit API): fire burns a block away.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBurnEvent extends BlockEvent {

    public BlockBurnEvent(Block block) {
        super(block);
    }
}
