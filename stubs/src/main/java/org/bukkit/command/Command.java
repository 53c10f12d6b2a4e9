// Stand-in for org.bukkit.command.Command (not the real Bukkit API): a command's name, aliases, usage and permission.
package org.bukkit.command;

import java.util.List;

public class Command {

    private final String name;
    private final List<String> aliases;
    private final String usage;
    private final String permission;

    public Command(String name, List<String> aliases, String usage, String permission) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.usage = usage;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }
}
