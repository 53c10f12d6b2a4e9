/*
 * Reads match, build, goal, reset, stats, reward and debug options from a Bukkit config once, in
 * the constructor, into public final fields. Integer options go through a range check that clamps
 * bad values and logs a warning. Block names are resolved to Materials and anything that is not a
 * block is dropped. Command names are normalised for later comparison.
 */
package org.selvira.thebridge.config;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed match, build, goal, reset and reward settings parsed once from config.yml.
 */
public class GameSettings {

  public final int countdown;
  public final int roundCountdown;
  public final int duration;
  public final int scoreLimit;
  public final int respawnDelay;
  public final int endingDelay;
  public final int killCreditSeconds;
  public final int maxTeamSize;
  public final boolean friendlyFire;
  public final boolean soloTest;
  public final Set<String> allowedCommands;

  public final Set<Material> allowedBlocks;
  public final boolean breakOnlyPlaced;
  public final boolean protectGoals;

  public final int goalMargin;

  public final int blocksPerTick;
  public final boolean resetAfterScore;
  public final boolean clearEntities;
  public final int journalIntervalSeconds;

  public final boolean statsEnabled;
  public final String databaseFile;

  public final boolean rewardsEnabled;
  public final List<String> winnerCommands;
  public final List<String> loserCommands;

  public final boolean debug;

  /**
   * Each default passed to number() lies inside its own range, so a missing key never triggers a
   * warning.
   */
  public GameSettings(FileConfiguration config, Logger logger) {
    countdown = number(config, logger, "match.countdown", 10, 1, 300);
    roundCountdown = number(config, logger, "match.round-countdown", 3, 0, 60);
    duration = number(config, logger, "match.duration", 900, 30, 86400);
    scoreLimit = number(config, logger, "match.score-limit", 5, 1, 100);
    respawnDelay = number(config, logger, "match.respawn-delay", 3, 0, 60);
    endingDelay = number(config, logger, "match.ending-delay", 8, 1, 120);
    killCreditSeconds = number(config, logger, "match.kill-credit-seconds", 10, 0, 120);
    maxTeamSize = number(config, logger, "match.max-team-size", 2, 1, 8);
    friendlyFire = config.getBoolean("match.friendly-fire", false);
    soloTest = config.getBoolean("match.solo-test", false);
    // Stored lowercase with one leading slash removed, so "/Spawn" and "spawn" both become
    // "spawn"; "//spawn" keeps its second slash.
    allowedCommands = new HashSet<>();
    for (String command : config.getStringList("match.allowed-commands")) {
      allowedCommands.add(command.toLowerCase(Locale.ROOT).replaceFirst("^/", ""));
    }

    // An empty or missing list yields an empty set, and duplicate names collapse into one entry.
    allowedBlocks = readMaterials(config.getStringList("build.allowed-blocks"), logger);
    breakOnlyPlaced = config.getBoolean("build.break-only-placed", true);
    protectGoals = config.getBoolean("build.protect-goals", true);

    goalMargin = number(config, logger, "goal.margin", 0, 0, 5);

    blocksPerTick = number(config, logger, "reset.blocks-per-tick", 500, 10, 20000);
    resetAfterScore = config.getBoolean("reset.after-score", false);
    clearEntities = config.getBoolean("reset.clear-entities", true);
    journalIntervalSeconds = number(config, logger, "reset.journal-interval", 5, 1, 300);

    statsEnabled = config.getBoolean("stats.enabled", true);
    databaseFile = config.getString("stats.database-file", "stats.db");

    rewardsEnabled = config.getBoolean("rewards.enabled", false);
    winnerCommands = config.getStringList("rewards.winner-commands");
    loserCommands = config.getStringList("rewards.loser-commands");

    debug = config.getBoolean("debug", false);
  }

  /**
   * Reads an int with a fallback and clamps it into [min, max], warning when it had to clamp. For
   * example, match.countdown set to 500 gives min(300, 500) = 300, then max(1, 300) = 300, and a
   * warning that 300 is used. A value of 0 gives max(1, 0) = 1.
   */
  private static int number(FileConfiguration config, Logger logger, String path, int fallback,
                            int min, int max) {
    int value = config.getInt(path, fallback);
    if (value < min || value > max) {
      int fixed = Math.max(min, Math.min(max, value));
      logger.warning("config.yml: '" + path + "' is " + value + " but must be between " + min
          + " and " + max + ". Using " + fixed + ".");
      return fixed;
    }
    return value;
  }

  /**
   * Resolves each name with Material.matchMaterial. Unknown names and materials that are not
   * placeable blocks are logged and skipped rather than failing the load.
   */
  private static Set<Material> readMaterials(List<String> names, Logger logger) {
    Set<Material> materials = new HashSet<>();
    for (String name : names) {
      Material material = Material.matchMaterial(name);
      if (material == null || !material.isBlock()) {
        logger.warning("config.yml: build.allowed-blocks contains '" + name
            + "' which is not a block. Ignored.");
        continue;
      }
      materials.add(material);
    }
    return materials;
  }
}
