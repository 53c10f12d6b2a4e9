package org.selvira.thebridge.reset;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records which blocks a match changed inside one arena.
 *
 * <p>Two kinds of coordinate are tracked separately:</p>
 * <ul>
 *   <li><b>originals</b> &mdash; every changed block, together with the block data
 *       it had before its first change.</li>
 *   <li><b>placed</b> &mdash; blocks recorded as placed and not broken since.</li>
 * </ul>
 */
public class BlockTracker {

    /** Block state each changed block had before its first change. */
    private final Map<BlockKey, String> originals = new LinkedHashMap<>();

    /** Blocks recorded as placed and not broken since. */
    private final Set<BlockKey> placed = new HashSet<>();

    /**
     * Set whenever the originals change (a new block, a taken batch or a clear); changes to placed
     * alone do not set it, because the journal stores only the originals.
     */
    private boolean dirty = false;

    /** Records a placed block, with the state it replaced. */
    public void recordPlaced(BlockKey key, String original) {
        remember(key, original);
        placed.add(key);
    }

    /** Records a block that a player broke in the arena. */
    public void recordBroken(BlockKey key, String before) {
        remember(key, before);
        placed.remove(key);
    }

    private void remember(BlockKey key, String original) {
        // putIfAbsent keeps the first state recorded, so later changes to the same block never
        // overwrite the state it had before the match.
        if (originals.putIfAbsent(key, original) == null) {
            dirty = true;
        }
    }

    /** Whether the block was recorded as placed and not broken since. */
    public boolean isPlaced(BlockKey key) {
        return placed.contains(key);
    }

    public int size() {
        return originals.size();
    }

    public boolean isEmpty() {
        return originals.isEmpty();
    }

    /** Whether there are changes that are not written to the journal yet. */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Removes up to {@code max} blocks from the recording and returns them so they
     * can be put back.
     */
    public List<Map.Entry<BlockKey, String>> takeBatch(int max) {
        List<Map.Entry<BlockKey, String>> batch = new ArrayList<>();
        // Insertion order of the LinkedHashMap, so batches come back in the order the blocks were
        // first changed.
        Iterator<Map.Entry<BlockKey, String>> iterator = originals.entrySet().iterator();
        while (iterator.hasNext() && batch.size() < max) {
            Map.Entry<BlockKey, String> entry = iterator.next();
            // Copied into a standalone entry because the map entry is removed right after.
            batch.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
            // A block handed out for restoring no longer counts as placed.
            placed.remove(entry.getKey());
            iterator.remove();
            dirty = true;
        }
        return batch;
    }

    /** Clears the recording without changing any block. */
    public void clear() {
        originals.clear();
        placed.clear();
        dirty = true;
    }

    /**
     * Writes the recording to a journal file. The file is written to a temporary
     * location first and then moved over the target.
     */
    public void saveTo(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // The temp file sits beside the target, so a crash while writing leaves the previous
        // journal as it was.
        File temp = new File(file.getPath() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
            for (Map.Entry<BlockKey, String> entry : originals.entrySet()) {
                BlockKey key = entry.getKey();
                writer.write(key.world() + '\t' + key.x() + '\t' + key.y() + '\t'
                        + key.z() + '\t' + entry.getValue());
                writer.newLine();
            }
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        dirty = false;
    }

    /** Reads a journal written by {@link #saveTo(File)}. */
    public static BlockTracker loadFrom(File file) throws IOException {
        BlockTracker tracker = new BlockTracker();

        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of 5 keeps everything after the fourth tab in the state field.
                String[] part = line.split("\t", 5);
                // Lines with fewer than five fields are skipped silently.
                if (part.length < 5) {
                    continue;
                }
                try {
                    BlockKey key = new BlockKey(part[0],
                            Integer.parseInt(part[1]),
                            Integer.parseInt(part[2]),
                            Integer.parseInt(part[3]));
                    // If a block appears twice, the first line wins, the same as in remember.
                    tracker.originals.putIfAbsent(key, part[4]);
                } catch (NumberFormatException ignored) {
                    // A broken line only costs this one block.
                }
            }
        }
        // The tracker now matches the file exactly, so there is nothing to write back.
        tracker.dirty = false;
        return tracker;
    }
}
