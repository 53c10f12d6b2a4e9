// Stand-in for org.bukkit.SoundCategory (not the real Bukkit API): the sound channels.
package org.bukkit;

public enum SoundCategory {
    MASTER
}
