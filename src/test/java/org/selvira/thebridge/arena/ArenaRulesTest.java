/*
 * Checks the arena rules without a server: Region containment, overlap and expansion by whole
 * blocks, the one-message-per-rule reporting of Arena.getProblems, and which ArenaState changes
 * are allowed. complete() builds the same valid 1v1 as the server tests' sky arena. Each case
 * breaks exactly one thing, so onlyProblem can demand a single matching message.
 */
package org.selvira.thebridge.arena;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.selvira.thebridge.match.MatchTeam;

class ArenaRulesTest {

    @Test
    void regionTakesCornersInAnyOrderAndEndsAtTheFarFace() {
        // The corners are given high-first; the box still spans blocks 0 to 9 in x, 60 to 70 in y
        // and -5 to 5 in z.
        Region r = new Region(9, 70, 5, 0, 60, -5);
        assertTrue(r.contains(9, 70, -5));
        assertFalse(r.contains(10, 65, 0));
        // A decimal coordinate is inside when its block is: 9.99 is in block 9 and 5.5 in block 5,
        // while 10.0 is block 10 and 59.99 is block 59, both outside.
        assertTrue(r.contains(9.99, 60.0, 5.5));
        assertFalse(r.contains(10.0, 65.0, 0.5));
        assertFalse(r.contains(5.0, 59.99, 0.5));
        // -0.5 lies in block -1, not 0
        assertTrue(new Region(-1, 0, 0, -1, 0, 0).contains(new Point("w", -0.5, 0.5, 0.5, 0, 0)));
        Region box = new Region(0, 0, 0, 1, 1, 1);
        // boxes sharing one corner block overlap, from either side
        assertTrue(box.overlaps(new Region(1, 1, 1, 2, 2, 2)));
        assertTrue(new Region(1, 1, 1, 2, 2, 2).overlaps(box));
        // Block x 2 lies past the box's maximum x of 1, so these two boxes do not overlap.
        assertFalse(box.overlaps(new Region(2, 0, 0, 3, 1, 1)));
        // expand(2) grows every side by two blocks: y 3 is the maximum 1 plus 2, and x -3 is one
        // block beyond the minimum 0 minus 2.
        assertTrue(box.expand(2).contains(-2, 3, -2));
        assertFalse(box.expand(2).contains(-3, 0, 0));
    }

    private static Point p(double x, double z) {
        return new Point("world", x, 64, z, 0, 0);
    }

    private static Arena complete() {
        Arena a = new Arena("sky", "world");
        a.setLobby(p(0.5, 0.5));
        a.setBounds(new Region(-20, 50, -10, 20, 80, 10));
        a.setGoal(MatchTeam.RED, new Region(-19, 64, -1, -18, 65, 1));
        a.setGoal(MatchTeam.BLUE, new Region(18, 64, -1, 19, 65, 1));
        a.setSpawn(MatchTeam.RED, p(-15.5, 0.5));
        a.setSpawn(MatchTeam.BLUE, p(15.5, 0.5));
        return a;
    }

    /**
     * The whole list is printed on failure, so a wrong or extra message is visible.
     */
    private static void onlyProblem(Arena a, boolean worldLoaded, String fragment) {
        List<String> problems = a.getProblems(worldLoaded);
        assertEquals(1, problems.size(), problems.toString());
        assertTrue(problems.get(0).contains(fragment), problems.toString());
    }

    @Test
    void eachGeometryRuleReportsItsOwnProblem() {
        assertEquals(List.of(), complete().getProblems(true));
        // With the world reported as not loaded, that is the only problem even though the geometry
        // is complete.
        onlyProblem(complete(), false, "not loaded");
        Arena a = complete();
        a.setSpawn(MatchTeam.RED, p(-25.5, 0.5));
        onlyProblem(a, true, "spawns must be inside the bounds");
        a = complete();
        a.setSpawn(MatchTeam.BLUE, new Point("nether", 15.5, 64, 0.5, 0, 0));
        onlyProblem(a, true, "arena world");
        a = complete();
        // The new blue goal spans x -18 to -17 and touches the red goal's -19 to -18 at block -18,
        // 65, 1.
        a.setGoal(MatchTeam.BLUE, new Region(-18, 65, 1, -17, 66, 2));
        onlyProblem(a, true, "overlap");
        a = complete();
        // x 18.5 lies in block 18, inside the blue goal's 18 to 19.
        a.setSpawn(MatchTeam.BLUE, p(18.5, 0.5));
        onlyProblem(a, true, "inside a goal");
        a = complete();
        a.setGoal(MatchTeam.BLUE, new Region(30, 64, -1, 31, 65, 1));
        onlyProblem(a, true, "goals must be inside");
        a = complete();
        a.setTeamSize(0);
        onlyProblem(a, true, "Team size");
    }

    @Test
    void inGameOnlyEndsAndDisabledOnlyOpens() {
        for (ArenaState next : ArenaState.values()) {
            assertEquals(next == ArenaState.ENDING, ArenaState.IN_GAME.canChangeTo(next), "IN_GAME to " + next);
            assertEquals(next == ArenaState.WAITING, ArenaState.DISABLED.canChangeTo(next), "DISABLED to " + next);
        }
        Arena a = complete();
        // An illegal change throws and leaves the state as it was; a new arena starts DISABLED.
        assertThrows(IllegalStateException.class, () -> a.setState(ArenaState.IN_GAME));
        assertEquals(ArenaState.DISABLED, a.getState());
    }
}
