// Stand-in for the PlaceholderAPI plug-in (not the real PlaceholderAPI): keeps the registered expansions and answers `papi parse <player> <text>`.
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {

    /** The plugin.yml the server gives this built-in plug-in. */
    public static final String PLUGIN_YML = """
            name: PlaceholderAPI
            version: 1.0.0-standin
            main: me.clip.placeholderapi.PlaceholderAPIPlugin
            commands:
              papi:
                usage: "/papi parse <player> <text>"
                permission: placeholderapi.admin
            """;

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    /** Expansions by lower-cased identifier. */
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    /** False when the identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    /** Replaces each %identifier_params% through its expansion; unknown ones and null answers stay as they were. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        // In the real library, plug-ins call the static PlaceholderAPI.setPlaceholders; here the
        // parsing lives on the plug-in instance.
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            return false;
        }
        OfflinePlayer player = Bukkit.getServer().getOfflinePlayer(args[1]);
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', setPlaceholders(player, text)));
        return true;
    }
}
