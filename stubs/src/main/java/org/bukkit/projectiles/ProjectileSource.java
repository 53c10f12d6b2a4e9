// Stand-in for org.bukkit.projectiles.ProjectileSource (not the real Bukkit API): whatever can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
