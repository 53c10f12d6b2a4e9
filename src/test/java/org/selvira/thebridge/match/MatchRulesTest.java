/*
 * Tests Match's rules directly, with no server: when a goal counts and when it wins, which team a
 * forfeit goes to, and how the round clock runs down. Each test builds a fresh match through the
 * helper, so the tests share no state.
 */
package org.selvira.thebridge.match;

import static org.junit.jupiter.api.Assertions.*;
import static org.selvira.thebridge.match.Match.GoalResult.*;
import static org.selvira.thebridge.match.MatchTeam.*;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaState;

class MatchRulesTest {

    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();

    /** Players joined and teamed, arena IN_GAME, round not started; 2 seconds on the clock. */
    private static Match match(int teamSize, int scoreLimit, UUID... players) {
        Arena arena = new Arena("sky", "world");
        arena.setTeamSize(teamSize);
        // Players are added while the arena is WAITING, and the match is then played with it
        // IN_GAME, as in a real start.
        arena.forceState(ArenaState.WAITING);
        Match m = new Match(arena, scoreLimit, 2);
        for (UUID uuid : players) {
            assertTrue(m.addPlayer(uuid, "p"));
        }
        m.assignTeams();
        arena.forceState(ArenaState.IN_GAME);
        return m;
    }

    @Test
    void goalCountsOnlyInALiveRoundAndWinsAtTheLimit() {
        Match m = match(1, 2, a, b);
        // Goals count only after startRound and only from a player who is not respawning.
        assertEquals(IGNORED, m.registerGoal(a));
        m.startRound();
        m.setRespawning(a, true);
        assertEquals(IGNORED, m.registerGoal(a));
        m.setRespawning(a, false);
        assertEquals(SCORED, m.registerGoal(a));
        // the goal froze the round until the next startRound
        assertEquals(IGNORED, m.registerGoal(a));
        m.startRound();
        // The second goal meets the limit of 2.
        assertEquals(MATCH_WON, m.registerGoal(a));
        m.finish(RED);
        m.startRound();
        // After finish no goal counts, even in a new round, and the totals stay at 2 to 0.
        assertEquals(IGNORED, m.registerGoal(b));
        assertEquals(List.of(2, 0, 2), List.of(m.getScore(RED), m.getScore(BLUE), m.getGoals(a)));
    }

    @Test
    void forfeitGoesToTheTeamLeftStanding() {
        Match m = match(1, 5, a, b);
        assertNull(m.getForfeitWinner());
        m.removePlayer(a);
        assertEquals(BLUE, m.getForfeitWinner());
        m.removePlayer(b);
        assertNull(m.getForfeitWinner());
    }

    @Test
    void clockRunsOnlyInALiveRoundAndStopsAtZero() {
        Match m = match(1, 5, a, b);
        assertFalse(m.tickClock());
        m.startRound();
        // With 2 seconds, the first tick leaves one and reports false. The second reaches zero and
        // reports true, and later ticks stay at zero and keep reporting true.
        assertFalse(m.tickClock());
        assertTrue(m.tickClock());
        assertTrue(m.tickClock());
        assertEquals(0, m.getSecondsLeft());
    }
}
