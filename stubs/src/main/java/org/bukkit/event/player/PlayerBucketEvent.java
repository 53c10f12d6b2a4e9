// Stand-in for org.bukkit.event.player.PlayerBucketEvent (not the real Bukkit API): a player uses a bucket on a block face.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Keeps only the clicked block and face, without Bukkit's bucket type and resulting item stack.
 */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;
    private final BlockFace blockFace;
    private boolean cancelled;

    protected PlayerBucketEvent(Player player, Block blockClicked, BlockFace blockFace) {
        super(player);
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
