/*
 * Holds one arena's configuration as mutable fields plus its current ArenaState, and validates
 * that configuration. The setters store values without checks. getProblems collects each gap or
 * inconsistency as a sentence, and callers treat an empty list as playable. Team-keyed accessors
 * map RED to the red fields and every other value to the blue ones. State changes go through
 * setState, which enforces ArenaState.canChangeTo, or through forceState, which skips it.
 */
package org.selvira.thebridge.arena;

import java.util.ArrayList;
import java.util.List;

import org.selvira.thebridge.match.MatchTeam;

/**
 * Static setup of one arena: geometry, team size and match settings. The status lives in
 * {@link ArenaState}; {@link #getProblems(boolean)} decides whether the setup can play at all.
 */
public class Arena {

    private final String name;
    private String worldName;

    private Point lobby;
    private Point redSpawn;
    private Point blueSpawn;
    private Region redGoal;
    private Region blueGoal;
    private Region bounds;

    /**
     * A fresh arena has teams of one, a score limit and duration of zero, and is not enabled. It
     * must be enabled explicitly before activation will open it.
     */
    private int teamSize = 1;
    private int scoreLimit = 0;
    private int durationSeconds = 0;
    private boolean enabled = false;

    /**
     * Starts as DISABLED, so the only transition setState accepts first is to WAITING.
     */
    private ArenaState state = ArenaState.DISABLED;

    public Arena(String name, String worldName) {
        this.name = name;
        this.worldName = worldName;
    }

    public ArenaState getState() {
        return state;
    }

    /**
     * Changes the state along the allowed transitions. Throws on any other transition.
     */
    public void setState(ArenaState newState) {
        // Setting the current state again is a silent no-op rather than an error, since
        // canChangeTo allows no self-transitions.
        if (state == newState) {
            return;
        }
        // For example, IN_GAME to WAITING throws here, because IN_GAME may only move to ENDING.
        if (!state.canChangeTo(newState)) {
            throw new IllegalStateException("Arena " + name + " cannot change from "
                    + state + " to " + newState);
        }
        state = newState;
    }

    /**
     * Sets a state without checking the allowed transitions.
     */
    public void forceState(ArenaState newState) {
        // Reaches states the rules forbid, such as DISABLED straight to RESETTING, with no check
        // and no exception.
        state = newState;
    }

    /**
     * Checks whether the setup is complete and consistent.
     *
     * @param worldLoaded whether the arena world is currently loaded on the server
     * @return one english sentence per problem; an empty list means the arena can play
     */
    public List<String> getProblems(boolean worldLoaded) {
        List<String> problems = new ArrayList<>();

        // A blank name counts as unset. The unloaded-world message is added only when a name
        // exists, so at most one of these two messages appears.
        if (worldName == null || worldName.trim().isEmpty()) {
            problems.add("No world is set.");
        } else if (!worldLoaded) {
            problems.add("World '" + worldName + "' is not loaded on this server.");
        }

        if (lobby == null) {
            problems.add("Lobby is not set (/thebridge setlobby " + name + ").");
        }
        if (redSpawn == null) {
            problems.add("Red spawn is not set (/thebridge setspawn " + name + " red).");
        }
        if (blueSpawn == null) {
            problems.add("Blue spawn is not set (/thebridge setspawn " + name + " blue).");
        }
        if (redGoal == null) {
            problems.add("Red goal is not set (/thebridge setgoal " + name + " red).");
        }
        if (blueGoal == null) {
            problems.add("Blue goal is not set (/thebridge setgoal " + name + " blue).");
        }
        if (bounds == null) {
            problems.add("Bounds are not set (/thebridge setbounds " + name + ").");
        }

        // Every check below dereferences the spawns, goals and bounds. If any of them is missing,
        // only the missing-field messages are returned and the team size check is skipped too. A
        // missing lobby alone does not cause this early return.
        if (redSpawn == null || blueSpawn == null || redGoal == null || blueGoal == null || bounds == null) {
            return problems;
        }

        // The null guard is needed because this point can be reached with a null world name. A
        // blank name is still compared and adds this message unless the spawns carry the same
        // blank name.
        if (worldName != null
                && (!worldName.equals(redSpawn.world()) || !worldName.equals(blueSpawn.world()))) {
            problems.add("Both spawns must be in the arena world '" + worldName + "'.");
        }
        if (!bounds.contains(redSpawn) || !bounds.contains(blueSpawn)) {
            problems.add("Both spawns must be inside the bounds.");
        }
        // A spawn inside either goal is rejected, not just a spawn inside the opposing team's
        // goal.
        if (redGoal.overlaps(blueGoal)) {
            problems.add("The red goal and the blue goal overlap.");
        }
        if (redGoal.contains(redSpawn) || redGoal.contains(blueSpawn)
                || blueGoal.contains(redSpawn) || blueGoal.contains(blueSpawn)) {
            problems.add("A spawn is inside a goal. Players would score the moment they spawn.");
        }
        // Uses overlaps, so a goal passes as soon as any part of it touches the bounds.
        if (!bounds.overlaps(redGoal) || !bounds.overlaps(blueGoal)) {
            problems.add("Both goals must be inside the bounds.");
        }
        // setTeamSize accepts any int, so zero or negative sizes are caught only here, and only
        // once the geometry checks were reached.
        if (teamSize < 1) {
            problems.add("Team size must be at least 1.");
        }

        return problems;
    }

    public Point getSpawn(MatchTeam team) {
        // Any team other than RED, null included, yields the blue spawn. getGoal and both setters
        // follow the same rule.
        return team == MatchTeam.RED ? redSpawn : blueSpawn;
    }

    public void setSpawn(MatchTeam team, Point spawn) {
        if (team == MatchTeam.RED) {
            redSpawn = spawn;
        } else {
            blueSpawn = spawn;
        }
    }

    public Region getGoal(MatchTeam team) {
        return team == MatchTeam.RED ? redGoal : blueGoal;
    }

    public void setGoal(MatchTeam team, Region goal) {
        if (team == MatchTeam.RED) {
            redGoal = goal;
        } else {
            blueGoal = goal;
        }
    }

    public String getName() {
        return name;
    }

    public String getWorldName() {
        return worldName;
    }

    public void setWorldName(String worldName) {
        this.worldName = worldName;
    }

    public Point getLobby() {
        return lobby;
    }

    public void setLobby(Point lobby) {
        this.lobby = lobby;
    }

    public Region getBounds() {
        return bounds;
    }

    public void setBounds(Region bounds) {
        this.bounds = bounds;
    }

    public int getTeamSize() {
        return teamSize;
    }

    public void setTeamSize(int teamSize) {
        this.teamSize = teamSize;
    }

    /** Players per match, i.e. two teams. */
    public int getMaxPlayers() {
        // For example, a teamSize of 3 gives 6 players.
        return teamSize * 2;
    }

    public int getScoreLimit() {
        return scoreLimit;
    }

    public void setScoreLimit(int scoreLimit) {
        this.scoreLimit = scoreLimit;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
