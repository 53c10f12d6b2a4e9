/*
 * Tracks one match per arena, keyed by lowercase arena name, and a player-to-match map, and moves
 * each arena through WAITING, STARTING, IN_GAME, ENDING and RESETTING before returning it to
 * WAITING or DISABLED. join snapshots a player to memory and to disk before changing them;
 * restorePlayer later applies that snapshot and deletes the file, and recoverAfterCrash applies
 * files left behind. One repeating scheduler task per arena runs tick, which drives both the start
 * countdown and, in game, the round countdown and match clock. Goals and void deaths found in
 * handleMovement are deferred a tick with runTask. endMatch schedules finishEnding, which restores
 * players and hands the arena to the resetter.
 */
package org.selvira.thebridge.match;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.selvira.thebridge.TheBridge;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaState;
import org.selvira.thebridge.arena.Point;
import org.selvira.thebridge.arena.Region;
import org.selvira.thebridge.message.MessageUtil;
import org.selvira.thebridge.player.EquipmentGiver;
import org.selvira.thebridge.player.PlayerSnapshot;
import org.selvira.thebridge.reset.ArenaResetter;
import org.selvira.thebridge.stats.StatsManager;
import org.selvira.thebridge.utils.LocationUtil;

/**
 * Owns every running match, moves players in and out of a match and drives the whole life cycle:
 * countdown, the live match, goals, scoring, the end of the match and the restoration of everything
 * afterwards.
 *
 * <p>A player's state is put back through several layers: normal restoration, snapshots on disk for
 * crash recovery, and a final catch-all on plugin shutdown.
 */
public class MatchManager {

    /** Result of a match join attempt. */
    public enum JoinResult {
        /** Joined successfully. */
        JOINED,
        /** Already inside a match. */
        ALREADY_IN_MATCH,
        /** The arena cannot be joined or has no usable lobby. */
        UNAVAILABLE,
        /** The arena is full. */
        FULL
    }

    private final TheBridge plugin;
    private final ArenaResetter resetter;
    private final EquipmentGiver equipmentGiver;
    private final StatsManager statsManager;
    /**
     * Folder under the plugin data folder that holds one uuid.yml snapshot per player, written in
     * join and deleted when the player is restored.
     */
    private final File snapshotFolder;

    /** Match state keyed by lowercase arena name. */
    private final Map<String, Match> matches = new HashMap<>();
    /** Quick lookup from a player to their current match. */
    private final Map<UUID, Match> playerMatches = new HashMap<>();
    /** In-memory snapshots keyed by player. */
    private final Map<UUID, PlayerSnapshot> snapshots = new HashMap<>();

    /** Countdown and match timers keyed by lowercase arena name. */
    private final Map<String, BukkitTask> timers = new HashMap<>();
    /** Pending end-of-match tasks keyed by lowercase arena name. */
    private final Map<String, BukkitTask> endingTasks = new HashMap<>();
    /** Pending respawn tasks keyed by player UUID. */
    private final Map<UUID, BukkitTask> respawnTasks = new HashMap<>();
    /** Most recent aggressor for players who were recently damaged. */
    private final Map<UUID, LastHit> lastHits = new HashMap<>();
    /** Arenas currently paused while their state is being restored after a goal. */
    private final Set<String> pausedRounds = new HashSet<>();

    /** Remembers who last hit a player, and when. */
    private static final class LastHit {
        /**
         * Attacker's UUID and the wall-clock time of the hit in epoch milliseconds, which
         * findKiller compares with killCreditSeconds.
         */
        private final UUID attacker;
        private final long timeMillis;

        private LastHit(UUID attacker, long timeMillis) {
            this.attacker = attacker;
            this.timeMillis = timeMillis;
        }

        private UUID attacker() {
            return attacker;
        }

        private long timeMillis() {
            return timeMillis;
        }
    }

    public MatchManager(TheBridge plugin, ArenaResetter resetter, EquipmentGiver equipmentGiver,
                        StatsManager statsManager) {
        this.plugin = plugin;
        this.resetter = resetter;
        this.equipmentGiver = equipmentGiver;
        this.statsManager = statsManager;
        // Only the path is built here; nothing in this constructor creates the folder.
        this.snapshotFolder = new File(plugin.getDataFolder(), "snapshots");
    }

    // -----------------------------------------------------------------------------------------
    // Lookups
    // -----------------------------------------------------------------------------------------

    public Match getMatch(UUID player) {
        // Returns null when the player is in no match.
        return playerMatches.get(player);
    }

    public Match getMatch(Arena arena) {
        // Uses the same lowercase key as the matches map, so arena names that differ only in case
        // share one entry.
        return matches.get(key(arena));
    }

    public boolean isInMatch(UUID player) {
        return playerMatches.containsKey(player);
    }

    private String key(Arena arena) {
        // Locale.ROOT keeps the key independent of the server's default locale, whose case rules
        // could otherwise change the key for some letters.
        return arena.getName().toLowerCase(Locale.ROOT);
    }

    // -----------------------------------------------------------------------------------------
    // Joining and leaving
    // -----------------------------------------------------------------------------------------

    /**
     * Puts a player into the arena lobby, creating the match if needed.
     */
    public JoinResult join(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();
        // The checks run in order: already playing, arena state, then lobby. The first failure
        // returns before the player or any map is touched.
        if (playerMatches.containsKey(uuid)) {
            return JoinResult.ALREADY_IN_MATCH;
        }
        if (!arena.getState().isJoinable()) {
            return JoinResult.UNAVAILABLE;
        }
        // The lobby is resolved before a match is created. A lobby that cannot be resolved to a
        // Location gives UNAVAILABLE.
        Location lobby = LocationUtil.toLocation(arena.getLobby());
        if (lobby == null) {
            return JoinResult.UNAVAILABLE;
        }

        Match match = matches.get(key(arena));
        if (match == null) {
            // Score limit and duration are fixed when the first player joins, from the arena
            // override or the global setting.
            match = new Match(arena, getScoreLimit(arena), getDuration(arena));
            match.setSoloTest(plugin.getSettings().soloTest);
            matches.put(key(arena), match);
        }
        // A full match is reported before the player is registered or snapshotted, so nothing
        // needs undoing.
        if (!match.addPlayer(uuid, player.getName())) {
            return JoinResult.FULL;
        }
        // The player is registered before the snapshot, so a crash after this point still leaves a
        // snapshot file for recovery.
        playerMatches.put(uuid, match);

        // Snapshot first, then modify the player. The file on disk is what protects against crashes.
        PlayerSnapshot snapshot = PlayerSnapshot.capture(player);
        snapshots.put(uuid, snapshot);
        // A failed write is only logged. The player still joins, and the in-memory snapshot still
        // lets restorePlayer work while the server keeps running.
        try {
            snapshot.saveTo(snapshotFile(uuid));
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not write the snapshot file of "
                    + player.getName(), exception);
        }

        // Lobby gear is applied only after capture, so the snapshot holds the player's own
        // inventory and state.
        equipmentGiver.prepareForLobby(player);
        player.teleport(lobby);

        MessageUtil.sendToAll(getOnlinePlayers(match), "messages.player-joined",
                "%player%", player.getName(),
                "%players%", String.valueOf(match.getPlayerCount()),
                "%max%", String.valueOf(arena.getMaxPlayers()));
        debug(player.getName() + " joined arena " + arena.getName());

        // The countdown starts only from WAITING. A join during STARTING does not restart or reset
        // the running countdown.
        if (match.isReadyToStart() && arena.getState() == ArenaState.WAITING) {
            startCountdown(match);
        }
        return JoinResult.JOINED;
    }

    private void startCountdown(Match match) {
        Arena arena = match.getArena();
        // STARTING is set before the timer starts, so the first tick, one second later, goes to
        // tickStarting.
        arena.setState(ArenaState.STARTING);
        match.setCountdown(plugin.getSettings().countdown);
        startTimer(match);
        MessageUtil.sendToAll(getOnlinePlayers(match), "messages.countdown-started",
                "%seconds%", String.valueOf(plugin.getSettings().countdown));
    }

    /**
     * Takes a player out of their match at any time. Returns false if they are not in one.
     */
    public boolean leave(Player player) {
        UUID uuid = player.getUniqueId();
        // Removing the entry also answers whether the player was in a match; a null result means
        // they were not.
        Match match = playerMatches.remove(uuid);
        if (match == null) {
            return false;
        }
        Arena arena = match.getArena();

        // Drops any queued respawn task and the stored last hit, so neither outlives the player's
        // membership.
        cancelRespawn(uuid);
        lastHits.remove(uuid);
        match.removePlayer(uuid);
        restorePlayer(player);

        MessageUtil.send(player, "messages.left-match", "%arena%", arena.getName());
        MessageUtil.sendToAll(getOnlinePlayers(match), "messages.player-left",
                "%player%", player.getName(),
                "%players%", String.valueOf(match.getPlayerCount()),
                "%max%", String.valueOf(arena.getMaxPlayers()));
        debug(player.getName() + " left arena " + arena.getName());

        // STARTING falls back to WAITING when too few players remain. IN_GAME ends with a forfeit
        // win when getForfeitWinner names a team, or as cancelled when the match is empty. Every
        // other state needs no follow-up.
        switch (arena.getState()) {
            case STARTING -> {
                if (!match.isReadyToStart()) {
                    stopTimer(match);
                    arena.setState(ArenaState.WAITING);
                    MessageUtil.sendToAll(getOnlinePlayers(match), "messages.countdown-cancelled");
                }
            }
            case IN_GAME -> {
                if (!match.isFinished()) {
                    MatchTeam forfeitWinner = match.getForfeitWinner();
                    if (forfeitWinner != null) {
                        MessageUtil.sendToAll(getOnlinePlayers(match), "messages.forfeit",
                                "%team%", forfeitWinner.getColoredName());
                        endMatch(match, forfeitWinner, false);
                    } else if (match.isEmpty()) {
                        // An empty in-game match ends as cancelled, so no result, stats or rewards
                        // follow.
                        endMatch(match, null, true);
                    }
                }
            }
            default -> { }
        }

        // A running or ending match is not dropped here; finishEnding removes it after the ending
        // delay.
        if (arena.getState() == ArenaState.WAITING && match.isEmpty()) {
            matches.remove(key(arena));
        }
        return true;
    }

    /**
     * Removes everyone from the arena.
     */
    public void kickAll(Arena arena) {
        // Each online player goes through the full leave path, which restores them and may change
        // the arena state.
        Match match = matches.get(key(arena));
        if (match == null) {
            return;
        }
        for (UUID uuid : match.getPlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                leave(player);
            } else {
                // The player is offline; only drop them from the match.
                playerMatches.remove(uuid);
                match.removePlayer(uuid);
            }
        }
    }

    /**
     * Forcefully ends the running match.
     */
    public boolean stop(Arena arena) {
        // IN_GAME is cancelled through endMatch and a joinable state is emptied with kickAll. Any
        // other state returns false, as does an arena without a match.
        Match match = matches.get(key(arena));
        if (match == null) {
            return false;
        }
        if (arena.getState() == ArenaState.IN_GAME) {
            MessageUtil.sendToAll(getOnlinePlayers(match), "messages.match-cancelled");
            endMatch(match, null, true);
            return true;
        }
        if (arena.getState().isJoinable()) {
            kickAll(arena);
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------
    // Timers
    // -----------------------------------------------------------------------------------------

    private void startTimer(Match match) {
        // Cancelling first keeps at most one timer per arena. The 20-tick delay and period mean
        // one tick call per second at the normal 20 ticks per second.
        stopTimer(match);
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tick(match), 20L, 20L);
        timers.put(key(match.getArena()), task);
    }

    private void stopTimer(Match match) {
        BukkitTask task = timers.remove(key(match.getArena()));
        if (task != null) {
            task.cancel();
        }
    }

    private void tick(Match match) {
        // Any state other than STARTING or IN_GAME cancels the timer, which is how a timer that
        // outlives its phase stops itself.
        switch (match.getArena().getState()) {
            case STARTING -> tickStarting(match);
            case IN_GAME -> tickInGame(match);
            default -> stopTimer(match);
        }
    }

    private void tickStarting(Match match) {
        // Once the value from tickCountdown reaches zero or below, the match begins instead of
        // announcing.
        int remaining = match.tickCountdown();
        if (remaining <= 0) {
            beginMatch(match);
            return;
        }
        List<Player> players = getOnlinePlayers(match);
        // Announces every multiple of ten and the last five seconds. From a start of 30, the
        // values 20, 10, 5, 4, 3, 2 and 1 are shown and 19 is not.
        if (remaining <= 5 || remaining % 10 == 0) {
            MessageUtil.sendToAll(players, "messages.countdown", "%seconds%", String.valueOf(remaining));
            for (Player player : players) {
                MessageUtil.playSound(player, "countdown");
            }
        }
    }

    private void tickInGame(Match match) {
        // A frozen match is in its round countdown. The match clock does not advance until the
        // round starts.
        if (match.isFrozen()) {
            // The arena is being restored after a goal; the round countdown waits until it is done.
            if (pausedRounds.contains(key(match.getArena()))) {
                return;
            }
            // The same countdown field used before the match now counts down the round, after
            // beginRoundCountdown has set it.
            int remaining = match.tickCountdown();
            List<Player> players = getOnlinePlayers(match);
            if (remaining <= 0) {
                match.startRound();
                for (Player player : players) {
                    MessageUtil.title(player, "messages.round-start-title", "messages.round-start-subtitle");
                    MessageUtil.playSound(player, "round-start");
                }
            } else {
                for (Player player : players) {
                    MessageUtil.title(player, "messages.round-countdown-title", "messages.round-countdown-subtitle",
                            "%seconds%", String.valueOf(remaining));
                    MessageUtil.playSound(player, "countdown");
                }
            }
            return;
        }

        // The clock advances only while the round is live. The action bar shows both scores, the
        // limit and the time left as mm:ss each second.
        boolean timeUp = match.tickClock();
        for (Player player : getOnlinePlayers(match)) {
            MessageUtil.actionBar(player, "messages.actionbar",
                    "%red%", String.valueOf(match.getScore(MatchTeam.RED)),
                    "%blue%", String.valueOf(match.getScore(MatchTeam.BLUE)),
                    "%limit%", String.valueOf(match.getScoreLimit()),
                    "%time%", formatTime(match.getSecondsLeft()));
        }
        if (timeUp) {
            MessageUtil.sendToAll(getOnlinePlayers(match), "messages.time-up");
            // decideTimeoutWinner may give null, which endMatch and announceResult treat as a
            // draw.
            endMatch(match, match.decideTimeoutWinner(), false);
        }
    }

    private void beginMatch(Match match) {
        Arena arena = match.getArena();
        // Compares online members, not registered ones, with the required count. Offline members
        // stay registered while the arena goes back to WAITING.
        if (getOnlinePlayers(match).size() < match.getPlayersNeeded()) {
            // Too many players disconnected during the countdown; wait for more.
            stopTimer(match);
            arena.setState(ArenaState.WAITING);
            return;
        }
        // Teams are assigned before the state change and before the loop below, which reads each
        // player's team.
        match.assignTeams();
        arena.setState(ArenaState.IN_GAME);
        for (Player player : getOnlinePlayers(match)) {
            MatchTeam team = match.getTeam(player.getUniqueId());
            MessageUtil.send(player, "messages.match-started",
                    "%team%", team.getColoredName(), "%limit%", String.valueOf(match.getScoreLimit()));
            MessageUtil.playSound(player, "start");
        }
        debug("Match started in arena " + arena.getName());

        // Players are placed and equipped before the round countdown freezes them at their spawns.
        resetPlayersForRound(match);
        beginRoundCountdown(match);
    }

    /**
     * Puts every player at their spawn with fresh gear, ready for the round countdown.
     */
    private void resetPlayersForRound(Match match) {
        // Clears respawn tasks, respawning flags and last hits, so dead spectators return with
        // gear and no kill credit carries into the new round.
        for (Player player : getOnlinePlayers(match)) {
            UUID uuid = player.getUniqueId();
            cancelRespawn(uuid);
            match.setRespawning(uuid, false);
            lastHits.remove(uuid);
            spawnPlayer(match, player);
        }
    }

    private void spawnPlayer(Match match, Player player) {
        MatchTeam team = match.getTeam(player.getUniqueId());
        Location spawn = LocationUtil.toLocation(match.getArena().getSpawn(team));
        // Gear is given even when the spawn cannot be resolved; the player then stays where they
        // are and a warning is logged.
        equipmentGiver.giveRoundEquipment(player, team);
        if (spawn != null) {
            player.teleport(spawn);
        } else {
            plugin.getLogger().warning("Spawn of arena " + match.getArena().getName()
                    + " is in an unloaded world.");
        }
    }

    private void beginRoundCountdown(Match match) {
        // A round countdown of zero starts the round at once. The timer is restarted either way,
        // since it also runs the match clock.
        match.setCountdown(plugin.getSettings().roundCountdown);
        if (plugin.getSettings().roundCountdown == 0) {
            match.startRound();
        }
        startTimer(match);
    }

    // -----------------------------------------------------------------------------------------
    // Goals and scoring
    // -----------------------------------------------------------------------------------------

    /**
     * Called when a player steps into the opposing goal.
     */
    public void handleGoal(Player scorer) {
        Match match = playerMatches.get(scorer.getUniqueId());
        if (match == null) {
            return;
        }
        // registerGoal decides whether the goal counts. IGNORED leaves everything unchanged and
        // sends no messages.
        Match.GoalResult result = match.registerGoal(scorer.getUniqueId());
        if (result == Match.GoalResult.IGNORED) {
            return;
        }
        MatchTeam team = match.getTeam(scorer.getUniqueId());
        List<Player> players = getOnlinePlayers(match);

        MessageUtil.sendToAll(players, "messages.goal-scored",
                "%player%", scorer.getName(), "%team%", team.getColoredName(),
                "%red%", String.valueOf(match.getScore(MatchTeam.RED)),
                "%blue%", String.valueOf(match.getScore(MatchTeam.BLUE)));
        for (Player player : players) {
            MessageUtil.title(player, "messages.goal-title", "messages.goal-subtitle",
                    "%player%", scorer.getName(), "%team%", team.getColoredName());
            MessageUtil.playSound(player, "goal");
        }
        debug(scorer.getName() + " scored for " + team + " in arena " + match.getArena().getName());

        // The winning goal ends the match at once with the scorer's team, skipping the round
        // reset.
        if (result == Match.GoalResult.MATCH_WON) {
            endMatch(match, team, false);
            return;
        }

        // Send everyone back and prepare a fresh round.
        resetPlayersForRound(match);
        // With resetAfterScore, the arena key in pausedRounds makes tickInGame wait. The callback
        // removes it and restarts the countdown only if the match is still in game, because a
        // leave or stop during the restore may already have ended it.
        if (plugin.getSettings().resetAfterScore) {
            String arenaKey = key(match.getArena());
            pausedRounds.add(arenaKey);
            resetter.restore(match.getArena(), () -> {
                pausedRounds.remove(arenaKey);
                if (!match.isFinished() && match.getArena().getState() == ArenaState.IN_GAME) {
                    beginRoundCountdown(match);
                }
            });
        } else {
            beginRoundCountdown(match);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Movement, combat and death
    // -----------------------------------------------------------------------------------------

    /**
     * Checks a movement. Returns true when the movement must be cancelled.
     */
    public boolean handleMovement(Player player, Location from, Location to) {
        // Returning true tells the caller to cancel the move.
        UUID uuid = player.getUniqueId();
        Match match = playerMatches.get(uuid);
        if (match == null) {
            return false;
        }
        Arena arena = match.getArena();

        // Only the x, y and z coordinates are compared, so turning the head is allowed while any
        // change of position is undone. Fall distance is zeroed so no fall damage builds up.
        if (match.isFrozen()) {
            // Freeze movement: undo position changes and forbid falling.
            player.setFallDistance(0f);
            return from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ();
        }
        // Players before the match, after it, or watching as respawning spectators skip the void,
        // bounds and goal checks.
        if (arena.getState() != ArenaState.IN_GAME || match.isFinished() || match.isRespawning(uuid)) {
            return false;
        }

        MatchTeam team = match.getTeam(uuid);
        Region bounds = arena.getBounds();

        // A player who falls through the map dies instead of falling forever in the void.
        if (to.getY() < bounds.minY()) {
            Player killer = findKiller(uuid, match);
            Bukkit.getScheduler().runTask(plugin, () -> handleDeath(player, killer));
            return false;
        }
        // Players may not leave the arena bounds.
        if (!bounds.contains(to.getX(), to.getY(), to.getZ())) {
            return true;
        }
        // Goal checks run only when the player enters a new block, not on every small step.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return false;
        }
        // The attacked goal is the opposite team's region, widened by goalMargin. Scoring is
        // deferred to the next tick, outside the move handling.
        Region attackedGoal = arena.getGoal(team.opposite()).expand(plugin.getSettings().goalMargin);
        if (attackedGoal.contains(to.getX(), to.getY(), to.getZ())) {
            Bukkit.getScheduler().runTask(plugin, () -> handleGoal(player));
        }
        return false;
    }

    /**
     * Remembers who last hit a player, so the kill can be attributed on death.
     */
    public void recordHit(Player victim, Player attacker) {
        // Each hit overwrites the last one, so only the most recent attacker can get the kill.
        lastHits.put(victim.getUniqueId(), new LastHit(attacker.getUniqueId(), System.currentTimeMillis()));
    }

    /**
     * Null when there is no hit, the hit is too old, the attacker is offline or in another match,
     * or both are on one team. With 5 credit seconds the limit is 5000 ms, so a hit 6000 ms ago
     * gives null.
     */
    private Player findKiller(UUID victim, Match match) {
        LastHit hit = lastHits.get(victim);
        if (hit == null) {
            return null;
        }
        long maxAge = plugin.getSettings().killCreditSeconds * 1000L;
        if (System.currentTimeMillis() - hit.timeMillis() > maxAge) {
            return null;
        }
        Player attacker = Bukkit.getPlayer(hit.attacker());
        if (attacker == null || playerMatches.get(attacker.getUniqueId()) != match) {
            return null;
        }
        // Damage between teammates (friendly fire) is not given as a kill.
        if (match.getTeam(attacker.getUniqueId()) == match.getTeam(victim)) {
            return null;
        }
        return attacker;
    }

    /**
     * Finds the killer of a player based on the recorded hits, or null.
     */
    public Player findKiller(Player victim) {
        // Null when the victim is in no match.
        Match match = playerMatches.get(victim.getUniqueId());
        return match == null ? null : findKiller(victim.getUniqueId(), match);
    }

    /**
     * Processes a player's death during a round.
     */
    public void handleDeath(Player victim, Player killer) {
        UUID uuid = victim.getUniqueId();
        Match match = playerMatches.get(uuid);
        // These guards make repeat calls harmless: once a player is respawning, further deaths are
        // ignored until respawn clears the flag.
        if (match == null || match.isFinished() || match.isRespawning(uuid)
                || match.getArena().getState() != ArenaState.IN_GAME) {
            return;
        }

        // The death is counted and the flag set before anything else, so calls made during the
        // rest of this method return early.
        match.addDeath(uuid);
        match.setRespawning(uuid, true);
        lastHits.remove(uuid);

        List<Player> players = getOnlinePlayers(match);
        if (killer != null) {
            match.addKill(killer.getUniqueId());
            MessageUtil.sendToAll(players, "messages.death-by-player",
                    "%player%", victim.getName(), "%killer%", killer.getName());
            MessageUtil.playSound(killer, "kill");
        } else {
            MessageUtil.sendToAll(players, "messages.death", "%player%", victim.getName());
        }

        // While waiting out the respawn delay the player watches from their spawn as a spectator.
        equipmentGiver.prepareForLobby(victim);
        victim.setGameMode(GameMode.SPECTATOR);
        Location spawn = LocationUtil.toLocation(match.getArena().getSpawn(match.getTeam(uuid)));
        if (spawn != null) {
            victim.teleport(spawn);
        }
        MessageUtil.playSound(victim, "death");

        // The delay is in seconds and converted to ticks, so 3 becomes 60 ticks. A delay of zero
        // respawns in this same call and stores no task.
        int delay = plugin.getSettings().respawnDelay;
        MessageUtil.title(victim, "messages.respawn-title", "messages.respawn-subtitle",
                "%seconds%", String.valueOf(delay));

        if (delay == 0) {
            respawn(match, uuid);
        } else {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin,
                    () -> respawn(match, uuid), delay * 20L);
            respawnTasks.put(uuid, task);
        }
    }

    private void respawn(Match match, UUID uuid) {
        // Removes its own task entry first. The checks skip players who went offline, left, or
        // were already reset by resetPlayersForRound or endMatch.
        respawnTasks.remove(uuid);
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || playerMatches.get(uuid) != match || match.isFinished()
                || !match.isRespawning(uuid)) {
            return;
        }
        match.setRespawning(uuid, false);
        spawnPlayer(match, player);
        MessageUtil.playSound(player, "respawn");
    }

    private void cancelRespawn(UUID uuid) {
        // Does nothing when no task is queued.
        BukkitTask task = respawnTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Respawn location for a player based on the match state, or null if not in a match.
     */
    public Location getRespawnLocation(Player player) {
        // A player with a team in a running match respawns at the team spawn; otherwise they go to
        // the lobby. The result is null when the point cannot be resolved.
        Match match = playerMatches.get(player.getUniqueId());
        if (match == null) {
            return null;
        }
        Arena arena = match.getArena();
        MatchTeam team = match.getTeam(player.getUniqueId());
        Point point = arena.getState() == ArenaState.IN_GAME && team != null
                ? arena.getSpawn(team) : arena.getLobby();
        return LocationUtil.toLocation(point);
    }

    // -----------------------------------------------------------------------------------------
    // End of match
    // -----------------------------------------------------------------------------------------

    private void endMatch(Match match, MatchTeam winner, boolean cancelled) {
        // The finished guard makes a second end, such as time running out in the same tick as a
        // winning goal, do nothing.
        if (match.isFinished()) {
            return;
        }
        Arena arena = match.getArena();
        String arenaKey = key(arena);
        // Marks the match finished and the arena ENDING, stops the clock and drops any pause, so a
        // pending restore callback sees a finished match and does not restart a round.
        match.finish(winner);
        arena.setState(ArenaState.ENDING);
        stopTimer(match);
        pausedRounds.remove(arenaKey);

        // Players waiting to respawn are taken out of the spectator state.
        for (UUID uuid : match.getPlayers()) {
            cancelRespawn(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && match.isRespawning(uuid)) {
                match.setRespawning(uuid, false);
                equipmentGiver.prepareForLobby(player);
            }
        }

        // Cancelled matches get no result announcement and no stats; solo test matches get an
        // announcement but no stats.
        if (!cancelled) {
            announceResult(match, winner);
            if (!match.isSoloTest()) {
                statsManager.recordMatch(match, winner);
            }
        }
        // The rewards decision uses the settings at the moment of ending, not when the task runs.
        boolean rewards = !cancelled && plugin.getSettings().rewardsEnabled && !match.isSoloTest();
        debug("Match ended in arena " + arena.getName() + " (winner: " + winner + ", cancelled: "
                + cancelled + ")");

        // A delay keeps the players on the field for a moment to see the result. Rewards follow the
        // restore, which would otherwise take back the items they give.
        long delayTicks = cancelled ? 1L : plugin.getSettings().endingDelay * 20L;
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            finishEnding(match);
            if (rewards) {
                giveRewards(match, winner);
            }
        }, delayTicks);
        // Stored so shutdown can cancel it; finishEnding removes the entry when it runs.
        endingTasks.put(arenaKey, task);
    }

    private void announceResult(Match match, MatchTeam winner) {
        // A null winner shows the draw text and draw titles to everyone. Each player also sees
        // their own goals, kills and deaths.
        String winnerText = winner == null ? MessageUtil.get("messages.draw-text") : winner.getColoredName();
        for (Player player : getOnlinePlayers(match)) {
            MessageUtil.send(player, "messages.match-end",
                    "%winner%", winnerText,
                    "%red%", String.valueOf(match.getScore(MatchTeam.RED)),
                    "%blue%", String.valueOf(match.getScore(MatchTeam.BLUE)),
                    "%goals%", String.valueOf(match.getGoals(player.getUniqueId())),
                    "%kills%", String.valueOf(match.getKills(player.getUniqueId())),
                    "%deaths%", String.valueOf(match.getDeaths(player.getUniqueId())));
            MatchTeam team = match.getTeam(player.getUniqueId());
            if (winner == null) {
                MessageUtil.title(player, "messages.draw-title", "messages.draw-subtitle");
            } else if (team == winner) {
                MessageUtil.title(player, "messages.win-title", "messages.win-subtitle");
                MessageUtil.playSound(player, "win");
            } else {
                MessageUtil.title(player, "messages.lose-title", "messages.lose-subtitle");
                MessageUtil.playSound(player, "lose");
            }
        }
    }

    private void giveRewards(Match match, MatchTeam winner) {
        // Draws give no rewards. Each online player gets the winner or loser command list run as
        // the console, with %player% replaced by their name.
        if (winner == null) {
            return;
        }
        // Runs after finishEnding, which clears playerMatches but not the match's own player list
        // or teams, so players and teams are still found here.
        for (Player player : getOnlinePlayers(match)) {
            List<String> commands = match.getTeam(player.getUniqueId()) == winner
                    ? plugin.getSettings().winnerCommands : plugin.getSettings().loserCommands;
            for (String command : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        command.replace("%player%", player.getName()));
            }
        }
    }

    private void finishEnding(Match match) {
        Arena arena = match.getArena();
        String arenaKey = key(arena);
        // The player maps are cleared before restoring. Offline players keep their snapshot and
        // file, since only online players are restored here.
        endingTasks.remove(arenaKey);

        for (UUID uuid : match.getPlayers()) {
            playerMatches.remove(uuid);
            lastHits.remove(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                restorePlayer(player);
            }
        }
        matches.remove(arenaKey);

        // RESETTING holds the arena until the resetter calls back, then it becomes WAITING or, if
        // disabled meanwhile, DISABLED.
        arena.setState(ArenaState.RESETTING);
        resetter.restore(arena, () -> {
            arena.setState(arena.isEnabled() ? ArenaState.WAITING : ArenaState.DISABLED);
            debug("Arena " + arena.getName() + " is ready again.");
        });
    }

    // -----------------------------------------------------------------------------------------
    // Player state
    // -----------------------------------------------------------------------------------------

    private void restorePlayer(Player player) {
        // Without a snapshot, for example on a second call, nothing happens. The in-memory copy is
        // removed before the restore and the file is deleted after it.
        PlayerSnapshot snapshot = snapshots.remove(player.getUniqueId());
        if (snapshot == null) {
            return;
        }
        snapshot.restore(player);
        deleteSnapshotFile(player.getUniqueId());
    }

    /**
     * Restores a player from a snapshot file left behind by an unclean shutdown.
     */
    public void recoverAfterCrash(Player player) {
        UUID uuid = player.getUniqueId();
        // A player still in a match has a live snapshot, so the file belongs to the current
        // session and is left alone.
        if (playerMatches.containsKey(uuid)) {
            return; // Still in a match, their state is valid.
        }
        File file = snapshotFile(uuid);
        PlayerSnapshot snapshot = PlayerSnapshot.loadFrom(file);
        // A null from loadFrom with the file present means the file could not be read; it is kept
        // and only a warning is logged. With no file, nothing happens.
        if (snapshot == null) {
            if (file.exists()) {
                plugin.getLogger().warning("Snapshot file of " + player.getName()
                        + " is unreadable and was left in place: " + file.getName());
            }
            return;
        }
        snapshot.restore(player);
        deleteSnapshotFile(uuid);
        MessageUtil.send(player, "messages.recovered");
        plugin.getLogger().info("Restored " + player.getName()
                + " from a snapshot left by an unclean shutdown.");
    }

    private File snapshotFile(UUID uuid) {
        // One file per player, named by UUID with a .yml extension.
        return new File(snapshotFolder, uuid + ".yml");
    }

    private void deleteSnapshotFile(UUID uuid) {
        File file = snapshotFile(uuid);
        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete " + file.getName());
        }
    }

    // -----------------------------------------------------------------------------------------
    // Shutdown
    // -----------------------------------------------------------------------------------------

    /**
     * Immediately stops everything and restores all online players.
     */
    public void shutdown() {
        // Every task is cancelled before restoring, so no ending, reward or respawn runs during
        // shutdown. Offline players are not restored, and their files stay for recoverAfterCrash.
        for (BukkitTask task : timers.values()) {
            task.cancel();
        }
        for (BukkitTask task : endingTasks.values()) {
            task.cancel();
        }
        for (BukkitTask task : respawnTasks.values()) {
            task.cancel();
        }
        timers.clear();
        endingTasks.clear();
        respawnTasks.clear();

        for (Match match : new ArrayList<>(matches.values())) {
            for (UUID uuid : match.getPlayers()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    restorePlayer(player);
                }
            }
        }
        playerMatches.clear();
        matches.clear();
        pausedRounds.clear();
        // Arena restoration is handed to restoreAllNow here instead of the callback form used
        // during play.
        resetter.restoreAllNow();
    }

    // -----------------------------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------------------------

    /**
     * Score limit in effect for an arena (the arena's override if any, otherwise the global one).
     */
    public int getScoreLimit(Arena arena) {
        // Any positive arena value wins; zero or less falls back to the global one. An arena limit
        // of 3 gives 3, and 0 with a global 5 gives 5.
        return arena.getScoreLimit() > 0 ? arena.getScoreLimit() : plugin.getSettings().scoreLimit;
    }

    /**
     * Match duration in effect for an arena (the arena's override if any, otherwise the global one).
     */
    public int getDuration(Arena arena) {
        // Same rule as the score limit: a positive arena duration, otherwise the global duration.
        return arena.getDurationSeconds() > 0 ? arena.getDurationSeconds() : plugin.getSettings().duration;
    }

    private List<Player> getOnlinePlayers(Match match) {
        // A new list on each call, holding only members who are online now, in the match's player
        // order.
        List<Player> players = new ArrayList<>();
        for (UUID uuid : match.getPlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                players.add(player);
            }
        }
        return players;
    }

    private String formatTime(int totalSeconds) {
        // Minutes and seconds with at least two digits each: 125 gives 02:05 and 6000 gives
        // 100:00.
        return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    private void debug(String message) {
        // Debug lines go to the plugin logger only when the debug setting is on.
        if (plugin.getSettings().debug) {
            plugin.getLogger().info("[debug] " + message);
        }
    }

    public Collection<Match> getMatches() {
        // Returns the map's live values view, so it reflects later additions and removals of
        // matches.
        return matches.values();
    }
}
