// Stand-in for org.bukkit.plugin.java.JavaPlugin (not the real Bukkit API): a plug-in's data folder, config, resources, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInServer;

public abstract class JavaPlugin {

    private PluginDescriptionFile description;
    private File dataFolder;
    /** The plug-in jar's own loader; null when loaded from the class path. */
    private URLClassLoader jarLoader;
    private Logger logger;
    private File configFile;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Stand-in: the server calls this once, right after making the plug-in. */
    public final void init(PluginDescriptionFile description, File dataFolder, URLClassLoader jarLoader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.jarLoader = jarLoader;
        this.logger = StandInServer.logger(description.getName());
        this.configFile = new File(dataFolder, "config.yml");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final String getName() {
        return description.getName();
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** Stand-in: enabling runs onEnable, disabling onDisable (isEnabled is already false in it). */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    /** plugins/&lt;name&gt; in the server folder. */
    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    /** This plug-in's command of that name or alias, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file inside the plug-in jar (or on the class path), or null. */
    public InputStream getResource(String filename) {
        URL url = jarLoader != null ? jarLoader.findResource(filename) : getClass().getClassLoader().getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /** config.yml of the data folder. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml again, backed by the jar's config.yml for the keys it lacks. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream bundled = getResource("config.yml")) {
            if (bundled != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
            }
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Cannot read the jar's config.yml", exception);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    /** Writes the jar's config.yml to the data folder unless a file is there. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " to " + target + " because it already exists.");
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, exception);
        }
    }
}
