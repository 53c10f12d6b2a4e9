// Stand-in for org.bukkit.World (not the real Bukkit API): a flat world that keeps its changed blocks as block data text and its entities.
package org.bukkit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.projectiles.ProjectileSource;

public class World {

    private record Pos(int x, int y, int z) {}

    private static final BlockData BEDROCK = BlockData.parse("minecraft:bedrock");
    private static final BlockData STONE = BlockData.parse("minecraft:stone");
    private static final BlockData GRASS = BlockData.parse("minecraft:grass_block");
    private static final BlockData AIR = BlockData.parse("minecraft:air");

    private final String name;
    /** Only blocks that differ from the flat generator are stored. */
    private final Map<Pos, BlockData> changed = new HashMap<>();
    /** Entities other than players (players are found through the server). */
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = changed.get(new Pos(x, y, z));
        return data != null ? data : generated(y);
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data.equals(generated(y))) {
            changed.remove(new Pos(x, y, z));
        } else {
            changed.put(new Pos(x, y, z), data);
        }
    }

    /** The flat generator: bedrock at 0, stone to 62, grass at 63, air elsewhere. */
    private static BlockData generated(int y) {
        return y == 0 ? BEDROCK : y >= 1 && y <= 62 ? STONE : y == 63 ? GRASS : AIR;
    }

    /** Every entity in the world, players included. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                result.add(player);
            }
        }
        return result;
    }

    /** Entities whose position lies in the box of half-sizes x, y, z around the centre. */
    public List<Entity> getNearbyEntities(Location centre, double x, double y, double z) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - centre.getX()) <= x && Math.abs(at.getY() - centre.getY()) <= y
                    && Math.abs(at.getZ() - centre.getZ()) <= z) {
                result.add(entity);
            }
        }
        return result;
    }

    public Item dropItem(Location location) {
        Item entity = new Item(location);
        entities.add(entity);
        return entity;
    }

    /** Stand-in: an arrow lying at the location, shot by the shooter. */
    public Arrow spawnArrow(Location location, ProjectileSource shooter) {
        Arrow arrow = new Arrow(location, shooter);
        entities.add(arrow);
        return arrow;
    }

    /** Stand-in: takes an entity out of the world (Entity.remove). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Stand-in: writes the changed blocks, one "x y z data" line each. */
    public void save(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        changed.forEach((pos, data) -> lines.add(pos.x() + " " + pos.y() + " " + pos.z() + " " + data.getAsString()));
        Files.createDirectories(file.getParent());
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** Stand-in: reads the blocks written by save; unreadable lines are skipped. */
    public void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] part = line.split(" ", 4);
            try {
                setBlockData(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]),
                        BlockData.parse(part[3]));
            } catch (RuntimeException ignored) {
                // A broken line costs only that block.
            }
        }
    }
}
