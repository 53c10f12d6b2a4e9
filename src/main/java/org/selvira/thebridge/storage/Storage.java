package org.selvira.thebridge.storage;

import java.util.List;
import java.util.UUID;

import org.selvira.thebridge.stats.MatchRecord;
import org.selvira.thebridge.stats.PlayerResult;
import org.selvira.thebridge.stats.PlayerStats;

/**
 * Where stats are kept.
 */
public interface Storage {

    /**
     * Creates whatever tables or collections the backend needs. Safe to call on
     * every startup.
     */
    void initialize() throws StorageException;

    /**
     * Records a finished match: adds the results to every participant's
     * lifetime stats and appends a row to the match history.
     */
    void saveMatch(MatchRecord record, List<PlayerResult> results) throws StorageException;

    /** A player's lifetime stats, or null if none are stored. */
    PlayerStats loadStats(UUID uuid) throws StorageException;

    /** Looks a player up by name. */
    PlayerStats loadStatsByName(String name) throws StorageException;

    /** Releases any resources held by the backend. */
    void close();
}
