// Stand-in for org.bukkit.command.PluginCommand (not the real Bukkit API): a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs a plug-in command; unlike Bukkit, whose PluginCommand starts with the owning plug-in as
 * executor, an unset executor here just fails.
 */
public class PluginCommand extends Command {

    private final JavaPlugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases, String usage, String permission, JavaPlugin plugin) {
        super(name, aliases, usage, permission);
        this.plugin = plugin;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.tabCompleter = completer;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    /** Runs the command as the server does: permission, executor, usage when it returns false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getName()
                    + " - plugin is disabled.");
            return false;
        }
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return false;
        }
        try {
            boolean done = executor != null && executor.onCommand(sender, this, label, args);
            if (!done && getUsage() != null && !getUsage().isEmpty()) {
                for (String line : getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(line);
                }
            }
            return done;
        } catch (Throwable throwable) {
            // Bukkit throws a CommandException here instead; the stub reports the error itself.
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + plugin.getName() + " v" + plugin.getDescription().getVersion(), throwable);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }
}
