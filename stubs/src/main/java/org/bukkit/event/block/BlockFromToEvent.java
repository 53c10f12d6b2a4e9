// Stand-in for org.bukkit.event.block.BlockFromToEvent (not the real Bukkit API): a liquid flows from one block to another.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFromToEvent extends BlockEvent {

    private final Block to;

    public BlockFromToEvent(Block from, Block to) {
        super(from);
        this.to = to;
    }

    public Block getToBlock() {
        return to;
    }
}
