// Stand-in for org.bukkit.entity.Entity (not the real Bukkit API): something with a position in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {

    private final UUID uuid;
    /** The current position; players change it by moving and teleporting. */
    protected Location location;
    private float fallDistance;
    private int fireTicks;

    protected Entity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Takes the entity out of its world. */
    public void remove() {
        location.getWorld().removeEntity(this);
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }
}
