// Stand-in for org.bukkit.block.BlockState (not the real Bukkit API): a block's data as it was when the snapshot was taken.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public class BlockState {

    private final BlockData data;

    public BlockState(BlockData data) {
        this.data = data;
    }

    public BlockData getBlockData() {
        return data;
    }
}
