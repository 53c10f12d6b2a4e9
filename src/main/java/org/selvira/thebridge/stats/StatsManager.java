package org.selvira.thebridge.stats;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.selvira.thebridge.TheBridge;
import org.selvira.thebridge.match.Match;
import org.selvira.thebridge.match.MatchTeam;
import org.selvira.thebridge.storage.SQLiteStorage;
import org.selvira.thebridge.storage.Storage;
import org.selvira.thebridge.storage.StorageException;

/**
 * High-level access to the statistics storage.
 *
 * <p>All storage operations run on a single background thread; query results are
 * handed back to the main thread through callbacks.</p>
 */
public class StatsManager {

    private final TheBridge plugin;

    /**
     * Stays null when statistics are disabled; recordMatch, runQuery and shutdown check executor
     * for this case.
     */
    private Storage storage;

    private ExecutorService executor;

    /**
     * Volatile because it is written on the storage thread and read on the main thread.
     */
    private volatile boolean available = false;

    public StatsManager(TheBridge plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the storage engine and creates the tables.
     */
    public void start() {
        // When disabled, executor and storage stay null and every later call returns early.
        if (!plugin.getSettings().statsEnabled) {
            plugin.getLogger().info("Statistics are disabled in config.yml.");
            return;
        }

        File dbFile = new File(plugin.getDataFolder(), plugin.getSettings().databaseFile);
        storage = new SQLiteStorage(dbFile);

        // Single thread, so database operations never fight over the same connection.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "TheBridge-Storage");
            // Daemon, so this thread alone never keeps the JVM running.
            thread.setDaemon(true);
            return thread;
        });

        // initialize is the first queued job, and later jobs run after it on the same single
        // thread.
        executor.submit(() -> {
            try {
                plugin.getDataFolder().mkdirs();
                storage.initialize();
                available = true;
                plugin.getLogger().info("SQLite database ready.");
            } catch (StorageException exception) {
                plugin.getLogger().log(Level.SEVERE,
                        "Statistics are unavailable: " + exception.getMessage(),
                        exception.getCause());
            }
        });
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Saves the result of a finished match. Runs on the storage thread and therefore
     * never blocks the game thread.
     */
    public void recordMatch(Match match, MatchTeam winner) {
        if (executor == null) {
            return;
        }

        // Collect the result synchronously, before the match state can change.
        List<PlayerResult> results = new ArrayList<>();
        for (UUID uuid : match.getParticipants()) {
            MatchTeam team = match.getTeam(uuid);
            // A null winner means a draw, so both won and lost are false.
            boolean won = winner != null && team == winner;
            boolean lost = winner != null && team != winner;

            results.add(new PlayerResult(uuid, match.getName(uuid),
                    won, lost,
                    match.getGoals(uuid), match.getKills(uuid), match.getDeaths(uuid)));
        }

        MatchRecord record = new MatchRecord(
                match.getArena().getName(),
                winner == null ? "DRAW" : winner.name(),
                match.getScore(MatchTeam.RED),
                match.getScore(MatchTeam.BLUE),
                match.getElapsedSeconds(),
                System.currentTimeMillis());

        executor.submit(() -> {
            // Checked on the storage thread, where initialize has already finished, whether it
            // succeeded or failed.
            if (!available) {
                plugin.getLogger().warning("Match results were not saved because the database is unavailable.");
                return;
            }
            try {
                storage.saveMatch(record, results);
            } catch (StorageException exception) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save match results: " + exception.getMessage(),
                        exception.getCause());
            }
        });
    }

    /**
     * Loads a player's stats by name on the storage thread. The callback runs on the
     * <em>main</em> thread.
     *
     * @param name     name to search for
     * @param onResult receives the stats as returned by the storage
     * @param onError  runs when the stats cannot be loaded
     */
    public void loadByName(String name, Consumer<PlayerStats> onResult, Runnable onError) {
        runQuery(() -> storage.loadStatsByName(name), onResult, onError);
    }

    /** Loads a player's stats by UUID. */
    public void loadByUuid(UUID uuid, Consumer<PlayerStats> onResult, Runnable onError) {
        runQuery(() -> storage.loadStats(uuid), onResult, onError);
    }

    /**
     * Runs {@code query} on the storage thread and calls one of two callbacks back
     * on the <em>main</em> thread. When the storage is not available, {@code onError}
     * runs immediately.
     */
    private void runQuery(Query query,
                          Consumer<PlayerStats> onResult,
                          Runnable onError) {
        // Checked on the caller's thread: a query made before initialize finishes gets onError
        // even if initialize later succeeds.
        if (executor == null || !available) {
            onError.run();
            return;
        }

        executor.submit(() -> {
            PlayerStats stats;
            boolean failed = false;
            try {
                stats = query.run();
            } catch (StorageException exception) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not load stats: " + exception.getMessage(),
                        exception.getCause());
                failed = true;
                stats = null;
            }

            // Once the plugin is disabled, neither callback runs; Bukkit refuses tasks from a
            // disabled plugin.
            if (!plugin.isEnabled()) {
                return;
            }
            // Effectively final copies for the lambda that runs on the main thread.
            PlayerStats finalStats = stats;
            boolean finalFailed = failed;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (finalFailed) {
                    onError.run();
                } else {
                    onResult.accept(finalStats);
                }
            });
        });
    }

    /**
     * Stops accepting work, waits up to 10 seconds for pending operations and closes
     * the storage.
     */
    public void shutdown() {
        if (executor == null) {
            return;
        }
        // Queued jobs, including pending match saves, still run; new submissions are rejected.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Statistics queue did not finish within 10 seconds.");
                // Interrupts whatever job is still running; the storage is closed anyway.
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
        // Closed only after the queue has drained or the wait has ended.
        storage.close();
    }

    /** A storage query that may fail. */
    private interface Query {
        PlayerStats run() throws StorageException;
    }
}
