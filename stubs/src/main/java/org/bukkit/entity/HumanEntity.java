// Stand-in for org.bukkit.entity.HumanEntity (not the real Bukkit API): the kind of entity that clicks in inventories.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class HumanEntity extends Entity {

    protected HumanEntity(UUID uuid, Location location) {
        super(uuid, location);
    }
}
