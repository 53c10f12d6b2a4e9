// Stand-in for org.bukkit.entity.Player (not the real Bukkit API): a connected player's state, and what it is sent printed with its name.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

import standin.StandInServer;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer, ProjectileSource, InventoryHolder {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView craftingView;
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private int level;
    private float exp;
    private boolean allowFlight;
    private boolean flying;

    /** A new player at the location, with the offline-mode UUID of its name. */
    public Player(String name, Location location) {
        super(Server.offlineUuid(name), location);
        this.name = name;
        this.craftingView = new InventoryView(new Inventory(this, 5, "Crafting"), inventory, this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.get().print(name, ChatColor.stripColor(message));
    }

    /** Ops hold every permission; others what plugin.yml's defaults give them. */
    @Override
    public boolean hasPermission(String permission) {
        return StandInServer.get().hasPermission(this, permission);
    }

    /** Runs a command as this player, without PlayerCommandPreprocessEvent. */
    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    /** Moves the player at once; an open inventory is closed. */
    public boolean teleport(Location target) {
        closeInventory();
        location = target.clone();
        setFallDistance(0);
        return true;
    }

    /** Stand-in: a walk to the location, as the server takes a move that no listener cancelled. */
    public void walkTo(Location target) {
        location = target.clone();
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /** As in the game: creative and spectator may fly (spectators do), survival and adventure may not. */
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (allowFlight && flying);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, inventory, this);
        return openView;
    }

    public void closeInventory() {
        openView = null;
    }

    /** The open view; the player's own crafting view when nothing else is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : craftingView;
    }

    /** Nothing to send in the stand-in. */
    public void updateInventory() {
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", not " + health);
        }
        this.health = health;
    }

    public double getMaxHealth() {
        return 20;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    /** Taking flight away also ends a flight. */
    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        flying &= allowFlight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = flying;
    }

    /** Prints "[name title] title / subtitle". */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        StandInServer.get().print(name + " title",
                ChatColor.stripColor(title == null ? "" : title) + " / " + ChatColor.stripColor(subtitle == null ? "" : subtitle));
    }

    /** Prints "[name sound] key". */
    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        StandInServer.get().print(name + " sound", sound);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Spigot's extra methods: chat components, printed as plain text. */
    public class Spigot {

        /** The action bar prints as "[name actionbar] text", other types as chat. */
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = ChatColor.stripColor(BaseComponent.toPlainText(components));
            StandInServer.get().print(type == ChatMessageType.ACTION_BAR ? name + " actionbar" : name, text);
        }
    }
}
