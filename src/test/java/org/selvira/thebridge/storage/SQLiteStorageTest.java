/*
 * Runs SQLiteStorage against a fresh database file in a temporary folder. Each test saves
 * one-player matches for Alice and reads her totals back to check win streaks and lookups by name
 * or UUID.
 */
package org.selvira.thebridge.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selvira.thebridge.stats.MatchRecord;
import org.selvira.thebridge.stats.PlayerResult;
import org.selvira.thebridge.stats.PlayerStats;

class SQLiteStorageTest {

    @TempDir
    Path dir;

    private final UUID alice = UUID.randomUUID();

    private SQLiteStorage storage() throws StorageException {
        SQLiteStorage storage = new SQLiteStorage(dir.resolve("stats.db").toFile());
        storage.initialize();
        return storage;
    }

    /** W win, L loss, D draw; Alice scores one goal each match. */
    private PlayerStats play(SQLiteStorage storage, char r) throws StorageException {
        // A draw, 'D', is neither a win nor a loss.
        storage.saveMatch(new MatchRecord("sky", "RED", 1, 0, 60, 1L),
                List.of(new PlayerResult(alice, "Alice", r == 'W', r == 'L', 1, 0, 0)));
        return storage.loadStats(alice);
    }

    @Test
    void streakRisesWithWinsResetsOnLossKeepsOnDrawAndBestKeepsTheMax() throws StorageException {
        SQLiteStorage storage = storage();
        String results = "WWDLW";
        // Traced: W then W gives 1 and 2, D keeps 2, L resets to 0, and W starts again at 1. The
        // best streak holds at its maximum, 2.
        int[] streak = {1, 2, 2, 0, 1};
        int[] best = {1, 2, 2, 2, 2};
        for (int i = 0; i < results.length(); i++) {
            PlayerStats s = play(storage, results.charAt(i));
            assertEquals(streak[i], s.winStreak(), "streak after " + results.substring(0, i + 1));
            assertEquals(best[i], s.bestWinStreak(), "best after " + results.substring(0, i + 1));
        }
    }

    @Test
    void lookupByNameIgnoresCaseAndUnknownGivesNull() throws StorageException {
        SQLiteStorage storage = storage();
        play(storage, 'W');
        play(storage, 'L');
        PlayerStats s = storage.loadStatsByName("aLICE");
        // One win and one loss, with a goal in each, give wins 1, losses 1, goals 2 and matches 2.
        assertEquals(List.of(alice, 1, 1, 2, 2), List.of(s.uuid(), s.wins(), s.losses(), s.goals(), s.matchesPlayed()));
        // An unknown name or UUID gives null rather than empty stats.
        assertNull(storage.loadStatsByName("Nobody"));
        assertNull(storage.loadStats(UUID.randomUUID()));
    }
}
