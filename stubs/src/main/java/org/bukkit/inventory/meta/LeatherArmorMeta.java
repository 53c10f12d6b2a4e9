// Stand-in for org.bukkit.inventory.meta.LeatherArmorMeta (not the real Bukkit API): item meta of leather armour, with its dye colour.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.Color;

public class LeatherArmorMeta extends ItemMeta {

    /** The colour of undyed leather. */
    private static final Color DEFAULT = Color.fromRGB(0xA06540);

    private Color color;

    public Color getColor() {
        return color == null ? DEFAULT : color;
    }

    /** Null takes the dye off. */
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> values = super.serialize();
        if (color != null) {
            values.put("color", color.asRGB());
        }
        return values;
    }

    @Override
    public void deserialize(Map<?, ?> values) {
        super.deserialize(values);
        if (values.get("color") instanceof Number rgb) {
            color = Color.fromRGB(rgb.intValue());
        }
    }
}
