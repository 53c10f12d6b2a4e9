// Stand-in for org.bukkit.block.Block (not the real Bukkit API): one position in a world, read and written through the world.
package org.bukkit.block;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    /** There is no physics in the stand-in, so applyPhysics changes nothing. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        setBlockData(data);
    }

    public void setType(Material type) {
        setBlockData(Bukkit.createBlockData(type));
    }

    public Block getRelative(BlockFace face) {
        return new Block(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** A snapshot of the block as it is now. */
    public BlockState getState() {
        return new BlockState(getBlockData());
    }
}
