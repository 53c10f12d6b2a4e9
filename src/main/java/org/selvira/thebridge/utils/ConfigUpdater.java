package org.selvira.thebridge.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Brings an older config.yml up to date with the one bundled in the jar.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {}

    /**
     * Adds each key of the bundled config.yml that the server's file lacks, keeping every value the
     * owner set. A file that lacks nothing, or that cannot be read, is left untouched.
     */
    public static void update(JavaPlugin plugin) {
        InputStream bundled = plugin.getResource("config.yml");
        if (bundled == null) {
            return;
        }
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(bundled, StandardCharsets.UTF_8));
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            // Saving would write the defaults over the owner's file; it stays for the owner to mend,
            // and the server logs what is wrong with it when getConfig() reads it.
            plugin.getLogger().warning("config.yml cannot be read, so it is left as it is and the defaults are used.");
            return;
        }

        int added = 0;
        for (String path : defaults.getKeys(true)) {
            // Sections are skipped so that only the missing leaves are copied, never a whole
            // section over the owner's values.
            if (defaults.isConfigurationSection(path) || current.contains(path)) {
                continue;
            }
            current.set(path, defaults.get(path));
            added++;
        }
        if (added == 0) {
            return;
        }
        try {
            current.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not add the missing keys to config.yml", exception);
            return;
        }
        // getConfig() may already hold the old file, so it is read again to see the new keys.
        plugin.reloadConfig();
        plugin.getLogger().info("config.yml: added " + added + " missing key(s).");
    }
}
