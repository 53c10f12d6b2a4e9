/*
 * Holds the state of one two-team match in an arena: who joined, each player's team, team scores,
 * per-player goals, kills and deaths, a pre-round countdown and a match clock. Players join while
 * the arena reports a joinable state, assignTeams splits them and zeroes their stats, and
 * startRound opens play. registerGoal and tickClock act only while the arena is IN_GAME, a round
 * is active and finish has not been called. A goal closes the round, so startRound is needed again
 * before further goals or ticks count.
 */
package org.selvira.thebridge.match;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaState;

public class Match {

    public enum GoalResult { IGNORED, SCORED, MATCH_WON }

    private final Arena arena;
    private final int scoreLimit;

    private final List<UUID> players = new ArrayList<>();
    private final Map<UUID, MatchTeam> teams = new LinkedHashMap<>();
    private final Map<UUID, String> names = new LinkedHashMap<>();

    /**
     * Both teams are seeded with 0 in the constructor, so getScore and decideTimeoutWinner never
     * unbox a missing entry.
     */
    private final Map<MatchTeam, Integer> scores = new EnumMap<>(MatchTeam.class);
    private final Map<UUID, Integer> goals = new LinkedHashMap<>();
    private final Map<UUID, Integer> kills = new LinkedHashMap<>();
    private final Map<UUID, Integer> deaths = new LinkedHashMap<>();
    private final Set<UUID> respawning = new HashSet<>();

    private final int durationSeconds;
    private int secondsLeft;
    private int countdown;
    private boolean roundActive = false;

    private MatchTeam winner;
    private boolean finished = false;

    private boolean soloTest = false;

    public Match(Arena arena, int scoreLimit, int durationSeconds) {
        this.arena = arena;
        this.scoreLimit = scoreLimit;
        this.durationSeconds = durationSeconds;
        this.secondsLeft = durationSeconds;
        scores.put(MatchTeam.RED, 0);
        scores.put(MatchTeam.BLUE, 0);
    }

    public boolean addPlayer(UUID uuid, String name) {
        // Rejected when the arena is not joinable, the match is full, or the UUID is already in,
        // so a rejoin never creates a duplicate.
        if (!arena.getState().isJoinable() || isFull() || players.contains(uuid)) return false;
        players.add(uuid);
        names.put(uuid, name);
        return true;
    }

    /**
     * Only the player list and respawning set shrink; team, name and stat entries stay, so
     * getParticipants and the stat getters still report a player who left.
     */
    public boolean removePlayer(UUID uuid) {
        respawning.remove(uuid);
        return players.remove(uuid);
    }

    public boolean hasPlayer(UUID uuid) {
        return players.contains(uuid);
    }

    public boolean isFull() {
        return players.size() >= arena.getMaxPlayers();
    }

    public void setSoloTest(boolean soloTest) {
        this.soloTest = soloTest;
    }

    public boolean isSoloTest() {
        return soloTest;
    }

    /**
     * Solo test lets one player start; otherwise the arena's maximum player count must be reached.
     */
    public int getPlayersNeeded() {
        return soloTest ? 1 : arena.getMaxPlayers();
    }

    public boolean isReadyToStart() {
        return players.size() >= getPlayersNeeded();
    }

    /**
     * Rebuilds team assignments and resets goals, kills and deaths to zero for every current
     * player; with three players joined in order A, B, C the result is RED, BLUE, RED.
     */
    public void assignTeams() {
        teams.clear();
        MatchTeam next = MatchTeam.RED;

        // Alternate players between the two teams in join order.
        for (UUID uuid : players) {
            teams.put(uuid, next);
            goals.put(uuid, 0);
            kills.put(uuid, 0);
            deaths.put(uuid, 0);
            next = next.opposite();
        }
    }

    public MatchTeam getTeam(UUID uuid) {
        return teams.get(uuid);
    }

    public List<UUID> getActivePlayers(MatchTeam team) {
        List<UUID> result = new ArrayList<>();

        for (UUID uuid : players) {
            if (teams.get(uuid) == team) {
                result.add(uuid);
            }
        }

        return result;
    }

    public List<UUID> getParticipants() {
        return new ArrayList<>(teams.keySet());
    }

    public String getName(UUID uuid) {
        return names.getOrDefault(uuid, "Unknown");
    }

    public void startRound() {
        roundActive = true;
    }

    /**
     * True between rounds of a running game, that is after a goal and before startRound.
     */
    public boolean isFrozen() {
        return arena.getState() == ArenaState.IN_GAME && !roundActive;
    }

    public GoalResult registerGoal(UUID scorer) {
        if (arena.getState() != ArenaState.IN_GAME || !roundActive || finished) {
            return GoalResult.IGNORED;
        }

        MatchTeam team = teams.get(scorer);
        // A player with no team (joined after assignTeams), who left, or who is respawning cannot
        // score.
        if (team == null || !players.contains(scorer) || respawning.contains(scorer)) {
            return GoalResult.IGNORED;
        }

        // Closing the round here means a second goal in the same round returns IGNORED.
        roundActive = false;
        scores.merge(team, 1, Integer::sum);
        goals.merge(scorer, 1, Integer::sum);

        // With a limit of 3 and RED at 2, this goal brings RED to 3 and returns MATCH_WON; the
        // match is not marked finished until finish is called.
        if (scores.get(team) >= scoreLimit) {
            return GoalResult.MATCH_WON;
        }

        return GoalResult.SCORED;
    }

    public int getScore(MatchTeam team) {
        return scores.get(team);
    }

    public int getScoreLimit() {
        return scoreLimit;
    }

    /**
     * merge creates a count of 1 for a UUID that had no entry, such as a non-participant.
     */
    public void addKill(UUID killer) {
        kills.merge(killer, 1, Integer::sum);
    }

    public void addDeath(UUID dead) {
        deaths.merge(dead, 1, Integer::sum);
    }

    public int getGoals(UUID uuid) {
        return goals.getOrDefault(uuid, 0);
    }

    public int getKills(UUID uuid) {
        return kills.getOrDefault(uuid, 0);
    }

    public int getDeaths(UUID uuid) {
        return deaths.getOrDefault(uuid, 0);
    }

    public void setRespawning(UUID uuid, boolean value) {
        if (value) {
            respawning.add(uuid);
        } else {
            respawning.remove(uuid);
        }
    }

    public boolean isRespawning(UUID uuid) {
        return respawning.contains(uuid);
    }

    public int getCountdown() {
        return countdown;
    }

    public void setCountdown(int seconds) {
        this.countdown = seconds;
    }

    /**
     * Decrements toward 0 and stays there, so repeated calls at 0 keep returning 0.
     */
    public int tickCountdown() {
        if (countdown > 0) countdown--;
        return countdown;
    }

    public int getSecondsLeft() {
        return secondsLeft;
    }

    public int getElapsedSeconds() {
        return durationSeconds - secondsLeft;
    }

    /**
     * Counts down only while play is live; with secondsLeft at 2 the calls return false then true,
     * and later calls keep returning true while the round stays active at 0.
     */
    public boolean tickClock() {
        if (arena.getState() != ArenaState.IN_GAME || !roundActive || finished) {
            return false;
        }

        if (secondsLeft > 0) {
            secondsLeft--;
        }

        return secondsLeft == 0;
    }

    public MatchTeam decideTimeoutWinner() {
        int red = scores.get(MatchTeam.RED);
        int blue = scores.get(MatchTeam.BLUE);

        if (red == blue) {
            return null;
        }

        return red > blue ? MatchTeam.RED : MatchTeam.BLUE;
    }

    /**
     * Returns the one team that still has active players, or null when both or neither do.
     */
    public MatchTeam getForfeitWinner() {
        boolean redHasPlayers = !getActivePlayers(MatchTeam.RED).isEmpty();
        boolean blueHasPlayers = !getActivePlayers(MatchTeam.BLUE).isEmpty();

        if (redHasPlayers && !blueHasPlayers) {
            return MatchTeam.RED;
        }

        if (blueHasPlayers && !redHasPlayers) {
            return MatchTeam.BLUE;
        }

        return null;
    }

    public boolean isEmpty() {
        return players.isEmpty();
    }

    public void finish(MatchTeam winner) {
        this.winner = winner;
        this.finished = true;
        this.roundActive = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public MatchTeam getWinner() {
        return winner;
    }

    public List<UUID> getPlayers() {
        return new ArrayList<>(players);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public Arena getArena() {
        return arena;
    }
}
