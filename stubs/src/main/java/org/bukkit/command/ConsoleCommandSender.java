// Stand-in for org.bukkit.command.ConsoleCommandSender (not the real Bukkit API): the server console, an op that prints what it is sent.
package org.bukkit.command;

import org.bukkit.ChatColor;

import standin.StandInServer;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(String message) {
        StandInServer.get().print("console", ChatColor.stripColor(message));
    }

    /** The console holds every permission. */
    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
