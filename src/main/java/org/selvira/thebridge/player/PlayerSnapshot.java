/*
 * Captures a player's position, game mode, inventory, potion effects, health, hunger, experience
 * and flight into final fields, writes them to a YAML file and reads them back, and puts them back
 * on the player. capture copies the items in and restore copies them out again, so one snapshot
 * can be restored more than once without its items being shared with the player. loadFrom turns
 * any failure into null instead of a partial snapshot, and restore sets the values in the order
 * that flight and health need.
 */
package org.selvira.thebridge.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.selvira.thebridge.arena.Point;
import org.selvira.thebridge.utils.LocationUtil;

/**
 * Everything about a player that joining and a match change, taken before the change so it can be
 * given back afterwards, also from a file after a crash.
 */
public final class PlayerSnapshot {

    private final Point location;
    private final GameMode gameMode;
    /**
     * Storage slots as the inventory gives them; a snapshot read from a file always has 36 here
     * and 4 in armor, whatever the live inventory size was.
     */
    private final ItemStack[] storage;
    private final ItemStack[] armor;
    /**
     * May be null, and restore then clears the off-hand.
     */
    private final ItemStack offHand;
    private final List<PotionEffect> effects;
    private final double health;
    private final int foodLevel;
    private final float saturation;
    private final int level;
    private final float exp;
    private final boolean allowFlight;
    private final boolean flying;

    private PlayerSnapshot(Point location, GameMode gameMode, ItemStack[] storage, ItemStack[] armor,
                           ItemStack offHand, List<PotionEffect> effects, double health, int foodLevel,
                           float saturation, int level, float exp, boolean allowFlight, boolean flying) {
        this.location = location;
        this.gameMode = gameMode;
        this.storage = storage;
        this.armor = armor;
        this.offHand = offHand;
        this.effects = effects;
        this.health = health;
        this.foodLevel = foodLevel;
        this.saturation = saturation;
        this.level = level;
        this.exp = exp;
        this.allowFlight = allowFlight;
        this.flying = flying;
    }

    /** Takes the player's current state; the items are copied, so later changes do not reach it. */
    public static PlayerSnapshot capture(Player player) {
        PlayerInventory inventory = player.getInventory();
        // The off-hand item is wrapped in a one-slot array so that copy, which passes null slots
        // through, clones it too.
        return new PlayerSnapshot(LocationUtil.toPoint(player.getLocation()), player.getGameMode(),
                copy(inventory.getStorageContents()), copy(inventory.getArmorContents()),
                copy(new ItemStack[] {inventory.getItemInOffHand()})[0],
                new ArrayList<>(player.getActivePotionEffects()), player.getHealth(), player.getFoodLevel(),
                player.getSaturation(), player.getLevel(), player.getExp(), player.getAllowFlight(),
                player.isFlying());
    }

    /** Writes the snapshot as YAML. */
    public void saveTo(File file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("location.world", location.world());
        yaml.set("location.x", location.x());
        yaml.set("location.y", location.y());
        yaml.set("location.z", location.z());
        yaml.set("location.yaw", (double) location.yaw());
        yaml.set("location.pitch", (double) location.pitch());
        // The game mode is stored by enum name; GameMode.valueOf in loadFrom fails on a missing or
        // unknown name, and the whole snapshot then reads as null.
        yaml.set("game-mode", gameMode.name());
        // The lists keep empty slots as null entries, so each item stays at its slot index when
        // items reads it back.
        yaml.set("inventory.storage", Arrays.asList(storage));
        yaml.set("inventory.armor", Arrays.asList(armor));
        yaml.set("inventory.off-hand", offHand);
        yaml.set("effects", effects);
        yaml.set("health", health);
        yaml.set("food", foodLevel);
        yaml.set("saturation", (double) saturation);
        yaml.set("level", level);
        yaml.set("exp", (double) exp);
        yaml.set("allow-flight", allowFlight);
        yaml.set("flying", flying);
        // save creates the snapshots folder when it is missing.
        yaml.save(file);
    }

    /** Reads a snapshot written by {@link #saveTo(File)}; null for a missing or unreadable file. */
    public static PlayerSnapshot loadFrom(File file) {
        if (!file.exists()) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            Point location = new Point(yaml.getString("location.world"), yaml.getDouble("location.x"),
                    yaml.getDouble("location.y"), yaml.getDouble("location.z"),
                    (float) yaml.getDouble("location.yaw"), (float) yaml.getDouble("location.pitch"));
            List<PotionEffect> effects = new ArrayList<>();
            // Entries that do not come back as a PotionEffect are skipped rather than failing the
            // load.
            for (Object effect : yaml.getList("effects", new ArrayList<>())) {
                if (effect instanceof PotionEffect potionEffect) {
                    effects.add(potionEffect);
                }
            }
            Object offHand = yaml.get("inventory.off-hand");
            // Missing keys fall back to defaults: health and food to 20, saturation, level and exp
            // to 0, and both flight flags to false.
            return new PlayerSnapshot(location, GameMode.valueOf(yaml.getString("game-mode")),
                    items(yaml.getList("inventory.storage"), 36), items(yaml.getList("inventory.armor"), 4),
                    offHand instanceof ItemStack item ? item : null, effects,
                    yaml.getDouble("health", 20), yaml.getInt("food", 20),
                    (float) yaml.getDouble("saturation"), yaml.getInt("level"), (float) yaml.getDouble("exp"),
                    yaml.getBoolean("allow-flight"), yaml.getBoolean("flying"));
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            // A broken file, a missing game mode or a bad value all count as unreadable.
            return null;
        }
    }

    /** Gives the player back everything in the snapshot. */
    public void restore(Player player) {
        player.setGameMode(gameMode);
        PlayerInventory inventory = player.getInventory();
        inventory.setStorageContents(copy(storage));
        inventory.setArmorContents(copy(armor));
        inventory.setItemInOffHand(offHand == null ? null : offHand.clone());
        // Every current effect is removed first, so an effect gained during the match does not
        // outlast the restore.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        for (PotionEffect effect : effects) {
            player.addPotionEffect(effect);
        }
        // Capped at the current maximum, since setHealth rejects a value above it: a saved 20 with
        // a maximum now of 10 restores 10.
        player.setHealth(Math.min(health, player.getMaxHealth()));
        player.setFoodLevel(foodLevel);
        player.setSaturation(saturation);
        player.setLevel(level);
        player.setExp(exp);
        Location target = LocationUtil.toLocation(location);
        // When toLocation gives null the player stays where they are; every other value is still
        // restored.
        if (target != null) {
            player.teleport(target);
        }
        // Flying needs allow-flight first, and comes after the teleport, which may end a flight.
        player.setAllowFlight(allowFlight);
        player.setFlying(flying);
        // Resends the inventory so the client shows the restored items.
        player.updateInventory();
    }

    /**
     * Returns a new array of the same length with each item cloned and empty slots left null.
     */
    private static ItemStack[] copy(ItemStack[] items) {
        ItemStack[] result = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = items[i] == null ? null : items[i].clone();
        }
        return result;
    }

    /** The list read back as an array of {@code size} slots; empty slots come back as null. */
    private static ItemStack[] items(List<?> list, int size) {
        ItemStack[] result = new ItemStack[size];
        // Only the first size entries are read, and a null list gives all-empty slots: three
        // entries with size 36 fill slots 0 to 2 and leave 33 null.
        for (int i = 0; list != null && i < Math.min(size, list.size()); i++) {
            if (list.get(i) instanceof ItemStack item) {
                result[i] = item;
            }
        }
        return result;
    }
}
