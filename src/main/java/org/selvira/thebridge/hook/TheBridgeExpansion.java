/*
 * Answers PlaceholderAPI requests under the "thebridge" prefix by reading arena, match and
 * player-statistics state from the injected managers. onRequest lowercases the parameter and hands
 * it to resolve, which tests names in a fixed order: server-wide counts first, then per-arena
 * values, then lifetime stats, then values about the match the player is in. Stats come through a
 * per-player cache that starts a reload through StatsManager in the background and serves whatever
 * was cached before. Unknown names yield null, while known names with nothing to show yield an
 * empty string or zero.
 */
package org.selvira.thebridge.hook;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.selvira.thebridge.TheBridge;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaManager;
import org.selvira.thebridge.arena.ArenaState;
import org.selvira.thebridge.match.Match;
import org.selvira.thebridge.match.MatchManager;
import org.selvira.thebridge.match.MatchTeam;
import org.selvira.thebridge.stats.PlayerStats;
import org.selvira.thebridge.stats.StatsManager;

/**
 * Built with the plugin instance and the three managers; every placeholder is computed on request
 * from their current state.
 */
public class TheBridgeExpansion extends PlaceholderExpansion {

    /**
     * Cached stats older than this many milliseconds (10 seconds) start a reload on the next
     * request, but the old value is still returned until the reload stores a new one.
     */
    private static final long CACHE_MILLIS = 10_000L;
    /**
     * Once the cache holds more than this many players, it is emptied completely before the next
     * load starts. It is not trimmed entry by entry.
     */
    private static final int CACHE_MAX_PLAYERS = 500;

    private final TheBridge plugin;
    private final ArenaManager arenaManager;
    private final MatchManager matchManager;
    private final StatsManager statsManager;

    /**
     * Concurrent maps are used because the load callbacks write here while placeholder requests
     * read.
     */
    private final Map<UUID, CachedStats> cache = new ConcurrentHashMap<>();
    /**
     * Holds the UUIDs with a load in flight. Adding to it acts as a guard, so each player has at
     * most one pending load.
     */
    private final Set<UUID> loading = ConcurrentHashMap.newKeySet();

    public TheBridgeExpansion(TheBridge plugin, ArenaManager arenaManager, MatchManager matchManager, StatsManager statsManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.matchManager = matchManager;
        this.statsManager = statsManager;
    }

    @Override
    public String getIdentifier() {
        return "thebridge";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing with Locale.ROOT makes every name, including arena names inside arena_ keys,
        // match case-insensitively. Any runtime exception while resolving is turned into an empty
        // string instead of reaching PlaceholderAPI.
        try {
            return resolve(player, params.toLowerCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            return "";
        }
    }

    /**
     * The global and arena_ placeholders are checked before the player null check, so they also
     * work when there is no player.
     */
    private String resolve(OfflinePlayer player, String params) {
        if (params.equals("total_players")) {
            int total = 0;
            for (Arena arena : arenaManager.getAll()) {
                Match match = matchManager.getMatch(arena);
                // Arenas without a match add nothing. For example, matches holding 3 and 4 players
                // plus one idle arena give "7".
                total += match == null ? 0 : match.getPlayerCount();
            }
            return String.valueOf(total);
        }
        if (params.equals("arenas_available")) {
            int free = 0;
            for (Arena arena : arenaManager.getAll()) {
                Match match = matchManager.getMatch(arena);
                // An arena counts as available when its state is joinable and it has no match or
                // its match is not full.
                if (arena.getState().isJoinable() && (match == null || !match.isFull())) {
                    free++;
                }
            }
            return String.valueOf(free);
        }
        if (params.startsWith("arena_")) {
            String rest = params.substring("arena_".length());
            // The key is the text before the first underscore and the arena name is everything
            // after it. For example, "arena_players_sky_1" looks up "sky_1" and returns its player
            // count.
            int underscore = rest.indexOf('_');
            // With no underscore (-1) or a leading one (0) there is no key to read, so the
            // placeholder is treated as unknown.
            if (underscore < 1) return null;

            Arena arena = arenaManager.get(rest.substring(underscore + 1));
            if (arena == null) return "";

            Match match = matchManager.getMatch(arena);
            return switch (rest.substring(0, underscore)) {
                // An arena that exists but has no running match reports 0 players.
                case "players" -> String.valueOf(match == null ? 0 : match.getPlayerCount());
                case "max" -> String.valueOf(arena.getMaxPlayers());
                case "state" -> arena.getState().name();
                default -> null;
            };
        }
        // Every placeholder from here on needs a player; an absent one gets an empty value rather
        // than null.
        if (player == null) return "";

        // Lifetime stats are read before the match lookup, so they work whether or not the player
        // is in a match.
        if (params.startsWith("stats_")) {
            return statistic(player.getUniqueId(), params.substring("stats_".length()));
        }

        UUID uuid = player.getUniqueId();
        Match match = matchManager.getMatch(uuid);
        if (params.equals("in_game")) {
            return String.valueOf(match != null);
        }
        // Apart from in_game, every per-match value is empty while the player is in no match.
        if (match == null) return "";

        MatchTeam team = match.getTeam(uuid);
        // The remaining time is only shown while the arena is IN_GAME; in any other state it reads
        // 0 or "00:00".
        boolean playing = match.getArena().getState() == ArenaState.IN_GAME;
        return switch (params) {
            case "arena" -> match.getArena().getName();
            case "state" -> match.getArena().getState().name();
            case "team" -> team == null ? "" : team.getDisplayName();
            case "team_colored" -> team == null ? "" : team.getColoredName();
            case "players" -> String.valueOf(match.getPlayerCount());
            case "max_players" -> String.valueOf(match.getArena().getMaxPlayers());
            case "score_red" -> String.valueOf(match.getScore(MatchTeam.RED));
            case "score_blue" -> String.valueOf(match.getScore(MatchTeam.BLUE));
            case "score_own" -> team == null ? "0" : String.valueOf(match.getScore(team));
            case "score_enemy" -> team == null ? "0" : String.valueOf(match.getScore(team.opposite()));
            case "score_limit" -> String.valueOf(match.getScoreLimit());
            case "countdown" -> String.valueOf(match.getCountdown());
            case "time_left" -> String.valueOf(playing ? match.getSecondsLeft() : 0);
            case "time_left_formatted" -> formatTime(playing ? match.getSecondsLeft() : 0);
            case "match_goals" -> String.valueOf(match.getGoals(uuid));
            case "match_kills" -> String.valueOf(match.getKills(uuid));
            case "match_deaths" -> String.valueOf(match.getDeaths(uuid));
            default -> null;
        };
    }

    /**
     * Missing stats, whether the store is unavailable or the player is not cached yet, make every
     * number 0 instead of failing.
     */
    private String statistic(UUID uuid, String name) {
        PlayerStats stats = loadStats(uuid);
        int wins = stats == null ? 0 : stats.wins();
        int losses = stats == null ? 0 : stats.losses();
        int kills = stats == null ? 0 : stats.kills();
        int deaths = stats == null ? 0 : stats.deaths();
        return switch (name) {
            case "wins" -> String.valueOf(wins);
            case "losses" -> String.valueOf(losses);
            case "goals" -> String.valueOf(stats == null ? 0 : stats.goals());
            case "kills" -> String.valueOf(kills);
            case "deaths" -> String.valueOf(deaths);
            case "matches" -> String.valueOf(stats == null ? 0 : stats.matchesPlayed());
            case "winstreak" -> String.valueOf(stats == null ? 0 : stats.winStreak());
            case "beststreak" -> String.valueOf(stats == null ? 0 : stats.bestWinStreak());
            // With no deaths, the kill count itself is shown. For example, 7 kills and 0 deaths
            // give "7.00", and 10 kills and 4 deaths give "2.50".
            case "kd" -> String.format(Locale.ROOT, "%.2f", deaths == 0 ? kills : (double) kills / deaths);
            case "winrate" -> {
                int games = wins + losses;
                // Win rate is wins over wins plus losses, as a percentage. For example, 3 wins and
                // 1 loss give "75.0", and no games gives "0.0".
                yield String.format(Locale.ROOT, "%.1f", games == 0 ? 0.0 : wins * 100.0 / games);
            }
            default -> null;
        };
    }

    /**
     * Returns null when StatsManager reports it is unavailable.
     */
    private PlayerStats loadStats(UUID uuid) {
        if (!statsManager.isAvailable()) return null;

        CachedStats cached = cache.get(uuid);
        // A missing entry counts as outdated, just like one older than CACHE_MILLIS.
        boolean old = cached == null || System.currentTimeMillis() - cached.time() > CACHE_MILLIS;
        // The load only starts if this call wins the add to the loading set, which keeps repeated
        // requests from starting parallel loads for the same player.
        if (old && loading.add(uuid)) {
            if (cache.size() > CACHE_MAX_PLAYERS) cache.clear();
            // The first callback stores the result with its arrival time and clears the loading
            // mark. The second callback only clears the mark, so a later request can try again.
            statsManager.loadByUuid(uuid, result -> {
                cache.put(uuid, new CachedStats(result, System.currentTimeMillis()));
                loading.remove(uuid);
            }, () -> loading.remove(uuid));
        }
        // The return value is the entry read before any load started, so the first request for a
        // player yields null and fresh data shows up on later requests.
        return cached == null ? null : cached.stats();
    }

    /**
     * Splits seconds into minutes and seconds, each padded to two digits. For example, 125 becomes
     * "02:05".
     */
    private String formatTime(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A stats snapshot paired with the moment it was stored, used to judge its age against
     * CACHE_MILLIS.
     */
    private static final class CachedStats {

        private final PlayerStats stats;
        private final long time;

        private CachedStats(PlayerStats stats, long time) {
            this.stats = stats;
            this.time = time;
        }

        private PlayerStats stats() {
            return stats;
        }

        private long time() {
            return time;
        }
    }
}
