// Stand-in for org.bukkit.entity.Arrow (not the real Bukkit API): an arrow, left in the world where it hit.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Arrow extends Projectile {

    public Arrow(Location location, ProjectileSource shooter) {
        super(location, shooter);
    }
}
