/*
 * Drives /thebridge through chat and the console on a test server: help and tab completion by
 * permission, list, create, the geometry and number setters with their refusals, info's problem
 * report, enable and disable, delete and stop. Most tests start from setUpArena's sky, change one
 * thing, and read the result both from the Arena object and from the lines a receiver got. inMatch
 * asks the match manager whether a named player is currently in a match.
 */
package org.selvira.thebridge.command;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.selvira.thebridge.ServerTest;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaState;
import org.selvira.thebridge.match.MatchTeam;

class BridgeCommandTest extends ServerTest {

    private boolean inMatch(String name) {
        return plugin().getMatchManager().isInMatch(server.player(name).getUniqueId());
    }

    @Test
    void helpShowsAdminCommandsOnlyToAdmins() {
        server.connect("Alice");
        connectAdmin();
        // Alice runs the bare command and the admin runs help; both must show the player commands,
        // but only the op sees the admin part.
        server.chat("Alice", "/thebridge");
        server.chat("Admin", "/thebridge help");
        assertTrue(got("Alice", "/thebridge leave"));
        assertFalse(got("Alice", "Admin commands"));
        assertTrue(got("Admin", "/thebridge leave"));
        assertTrue(got("Admin", "Admin commands"));
    }

    @Test
    void listAnswersNoArenasThenShowsStateModeAndPlayers() {
        server.connect("Alice");
        server.chat("Alice", "/thebridge list");
        assertTrue(got("Alice", "There are no arenas yet."));
        enabledArena();
        server.chat("Alice", "/thebridge join sky");
        server.chat("Alice", "/thebridge list");
        // Name, mode from the team size, players over capacity (1 of 2 for a 1v1) and state.
        assertTrue(got("Alice", "sky | 1v1 | 1/2 | WAITING"));
    }

    @Test
    void createUsesPlayersWorldAndRefusesTakenName() {
        connectAdmin();
        server.loadWorld("other");
        server.move("Admin", 0.5, 64, 0.5, "other");
        // The arena takes the world its creator stands in, here other.
        server.chat("Admin", "/thebridge create sky");
        server.move("Admin", 0.5, 64, 0.5, "world");
        // Names compare without case, so SKY is refused as taken and the arena's world stays
        // other.
        server.chat("Admin", "/thebridge create SKY");
        assertTrue(got("Admin", "already exists"));
        assertEquals("other", plugin().getArenaManager().get("sky").getWorldName());
    }

    @Test
    void geometryIsSavedAndBadInputRefused() {
        Arena arena = setUpArena();
        assertEquals(-15.5, arena.getSpawn(MatchTeam.RED).x());
        // Goal corners are stored as minimum and maximum, so the selection 18 to 19 gives minX 18.
        assertEquals(18, arena.getGoal(MatchTeam.BLUE).minX());
        assertEquals(80, arena.getBounds().maxY());
        // The lobby set at 0.5 lies in block 0.
        assertEquals(0, arena.getLobby().blockX());

        server.chat("Admin", "/thebridge setgoal sky green");
        assertTrue(got("Admin", "The team must be red or blue."));
        server.loadWorld("other");
        server.move("Admin", 5.5, 64, 5.5, "other");
        server.chat("Admin", "/thebridge setspawn sky red");
        // A sender outside the arena's world is refused and the old value is kept.
        assertTrue(got("Admin", "You must be in world world"));
        assertEquals(-15.5, arena.getSpawn(MatchTeam.RED).x());
        server.chat("Admin", "/thebridge setlobby sky");
        assertEquals(0, arena.getLobby().blockX());
        // a box marked in another world is no selection for this arena
        select(1, 60, 1, 2, 70, 2);
        server.chat("Admin", "/thebridge setbounds sky");
        // Both corners were marked in other, so setbounds sees no selection and the bounds still
        // start at -20.
        assertTrue(got("Admin", "Mark both corners"));
        assertEquals(-20, arena.getBounds().minX());

        server.console("thebridge enable sky");
        server.move("Admin", 5.5, 64, 5.5, "world");
        server.chat("Admin", "/thebridge setlobby sky");
        // Once the arena is enabled, a setter is refused even in the arena's own world.
        assertTrue(got("Admin", "Disable arena sky before changing it."));
        assertEquals(0, arena.getLobby().blockX());
    }

    @Test
    void numberOptionsAreSavedWithinRanges() throws Exception {
        Arena arena = setUpArena();
        server.console("thebridge teamsize sky 2");
        server.console("thebridge scorelimit sky 3");
        server.console("thebridge duration sky 30");
        assertEquals(List.of(2, 3, 30), List.of(arena.getTeamSize(), arena.getScoreLimit(), arena.getDurationSeconds()));
        // Accepted values reach both the Arena object and arenas.yml.
        assertTrue(Files.readString(folder.resolve("plugins/TheBridge/arenas.yml")).contains("30"));

        server.console("thebridge teamsize sky 3"); // above match.max-team-size
        server.console("thebridge scorelimit sky many");
        // A duration of 15 is refused and 30 is kept, while 0 below is accepted.
        server.console("thebridge duration sky 15");
        assertEquals(List.of(2, 3, 30), List.of(arena.getTeamSize(), arena.getScoreLimit(), arena.getDurationSeconds()));
        assertTrue(got("console", "'many' is not a valid number"));
        server.console("thebridge duration sky 0");
        assertEquals(0, arena.getDurationSeconds());
    }

    @Test
    void infoListsProblemsUntilReady() {
        setUpArena();
        // A blue spawn at x 30 lies past the bounds' maximum of 20, and a red goal at 17 to 18
        // overlaps blue's 18 to 19: two problems at once.
        server.move("Admin", 30.5, 64, 0.5, null);
        server.chat("Admin", "/thebridge setspawn sky blue");
        select(17, 64, -1, 18, 65, 1);
        server.chat("Admin", "/thebridge setgoal sky red");
        server.chat("Admin", "/thebridge info sky");
        assertTrue(got("Admin", "Both spawns must be inside the bounds."));
        assertTrue(got("Admin", "The red goal and the blue goal overlap."));
        assertFalse(got("Admin", "ready to be enabled"));

        // With both put back, nothing is reported and info says the arena is ready.
        server.move("Admin", 15.5, 64, 0.5, null);
        server.chat("Admin", "/thebridge setspawn sky blue");
        select(-19, 64, -1, -18, 65, 1);
        server.chat("Admin", "/thebridge setgoal sky red");
        server.chat("Admin", "/thebridge info sky");
        assertTrue(got("Admin", "Bounds: -20, 50, -10 to 20, 80, 10"));
        assertTrue(got("Admin", "ready to be enabled"));
    }

    @Test
    void enableNeedsCompleteSetupAndDisableKicksWaitingPlayers() {
        Arena arena = setUpArena();
        server.chat("Admin", "/thebridge create bare");
        // bare has no geometry, so enable reports what is missing and leaves it disabled.
        server.console("thebridge enable bare");
        assertTrue(got("console", "Lobby is not set"));
        assertFalse(plugin().getArenaManager().get("bare").isEnabled());

        server.console("thebridge enable sky");
        assertEquals(ArenaState.WAITING, arena.getState());
        server.connect("Alice");
        server.chat("Alice", "/thebridge join sky");
        // Disabling an arena with a waiting player takes her out of the match.
        server.console("thebridge disable sky");
        assertFalse(inMatch("Alice"));
        assertEquals(ArenaState.DISABLED, arena.getState());
        assertFalse(arena.isEnabled());
    }

    @Test
    void deleteRefusedWhileActiveThenRemovesFromStorage() throws Exception {
        liveMatch();
        server.console("thebridge disable sky");
        server.console("thebridge delete sky");
        // Disabling does not end the running match at once, so delete is still refused.
        assertTrue(got("console", "is still enabled or running a match"));
        assertNotNull(plugin().getArenaManager().get("sky"));

        // Thirty seconds let the cancelled match end and the reset finish; after that delete works
        // and the name leaves arenas.yml.
        server.tick(20 * 30); // the cancelled match ends and the arena is reset
        server.console("thebridge delete sky");
        assertNull(plugin().getArenaManager().get("sky"));
        assertFalse(Files.readString(folder.resolve("plugins/TheBridge/arenas.yml")).contains("sky"));
    }

    @Test
    void tabCompletionOffersSubcommandsByPermissionThenArenasThenTeams() {
        setUpArena();
        server.connect("Alice");
        // A player without admin rights gets exactly these five subcommands, in this order.
        assertEquals(List.of("join", "leave", "list", "stats", "help"), server.tabComplete("Alice", "/thebridge "));
        List<String> all = server.tabComplete("Admin", "/thebridge ");
        // The admin gets 22 subcommands, the player ones among them.
        assertEquals(22, all.size());
        assertTrue(all.containsAll(List.of("join", "create", "setup", "reload")));
        // After a subcommand, the prefix s completes to the arena name; after an arena, setgoal
        // completes to the two teams.
        assertEquals(List.of("sky"), server.tabComplete("Admin", "/thebridge info s"));
        assertEquals(List.of("red", "blue"), server.tabComplete("Admin", "/thebridge setgoal sky "));
    }

    @Test
    void stopAnswersNothingToStopAndKicksWaitingPlayers() {
        Arena arena = enabledArena();
        server.console("thebridge stop sky");
        // With nobody joined there is no match to stop.
        assertTrue(got("console", "There is no running match in sky."));
        server.connect("Alice");
        server.chat("Alice", "/thebridge join sky");
        // With a player waiting, stop removes her and the arena stays open in WAITING.
        server.console("thebridge stop sky");
        assertFalse(inMatch("Alice"));
        assertEquals(ArenaState.WAITING, arena.getState());
    }

    @Test
    void stopCancelsRunningMatch() {
        Arena arena = liveMatch();
        server.console("thebridge stop sky");
        assertTrue(got("Alice", "The match was cancelled."));
        // After thirty seconds the cancelled match has ended, both players are out and the arena
        // is WAITING again.
        server.tick(20 * 30);
        assertFalse(inMatch("Alice") || inMatch("Bob"));
        assertFalse(got("Alice", "Match over")); // a cancelled match has no result
        assertEquals(ArenaState.WAITING, arena.getState());
    }
}
