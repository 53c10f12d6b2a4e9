/*
 * Exercises the match flow end to end on a simulated server. Players join and leave by chat
 * commands, the console changes arena and config settings, and ticks advance the countdowns,
 * respawns and ending. The tests rely on fixed timings: a 200-tick lobby countdown once two
 * players are in, a 60-tick round countdown after each start or goal, a 60-tick respawn wait and a
 * 160-tick ending delay before the arena is WAITING again. Alice lands on red and Bob on blue.
 * They spawn at x -15.5 and 15.5, with the blue goal at x 18.5 and the red one at -18.5.
 */
package org.selvira.thebridge.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.selvira.thebridge.ServerTest;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaState;

class MatchManagerTest extends ServerTest {

    private Player p(String name) {
        return server.player(name);
    }

    private UUID id(String name) {
        return p(name).getUniqueId();
    }

    private Material item(String name, int slot) {
        ItemStack item = p(name).getInventory().getItem(slot);
        // Null when the slot holds nothing, so tests can assertNull on an empty slot.
        return item == null ? null : item.getType();
    }

    private double x(String name) {
        return p(name).getLocation().getX();
    }

    private Path snapshot(String name) {
        // The file where the plug-in keeps a joined player's saved state, one YAML file per UUID
        // under the test server folder. While it exists, the player has not yet been restored.
        return folder.resolve("plugins/TheBridge/snapshots/" + id(name) + ".yml");
    }

    private Match match(Arena arena) {
        return plugin().getMatchManager().getMatch(arena);
    }

    /** Connects and joins each player, then runs the countdown and the round countdown. */
    private void play(String... names) {
        for (String name : names) {
            if (p(name) == null) {
                server.connect(name);
            }
            server.chat(name, "/thebridge join sky");
        }
        // 200 ticks cover the ten-second lobby countdown and 60 the three-second round countdown.
        // The extra tick leaves the round live, so players can move and score. Players still
        // online, as after an earlier match, are joined again without reconnecting.
        server.tick(20 * 10 + 20 * 3 + 1);
    }

    /** Alice (red) walks into the blue goal; the goal runs on the next tick. */
    private void aliceScores() {
        // The goal is checked on the following tick, so the score changes only after tick(1).
        server.move("Alice", 18.5, 64, 0.5, null);
        server.tick(1);
    }

    private String papi(String player, String text) {
        server.console("papi parse " + player + " " + text);
        List<String> lines = said("console");
        // papi parse answers the console, so its result is the console's latest line.
        return lines.get(lines.size() - 1);
    }

    @Test
    void joinPutsPlayerKitlessInLobbyWithSnapshotAndRefusesFullUnavailableOrRepeated() {
        Arena arena = setUpArena();
        server.connect("Alice");
        server.connect("Bob");
        server.connect("Carol");
        server.chat("Alice", "/thebridge join sky");
        // Before the console enables the arena, joining by name is refused.
        assertTrue(got("Alice", "not open for joining"));
        server.console("thebridge enable sky");
        // Diamonds in slot 0 and a spot at x 5.5 give the join something to clear and move,
        // checked just below.
        server.console("give Alice diamond 3");
        server.move("Alice", 5.5, 64, 5.5, null);
        server.chat("Alice", "/thebridge join sky");
        // Joining writes her snapshot, switches her to adventure mode, empties the inventory and
        // moves her to the lobby at x 0.5.
        assertEquals(GameMode.ADVENTURE, p("Alice").getGameMode());
        assertNull(item("Alice", 0));
        assertEquals(0.5, x("Alice"));
        assertTrue(Files.exists(snapshot("Alice")));
        server.chat("Alice", "/thebridge join sky");
        server.chat("Alice", "/thebridge join");
        // Both the named and the unnamed join are refused, which gives exactly two refusals.
        assertEquals(2, said("Alice").stream().filter(line -> line.contains("already in a match")).count());
        // Without an arena name the join picks a free arena, here sky.
        server.chat("Bob", "/thebridge join");
        assertEquals(2, match(arena).getPlayerCount());
        // With Alice and Bob in, sky is full. Carol gets "arena is full" when she names it and "No
        // arena is free" when she doesn't.
        server.chat("Carol", "/thebridge join sky");
        server.chat("Carol", "/thebridge join");
        assertTrue(got("Carol", "arena is full"));
        assertTrue(got("Carol", "No arena is free"));
        // A refused join leaves her game mode as it was.
        assertEquals(GameMode.SURVIVAL, p("Carol").getGameMode());
    }

    @Test
    void leaveGivesBackPlaceItemsAndModeAndCancelsCountdown() {
        Arena arena = enabledArena();
        server.connect("Alice");
        server.connect("Bob");
        server.console("give Bob diamond 3");
        // Bob carries items, an effect and a position away from spawn, and the leave must give
        // back each of them.
        server.console("effect Bob SPEED 600 1");
        server.move("Bob", 5.5, 64, 5.5, null);
        server.chat("Alice", "/thebridge join sky");
        server.chat("Bob", "/thebridge join sky");
        // Two players start the lobby countdown.
        assertEquals(ArenaState.STARTING, arena.getState());
        // Joining cleared the effect; leaving restores it from the snapshot, which is then
        // deleted.
        assertTrue(p("Bob").getActivePotionEffects().isEmpty());
        server.chat("Bob", "/thebridge leave");
        assertEquals(PotionEffectType.SPEED, p("Bob").getActivePotionEffects().iterator().next().getType());
        assertEquals(5.5, x("Bob"));
        assertEquals(3, p("Bob").getInventory().getItem(0).getAmount());
        assertEquals(GameMode.SURVIVAL, p("Bob").getGameMode());
        assertFalse(Files.exists(snapshot("Bob")));
        // One player left is too few, so the arena drops back to WAITING.
        assertEquals(ArenaState.WAITING, arena.getState());
        // Eleven seconds is past the ten-second countdown, so a countdown still running would have
        // started the match.
        server.tick(20 * 11);
        assertEquals(ArenaState.WAITING, arena.getState());
        server.chat("Bob", "/thebridge leave");
        assertTrue(got("Bob", "not in a match"));
    }

    @Test
    void countdownStartsMatchWithTeamKitsAtSpawnsAndFreezesRoundCountdown() {
        Arena arena = enabledArena();
        server.connect("Alice");
        server.connect("Bob");
        server.chat("Alice", "/thebridge join sky");
        server.chat("Bob", "/thebridge join sky");
        // One tick short of the 200-tick countdown.
        server.tick(199);
        assertEquals(ArenaState.STARTING, arena.getState());
        server.tick(1);
        assertEquals(ArenaState.IN_GAME, arena.getState());
        // The kits differ by team colour: slot 2 holds the team's terracotta, and the chestplate
        // (armour slot 2) is dyed to match.
        assertEquals(Material.IRON_SWORD, item("Alice", 0));
        assertEquals(Material.RED_TERRACOTTA, item("Alice", 2));
        assertEquals(Material.BLUE_TERRACOTTA, item("Bob", 2));
        ItemStack chest = p("Bob").getInventory().getArmorContents()[2];
        assertEquals(Color.BLUE, ((LeatherArmorMeta) chest.getItemMeta()).getColor());
        assertEquals(-15.5, x("Alice"));
        assertEquals(15.5, x("Bob"));
        // During the round countdown players are frozen: the move is refused and hits deal no
        // damage.
        assertFalse(server.move("Alice", -14.5, 64, 0.5, null));
        server.hit("Bob", "Alice", 5);
        assertEquals(20, p("Alice").getHealth());
        // 60 ticks end the three-second round countdown.
        server.tick(60);
        assertTrue(server.move("Alice", -14.5, 64, 0.5, null));
        // Live, but still kept inside the arena bounds.
        assertFalse(server.move("Alice", -25, 64, 0.5, null));
    }

    @Test
    void goalScoresSendsEveryoneBackResetsBlocksAndScoreLimitEndsMatch() {
        // With a limit of 2, the second goal wins. reset.after-score makes each goal clear the
        // placed blocks.
        setConfig("match.score-limit", 2);
        setConfig("reset.after-score", true);
        Arena arena = liveMatch();
        Match match = match(arena);
        // Bob's placed block at x 10 is tracked, so the reset after Alice's goal must turn it back
        // to air.
        assertTrue(server.place("Bob", 10, 64, 0, "BLUE_TERRACOTTA"));
        server.move("Bob", 10.5, 65, 0.5, null);
        // Her own goal scores nothing.
        server.move("Alice", -18.5, 64, 0.5, null);
        server.tick(1);
        assertEquals(0, match.getScore(MatchTeam.RED));
        aliceScores();
        assertEquals(1, match.getScore(MatchTeam.RED));
        // A goal sends both players back to their spawns.
        assertEquals(-15.5, x("Alice"));
        assertEquals(15.5, x("Bob"));
        // Within five ticks the reset has removed the block.
        server.tick(5);
        assertEquals(Material.AIR, server.world("world").getBlockAt(10, 64, 0).getType());
        // Waits out the round countdown, during which goals are ignored.
        server.tick(60);
        aliceScores();
        // The second goal reaches the limit of 2 and ends the match with red as winner.
        assertEquals(ArenaState.ENDING, arena.getState());
        assertEquals(MatchTeam.RED, match.getWinner());
        // Players keep their kits through the 160-tick ending delay and are restored on its last
        // tick.
        server.tick(159);
        assertEquals(Material.IRON_SWORD, item("Alice", 0));
        server.tick(1);
        assertNull(item("Alice", 0));
        assertEquals(ArenaState.WAITING, arena.getState());
    }

    @Test
    void voidFallAndLethalHitCreditTheKillThenRespawnWithKit() throws InterruptedException {
        // Carol connects without joining, to stand in as an outsider below.
        Match match = match(liveMatch());
        server.connect("Carol");
        // Bob's arrow makes him Alice's last attacker, so her fall into the void at y 40 credits
        // him with the kill.
        server.shoot("Bob", "Alice", 2);
        server.move("Alice", -15.5, 40, 0.5, null);
        server.tick(1);
        assertEquals(1, match.getKills(id("Bob")));
        // The dead player waits as a spectator.
        assertEquals(GameMode.SPECTATOR, p("Alice").getGameMode());
        // No goal while waiting to respawn.
        server.move("Alice", 18.5, 64, 0.5, null);
        // 59 plus 1 ticks make the three-second respawn, after which Alice is back at her spawn
        // with her kit.
        server.tick(59);
        assertEquals(0, match.getScore(MatchTeam.RED));
        assertEquals(GameMode.SPECTATOR, p("Alice").getGameMode());
        server.tick(1);
        assertEquals(Material.IRON_SWORD, item("Alice", 0));
        assertEquals(-15.5, x("Alice"));
        server.hit("Alice", "Bob", 100);
        assertEquals(1, match.getKills(id("Alice")));
        // A lethal hit counts as a kill, but the match handles the death: Bob keeps full health
        // and waits as a spectator.
        assertEquals(20, p("Bob").getHealth());
        assertEquals(GameMode.SPECTATOR, p("Bob").getGameMode());
        // An outsider and a match player can't hurt each other.
        server.hit("Carol", "Alice", 5);
        server.hit("Alice", "Carol", 5);
        assertEquals(20, p("Alice").getHealth());
        assertEquals(20, p("Carol").getHealth());
        // Lets Bob respawn before the next check.
        server.tick(60);
        // With a zero-second credit window, Bob's hit is already too old when Alice falls 20
        // milliseconds later. Her death counts, but Bob gets no new kill.
        setConfig("match.kill-credit-seconds", 0);
        server.hit("Bob", "Alice", 2);
        Thread.sleep(20);
        server.move("Alice", -15.5, 40, 0.5, null);
        server.tick(1);
        assertEquals(2, match.getDeaths(id("Alice")));
        assertEquals(1, match.getKills(id("Bob")));
    }

    @Test
    void teammatesHurtEachOtherOnlyWithFriendlyFireAndGetNoKill() {
        Arena arena = setUpArena();
        // A team size of 2 lets four players in.
        server.console("thebridge teamsize sky 2");
        server.console("thebridge enable sky");
        play("Alice", "Bob", "Carol", "Dave");
        Match match = match(arena);
        // Teams alternate in join order: Alice and Carol are red.
        assertEquals(MatchTeam.RED, match.getTeam(id("Carol")));
        assertEquals(MatchTeam.BLUE, match.getTeam(id("Dave")));
        // With friendly fire off, Carol's hit on her teammate does nothing.
        server.hit("Carol", "Alice", 5);
        assertEquals(20, p("Alice").getHealth());
        setConfig("match.friendly-fire", true);
        server.hit("Carol", "Alice", 5);
        assertEquals(15, p("Alice").getHealth());
        // A teammate's lethal hit counts Alice's death but gives Carol no kill.
        server.hit("Carol", "Alice", 100);
        assertEquals(1, match.getDeaths(id("Alice")));
        assertEquals(0, match.getKills(id("Carol")));
    }

    @Test
    void timeLimitEndsInDrawAtEqualScoreOrGivesLeaderTheWin() {
        Arena arena = setUpArena();
        // Gives each match a 30-second clock.
        server.console("thebridge duration sky 30");
        server.console("thebridge enable sky");
        play("Alice", "Bob");
        Match match = match(arena);
        // The clock starts with the live round, so 29 seconds in the match is still running.
        server.tick(20 * 29);
        assertEquals(ArenaState.IN_GAME, arena.getState());
        server.tick(20);
        assertEquals(ArenaState.ENDING, arena.getState());
        assertTrue(match.isFinished());
        // A 0 to 0 score at time-out is a draw, with no winner.
        assertNull(match.getWinner());
        // The 160-tick ending delay plus one tick puts the arena back in WAITING, so a second
        // match can start.
        server.tick(20 * 8 + 1);
        play("Alice", "Bob");
        match = match(arena);
        aliceScores();
        // The goal freezes the clock for the three-second round countdown, so 33 seconds plus a
        // tick reach time-out. Red leads 1 to 0 and wins.
        server.tick(20 * 33 + 1);
        assertEquals(MatchTeam.RED, match.getWinner());
    }

    @Test
    void quitterForfeitsWithALossAndIsRestoredAndEmptyMatchIsCancelled() throws InterruptedException {
        Arena arena = enabledArena();
        server.connect("Alice");
        // Alice starts at x 5.5 so that her restore can be checked.
        server.move("Alice", 5.5, 64, 5.5, null);
        play("Alice", "Bob");
        Match match = match(arena);
        // A disconnect forfeits the match: blue, the team left standing, wins at once.
        server.disconnect("Alice");
        assertEquals(MatchTeam.BLUE, match.getWinner());
        assertEquals(ArenaState.ENDING, arena.getState());
        // On reconnect her snapshot is applied and then removed.
        server.connect("Alice");
        assertEquals(5.5, x("Alice"));
        assertEquals(GameMode.SURVIVAL, p("Alice").getGameMode());
        assertFalse(Files.exists(snapshot("Alice")));
        server.tick(20 * 8 + 1);
        awaitStorage();
        server.chat("Bob", "/thebridge stats Alice");
        // The quitter's forfeit is stored as a loss.
        awaitStorage(() -> got("Bob", "Wins: 0 | Losses: 1"));
        assertTrue(got("Bob", "Wins: 0 | Losses: 1"));
        // solo-test lets a one-player match start. When Alice leaves, the match is empty and gets
        // cancelled.
        setConfig("match.solo-test", true);
        play("Alice");
        server.chat("Alice", "/thebridge leave");
        // Cancelled, so no ending delay.
        server.tick(2);
        assertEquals(ArenaState.WAITING, arena.getState());
    }

    @Test
    void matchPlayersMayOnlyUseTheBridgeAndAllowedCommands() {
        liveMatch();
        server.chat("Alice", "/spawn");
        // Other commands are refused during a match.
        assertTrue(got("Alice", "can't use that command"));
        // tb reaches the plug-in's own command.
        server.chat("Alice", "/tb list");
        assertTrue(got("Alice", "Arenas:"));
        server.chat("Alice", "/MSG Bob hi");
        // The count stays at one, from /spawn, so /MSG went through despite its upper case.
        assertEquals(1, said("Alice").stream().filter(line -> line.contains("can't use that")).count());
    }

    @Test
    void statsShowWinsLossesGoalsKillsDeathsAndStreaksAfterMatches() throws InterruptedException {
        // One goal wins each match.
        setConfig("match.score-limit", 1);
        liveMatch();
        // Alice kills Bob and then scores, winning the first match.
        server.hit("Alice", "Bob", 100);
        aliceScores();
        // Bob was waiting to respawn; the match end takes him out of spectator mode.
        assertEquals(GameMode.ADVENTURE, p("Bob").getGameMode());
        server.tick(20 * 8 + 1);
        play("Alice", "Bob");
        // In the second match Bob walks into red's goal and wins.
        server.move("Bob", -18.5, 64, 0.5, null);
        server.tick(20 * 8 + 2);
        awaitStorage();
        server.chat("Alice", "/thebridge stats");
        server.chat("Bob", "/thebridge stats Alice");
        server.chat("Bob", "/thebridge stats Zed");
        server.chat("Bob", "/thebridge stats");
        awaitStorage(() -> got("Bob", "Matches: 2 | Win streak: 1"));
        // Alice: won, then lost; Bob: lost, then won.
        for (String who : List.of("Alice", "Bob")) {
            // Both saw Alice's stats, Alice by asking for her own and Bob by name. One win in two
            // gives 50.0%, and one kill with no deaths gives K/D 1.00.
            assertTrue(got(who, "Wins: 1 | Losses: 1 | Win rate: 50.0%"));
            assertTrue(got(who, "Matches: 2 | Win streak: 0 | Best: 1"));
            assertTrue(got(who, "Goals: 1 | Kills: 1 | Deaths: 0 | K/D: 1.00"));
        }
        assertTrue(got("Bob", "No statistics found for Zed"));
        // Bob's own stats: his last match was a win, so his streak is 1. One death and no kills
        // give K/D 0.00.
        assertTrue(got("Bob", "Matches: 2 | Win streak: 1 | Best: 1"));
        assertTrue(got("Bob", "Goals: 1 | Kills: 0 | Deaths: 1 | K/D: 0.00"));
    }

    @Test
    void rewardsRunWinnerAndLoserCommandsAtTheConsole() {
        setConfig("match.score-limit", 1);
        setConfig("rewards.enabled", true);
        // Winners get a diamond through a console command, with %player% replaced by the winner's
        // name.
        setConfig("rewards.winner-commands", List.of("give %player% diamond 1"));
        liveMatch();
        // The loser command is the default "give %player% cobblestone 1".
        aliceScores();
        server.tick(20 * 8 + 1);
        assertTrue(server.look("Alice").contains("DIAMOND x1"));
        assertTrue(server.look("Bob").contains("COBBLESTONE x1"));
        assertFalse(server.look("Bob").contains("DIAMOND"));
    }

    @Test
    void placeholdersShowTotalsArenaMatchAndStatsValues() throws InterruptedException {
        setUpArena();
        server.console("thebridge scorelimit sky 1");
        server.console("thebridge enable sky");
        server.connect("Alice");
        server.chat("Alice", "/thebridge join sky");
        // With only Alice joined, there is one player in all and sky is WAITING with one player.
        assertEquals("1 WAITING 1", papi("Alice",
                "%thebridge_total_players% %thebridge_arena_state_sky% %thebridge_arena_players_sky%"));
        play("Bob");
        // Alice is red, has no goals yet, and the arena's limit set above is 1.
        assertEquals("Red 0 1 IN_GAME", papi("Alice",
                "%thebridge_team% %thebridge_score_own% %thebridge_score_limit% %thebridge_arena_state_sky%"));
        aliceScores();
        server.tick(20 * 8 + 1);
        awaitStorage();
        // The first parse starts the load; the cache holds the answer once it is back.
        awaitStorage(() -> papi("Alice", "%thebridge_stats_wins%").equals("1")
                && papi("Bob", "%thebridge_stats_losses%").equals("1"));
        // After the win, Alice has one win, one goal and no losses, and Bob has one loss.
        assertEquals("1 1 0",
                papi("Alice", "%thebridge_stats_wins% %thebridge_stats_goals% %thebridge_stats_losses%"));
        assertEquals("0 1", papi("Bob", "%thebridge_stats_wins% %thebridge_stats_losses%"));
    }
}
