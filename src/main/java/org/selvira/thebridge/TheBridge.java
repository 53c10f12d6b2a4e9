/*
 * Plugin entry point that wires the game together. On enable it checks the server version, then
 * loads config and settings, builds the equipment, stats, arena, reset and match services, and
 * hands them to the listeners, the command and the placeholder hook. Arena activation waits for
 * the first tick. At that point each enabled arena is validated, recovered from an unfinished
 * reset if needed, and opened for joining. On disable the services are stopped behind null guards,
 * because enable can stop early.
 */
package org.selvira.thebridge;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaManager;
import org.selvira.thebridge.arena.ArenaState;
import org.selvira.thebridge.command.BridgeCommand;
import org.selvira.thebridge.command.BridgeTabCompleter;
import org.selvira.thebridge.config.GameSettings;
import org.selvira.thebridge.gui.SetupMenuListener;
import org.selvira.thebridge.hook.TheBridgeExpansion;
import org.selvira.thebridge.listener.BlockListener;
import org.selvira.thebridge.listener.PlayerListener;
import org.selvira.thebridge.match.MatchManager;
import org.selvira.thebridge.player.EquipmentGiver;
import org.selvira.thebridge.reset.ArenaResetter;
import org.selvira.thebridge.stats.StatsManager;
import org.selvira.thebridge.utils.ConfigUpdater;

public final class TheBridge extends JavaPlugin {

    /**
     * Static handle returned by getInstance. It is set only after the version check passes and
     * cleared on disable, so it is null whenever the plugin is not running.
     */
    private static TheBridge instance;

    private GameSettings settings;
    private ArenaManager arenaManager;
    private ArenaResetter arenaResetter;
    private EquipmentGiver equipmentGiver;
    private StatsManager statsManager;
    private MatchManager matchManager;
    private TheBridgeExpansion placeholders;

    @Override
    public void onEnable() {
        // BlockData exists only from Minecraft 1.13, so its absence marks an older server.
        // Returning here leaves every field null, which onDisable tolerates.
        if (!isClassAvailable("org.bukkit.block.data.BlockData")) {
            getLogger().severe("TheBridge needs Minecraft 1.13 or newer. "
                    + "This server is too old, so the plugin is disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        instance = this;

        // Writes the bundled config.yml only when none exists, so the updater and GameSettings
        // below always have a file to read.
        saveDefaultConfig();
        ConfigUpdater.update(this);

        settings = new GameSettings(getConfig(), getLogger());

        equipmentGiver = new EquipmentGiver(this);
        equipmentGiver.load();

        statsManager = new StatsManager(this);
        statsManager.start();

        arenaManager = new ArenaManager(this);
        arenaManager.loadAll();

        arenaResetter = new ArenaResetter(this);
        arenaResetter.start();

        // Built last among the services because it takes the resetter, the equipment giver and the
        // stats manager. The listeners, command and placeholder hook that follow need it in turn.
        matchManager = new MatchManager(this, arenaResetter, equipmentGiver, statsManager);

        getServer().getPluginManager().registerEvents(new BlockListener(this, arenaManager, matchManager, arenaResetter), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this, arenaManager, matchManager), this);
        getServer().getPluginManager().registerEvents(new SetupMenuListener(this), this);

        getCommand("thebridge").setExecutor(new BridgeCommand(this, arenaManager, matchManager, statsManager));
        getCommand("thebridge").setTabCompleter(new BridgeTabCompleter(this, arenaManager));

        // Arenas are activated on the first server tick.
        getServer().getScheduler().runTask(this, this::activateArenas);

        hookPlaceholderApi();

        getLogger().info("TheBridge enabled.");
    }

    @Override
    public void onDisable() {
        // These guards cover an enable that returned at the version check and, for placeholders, a
        // server without PlaceholderAPI.
        if (placeholders != null) {
            placeholders.unregister();
        }
        if (matchManager != null) {
            matchManager.shutdown();
        }
        if (arenaResetter != null) {
            arenaResetter.stop();
        }
        if (statsManager != null) {
            statsManager.shutdown();
        }
        getLogger().info("TheBridge disabled.");
        instance = null;
    }

    /** Whether the given class can be loaded on this server. */
    private boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    private void activateArenas() {
        for (Arena arena : arenaManager.getAll()) {
            // Arenas not marked enabled keep their initial DISABLED state and are neither
            // validated nor opened.
            if (!arena.isEnabled()) {
                continue;
            }
            World world = Bukkit.getWorld(arena.getWorldName());
            // Passing whether the world resolved lets getProblems report an unloaded world
            // separately from a missing world name.
            List<String> problems = arena.getProblems(world != null);
            if (!problems.isEmpty()) {
                getLogger().warning("Arena " + arena.getName() + " stays disabled: "
                        + String.join(" ", problems));
                continue;
            }

            // A reset journal means a reset did not finish: recover the map first and open the
            // arena once that is done.
            if (arenaResetter.hasJournal(arena)) {
                // forceState is required because DISABLED may only change to WAITING. The
                // callback's later change from RESETTING to WAITING is an allowed transition, so
                // setState is used there.
                arena.forceState(ArenaState.RESETTING);
                arenaResetter.recover(arena, () -> arena.setState(ArenaState.WAITING));
                continue;
            }

            // From the default DISABLED state this is the allowed transition that makes the arena
            // joinable.
            arena.setState(ArenaState.WAITING);
        }
        // Players already online at this point, such as after a plugin reload, are passed to the
        // match manager only after every arena has been processed.
        for (Player player : Bukkit.getOnlinePlayers()) {
            matchManager.recoverAfterCrash(player);
        }
    }

    /** Registers the %thebridge_*% placeholders when PlaceholderAPI is enabled. */
    private void hookPlaceholderApi() {
        // Without PlaceholderAPI the placeholders field stays null, which onDisable checks for.
        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        placeholders = new TheBridgeExpansion(this, arenaManager, matchManager, statsManager);
        placeholders.register();
        getLogger().info("PlaceholderAPI found: %thebridge_...% placeholders are available.");
    }

    /** Re-reads config.yml, the game settings and the equipment. */
    public void reload() {
        // Only config-backed parts are re-read here; arenas, stats and running matches are left as
        // they are. From here on getSettings returns the new GameSettings object.
        reloadConfig();
        settings = new GameSettings(getConfig(), getLogger());
        equipmentGiver.load();
    }

    public static TheBridge getInstance() {
        return instance;
    }

    public GameSettings getSettings() {
        return settings;
    }

    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    public MatchManager getMatchManager() {
        return matchManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }
}
