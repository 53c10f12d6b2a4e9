/*
 * Identifies a block by world name and coordinates, with equals and hashCode over all four fields,
 * so equal positions collide in hash sets and maps.
 */
package org.selvira.thebridge.reset;

import java.util.Objects;

/**
 * The position of one block: a world name and block coordinates.
 */
public final class BlockKey {

    private final String world;
    private final int x;
    private final int y;
    private final int z;

    public BlockKey(String world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String world() {
        return world;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The class is final, so comparing classes accepts exactly other BlockKeys.
        if (other != null && getClass() == other.getClass()) {
            BlockKey that = (BlockKey) other;
            // Objects.equals lets two keys with a null world compare equal.
            return x == that.x && y == that.y && z == that.z && Objects.equals(world, that.world);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }
}
