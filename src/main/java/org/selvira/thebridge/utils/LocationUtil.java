package org.selvira.thebridge.utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.selvira.thebridge.arena.Point;

/**
 * Converts between Bukkit locations and stored {@link Point}s.
 */
public final class LocationUtil {

    private LocationUtil() {}

    /** The exact position, facing and world name of a location. */
    public static Point toPoint(Location location) {
        return new Point(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /** The location of a point, or null for a null point or a world that is not loaded. */
    public static Location toLocation(Point point) {
        if (point == null) {
            return null;
        }
        World world = Bukkit.getWorld(point.world());
        if (world == null) {
            return null;
        }
        return new Location(world, point.x(), point.y(), point.z(), point.yaw(), point.pitch());
    }
}
