/*
 * Runs the plugin through its whole lifecycle on a test server in a temporary folder: enabling
 * writes config.yml, opens stats and hooks placeholders; the config updater fills in missing keys;
 * an unreadable config falls back to the defaults; stopping mid-match restores players, blocks and
 * stats; and arenas come back after a restart. Most tests call stop and then boot on the same
 * folder to act as a restart, so the files written in one run are what the next run reads. The
 * crash tests rely on files written during the match, such as the player snapshot, to bring a
 * player back on the next boot.
 */
package org.selvira.thebridge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaState;
import org.selvira.thebridge.match.MatchTeam;

class TheBridgeTest extends ServerTest {

    private Path config() {
        return folder.resolve("plugins/TheBridge/config.yml");
    }

    /** Alice, in creative with 3 diamonds at 3.5 64 4.5, and Bob join "sky"; the round is live. */
    private Player aliceInMatch() {
        // Bob connects first, but Alice's items, position and game mode are set before she joins
        // so that joining records them; Bob's join then fills the 1v1 and the countdown starts.
        enabledArena();
        server.connect("Bob");
        Player alice = server.connect("Alice");
        server.console("give Alice diamond 3");
        server.move("Alice", 3.5, 64, 4.5, null);
        alice.setGameMode(GameMode.CREATIVE); // the kit puts match players in SURVIVAL
        server.chat("Alice", "/thebridge join sky");
        server.chat("Bob", "/thebridge join sky");
        // Ten seconds of countdown plus three of round countdown at 20 ticks each, plus one: 200 +
        // 60 + 1 = 261 ticks.
        server.tick(20 * 10 + 20 * 3 + 1);
        return alice;
    }

    /**
     * Checks each thing aliceInMatch set before the join: position 3.5 and 4.5, creative mode and
     * the three diamonds in slot 0.
     */
    private static void assertBackAsBeforeJoining(Player alice) {
        assertEquals(3.5, alice.getLocation().getX());
        assertEquals(4.5, alice.getLocation().getZ());
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(0).getType());
        assertEquals(3, alice.getInventory().getItem(0).getAmount());
        assertNull(alice.getInventory().getItem(1)); // the kit's bow is gone
    }

    @Test
    void enableWritesConfigOpensStatsLoadsArenasAndHooksPlaceholders() throws Exception {
        assertTrue(Files.exists(config()));
        enabledArena();
        server.console("papi parse Admin %thebridge_arena_state_sky%");
        // The placeholder's answer is the console's last line; WAITING because the arena was just
        // enabled and nobody has joined.
        assertEquals("WAITING", said("console").get(said("console").size() - 1));

        server.stop();
        boot(false); // without PlaceholderAPI
        server.connect("Carol");
        // Stats open on a storage thread, so the command is sent only once the database is
        // available; sending it earlier could get the 'not available' reply.
        awaitStorage();
        server.chat("Carol", "/thebridge stats");
        // The reply also comes back on a tick, so the test waits for the text itself before
        // asserting.
        awaitStorage(() -> got("Carol", "No statistics found"));
        assertTrue(got("Carol", "No statistics found"));
        assertFalse(got("Carol", "not available"));
    }

    @Test
    void configUpdaterAddsMissingKeysAndLeavesACompleteFileAlone() throws Exception {
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            // Nothing is missing at the first start, so the file keeps its comments and layout.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(config()));
        }
        server.stop();
        // Drops the journal-interval line and every 'recovered' line, and changes countdown from
        // 10 to 7: two keys go missing and one value is edited.
        Files.writeString(config(), Files.readString(config()).replace("  journal-interval: 5\n", "")
                .replaceAll("  recovered: .*\n", "").replace("  countdown: 10", "  countdown: 7"));
        boot(true);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config().toFile());
        // The missing keys come back with their bundled values while the edited countdown of 7 is
        // kept, both in the file and in the loaded settings.
        assertEquals(5, yaml.getInt("reset.journal-interval"));
        assertTrue(yaml.contains("messages.recovered"));
        assertEquals(7, yaml.getInt("match.countdown"));
        assertEquals(7, plugin().getSettings().countdown);
    }

    @Test
    void anUnreadableConfigIsLeftAsItIsAndTheDefaultsAreUsed() throws Exception {
        server.stop();
        // Two edits: the maximum team size is raised to 4, and the prefix line loses its closing
        // quote, which is what makes the file unreadable.
        String broken = Files.readString(config()).replace("max-team-size: 2", "max-team-size: 4")
                .replaceFirst("(?m)^prefix: (.*)\"$", "prefix: $1");
        Files.writeString(config(), broken);
        boot(true);
        // The file is not rewritten, and the raised maximum is not applied: the default of 2 still
        // caps the team size.
        assertEquals(broken, Files.readString(config()));
        setUpArena();
        server.console("thebridge teamsize sky 4");
        assertTrue(got("console", "Use 1 to 2."));
    }

    @Test
    void stopMidMatchRestoresPlayersAndBlocksAndSavesStats() throws Exception {
        // With a score limit of 1, the first goal ends the match.
        setConfig("match.score-limit", 1);
        Player alice = aliceInMatch();
        // A block placed during the match; after the restart its spot must be air again.
        assertTrue(server.place("Alice", 0, 64, 0, "RED_TERRACOTTA"));
        server.move("Alice", 18.5, 64, 0.5, null); // Alice (red) scores and wins
        server.tick(1);
        // Still in the ending delay: the players are in the match when the server stops.
        assertEquals(ArenaState.ENDING, plugin().getArenaManager().get("sky").getState());
        server.stop();
        assertBackAsBeforeJoining(alice);

        boot(true);
        // The placed block is gone on the new boot, so the arena reset happened during the stop.
        assertEquals(Material.AIR, server.world("world").getBlockAt(0, 64, 0).getType());
        awaitStorage();
        server.console("thebridge stats Alice");
        // The trailing space keeps a count such as 10 or 12 from matching 'Wins: 1'.
        awaitStorage(() -> got("console", "Wins: 1 "));
        assertTrue(got("console", "Wins: 1 "));
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        Arena arena = setUpArena();
        server.console("thebridge teamsize sky 4"); // above the bundled maximum of 2
        // Refused, so the team size stays at its default of 1.
        assertEquals(1, arena.getTeamSize());
        // After the file is edited and reloaded, the maximum is 4 and the same command is
        // accepted.
        Files.writeString(config(), Files.readString(config()).replace("max-team-size: 2", "max-team-size: 4"));
        server.console("thebridge reload");
        server.console("thebridge teamsize sky 4");
        assertEquals(4, arena.getTeamSize());
    }

    @Test
    void arenasComeBackAfterARestart() {
        setUpArena();
        server.chat("Admin", "/thebridge create sky.v2"); // a dot must not nest the name in arenas.yml
        server.console("thebridge teamsize sky.v2 2");
        server.console("thebridge teamsize sky 2");
        server.console("thebridge scorelimit sky 3");
        server.console("thebridge duration sky 120");
        server.console("thebridge enable sky");
        server.console("thebridge info sky");
        // Everything the console has said so far; its last twelve lines are the info output.
        List<String> before = said("console");
        server.stop();

        boot(true);
        // Clearing the transcript leaves only the new run's info in said("console"), so the two
        // can be compared line for line.
        server.clearTranscript();
        server.console("thebridge info sky");
        // Info shows every value: state, mode, limits, lobby, spawns, goals and bounds.
        assertEquals(before.subList(before.size() - 12, before.size()), said("console"));
        assertTrue(got("console", "State: WAITING (enabled)"));
        // Blue's spawn x of 15.5 comes back exactly, not rounded to a block.
        assertEquals(15.5, plugin().getArenaManager().get("sky").getSpawn(MatchTeam.BLUE).x());
        server.console("thebridge list");
        // sky.v2 comes back as an arena of its own, 2v2 with a capacity of 4 and DISABLED because
        // it was never enabled.
        assertTrue(got("console", "sky.v2 | 2v2 | 0/4 | DISABLED"));
    }

    @Test
    void aPlayerIsRecoveredFromTheSnapshotAfterACrash() {
        // The snapshot is named after the player's UUID and exists while she is in the match.
        Path snapshot = folder.resolve("plugins/TheBridge/snapshots/" + aliceInMatch().getUniqueId() + ".yml");
        assertTrue(Files.exists(snapshot));
        server.crash();

        boot(true);
        assertBackAsBeforeJoining(server.connect("Alice"));
        assertTrue(got("Alice", "from before the match were restored"));
        // The snapshot file is deleted once it has been used to restore her.
        assertFalse(Files.exists(snapshot));
    }
}
