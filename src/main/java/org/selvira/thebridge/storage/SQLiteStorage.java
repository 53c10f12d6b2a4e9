/*
 * Persists per-player lifetime stats and a match history log in one SQLite file. Every operation
 * opens its own connection through getConnection and closes it when done, so no connection state
 * is shared between calls. The tables come from initialize, so the other methods depend on it
 * having run against the same file. saveMatch upserts each player's row and then appends one
 * history row, all in a single transaction that is committed or rolled back as a whole. Both
 * lookups build on baseSelect and map the first row through readOne, returning null when nothing
 * matches.
 */
package org.selvira.thebridge.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.selvira.thebridge.stats.MatchRecord;
import org.selvira.thebridge.stats.PlayerResult;
import org.selvira.thebridge.stats.PlayerStats;

/**
 * Keeps stats in a single SQLite database file. A match is saved in one
 * transaction.
 */
public class SQLiteStorage implements Storage {

    /**
     * Only the JDBC URL is kept; connections are not cached between calls.
     */
    private final String databaseUrl;

    public SQLiteStorage(File databaseFile) {
        // Using the absolute path keeps the URL independent of the process working directory.
        this.databaseUrl = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
    }

    /**
     * Returns a fresh connection that the caller must close. The busy timeout is a per-connection
     * setting, so it has to be applied on every open.
     */
    private Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(databaseUrl);
        try (Statement statement = connection.createStatement()) {
            // Wait briefly instead of failing if another write is in progress.
            statement.execute("PRAGMA busy_timeout = 5000");
        }
        return connection;
    }

    @Override
    public void initialize() throws StorageException {
        String statsTable = """
            CREATE TABLE IF NOT EXISTS player_stats (
                uuid TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                wins INTEGER NOT NULL DEFAULT 0,
                losses INTEGER NOT NULL DEFAULT 0,
                goals INTEGER NOT NULL DEFAULT 0,
                kills INTEGER NOT NULL DEFAULT 0,
                deaths INTEGER NOT NULL DEFAULT 0,
                matches_played INTEGER NOT NULL DEFAULT 0,
                win_streak INTEGER NOT NULL DEFAULT 0,
                best_win_streak INTEGER NOT NULL DEFAULT 0,
                last_played INTEGER NOT NULL DEFAULT 0
            );
            """;
        String historyTable = """
            CREATE TABLE IF NOT EXISTS match_history (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                arena TEXT NOT NULL,
                winner TEXT NOT NULL,
                red_score INTEGER NOT NULL,
                blue_score INTEGER NOT NULL,
                duration_seconds INTEGER NOT NULL,
                ended_at INTEGER NOT NULL
            );
            """;
        // The NOCASE collation matches the one in loadStatsByName's WHERE clause, so that
        // case-insensitive lookup can use this index.
        String nameIndex = "CREATE INDEX IF NOT EXISTS idx_player_stats_name ON player_stats (name COLLATE NOCASE);";

        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // IF NOT EXISTS makes a repeat run on an existing file a no-op.
            statement.executeUpdate(statsTable);
            statement.executeUpdate(historyTable);
            statement.executeUpdate(nameIndex);
        } catch (SQLException exception) {
            throw new StorageException("Could not create the SQLite tables.", exception);
        }
    }

    /**
     * Placeholders are positional, so the win flag is bound three times (2, 7, 9) and the loss
     * flag twice (3, 8). SQL evaluates every SET expression against the old row, so
     * best_win_streak recomputes win_streak + 1 rather than reading the new streak. For example,
     * with streak 3 and best 3, a win gives streak 4 and best 4. A loss gives streak 0 and best
     * stays 3. A result that is neither a win nor a loss leaves both unchanged.
     */
    @Override
    public void saveMatch(MatchRecord record, List<PlayerResult> results) throws StorageException {
        // Updates an existing row; a player without one gets the insert below.
        String updateSql = """
            UPDATE player_stats SET
                name = ?,
                wins = wins + ?,
                losses = losses + ?,
                goals = goals + ?,
                kills = kills + ?,
                deaths = deaths + ?,
                matches_played = matches_played + 1,
                win_streak = CASE
                    WHEN ? = 1 THEN win_streak + 1
                    WHEN ? = 1 THEN 0
                    ELSE win_streak
                END,
                best_win_streak = MAX(best_win_streak, CASE
                    WHEN ? = 1 THEN win_streak + 1
                    ELSE win_streak
                END),
                last_played = ?
            WHERE uuid = ?;
            """;
        // A new player starts with matches_played fixed at 1, and both streak columns equal the
        // win flag (1 after a win, otherwise 0).
        String insertSql = """
            INSERT INTO player_stats (
                uuid, name, wins, losses, goals, kills, deaths,
                matches_played, win_streak, best_win_streak, last_played
            ) VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?);
            """;
        String historySql = """
            INSERT INTO match_history (arena, winner, red_score, blue_score, duration_seconds, ended_at)
            VALUES (?, ?, ?, ?, ?, ?);
            """;

        try (Connection connection = getConnection()) {
            // Turning off auto-commit makes every player row and the history row commit together,
            // or not at all.
            connection.setAutoCommit(false);
            try (PreparedStatement update = connection.prepareStatement(updateSql);
                 PreparedStatement insert = connection.prepareStatement(insertSql);
                 PreparedStatement history = connection.prepareStatement(historySql)) {

                // An empty list writes only the history row. If a UUID repeats, the second pass
                // updates the row the first pass inserted in this transaction.
                for (PlayerResult result : results) {
                    int win = result.won() ? 1 : 0;
                    int loss = result.lost() ? 1 : 0;

                    update.setString(1, result.name());
                    update.setInt(2, win);
                    update.setInt(3, loss);
                    update.setInt(4, result.goals());
                    update.setInt(5, result.kills());
                    update.setInt(6, result.deaths());
                    update.setInt(7, win);
                    update.setInt(8, loss);
                    update.setInt(9, win);
                    update.setLong(10, record.endedAt());
                    update.setString(11, result.uuid().toString());

                    // The return value is the number of rows changed, so 0 means no row has this
                    // uuid yet.
                    if (update.executeUpdate() == 0) {
                        // No row to update, so this is a first-time player.
                        insert.setString(1, result.uuid().toString());
                        insert.setString(2, result.name());
                        insert.setInt(3, win);
                        insert.setInt(4, loss);
                        insert.setInt(5, result.goals());
                        insert.setInt(6, result.kills());
                        insert.setInt(7, result.deaths());
                        insert.setInt(8, win);
                        insert.setInt(9, win);
                        insert.setLong(10, record.endedAt());
                        insert.executeUpdate();
                    }
                }

                history.setString(1, record.arena());
                history.setString(2, record.winner());
                history.setInt(3, record.redScore());
                history.setInt(4, record.blueScore());
                history.setInt(5, record.durationSeconds());
                history.setLong(6, record.endedAt());
                history.executeUpdate();

                // The commit is reached only after every statement has succeeded.
                connection.commit();
            } catch (SQLException exception) {
                // The rollback discards the partial writes. The rethrown exception is then wrapped
                // as a StorageException by the outer catch.
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw new StorageException("Could not save the match results.", exception);
        }
    }

    @Override
    public PlayerStats loadStats(UUID uuid) throws StorageException {
        // The text block ends in a newline, so the appended clause stays separated from FROM.
        String sql = baseSelect() + " WHERE uuid = ?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            return readOne(statement);
        } catch (SQLException exception) {
            throw new StorageException("Could not load stats.", exception);
        }
    }

    @Override
    public PlayerStats loadStatsByName(String name) throws StorageException {
        // Names are not unique, so several rows can match case-insensitively. Ordering by
        // last_played (the endedAt of the player's latest saved match) picks the most recently
        // active one.
        String sql = baseSelect() + " WHERE name = ? COLLATE NOCASE ORDER BY last_played DESC LIMIT 1";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name);
            return readOne(statement);
        } catch (SQLException exception) {
            throw new StorageException("Could not load stats.", exception);
        }
    }

    /**
     * last_played is left out because callers only use it for ordering, and PlayerStats is built
     * without it.
     */
    private String baseSelect() {
        return """
            SELECT uuid, name, wins, losses, goals, kills, deaths,
                   matches_played, win_streak, best_win_streak
            FROM player_stats
            """;
    }

    /**
     * Only the first row is read, and an empty result yields null rather than an exception.
     */
    private PlayerStats readOne(PreparedStatement statement) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                return null;
            }
            // The uuid column holds the text form written by saveMatch, so UUID.fromString turns
            // it back into the same value.
            return new PlayerStats(
                UUID.fromString(resultSet.getString("uuid")),
                resultSet.getString("name"),
                resultSet.getInt("wins"),
                resultSet.getInt("losses"),
                resultSet.getInt("goals"),
                resultSet.getInt("kills"),
                resultSet.getInt("deaths"),
                resultSet.getInt("matches_played"),
                resultSet.getInt("win_streak"),
                resultSet.getInt("best_win_streak")
            );
        }
    }

    /**
     * The method is a no-op because each operation closes its own connection.
     */
    @Override
    public void close() {
        // Connections are opened and closed per operation, so there is nothing
        // to release here.
    }
}
