/*
 * Routes each /thebridge invocation to a handler chosen by the lowercased first argument, after
 * turning away admin subcommands for senders without thebridge.admin. The join, leave, list and
 * stats handlers check their own permission nodes. The admin setup handlers share lookup helpers
 * that resolve the arena named in the second argument and require it to be in the DISABLED state
 * before any edit. Each arena setter writes to the Arena object and then calls arenaManager.save,
 * so a change is stored at once. The region setters depend on earlier pos1 and pos2 calls, which
 * keep a per-player selection in the arena manager that setgoal and setbounds later read back.
 */
package org.selvira.thebridge.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.selvira.thebridge.TheBridge;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaManager;
import org.selvira.thebridge.arena.ArenaState;
import org.selvira.thebridge.arena.Point;
import org.selvira.thebridge.arena.Region;
import org.selvira.thebridge.gui.SetupMenu;
import org.selvira.thebridge.match.Match;
import org.selvira.thebridge.match.MatchManager;
import org.selvira.thebridge.match.MatchTeam;
import org.selvira.thebridge.message.MessageUtil;
import org.selvira.thebridge.stats.PlayerStats;
import org.selvira.thebridge.stats.StatsManager;
import org.selvira.thebridge.utils.LocationUtil;

/**
 * /thebridge with admin and player subcommands.
 *
 * <p>Admin (gated by {@code thebridge.admin}):
 * {@code create, setup, delete, setspawn, setgoal, setlobby, setbounds, pos1,
 * pos2, teamsize, scorelimit, duration, enable, disable, stop, info, reload}.
 *
 * <p>Players: {@code join, leave, list, stats, help}.</p>
 */
public class BridgeCommand implements CommandExecutor {

    /** Subcommands reserved for admins. */
    public static final Set<String> ADMIN_COMMANDS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "create", "setup", "delete", "setspawn", "setgoal", "setlobby", "setbounds", "pos1", "pos2", "teamsize",
            "scorelimit", "duration", "enable", "disable", "stop", "info", "reload")));

    /** Subcommands anyone can run. */
    public static final Set<String> PLAYER_COMMANDS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "join", "leave", "list", "stats", "help")));

    /**
     * Supplies the configured team size ceiling and the reload call, and is passed to each setup
     * menu this command opens.
     */
    private final TheBridge plugin;
    /**
     * Handles arena lookup, creation, deletion and saving, and also holds the per-player pos1 and
     * pos2 selections.
     */
    private final ArenaManager arenaManager;
    /**
     * Tracks live matches per arena; throughout this class a null match from getMatch counts as
     * zero players.
     */
    private final MatchManager matchManager;
    /**
     * Loads player stats through callbacks; it is only used after isAvailable reports true.
     */
    private final StatsManager statsManager;

    /**
     * All four collaborators are kept for the executor's lifetime, and nothing here replaces them.
     */
    public BridgeCommand(TheBridge plugin, ArenaManager arenaManager, MatchManager matchManager,
            StatsManager statsManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.matchManager = matchManager;
        this.statsManager = statsManager;
    }

    /**
     * Always returns true, so Bukkit never falls back to printing the command's usage text; every
     * error, including an unknown subcommand, is reported through a message key instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Lowercasing with Locale.ROOT makes matching independent of the server locale, so "JOIN"
        // and "join" reach the same case.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // Admin gating happens once here, before dispatch, which is why the admin handlers below
        // have no permission check of their own; player subcommands are not in this set.
        if (ADMIN_COMMANDS.contains(sub) && !sender.hasPermission("thebridge.admin")) {
            MessageUtil.send(sender, "messages.no-permission");
            return true;
        }

        switch (sub) {
            case "help" -> sendHelp(sender);
            case "list" -> list(sender);
            case "join" -> join(sender, args);
            case "leave" -> leave(sender);
            case "stats" -> stats(sender, args);
            case "create" -> create(sender, args);
            case "setup" -> setup(sender, args);
            case "delete" -> delete(sender, args);
            case "setlobby" -> setLobby(sender, args);
            case "setspawn" -> setSpawn(sender, args);
            case "setgoal" -> setGoal(sender, args);
            case "setbounds" -> setBounds(sender, args);
            // pos1 and pos2 share one handler and differ only in the selection slot index, 0 or 1.
            case "pos1" -> setPosition(sender, 0);
            case "pos2" -> setPosition(sender, 1);
            case "teamsize" -> setTeamSize(sender, args);
            case "scorelimit" -> setScoreLimit(sender, args);
            case "duration" -> setDuration(sender, args);
            case "enable" -> enable(sender, args);
            case "disable" -> disable(sender, args);
            case "stop" -> stop(sender, args);
            case "info" -> info(sender, args);
            case "reload" -> reload(sender);
            default -> MessageUtil.send(sender, "messages.unknown-command");
        }
        return true;
    }

    /**
     * Everyone gets the player help; the admin section is added only for holders of
     * thebridge.admin.
     */
    private void sendHelp(CommandSender sender) {
        MessageUtil.send(sender, "messages.help-player");
        if (sender.hasPermission("thebridge.admin")) {
            MessageUtil.send(sender, "messages.help-admin");
        }
    }

    private void list(CommandSender sender) {
        // Either thebridge.join or the admin node is enough to see the list.
        if (!sender.hasPermission("thebridge.join") && !sender.hasPermission("thebridge.admin")) {
            MessageUtil.send(sender, "messages.no-permission");
            return;
        }
        if (arenaManager.getAll().isEmpty()) {
            MessageUtil.send(sender, "messages.no-arenas");
            return;
        }
        MessageUtil.send(sender, "messages.list-header");
        for (Arena arena : arenaManager.getAll()) {
            Match match = matchManager.getMatch(arena);
            // An arena with no match reports 0 players instead of failing on the null.
            int players = match == null ? 0 : match.getPlayerCount();
            MessageUtil.send(sender, "messages.list-entry",
                    "%arena%", arena.getName(),
                    "%state%", arena.getState().name(),
                    "%mode%", arena.getTeamSize() + "v" + arena.getTeamSize(),
                    "%players%", String.valueOf(players),
                    "%max%", String.valueOf(arena.getMaxPlayers()));
        }
    }

    /**
     * Needs a Player sender; with no arena argument it picks one at random, otherwise it looks up
     * the named arena, and the result of matchManager.join picks the message.
     */
    private void join(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, "messages.player-only");
            return;
        }
        if (!player.hasPermission("thebridge.join")) {
            MessageUtil.send(player, "messages.no-permission");
            return;
        }
        Arena arena;
        if (args.length < 2) {
            // No arena named: pick a random arena with free slots, but only
            // auto-join if the player isn't already in a match.
            if (matchManager.isInMatch(player.getUniqueId())) {
                MessageUtil.send(player, "messages.already-in-match");
                return;
            }
            arena = pickRandomArena();
            if (arena == null) {
                MessageUtil.send(player, "messages.no-free-arena");
                return;
            }
        } else {
            // findArena has already told the player the name is unknown, so a null here just
            // stops.
            arena = findArena(player, args[1]);
            if (arena == null) {
                return;
            }
        }
        // The ALREADY_IN_MATCH case still matters for the named-arena path, which skips the early
        // isInMatch check; any result not listed sends nothing.
        MatchManager.JoinResult result = matchManager.join(player, arena);
        switch (result) {
            case JOINED -> MessageUtil.send(player, "messages.joined-arena", "%arena%", arena.getName());
            case ALREADY_IN_MATCH -> MessageUtil.send(player, "messages.already-in-match");
            case FULL -> MessageUtil.send(player, "messages.arena-full");
            case UNAVAILABLE -> MessageUtil.send(player, "messages.arena-unavailable", "%arena%", arena.getName());
            default -> {
            }
        }
    }

    /**
     * Picks a random joinable arena that isn't full, preferring arenas that
     * already have at least one player waiting. Returns null if none qualify.
     */
    private Arena pickRandomArena() {
        // Arenas are split into two buckets so that arenas with waiting players win over empty
        // ones; with A joinable at 2 of 4, B joinable with no match and C full, C is skipped, A
        // goes to withPlayers, B goes to empty, and A is returned.
        List<Arena> withPlayers = new ArrayList<>();
        List<Arena> empty = new ArrayList<>();
        for (Arena arena : arenaManager.getAll()) {
            // An arena whose state is not joinable is never a candidate, whatever its player
            // count.
            if (!arena.getState().isJoinable()) {
                continue;
            }
            Match match = matchManager.getMatch(arena);
            // A null match means nobody is there yet, so it cannot be full and falls into the
            // empty bucket.
            if (match != null && match.isFull()) {
                continue;
            }
            if (match != null && match.getPlayerCount() > 0) {
                withPlayers.add(arena);
            } else {
                empty.add(arena);
            }
        }
        // Empty arenas are drawn from only when no arena has players; within the chosen bucket
        // each arena is equally likely.
        List<Arena> choices = !withPlayers.isEmpty() ? withPlayers : empty;
        if (choices.isEmpty()) {
            return null;
        }
        // nextInt(size) yields an index from 0 to size-1, and the empty check above guarantees the
        // size is at least 1, which nextInt requires.
        return choices.get(ThreadLocalRandom.current().nextInt(choices.size()));
    }

    private void leave(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, "messages.player-only");
            return;
        }
        if (!player.hasPermission("thebridge.leave")) {
            MessageUtil.send(player, "messages.no-permission");
            return;
        }
        // A false return from leave is reported as not being in a match.
        if (!matchManager.leave(player)) {
            MessageUtil.send(player, "messages.not-in-match");
        }
    }

    // --- Stats ---

    /** /thebridge stats [player] — the sender's own stats, or another player's by name. */
    private void stats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("thebridge.stats")) {
            MessageUtil.send(sender, "messages.no-permission");
            return;
        }
        // Checked before any loading so that an unavailable stats backend gets a single clear
        // message.
        if (!statsManager.isAvailable()) {
            MessageUtil.send(sender, "messages.stats-unavailable");
            return;
        }

        // The loading notice goes out first; the result arrives later through the callbacks passed
        // below, which either call showStats or send stats-unavailable.
        MessageUtil.send(sender, "messages.stats-loading");
        if (args.length >= 2) {
            // The typed name is kept for the stats-none message, because a null result carries no
            // stored name.
            String name = args[1];
            statsManager.loadByName(name,
                    result -> showStats(sender, name, result),
                    () -> MessageUtil.send(sender, "messages.stats-unavailable"));
        } else if (sender instanceof Player player) {
            statsManager.loadByUuid(player.getUniqueId(),
                    result -> showStats(sender, player.getName(), result),
                    () -> MessageUtil.send(sender, "messages.stats-unavailable"));
        } else {
            // A console sender with no name argument has no stats of its own, so it gets the usage
            // line.
            sendUsage(sender, "/thebridge stats <player>");
        }
    }

    /** Sends a player's loaded stats to the sender. */
    private void showStats(CommandSender sender, String requestedName, PlayerStats stats) {
        // A null result means no record exists, and the reply uses the name that was requested.
        if (stats == null) {
            MessageUtil.send(sender, "messages.stats-none", "%player%", requestedName);
            return;
        }
        // Win rate is wins over wins plus losses, as a percentage; 3 wins and 1 loss give 4 games
        // and 75.0, while 0 games gives 0 instead of dividing by zero.
        int games = stats.wins() + stats.losses();
        double winRate = games == 0 ? 0 : stats.wins() * 100.0 / games;
        // With no deaths the ratio is just the kill count, so 10 kills and 0 deaths show 10.00; 7
        // kills and 2 deaths show 3.50.
        double kd = stats.deaths() == 0 ? stats.kills() : (double) stats.kills() / stats.deaths();
        // Locale.ROOT keeps a dot as the decimal separator for both ratios, whatever the server
        // locale.
        MessageUtil.send(sender, "messages.stats-format",
                "%player%", stats.name(),
                "%wins%", String.valueOf(stats.wins()),
                "%losses%", String.valueOf(stats.losses()),
                "%goals%", String.valueOf(stats.goals()),
                "%kills%", String.valueOf(stats.kills()),
                "%deaths%", String.valueOf(stats.deaths()),
                "%matches%", String.valueOf(stats.matchesPlayed()),
                "%streak%", String.valueOf(stats.winStreak()),
                "%best%", String.valueOf(stats.bestWinStreak()),
                "%kd%", String.format(Locale.ROOT, "%.2f", kd),
                "%winrate%", String.format(Locale.ROOT, "%.1f", winRate));
    }

    // --- Admin ---

    private void create(CommandSender sender, String[] args) {
        // Player-only because the new arena takes the sender's current world name.
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, "messages.player-only");
            return;
        }
        if (args.length < 2) {
            sendUsage(player, "/thebridge create <arena>");
            return;
        }
        Arena arena = arenaManager.create(args[1], player.getWorld().getName());
        // A null from create is reported as the name already being taken.
        if (arena == null) {
            MessageUtil.send(player, "messages.arena-exists");
            return;
        }
        MessageUtil.send(player, "messages.arena-created", "%arena%", arena.getName(), "%world%", arena.getWorldName());
    }

    /** Opens the setup GUI for an arena. */
    private void setup(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, "messages.player-only");
            return;
        }
        if (args.length < 2) {
            sendUsage(player, "/thebridge setup <arena>");
            return;
        }
        Arena arena = findArena(player, args[1]);
        if (arena == null) {
            return;
        }
        // The menu receives the arena's name and the player's UUID, not the Arena object itself.
        new SetupMenu(plugin, arenaManager, matchManager, arena.getName(), player.getUniqueId()).open(player);
    }

    /**
     * Works from the console too, since only arguments are needed.
     */
    private void delete(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendUsage(sender, "/thebridge delete <arena>");
            return;
        }
        Arena arena = findArena(sender, args[1]);
        if (arena == null) {
            return;
        }
        // Deletion is refused unless all three conditions hold: the state is DISABLED, the enabled
        // flag is off, and no match exists for the arena.
        if (arena.getState() != ArenaState.DISABLED || arena.isEnabled() || matchManager.getMatch(arena) != null) {
            MessageUtil.send(sender, "messages.arena-active", "%arena%", arena.getName());
            return;
        }
        arenaManager.delete(arena);
        MessageUtil.send(sender, "messages.arena-deleted", "%arena%", arena.getName());
    }

    private void setLobby(CommandSender sender, String[] args) {
        // minArgs 2 ensures the arena name is present.
        Arena arena = findEditableArena(sender, args, "/thebridge setlobby <arena>", 2);
        if (arena == null) {
            return;
        }
        // The cast cannot fail, because findEditableArena returns null for any sender that is not
        // a Player.
        Player player = (Player) sender;
        // The lobby is stored as coordinates only, so it must be taken in the arena's world.
        if (!isInArenaWorld(player, arena)) {
            return;
        }
        arena.setLobby(LocationUtil.toPoint(player.getLocation()));
        arenaManager.save(arena);
        MessageUtil.send(player, "messages.arena-saved", "%what%", "lobby of " + arena.getName());
    }

    private void setSpawn(CommandSender sender, String[] args) {
        // minArgs 3 ensures args[2], the team name, exists.
        Arena arena = findEditableArena(sender, args, "/thebridge setspawn <arena> <red|blue>", 3);
        if (arena == null) {
            return;
        }
        Player player = (Player) sender;
        // fromString returns null for a team name it does not recognise, which is reported as
        // invalid-team.
        MatchTeam team = MatchTeam.fromString(args[2]);
        if (team == null) {
            MessageUtil.send(player, "messages.invalid-team");
            return;
        }
        // Same world check as setlobby; it runs after the team check, so a bad team name is
        // reported first.
        if (!isInArenaWorld(player, arena)) {
            return;
        }
        arena.setSpawn(team, LocationUtil.toPoint(player.getLocation()));
        arenaManager.save(arena);
        MessageUtil.send(player, "messages.arena-saved", "%what%", team.getDisplayName() + " spawn of " + arena.getName());
    }

    /**
     * Unlike setspawn there is no check on the player's world; the selection is instead looked up
     * against the arena's world name.
     */
    private void setGoal(CommandSender sender, String[] args) {
        Arena arena = findEditableArena(sender, args, "/thebridge setgoal <arena> <red|blue>", 3);
        if (arena == null) {
            return;
        }
        Player player = (Player) sender;
        MatchTeam team = MatchTeam.fromString(args[2]);
        if (team == null) {
            MessageUtil.send(player, "messages.invalid-team");
            return;
        }
        // Reads the region built from earlier pos1 and pos2 calls; a null is reported as
        // need-selection.
        Region region = arenaManager.getSelectedRegion(player.getUniqueId(), arena.getWorldName());
        if (region == null) {
            MessageUtil.send(player, "messages.need-selection");
            return;
        }
        arena.setGoal(team, region);
        arenaManager.save(arena);
        MessageUtil.send(player, "messages.arena-saved", "%what%", team.getDisplayName() + " goal of " + arena.getName());
    }

    private void setBounds(CommandSender sender, String[] args) {
        Arena arena = findEditableArena(sender, args, "/thebridge setbounds <arena>", 2);
        if (arena == null) {
            return;
        }
        Player player = (Player) sender;
        // Same selection lookup as setgoal, and the whole selected region becomes the arena
        // bounds.
        Region region = arenaManager.getSelectedRegion(player.getUniqueId(), arena.getWorldName());
        if (region == null) {
            MessageUtil.send(player, "messages.need-selection");
            return;
        }
        arena.setBounds(region);
        arenaManager.save(arena);
        MessageUtil.send(player, "messages.arena-saved", "%what%", "bounds of " + arena.getName());
    }

    /**
     * Stores the player's current position in selection slot index, with no arena involved.
     */
    private void setPosition(CommandSender sender, int index) {
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, "messages.player-only");
            return;
        }
        Point point = LocationUtil.toPoint(player.getLocation());
        arenaManager.setSelection(player.getUniqueId(), index, point);
        // Shown to the player counting from one, so index 0 reads as position 1.
        MessageUtil.send(player, "messages.pos-set", "%number%", String.valueOf(index + 1),
                "%location%", point.blockX() + ", " + point.blockY() + ", " + point.blockZ());
    }

    private void setTeamSize(CommandSender sender, String[] args) {
        // findArenaForOption guarantees at least three arguments, so args[2] exists below.
        Arena arena = findArenaForOption(sender, args, "/thebridge teamsize <arena> <number>");
        if (arena == null) {
            return;
        }
        // The upper bound comes from the plugin settings, so a maxTeamSize of 4 accepts 1 through
        // 4.
        int max = plugin.getSettings().maxTeamSize;
        Integer value = parseNumber(sender, args[2], 1, max);
        if (value == null) {
            return;
        }
        arena.setTeamSize(value);
        arenaManager.save(arena);
        // The confirmation shows the mode, so a value of 2 gives "2v2 for" followed by the arena
        // name.
        MessageUtil.send(sender, "messages.arena-saved", "%what%", value + "v" + value + " for " + arena.getName());
    }

    private void setScoreLimit(CommandSender sender, String[] args) {
        Arena arena = findArenaForOption(sender, args, "/thebridge scorelimit <arena> <goals|0>");
        if (arena == null) {
            return;
        }
        // 0 is accepted alongside 1 to 100, matching the "<goals|0>" usage.
        Integer value = parseNumber(sender, args[2], 0, 100);
        if (value == null) {
            return;
        }
        arena.setScoreLimit(value);
        arenaManager.save(arena);
        MessageUtil.send(sender, "messages.arena-saved", "%what%", "score limit of " + arena.getName());
    }

    private void setDuration(CommandSender sender, String[] args) {
        Arena arena = findArenaForOption(sender, args, "/thebridge duration <arena> <seconds|0>");
        if (arena == null) {
            return;
        }
        // The first check allows anything from 0 to 86400 seconds.
        Integer value = parseNumber(sender, args[2], 0, 86400);
        if (value == null) {
            return;
        }
        // A second rule rejects 1 to 29; 15 fails here, while 0, 30 and 45 pass.
        if (value != 0 && value < 30) {
            MessageUtil.send(sender, "messages.invalid-number", "%value%", args[2], "%min%", "30 (or 0)", "%max%", "86400");
            return;
        }
        arena.setDurationSeconds(value);
        arenaManager.save(arena);
        MessageUtil.send(sender, "messages.arena-saved", "%what%", "duration of " + arena.getName());
    }

    /** Enables an arena only once its setup passes validation. */
    private void enable(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendUsage(sender, "/thebridge enable <arena>");
            return;
        }
        Arena arena = findArena(sender, args[1]);
        if (arena == null) {
            return;
        }
        // An arena that is not DISABLED but has its flag on was already enabled; one that is not
        // DISABLED and has its flag off gets arena-active.
        if (arena.getState() != ArenaState.DISABLED) {
            MessageUtil.send(sender, arena.isEnabled() ? "messages.already-enabled" : "messages.arena-active",
                    "%arena%", arena.getName());
            return;
        }

        // getProblems is told whether the arena's world is currently loaded, since Bukkit.getWorld
        // returns null otherwise.
        World world = Bukkit.getWorld(arena.getWorldName());
        List<String> problems = arena.getProblems(world != null);
        // Every problem is listed, and nothing changes while any remain.
        if (!problems.isEmpty()) {
            MessageUtil.send(sender, "messages.arena-not-ready", "%arena%", arena.getName());
            for (String problem : problems) {
                MessageUtil.send(sender, "messages.arena-problem", "%error%", problem);
            }
            return;
        }
        // Both the flag and the WAITING state are set before saving, so the stored arena is
        // enabled.
        arena.setEnabled(true);
        arena.setState(ArenaState.WAITING);
        arenaManager.save(arena);
        MessageUtil.send(sender, "messages.arena-enabled", "%arena%", arena.getName());
    }

    private void disable(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendUsage(sender, "/thebridge disable <arena>");
            return;
        }
        Arena arena = findArena(sender, args[1]);
        if (arena == null) {
            return;
        }
        // The flag is cleared and saved first, whatever the state; the running game is then
        // handled according to the current state.
        arena.setEnabled(false);
        arenaManager.save(arena);
        switch (arena.getState()) {
            // Players are removed first; the state is read again afterwards and set to DISABLED
            // only if kickAll left it at something else.
            case WAITING, STARTING -> {
                matchManager.kickAll(arena);
                if (arena.getState() != ArenaState.DISABLED) {
                    arena.setState(ArenaState.DISABLED);
                }
            }
            // A match in progress is passed to matchManager.stop, and this branch does not set the
            // state itself.
            case IN_GAME -> matchManager.stop(arena);
            // Other states need nothing beyond the cleared flag.
            default -> {
            }
        }
        MessageUtil.send(sender, "messages.arena-disabled", "%arena%", arena.getName());
    }

    private void stop(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendUsage(sender, "/thebridge stop <arena>");
            return;
        }
        Arena arena = findArena(sender, args[1]);
        if (arena == null) {
            return;
        }
        // The boolean from stop chooses between confirming the stop and saying there was nothing
        // to stop.
        if (matchManager.stop(arena)) {
            MessageUtil.send(sender, "messages.match-stopped", "%arena%", arena.getName());
        } else {
            MessageUtil.send(sender, "messages.nothing-to-stop", "%arena%", arena.getName());
        }
    }

    private void info(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendUsage(sender, "/thebridge info <arena>");
            return;
        }
        Arena arena = findArena(sender, args[1]);
        if (arena == null) {
            return;
        }
        Match match = matchManager.getMatch(arena);
        // Same rule as the list: a null match counts as zero players.
        int players = match == null ? 0 : match.getPlayerCount();

        // These lines send raw text with ampersand colour codes instead of message keys.
        MessageUtil.sendText(sender, "&8&m          &r &6Arena &e" + arena.getName() + " &8&m          ");
        MessageUtil.sendText(sender, "&7State: &f" + arena.getState()
                + (arena.isEnabled() ? " &a(enabled)" : " &c(disabled)"));
        MessageUtil.sendText(sender, "&7World: &f" + arena.getWorldName());
        MessageUtil.sendText(sender, "&7Mode: &f" + arena.getTeamSize() + "v" + arena.getTeamSize()
                + " &8| &7Players: &f" + players + "/" + arena.getMaxPlayers());
        // Score limit and duration are shown as the match manager reports them for this arena, not
        // read from the arena directly.
        MessageUtil.sendText(sender, "&7Score limit: &f" + matchManager.getScoreLimit(arena)
                + " &8| &7Duration: &f" + matchManager.getDuration(arena) + "s");
        MessageUtil.sendText(sender, "&7Lobby: &f" + describe(arena.getLobby()));
        MessageUtil.sendText(sender, "&7Red spawn: &f" + describe(arena.getSpawn(MatchTeam.RED)));
        MessageUtil.sendText(sender, "&7Blue spawn: &f" + describe(arena.getSpawn(MatchTeam.BLUE)));
        MessageUtil.sendText(sender, "&7Red goal: &f" + describe(arena.getGoal(MatchTeam.RED)));
        MessageUtil.sendText(sender, "&7Blue goal: &f" + describe(arena.getGoal(MatchTeam.BLUE)));
        MessageUtil.sendText(sender, "&7Bounds: &f" + describe(arena.getBounds()));

        // Same readiness check as enable, so the problems listed here are the ones enable would
        // report.
        List<String> problems = arena.getProblems(Bukkit.getWorld(arena.getWorldName()) != null);
        if (problems.isEmpty()) {
            MessageUtil.sendText(sender, "&7Setup: &aready to be enabled");
        } else {
            MessageUtil.sendText(sender, "&7Setup problems:");
            for (String problem : problems) {
                MessageUtil.sendText(sender, "&c - " + problem);
            }
        }
    }

    private void reload(CommandSender sender) {
        // Reloading is left entirely to the plugin, and the confirmation is sent after it returns.
        plugin.reload();
        MessageUtil.send(sender, "messages.reloaded");
    }

    // --- Helpers ---

    private void sendUsage(CommandSender sender, String usage) {
        MessageUtil.send(sender, "messages.usage", "%command%", usage);
    }

    /**
     * Sends unknown-arena itself, so callers only need to stop on null.
     */
    private Arena findArena(CommandSender sender, String name) {
        Arena arena = arenaManager.get(name);
        if (arena == null) {
            MessageUtil.send(sender, "messages.unknown-arena", "%arena%", name);
        }
        return arena;
    }

    /**
     * Validates the common preconditions of a setup command: a player sender,
     * enough arguments, an existing arena, and an editable (disabled) state.
     */
    private Arena findEditableArena(CommandSender sender, String[] args, String usage, int minArgs) {
        // The player check comes first, so console senders never see a usage line for these
        // commands.
        if (!(sender instanceof Player)) {
            MessageUtil.send(sender, "messages.player-only");
            return null;
        }
        if (args.length < minArgs) {
            sendUsage(sender, usage);
            return null;
        }
        Arena arena = findArena(sender, args[1]);
        if (arena == null) {
            return null;
        }
        // Editing is allowed only while the arena is DISABLED, so setup changes never reach a
        // running arena.
        if (arena.getState() != ArenaState.DISABLED) {
            MessageUtil.send(sender, "messages.arena-must-be-disabled", "%arena%", arena.getName());
            return null;
        }
        return arena;
    }

    /** Like {@link #findEditableArena} but without the player requirement (number options). */
    private Arena findArenaForOption(CommandSender sender, String[] args, String usage) {
        // Three arguments are needed: the subcommand, the arena and the numeric value.
        if (args.length < 3) {
            sendUsage(sender, usage);
            return null;
        }
        Arena arena = findArena(sender, args[1]);
        if (arena == null) {
            return null;
        }
        if (arena.getState() != ArenaState.DISABLED) {
            MessageUtil.send(sender, "messages.arena-must-be-disabled", "%arena%", arena.getName());
            return null;
        }
        return arena;
    }

    /**
     * Compares world names only; on a mismatch the player is told which world to go to.
     */
    private boolean isInArenaWorld(Player player, Arena arena) {
        if (player.getWorld().getName().equals(arena.getWorldName())) {
            return true;
        }
        MessageUtil.send(player, "messages.wrong-world", "%world%", arena.getWorldName());
        return false;
    }

    /**
     * Returns null after sending invalid-number for non-numeric text or for values outside min to
     * max inclusive; "150" with a range of 0 to 100 is rejected this way.
     */
    private Integer parseNumber(CommandSender sender, String text, int min, int max) {
        try {
            // Text too large for an int throws NumberFormatException and takes the same path as
            // non-numeric input.
            int value = Integer.parseInt(text);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        MessageUtil.send(sender, "messages.invalid-number",
                "%value%", text, "%min%", String.valueOf(min), "%max%", String.valueOf(max));
        return null;
    }

    /**
     * Produces "x, y, z" from block coordinates, or a red "not set" for null.
     */
    private String describe(Point point) {
        if (point == null) {
            return "&cnot set";
        }
        return point.blockX() + ", " + point.blockY() + ", " + point.blockZ();
    }

    /**
     * Prints the region from its min corner to its max corner, or a red "not set" for null.
     */
    private String describe(Region region) {
        if (region == null) {
            return "&cnot set";
        }
        return region.minX() + ", " + region.minY() + ", " + region.minZ()
                + " &7to &f" + region.maxX() + ", " + region.maxY() + ", " + region.maxZ();
    }
}
