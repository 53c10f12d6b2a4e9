// Stand-in for org.bukkit.potion.PotionEffect (not the real Bukkit API): an effect type with duration and amplifier, saved to YAML as in Bukkit.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class PotionEffect implements ConfigurationSerializable {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /** Duration in ticks; amplifier 0 is level I. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("effect", type.getName());
        values.put("duration", duration);
        values.put("amplifier", amplifier);
        return values;
    }

    /** Reads what serialize wrote. */
    public static PotionEffect deserialize(Map<String, Object> values) {
        PotionEffectType type = PotionEffectType.getByName(String.valueOf(values.get("effect")));
        if (type == null) {
            throw new IllegalArgumentException("Unknown potion effect " + values.get("effect"));
        }
        return new PotionEffect(type, ((Number) values.get("duration")).intValue(),
                ((Number) values.get("amplifier")).intValue());
    }

    @Override
    public String toString() {
        return type.getName() + ":" + duration + "t-x" + amplifier;
    }
}
