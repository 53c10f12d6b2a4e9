// Stand-in for org.bukkit.block.data.BlockData (not the real Bukkit API): a block state held as its text, e.g. "minecraft:oak_stairs[facing=north]".
package org.bukkit.block.data;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;

public final class BlockData {

    private static final Pattern SYNTAX = Pattern.compile(
            "(?:minecraft:)?([a-z0-9_]+)(\\[[a-z0-9_]+=[a-z0-9_]+(?:,[a-z0-9_]+=[a-z0-9_]+)*])?");

    private final Material material;
    private final String text;

    private BlockData(Material material, String text) {
        this.material = material;
        this.text = text;
    }

    /** Stand-in for Bukkit.createBlockData: IllegalArgumentException on bad syntax or a material that is no block. */
    public static BlockData parse(String data) {
        Matcher matcher = SYNTAX.matcher(data == null ? "" : data.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        Material material = Material.matchMaterial(matcher.group(1));
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Unknown block type in data: " + data);
        }
        String properties = matcher.group(2) == null ? "" : matcher.group(2);
        return new BlockData(material, "minecraft:" + material.name().toLowerCase(Locale.ROOT) + properties);
    }

    public Material getMaterial() {
        return material;
    }

    /** The text form, which Bukkit.createBlockData reads back. */
    public String getAsString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData data && data.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
