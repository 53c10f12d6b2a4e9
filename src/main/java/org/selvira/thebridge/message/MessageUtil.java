/*
 * Sends configurable chat, title, action-bar and sound output to players, reading every text from
 * the plugin config. Each text path is resolved by getLines into one or more lines, placeholders
 * are substituted, and '&' color codes are translated just before sending. Titles, action bars and
 * sounds each check their own config toggle, which defaults to on.
 */
package org.selvira.thebridge.message;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.selvira.thebridge.TheBridge;

public final class MessageUtil {

    private MessageUtil() {}

    public static void send(CommandSender sender, String path, String... placeholders) {
        for (String line : getLines(path, placeholders)) {
            sender.sendMessage(color(line));
        }
    }

    public static void sendText(CommandSender sender, String text) {
        sender.sendMessage(color(text));
    }

    /**
     * Lines are resolved once and reused for every recipient.
     */
    public static void sendToAll(Collection<Player> players, String path, String... placeholders) {
        List<String> lines = getLines(path, placeholders);

        for (Player player : players) {
            for (String line : lines) {
                player.sendMessage(color(line));
            }
        }
    }

    public static void title(Player player, String titlePath, String subtitlePath, String... placeholders) {
        if (!TheBridge.getInstance().getConfig().getBoolean("effects.titles", true)) {
            return;
        }

        String title = color(getFirstLine(titlePath, placeholders));
        String subtitle = color(getFirstLine(subtitlePath, placeholders));

        // Fade-in, stay and fade-out are 4, 24 and 6 ticks; a missing path becomes an empty title
        // or subtitle.
        player.sendTitle(title, subtitle, 4, 24, 6);
    }

    public static void actionBar(Player player, String path, String... placeholders) {
        if (!TheBridge.getInstance().getConfig().getBoolean("effects.action-bar", true)) {
            return;
        }

        String text = getFirstLine(path, placeholders);

        // An empty or missing message sends nothing to the action bar.
        if (!text.isEmpty()) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(color(text)));
        }
    }

    public static void playSound(Player player, String name) {
        if (!TheBridge.getInstance().getConfig().getBoolean("effects.sounds.enabled", true)) {
            return;
        }

        // The sound is looked up as effects.sounds.<name> and played by key at the player's
        // location at full volume and normal pitch; an unset key plays nothing.
        String key = TheBridge.getInstance().getConfig().getString("effects.sounds." + name, "");
        if (key == null || key.isEmpty()) {
            return;
        }

        player.playSound(player.getLocation(), key, SoundCategory.MASTER, 1.0F, 1.0F);
    }

    public static String get(String path, String... placeholders) {
        return getFirstLine(path, placeholders);
    }

    /**
     * A path holding a list yields all its lines; otherwise a single string yields one line, and a
     * missing or empty value yields an empty list, so send sends nothing.
     */
    private static List<String> getLines(String path, String... placeholders) {
        TheBridge plugin = TheBridge.getInstance();
        List<String> messages = plugin.getConfig().getStringList(path);

        if (messages.isEmpty()) {
            String message = plugin.getConfig().getString(path);

            if (message == null || message.isEmpty()) {
                return Collections.emptyList();
            }

            messages = Collections.singletonList(message);
        }

        return messages.stream()
                .map(line -> replace(line, placeholders))
                .collect(Collectors.toList());
    }

    private static String getFirstLine(String path, String... placeholders) {
        List<String> lines = getLines(path, placeholders);
        return lines.isEmpty() ? "" : lines.get(0);
    }

    private static String replace(String message, String... placeholders) {
        String prefix = TheBridge.getInstance().getConfig().getString("prefix", "");
        // %prefix% is replaced before the pairs, so placeholder keys inside the prefix text are
        // substituted too; with pairs "%team%", "Red" the line "%prefix%%team% scored" gets the
        // prefix and then "Red".
        message = message.replace("%prefix%", prefix);

        // Placeholders come in key/value pairs; a trailing unpaired key is ignored.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace(placeholders[i], placeholders[i + 1]);
        }

        return message;
    }

    private static String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
