/*
 * Checks block protection and reset around a match: what players may place or break in a live
 * round, which world events are cancelled inside the arena, the reset in batches over ticks after
 * a match, and the journal that restores blocks after a crash. at reads a block type straight from
 * world, so each assertion checks the world itself rather than the plugin's state.
 */
package org.selvira.thebridge.listener;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.junit.jupiter.api.Test;
import org.selvira.thebridge.ServerTest;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaState;

class BlockListenerTest extends ServerTest {

    private Material at(int x, int y, int z) {
        return server.world("world").getBlockAt(x, y, z).getType();
    }

    @Test
    void buildingFollowsTheMatchRulesAndTheArenaIsProtected() {
        liveMatch();
        // Red terracotta is allowed, and a block placed in the match may be broken again.
        assertTrue(server.place("Alice", 0, 64, 0, "RED_TERRACOTTA"));
        assertTrue(server.breakBlock("Alice", 0, 64, 0));
        assertFalse(server.place("Alice", 0, 64, 1, "DIRT"));           // not in build.allowed-blocks
        assertFalse(server.place("Alice", 18, 64, 0, "RED_TERRACOTTA")); // in the blue goal
        assertFalse(server.place("Alice", 21, 64, 0, "RED_TERRACOTTA")); // outside the bounds
        assertFalse(server.breakBlock("Alice", 0, 63, 0));               // an arena block, not placed
        assertFalse(server.place("Admin", 0, 64, 2, "STONE"));           // bypass, but a match runs

        // An explosion takes the block placed in the match and spares the arena's own.
        server.place("Alice", 2, 64, 0, "RED_TERRACOTTA");
        // A power 1 explosion at the placed block removes it, while the grass below, an arena
        // block, stays.
        server.explode("world", 2, 64, 0, 1);
        assertEquals(Material.AIR, at(2, 64, 0));
        assertEquals(Material.GRASS_BLOCK, at(2, 63, 0));

        World world = server.world("world");
        Block inside = world.getBlockAt(0, 64, 0);
        Block outside = world.getBlockAt(40, 64, 0);
        // Each event touches a block inside the bounds, even when the piston or the flow starts
        // outside, and must be cancelled.
        for (BlockEvent event : List.of(new BlockPistonExtendEvent(outside, List.of(inside)),
                new BlockPistonRetractEvent(inside, List.of()), new BlockFromToEvent(outside, inside),
                new BlockIgniteEvent(inside), new BlockBurnEvent(inside))) {
            Bukkit.getPluginManager().callEvent(event);
            assertTrue(event.isCancelled(), event.getClass().getSimpleName());
        }
        // The same ignite 20 blocks beyond the bounds' maximum x is left alone.
        BlockIgniteEvent away = new BlockIgniteEvent(outside);
        Bukkit.getPluginManager().callEvent(away);
        assertFalse(away.isCancelled());

        server.console("thebridge stop sky");
        server.tick(3);
        assertTrue(server.place("Admin", 0, 64, 2, "STONE")); // the arena is empty and WAITING
        server.connect("Carol");
        assertFalse(server.breakBlock("Carol", 0, 63, 0));    // no bypass
    }

    @Test
    void theArenaIsResetOverTicksAfterTheMatch() {
        setConfig("build.break-only-placed", false); // so an arena block can be broken
        // Ten blocks per tick, while the match changes twelve: the broken grass and the eleven
        // blocks placed at x 0 to 10.
        setConfig("reset.blocks-per-tick", 10);
        Arena arena = liveMatch();
        server.breakBlock("Alice", 0, 63, 0);
        for (int x = 0; x <= 10; x++) {
            server.place("Alice", x, 64, 0, "RED_TERRACOTTA");
        }
        server.shoot("Alice", "Bob", 1);
        server.console("thebridge stop sky");
        server.tick(2); // the ending, then the first batch of ten blocks
        assertEquals(Material.GRASS_BLOCK, at(0, 63, 0));
        assertEquals(Material.AIR, at(0, 64, 0));
        // The eleventh placed block is left for the next batch.
        assertEquals(Material.RED_TERRACOTTA, at(10, 64, 0));
        // By then the arrow shot at Bob is gone as well.
        assertTrue(server.world("world").getEntities().stream().noneMatch(Arrow.class::isInstance));
        // One more tick restores the last block, after which the arena is WAITING again.
        server.tick(1);
        assertEquals(Material.AIR, at(10, 64, 0));
        assertEquals(ArenaState.WAITING, arena.getState());
    }

    @Test
    void theJournalRestoresTheArenaAfterACrash() throws Exception {
        liveMatch();
        Path journal = folder.resolve("plugins/TheBridge/journals/sky.journal");
        // Two changes, each followed by one reset.journal-interval (5 s): each is in the journal.
        for (int x = 0; x <= 1; x++) {
            server.place("Alice", x, 64, 0, "RED_TERRACOTTA");
            server.tick(5 * 20);
            // Journal lines hold tab-separated coordinates, so each placed block's x, 64 and 0
            // appear in it.
            assertTrue(Files.readString(journal).contains("\t" + x + "\t64\t0\t"));
        }
        server.crash();

        boot(true);
        // Right after boot the block is still there; the restore runs on the first tick.
        assertEquals(Material.RED_TERRACOTTA, at(1, 64, 0));
        server.tick(1);
        assertEquals(Material.AIR, at(0, 64, 0));
        assertEquals(Material.AIR, at(1, 64, 0));
        // The journal is deleted once applied, and the arena is open again.
        assertFalse(Files.exists(journal));
        assertEquals(ArenaState.WAITING, plugin().getArenaManager().get("sky").getState());
    }
}
