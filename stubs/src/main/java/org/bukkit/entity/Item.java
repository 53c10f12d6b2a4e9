// Stand-in for org.bukkit.entity.Item (not the real Bukkit API): a dropped item lying in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Item extends Entity {

    public Item(Location location) {
        super(UUID.randomUUID(), location);
    }
}
