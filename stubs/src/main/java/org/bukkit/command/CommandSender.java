// Stand-in for org.bukkit.command.CommandSender (not the real Bukkit API): whoever runs a command, a player or the console.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
