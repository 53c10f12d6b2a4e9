// Stand-in for org.bukkit.OfflinePlayer (not the real Bukkit API): a player known by name and UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();
}
