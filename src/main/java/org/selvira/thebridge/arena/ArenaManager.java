package org.selvira.thebridge.arena;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.selvira.thebridge.TheBridge;
import org.selvira.thebridge.match.MatchTeam;

/**
 * Holds every arena, keeps them in arenas.yml in the data folder, and remembers each admin's pos1
 * and pos2 selection.
 */
public class ArenaManager {

    private final TheBridge plugin;
    private final File file;

    /** Keyed by the name lower-cased with Locale.ROOT, as MatchManager and ArenaResetter key them. */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    /** Two corners per player: index 0 is pos1, index 1 is pos2. */
    private final Map<UUID, Point[]> selections = new HashMap<>();

    public ArenaManager(TheBridge plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "arenas.yml");
    }

    /**
     * Reads every stored arena. Each starts DISABLED; TheBridge opens the enabled ones on the first
     * tick.
     */
    public void loadAll() {
        arenas.clear();
        ConfigurationSection root = YamlConfiguration.loadConfiguration(file).getConfigurationSection("arenas");
        if (root == null) {
            return;
        }
        for (String name : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(name);
            if (section == null) {
                continue;
            }
            Arena arena = new Arena(name.replace(' ', '.'), section.getString("world"));
            arena.setLobby(readPoint(section, "lobby"));
            arena.setSpawn(MatchTeam.RED, readPoint(section, "red-spawn"));
            arena.setSpawn(MatchTeam.BLUE, readPoint(section, "blue-spawn"));
            arena.setGoal(MatchTeam.RED, readRegion(section, "red-goal"));
            arena.setGoal(MatchTeam.BLUE, readRegion(section, "blue-goal"));
            arena.setBounds(readRegion(section, "bounds"));
            arena.setTeamSize(section.getInt("team-size", 1));
            arena.setScoreLimit(section.getInt("score-limit", 0));
            arena.setDurationSeconds(section.getInt("duration", 0));
            arena.setEnabled(section.getBoolean("enabled", false));
            arenas.put(key(arena.getName()), arena);
        }
        plugin.getLogger().info("Loaded " + arenas.size() + " arena(s).");
    }

    /** Every arena, in the order they were created. */
    public Collection<Arena> getAll() {
        return Collections.unmodifiableCollection(arenas.values());
    }

    /** The arena of that name, ignoring case, or null. */
    public Arena get(String name) {
        return arenas.get(key(name));
    }

    /** Creates and stores a new arena, or returns null when the name is taken. */
    public Arena create(String name, String world) {
        if (arenas.containsKey(key(name))) {
            return null;
        }
        Arena arena = new Arena(name, world);
        arenas.put(key(name), arena);
        save(arena);
        return arena;
    }

    /** Writes the arena to arenas.yml. */
    public void save(Arena arena) {
        // The whole file is written from memory, so it always holds exactly the known arenas.
        writeAll();
    }

    /** Removes the arena, also from arenas.yml. */
    public void delete(Arena arena) {
        arenas.remove(key(arena.getName()));
        writeAll();
    }

    /** Sets corner {@code index} (0 for pos1, 1 for pos2) of a player's selection. */
    public void setSelection(UUID player, int index, Point point) {
        selections.computeIfAbsent(player, uuid -> new Point[2])[index] = point;
    }

    /** The box between a player's two corners, or null unless both are set in that world. */
    public Region getSelectedRegion(UUID player, String world) {
        Point[] corners = selections.get(player);
        if (corners == null || corners[0] == null || corners[1] == null
                || !corners[0].world().equals(world) || !corners[1].world().equals(world)) {
            return null;
        }
        return new Region(corners[0].blockX(), corners[0].blockY(), corners[0].blockZ(),
                corners[1].blockX(), corners[1].blockY(), corners[1].blockZ());
    }

    /** The arena whose bounds hold this block, or null. */
    public Arena getArenaAt(String world, int x, int y, int z) {
        for (Arena arena : arenas.values()) {
            if (arena.getBounds() != null && world.equals(arena.getWorldName())
                    && arena.getBounds().contains(x, y, z)) {
                return arena;
            }
        }
        return null;
    }

    private void writeAll() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Arena arena : arenas.values()) {
            // A dot in a path opens a section, so each dot of the name is kept as a space, which
            // no name holds (a name is one command argument); loadAll turns it back.
            ConfigurationSection section = yaml.createSection("arenas." + arena.getName().replace('.', ' '));
            section.set("world", arena.getWorldName());
            writePoint(section, "lobby", arena.getLobby());
            writePoint(section, "red-spawn", arena.getSpawn(MatchTeam.RED));
            writePoint(section, "blue-spawn", arena.getSpawn(MatchTeam.BLUE));
            writeRegion(section, "red-goal", arena.getGoal(MatchTeam.RED));
            writeRegion(section, "blue-goal", arena.getGoal(MatchTeam.BLUE));
            writeRegion(section, "bounds", arena.getBounds());
            section.set("team-size", arena.getTeamSize());
            section.set("score-limit", arena.getScoreLimit());
            section.set("duration", arena.getDurationSeconds());
            section.set("enabled", arena.isEnabled());
        }
        try {
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + file.getName(), exception);
        }
    }

    private static void writePoint(ConfigurationSection parent, String path, Point point) {
        if (point == null) {
            return;
        }
        ConfigurationSection section = parent.createSection(path);
        section.set("world", point.world());
        section.set("x", point.x());
        section.set("y", point.y());
        section.set("z", point.z());
        section.set("yaw", (double) point.yaw());
        section.set("pitch", (double) point.pitch());
    }

    private static Point readPoint(ConfigurationSection parent, String path) {
        ConfigurationSection section = parent.getConfigurationSection(path);
        if (section == null) {
            return null;
        }
        return new Point(section.getString("world"), section.getDouble("x"), section.getDouble("y"),
                section.getDouble("z"), (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    private static void writeRegion(ConfigurationSection parent, String path, Region region) {
        if (region != null) {
            parent.set(path, region.minX() + "," + region.minY() + "," + region.minZ() + ","
                    + region.maxX() + "," + region.maxY() + "," + region.maxZ());
        }
    }

    /** Reads "minX,minY,minZ,maxX,maxY,maxZ"; a missing or broken value gives null. */
    private Region readRegion(ConfigurationSection parent, String path) {
        String text = parent.getString(path);
        if (text == null) {
            return null;
        }
        String[] part = text.split(",");
        try {
            return new Region(Integer.parseInt(part[0].trim()), Integer.parseInt(part[1].trim()),
                    Integer.parseInt(part[2].trim()), Integer.parseInt(part[3].trim()),
                    Integer.parseInt(part[4].trim()), Integer.parseInt(part[5].trim()));
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("arenas.yml: '" + path + "' of " + parent.getName()
                    + " is not a box. Ignored.");
            return null;
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
