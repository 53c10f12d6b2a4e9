// Stand-in for org.bukkit.event.block.BlockExplodeEvent (not the real Bukkit API): a block explodes; the blocks left in the list are destroyed.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public class BlockExplodeEvent extends BlockEvent {

    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    /** The blocks to destroy; remove one to spare it. */
    public List<Block> blockList() {
        return blocks;
    }
}
