// Stand-in for org.bukkit.GameMode (not the real Bukkit API): the four game modes.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
