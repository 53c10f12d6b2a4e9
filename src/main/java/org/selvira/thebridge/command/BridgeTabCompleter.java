/*
 * Builds the suggestion list from which argument is being typed and, past the first, from the
 * subcommand in the first argument, then drops every suggestion that does not start with the typed
 * text.
 */
package org.selvira.thebridge.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.selvira.thebridge.TheBridge;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaManager;

/**
 * Completes /thebridge: subcommands by permission, then arena names, then red or blue.
 */
public class BridgeTabCompleter implements TabCompleter {

    /** Subcommands whose second argument is an arena name. */
    private static final Set<String> ARENA_COMMANDS = Set.of("join", "setup", "delete", "setlobby", "setspawn",
            "setgoal", "setbounds", "teamsize", "scorelimit", "duration", "enable", "disable", "stop", "info");

    private final ArenaManager arenaManager;

    /** Completion needs only the arenas; the plug-in is taken as TheBridge hands it in. */
    public BridgeTabCompleter(TheBridge plugin, ArenaManager arenaManager) {
        this.arenaManager = arenaManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // The subcommand is lower-cased once, so "SetSpawn" matches the lower-case names in
        // ARENA_COMMANDS and the checks below.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            options.addAll(BridgeCommand.PLAYER_COMMANDS);
            if (sender.hasPermission("thebridge.admin")) {
                options.addAll(BridgeCommand.ADMIN_COMMANDS);
            }
        } else if (args.length == 2 && ARENA_COMMANDS.contains(sub)) {
            // Arena names come in creation order from ArenaManager.getAll and keep their own case.
            for (Arena arena : arenaManager.getAll()) {
                options.add(arena.getName());
            }
        } else if (args.length == 3 && (sub.equals("setspawn") || sub.equals("setgoal"))) {
            options.addAll(Arrays.asList("red", "blue"));
        } else {
            // Any other position, or a subcommand that takes no argument there, gets an empty
            // list, so nothing is suggested.
            return Collections.emptyList();
        }
        // The prefix test ignores case on both sides: typing "R" as the third argument of setspawn
        // keeps "red" and drops "blue".
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }
}
