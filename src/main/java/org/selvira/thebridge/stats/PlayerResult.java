package org.selvira.thebridge.stats;

import java.util.Objects;
import java.util.UUID;

/**
 * The result of a single player in a single match.
 *
 * <p>In a draw a player has neither {@code won} nor {@code lost}.</p>
 */
public final class PlayerResult {

    private final UUID uuid;
    private final String name;
    private final boolean won;
    /**
     * Both stay false in a draw; nothing here stops both from being true.
     */
    private final boolean lost;
    private final int goals;
    private final int kills;
    private final int deaths;

    /**
     * @param uuid   player
     * @param name   their name at the time of the match
     * @param won    whether they were on the winning team
     * @param lost   whether they were on the losing team
     * @param goals  goals they scored themselves
     * @param kills  players they eliminated
     * @param deaths times they were eliminated themselves
     */
    public PlayerResult(UUID uuid, String name, boolean won, boolean lost,
                        int goals, int kills, int deaths) {
        // Values are stored as given, without checks for null or negative counts.
        this.uuid = uuid;
        this.name = name;
        this.won = won;
        this.lost = lost;
        this.goals = goals;
        this.kills = kills;
        this.deaths = deaths;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public boolean won() {
        return won;
    }

    public boolean lost() {
        return lost;
    }

    public int goals() {
        return goals;
    }

    public int kills() {
        return kills;
    }

    public int deaths() {
        return deaths;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other != null && getClass() == other.getClass()) {
            PlayerResult that = (PlayerResult) other;
            // The name takes part in equality, so the same UUID under another name is a different
            // result.
            return Objects.equals(uuid, that.uuid) && Objects.equals(name, that.name) && won == that.won
                    && lost == that.lost && goals == that.goals && kills == that.kills && deaths == that.deaths;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same seven fields as equals.
        return Objects.hash(uuid, name, won, lost, goals, kills, deaths);
    }

    @Override
    public String toString() {
        return "PlayerResult[uuid=" + uuid + ", name=" + name + ", won=" + won + ", lost=" + lost
                + ", goals=" + goals + ", kills=" + kills + ", deaths=" + deaths + "]";
    }
}
