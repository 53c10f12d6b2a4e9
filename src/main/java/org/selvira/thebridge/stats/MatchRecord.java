package org.selvira.thebridge.stats;

import java.util.Objects;

/**
 * The summary of a single match.
 */
public final class MatchRecord {

    private final String arena;
    private final String winner;
    private final int redScore;
    private final int blueScore;
    private final int durationSeconds;
    /**
     * Epoch milliseconds; StatsManager sets it from System.currentTimeMillis.
     */
    private final long endedAt;

    /**
     * @param arena           name of the arena
     * @param winner          winning team ("RED"/"BLUE") or "DRAW"
     * @param redScore        goals scored by RED
     * @param blueScore       goals scored by BLUE
     * @param durationSeconds how long the match took
     * @param endedAt         end of the match in epoch milliseconds
     */
    public MatchRecord(String arena, String winner, int redScore, int blueScore,
                       int durationSeconds, long endedAt) {
        // Nothing is checked here: a null arena or winner and negative numbers are stored exactly
        // as given.
        this.arena = arena;
        this.winner = winner;
        this.redScore = redScore;
        this.blueScore = blueScore;
        this.durationSeconds = durationSeconds;
        this.endedAt = endedAt;
    }

    public String arena() {
        return arena;
    }

    public String winner() {
        return winner;
    }

    public int redScore() {
        return redScore;
    }

    public int blueScore() {
        return blueScore;
    }

    public int durationSeconds() {
        return durationSeconds;
    }

    public long endedAt() {
        return endedAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing classes, and the class is final, so only another MatchRecord can be equal.
        if (other != null && getClass() == other.getClass()) {
            MatchRecord that = (MatchRecord) other;
            // Objects.equals lets two records with a null arena or winner still be equal.
            return Objects.equals(arena, that.arena) && Objects.equals(winner, that.winner)
                    && redScore == that.redScore && blueScore == that.blueScore
                    && durationSeconds == that.durationSeconds && endedAt == that.endedAt;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal records hash alike.
        return Objects.hash(arena, winner, redScore, blueScore, durationSeconds, endedAt);
    }

    @Override
    public String toString() {
        return "MatchRecord[arena=" + arena + ", winner=" + winner + ", redScore=" + redScore
                + ", blueScore=" + blueScore + ", durationSeconds=" + durationSeconds
                + ", endedAt=" + endedAt + "]";
    }
}
