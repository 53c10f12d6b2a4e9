package org.selvira.thebridge.reset;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Projectile;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.selvira.thebridge.TheBridge;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.Region;

/**
 * Records the blocks changed in each arena during a match and puts them back
 * afterwards.
 *
 * <p>Only changed blocks are recorded, together with the state they had before
 * their first change. Restoring is spread over several ticks (see
 * {@link #restore(Arena, Runnable)}), and the recordings are periodically written
 * to journal files so an unclean shutdown can be recovered from.</p>
 */
public class ArenaResetter {

    private final TheBridge plugin;
    private final File journalFolder;

    /**
     * Keyed by the lower-cased arena name, so arenas whose names differ only in case share one
     * tracker, the same way they share one journal file.
     */
    private final Map<String, BlockTracker> trackers = new HashMap<>();

    /**
     * Holds only gradual restores that are still running; a finished task removes its own entry,
     * so restoreAllNow cancels only live tasks.
     */
    private final Map<String, BukkitTask> restoreTasks = new HashMap<>();

    /** Task that periodically writes the journals to disk. */
    private BukkitTask journalTask;

    public ArenaResetter(TheBridge plugin) {
        this.plugin = plugin;
        this.journalFolder = new File(plugin.getDataFolder(), "journals");
    }

    /**
     * Creates an empty tracker on first use, so even a lookup such as isPlaced leaves a tracker
     * behind and callers never see null.
     */
    private BlockTracker tracker(Arena arena) {
        return trackers.computeIfAbsent(arena.getName().toLowerCase(Locale.ROOT),
                name -> new BlockTracker());
    }

    // ---------------------------------------------------------------------
    // Blocks
    // ---------------------------------------------------------------------

    /**
     * Records a block placed for the match.
     *
     * <p>Call this <em>before</em> changing the block, with the type it replaces, so
     * an existing block can be put back later.</p>
     */
    public void recordPlaced(Arena arena, Block block, BlockData replacedData) {
        // The tracker keeps only the first recorded state of a block, so placing again over an
        // earlier placement still restores the block from before the match.
        tracker(arena).recordPlaced(keyOf(block), replacedData.getAsString());
    }

    /**
     * Records a block broken by a player, with its current state, and no longer
     * counts it as placed.
     */
    public void recordBroken(Arena arena, Block block) {
        // Reads the block's current data, so this must run before the block is actually removed.
        tracker(arena).recordBroken(keyOf(block), block.getBlockData().getAsString());
    }

    /** Whether the block was recorded as placed during the match. */
    public boolean isPlaced(Arena arena, Block block) {
        return tracker(arena).isPlaced(keyOf(block));
    }

    private BlockKey keyOf(Block block) {
        return new BlockKey(block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ());
    }

    /**
     * Resets the arena over several ticks, then calls {@code whenDone}. The callback
     * always runs, also when there was nothing to restore.
     */
    public void restore(Arena arena, Runnable whenDone) {
        String key = arena.getName().toLowerCase(Locale.ROOT);
        BlockTracker tracker = tracker(arena);

        // Remove dropped items and projectiles.
        removeLeftoverEntities(arena);

        // With nothing recorded, the journal is deleted and the callback runs before restore
        // returns, not on a later tick.
        if (tracker.isEmpty()) {
            deleteJournal(arena.getName());
            whenDone.run();
            return;
        }

        if (plugin.getSettings().debug) {
            plugin.getLogger().info("[debug] Restoring " + tracker.size()
                    + " block(s) in arena " + arena.getName());
        }

        // Take a limited number of blocks each tick, so a very large match does not lag the server.
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // takeBatch removes what it returns, so every run makes progress; with
                // blocksPerTick 500 and 2,000 blocks, the fourth run empties the tracker.
                applyBatch(tracker.takeBatch(plugin.getSettings().blocksPerTick));
                // The task and the journal are gone before the callback runs, so the callback sees
                // no pending restore for this arena.
                if (tracker.isEmpty()) {
                    cancel();
                    restoreTasks.remove(key);
                    deleteJournal(arena.getName());
                    whenDone.run();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);

        // Kept so restoreAllNow can cancel this task before it restores the same blocks
        // synchronously.
        restoreTasks.put(key, task);
    }

    /**
     * Restores all recorded blocks of every arena immediately, instead of over
     * several ticks.
     */
    public void restoreAllNow() {
        // Stop running gradual restores first so the two do not write in parallel.
        for (BukkitTask task : restoreTasks.values()) {
            task.cancel();
        }
        restoreTasks.clear();

        for (Map.Entry<String, BlockTracker> entry : trackers.entrySet()) {
            BlockTracker tracker = entry.getValue();
            while (!tracker.isEmpty()) {
                // The 10,000 only splits the work into chunks; the loop still restores every block
                // before returning.
                applyBatch(tracker.takeBatch(10000));
            }
            // The key is already lower-cased, and journalFile lower-cases again, so this is the
            // same file restore would delete.
            deleteJournal(entry.getKey());
        }
    }

    /** Puts a batch of blocks back. */
    private void applyBatch(List<Map.Entry<BlockKey, String>> batch) {
        for (Map.Entry<BlockKey, String> entry : batch) {
            BlockKey key = entry.getKey();
            World world = Bukkit.getWorld(key.world());
            if (world == null) {
                plugin.getLogger().warning("Cannot restore a block: world '"
                        + key.world() + "' is not loaded.");
                continue;
            }

            BlockData data;
            try {
                // Parses the text that getAsString produced when the block was recorded.
                data = Bukkit.createBlockData(entry.getValue());
            } catch (IllegalArgumentException exception) {
                // An unparsable block state is replaced with air.
                plugin.getLogger().warning("Unknown block state '" + entry.getValue()
                        + "'. Replacing it with air.");
                data = Bukkit.createBlockData("minecraft:air");
            }

            // Set without applying physics.
            world.getBlockAt(key.x(), key.y(), key.z()).setBlockData(data, false);
        }
    }

    /**
     * Removes all items and projectiles in the arena region, if enabled in the
     * settings.
     */
    private void removeLeftoverEntities(Arena arena) {
        Region region = arena.getBounds();
        World world = Bukkit.getWorld(arena.getWorldName());
        // If clearing is off, the arena has no bounds or its world is not loaded, no entities are
        // removed, but the restore still goes on.
        if (!plugin.getSettings().clearEntities || region == null || world == null) {
            return;
        }

        // Use the centre and half-size of the area so the arena corners are included.
        double sizeX = (region.maxX() - region.minX() + 1) / 2.0;
        double sizeY = (region.maxY() - region.minY() + 1) / 2.0;
        double sizeZ = (region.maxZ() - region.minZ() + 1) / 2.0;
        // Example: minX 0 and maxX 9 span 10 blocks, giving half-size 5.0 and centre 5.0, so the
        // box runs from 0.0 to 10.0 and covers the far face of block 9.
        Location centre = new Location(world,
                region.minX() + sizeX, region.minY() + sizeY, region.minZ() + sizeZ);

        for (Entity entity : world.getNearbyEntities(centre, sizeX, sizeY, sizeZ)) {
            if (entity instanceof Item || entity instanceof Projectile) {
                entity.remove();
            }
        }
    }

    // ---------------------------------------------------------------------
    // Journal
    // ---------------------------------------------------------------------

    /** Starts writing the journals periodically. */
    public void start() {
        // Seconds to ticks at 20 ticks per second; 30 seconds gives 600 ticks, used for both the
        // first delay and the period.
        long interval = plugin.getSettings().journalIntervalSeconds * 20L;
        journalTask = Bukkit.getScheduler().runTaskTimer(plugin, this::saveJournals, interval, interval);
    }

    /** Stops the journal writer. */
    public void stop() {
        // Calling stop twice, or before start, does nothing.
        if (journalTask != null) {
            journalTask.cancel();
            journalTask = null;
        }
    }

    /** Writes the journal of every arena with unsaved changes; empty ones are deleted. */
    public void saveJournals() {
        for (Map.Entry<String, BlockTracker> entry : trackers.entrySet()) {
            BlockTracker tracker = entry.getValue();
            // Taking a batch during a restore also marks a tracker dirty, so a half-restored
            // arena's journal shrinks along with it.
            if (!tracker.isDirty()) {
                continue;
            }
            // Deleting the file rather than writing an empty one keeps hasJournal false once
            // everything is restored or cleared.
            if (tracker.isEmpty()) {
                deleteJournal(entry.getKey());
                continue;
            }
            try {
                tracker.saveTo(journalFile(entry.getKey()));
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not save the reset journal of arena " + entry.getKey(), exception);
            }
        }
    }

    /** Whether a journal file exists for this arena. */
    public boolean hasJournal(Arena arena) {
        // Checks existence only; the file may still turn out to be unreadable in recover.
        return journalFile(arena.getName()).exists();
    }

    /**
     * Restores an arena from its journal file. The callback always runs, also when
     * the journal cannot be read.
     */
    public void recover(Arena arena, Runnable whenDone) {
        try {
            // Replaces any tracker already in memory for this arena; the loaded tracker records no
            // placed blocks.
            BlockTracker tracker = BlockTracker.loadFrom(journalFile(arena.getName()));
            trackers.put(arena.getName().toLowerCase(Locale.ROOT), tracker);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not read the reset journal of arena " + arena.getName(), exception);
            // On a read failure the journal stays on disk, so hasJournal stays true.
            whenDone.run();
            return;
        }

        plugin.getLogger().info("Recovering arena " + arena.getName()
                + " from its reset journal after an unclean shutdown...");
        restore(arena, whenDone);
    }

    private File journalFile(String arenaName) {
        // Lower-cased so that names differing only in case map to a single file.
        return new File(journalFolder, arenaName.toLowerCase(Locale.ROOT) + ".journal");
    }

    private void deleteJournal(String arenaName) {
        File file = journalFile(arenaName);
        // A missing file is not reported; only a failed delete is.
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete " + file.getName());
        }
    }
}
