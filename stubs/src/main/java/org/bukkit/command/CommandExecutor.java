// Stand-in for org.bukkit.command.CommandExecutor (not the real Bukkit API): runs a plug-in command.
package org.bukkit.command;

public interface CommandExecutor {

    /** False makes the server show the command's usage from plugin.yml. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
