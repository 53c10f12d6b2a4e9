// Stand-in for org.bukkit.potion.PotionEffectType (not the real Bukkit API): the kinds of potion effect.
package org.bukkit.potion;

import java.util.Locale;

public enum PotionEffectType {
    SPEED, SLOWNESS, JUMP_BOOST, REGENERATION, RESISTANCE, FIRE_RESISTANCE, INVISIBILITY, NIGHT_VISION;

    public String getName() {
        return name();
    }

    /** The type of a name, ignoring case; null when unknown. */
    public static PotionEffectType getByName(String name) {
        try {
            return name == null ? null : valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
