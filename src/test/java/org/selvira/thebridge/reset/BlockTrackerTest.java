/*
 * Checks BlockTracker's rules. A position keeps the first original state recorded for it.
 * takeBatch hands entries back in order of first change and removes them. The journal file
 * round-trips entries and skips lines it can't read.
 */
package org.selvira.thebridge.reset;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockTrackerTest {

    private static BlockKey at(int x) {
        return new BlockKey("world", x, 64, 0);
    }

    @Test
    void firstOriginalWinsAndBatchesComeInFirstChangedOrder() {
        BlockTracker t = new BlockTracker();
        // The position is placed over air and then broken, so the air recorded first is what a
        // reset restores, and the later break clears the placed mark.
        t.recordPlaced(at(1), "minecraft:air");
        t.recordBroken(at(1), "minecraft:red_wool");
        t.recordBroken(at(2), "minecraft:stone");
        t.recordPlaced(at(3), "minecraft:air");
        assertFalse(t.isPlaced(at(1)));
        // A batch of 2 takes the two earliest positions; the rest wait for the next call.
        assertEquals(List.of(Map.entry(at(1), "minecraft:air"), Map.entry(at(2), "minecraft:stone")),
                t.takeBatch(2));
        assertEquals(List.of(Map.entry(at(3), "minecraft:air")), t.takeBatch(5));
        assertFalse(t.isPlaced(at(3)));
        assertTrue(t.isEmpty());
    }

    @Test
    void journalRoundTripKeepsTheWholeStateAndSkipsBrokenLines(@TempDir Path dir) throws Exception {
        // The state holds a tab, the journal's field separator, yet it comes back whole.
        String state = "minecraft:oak_stairs[facing=east,half=top]\t{x}";
        BlockTracker t = new BlockTracker();
        t.recordBroken(new BlockKey("world", -3, 64, 7), state);
        File file = dir.resolve("sky.journal").toFile();
        t.saveTo(file);
        // Appends one line with a non-numeric coordinate and one with too few fields; loading
        // skips both.
        Files.writeString(file.toPath(), "world\tx\t1\t2\tstone\nworld\t1\t2\n", StandardOpenOption.APPEND);
        assertEquals(List.of(Map.entry(new BlockKey("world", -3, 64, 7), state)),
                BlockTracker.loadFrom(file).takeBatch(10));
    }
}
