/*
 * Holds one player's statistics as ten final fields set once in the constructor and returned
 * unchanged by same-named accessors. Equality, hashing and the string form all cover every field,
 * so two snapshots are equal only when the UUID, the name and all eight counters match.
 */
package org.selvira.thebridge.stats;

import java.util.Objects;
import java.util.UUID;

/**
 * An immutable snapshot of everything recorded about one player.
 */
public final class PlayerStats {

    private final UUID uuid;
    private final String name;
    private final int wins;
    private final int losses;
    private final int goals;
    private final int kills;
    private final int deaths;
    private final int matchesPlayed;
    private final int winStreak;
    private final int bestWinStreak;

    /**
     * @param uuid          player
     * @param name          player name
     * @param wins          matches won
     * @param losses        matches lost
     * @param goals         goals scored
     * @param kills         opponents eliminated
     * @param deaths        times eliminated themselves
     * @param matchesPlayed all matches, including draws
     * @param winStreak     current run of consecutive wins
     * @param bestWinStreak record run of consecutive wins
     */
    public PlayerStats(UUID uuid, String name,
                       int wins, int losses,
                       int goals, int kills, int deaths,
                       int matchesPlayed, int winStreak, int bestWinStreak) {
        // Values are stored exactly as given, with no checks between fields, so a caller must keep
        // relations such as winStreak not exceeding bestWinStreak itself.
        this.uuid = uuid;
        this.name = name;
        this.wins = wins;
        this.losses = losses;
        this.goals = goals;
        this.kills = kills;
        this.deaths = deaths;
        this.matchesPlayed = matchesPlayed;
        this.winStreak = winStreak;
        this.bestWinStreak = bestWinStreak;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public int wins() {
        return wins;
    }

    public int losses() {
        return losses;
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

    public int matchesPlayed() {
        return matchesPlayed;
    }

    public int winStreak() {
        return winStreak;
    }

    public int bestWinStreak() {
        return bestWinStreak;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing getClass() lets only exact PlayerStats instances match; with the class final
        // this gives the same result as instanceof.
        if (other != null && getClass() == other.getClass()) {
            PlayerStats that = (PlayerStats) other;
            // Objects.equals lets a null uuid or name compare without throwing, and a differing
            // name alone makes two otherwise identical snapshots unequal.
            return Objects.equals(uuid, that.uuid) && Objects.equals(name, that.name) && wins == that.wins
                    && losses == that.losses && goals == that.goals && kills == that.kills && deaths == that.deaths
                    && matchesPlayed == that.matchesPlayed && winStreak == that.winStreak
                    && bestWinStreak == that.bestWinStreak;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal snapshots always share a hash
        // code, as hash-based collections require.
        return Objects.hash(uuid, name, wins, losses, goals, kills, deaths, matchesPlayed, winStreak, bestWinStreak);
    }

    @Override
    public String toString() {
        // Lists every field in declaration order; a null uuid or name is printed as the text null.
        return "PlayerStats[uuid=" + uuid + ", name=" + name + ", wins=" + wins + ", losses=" + losses
                + ", goals=" + goals + ", kills=" + kills + ", deaths=" + deaths
                + ", matchesPlayed=" + matchesPlayed + ", winStreak=" + winStreak
                + ", bestWinStreak=" + bestWinStreak + "]";
    }
}
