// Stand-in for org.bukkit.Material (not the real Bukkit API): the blocks and items the plug-in, its config and the world use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    // Kinds: b block and item, B block only, 1 block and item stacking to 1, i item, t tool or armour (1), s item stacking to 16.
    AIR("b"), CAVE_AIR("B"), VOID_AIR("B"),
    STONE("b"), GRASS_BLOCK("b"), DIRT("b"), COBBLESTONE("b"), BEDROCK("b"),
    OAK_PLANKS("b"), OAK_STAIRS("b"), GLASS("b"), SANDSTONE("b"),
    RED_TERRACOTTA("b"), BLUE_TERRACOTTA("b"), WHITE_TERRACOTTA("b"),
    RED_WOOL("b"), BLUE_WOOL("b"), LIME_WOOL("b"), RED_CONCRETE("b"), BLUE_CONCRETE("b"),
    GRAY_STAINED_GLASS_PANE("b"), BARRIER("b"), RED_BED("1"), BLUE_BED("1"),
    IRON_SWORD("t"), WOODEN_AXE("t"), STONE_AXE("t"), DIAMOND_PICKAXE("t"), BOW("t"),
    LEATHER_HELMET("t"), LEATHER_CHESTPLATE("t"), LEATHER_LEGGINGS("t"), LEATHER_BOOTS("t"),
    ARROW("i"), GOLDEN_APPLE("i"), DIAMOND("i"), GOLD_INGOT("i"), PAPER("i"), COMPASS("i"),
    CLOCK("i"), ARMOR_STAND("s");

    private final String kind;

    Material(String kind) {
        this.kind = kind;
    }

    /** Whether this can stand in the world as a block. */
    public boolean isBlock() {
        return "bB1".contains(kind);
    }

    /** Whether this can be held as an item. */
    public boolean isItem() {
        return !kind.equals("B");
    }

    /** 1 for tools, armour and beds, 16 where the game stacks to 16, 64 otherwise. */
    public int getMaxStackSize() {
        return switch (kind) {
            case "1", "t" -> 1;
            case "s" -> 16;
            default -> 64;
        };
    }

    /** The material of a name, ignoring case and a "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        key = key.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
