package org.selvira.thebridge.arena;

/**
 * A box of whole blocks. Both corners are inclusive, so a box from 0 to 9 on x is ten blocks wide.
 */
public final class Region {

    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    /** The corners may be given in any order. */
    public Region(int x1, int y1, int z1, int x2, int y2, int z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }

    /** Whether the block the point lies in is inside the box. */
    public boolean contains(Point point) {
        return contains(point.blockX(), point.blockY(), point.blockZ());
    }

    /** Whether the block at these coordinates is inside the box. */
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * Whether an exact position, such as a player's feet, is inside the box. The box ends at the
     * far face of its last block, so x 9.9 is inside a box whose maxX is 9.
     */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX + 1 && y >= minY && y < maxY + 1 && z >= minZ && z < maxZ + 1;
    }

    /** Whether the two boxes share at least one block. */
    public boolean overlaps(Region other) {
        return minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }

    /** This box grown by {@code margin} blocks on every side; a margin of 0 gives the same box. */
    public Region expand(int margin) {
        return new Region(minX - margin, minY - margin, minZ - margin,
                maxX + margin, maxY + margin, maxZ + margin);
    }
}
