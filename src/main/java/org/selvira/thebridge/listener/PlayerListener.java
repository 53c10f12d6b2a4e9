package org.selvira.thebridge.listener;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.selvira.thebridge.TheBridge;
import org.selvira.thebridge.arena.ArenaManager;
import org.selvira.thebridge.arena.ArenaState;
import org.selvira.thebridge.match.Match;
import org.selvira.thebridge.match.MatchManager;
import org.selvira.thebridge.message.MessageUtil;

/**
 * Hands the server's player events to {@link MatchManager}: movement, combat and death, joining
 * and quitting, and the commands a match player may type.
 */
public class PlayerListener implements Listener {

    private final TheBridge plugin;
    private final MatchManager matchManager;

    /** The arena manager is not needed here: every rule goes through the match manager. */
    public PlayerListener(TheBridge plugin, ArenaManager arenaManager, MatchManager matchManager) {
        this.plugin = plugin;
        this.matchManager = matchManager;
    }

    /** Goals, the bounds, the void and the round freeze all hang on movement. */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() != null && matchManager.handleMovement(event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setCancelled(true);
        }
    }

    /**
     * Decides whether damage counts, remembers who dealt it, and turns a lethal hit into a match
     * death so the player respawns at the team spawn instead of dying.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        Player attacker = event instanceof EntityDamageByEntityEvent byEntity ? attackerOf(byEntity.getDamager()) : null;
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        UUID uuid = victim.getUniqueId();
        Match match = matchManager.getMatch(uuid);
        if (match == null) {
            // A match player cannot hurt anyone outside the match.
            if (attacker != null && matchManager.isInMatch(attacker.getUniqueId())) {
                event.setCancelled(true);
            }
            return;
        }
        if (match.getArena().getState() != ArenaState.IN_GAME || match.isFrozen() || match.isRespawning(uuid)) {
            event.setCancelled(true);
            return;
        }
        if (attacker != null) {
            boolean teammate = match.getTeam(attacker.getUniqueId()) == match.getTeam(uuid);
            if (matchManager.getMatch(attacker.getUniqueId()) != match
                    || (teammate && !plugin.getSettings().friendlyFire)) {
                event.setCancelled(true);
                return;
            }
            matchManager.recordHit(victim, attacker);
        }
        if (event.getFinalDamage() >= victim.getHealth()) {
            event.setCancelled(true);
            matchManager.handleDeath(victim, matchManager.findKiller(victim));
        }
    }

    /** The player behind a hit: the damager itself, or the player who shot the projectile. */
    private Player attackerOf(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Location location = matchManager.getRespawnLocation(event.getPlayer());
        if (location != null) {
            event.setRespawnLocation(location);
        }
    }

    /** Quitting is leaving: the player's state is given back and an emptied team forfeits. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        matchManager.leave(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        matchManager.recoverAfterCrash(event.getPlayer());
    }

    /** Match players may only use /thebridge and the commands in match.allowed-commands. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!matchManager.isInMatch(player.getUniqueId())) {
            return;
        }
        // "/Msg Bob hi" gives the label "msg".
        String label = event.getMessage().replaceFirst("^/", "").split(" ", 2)[0].toLowerCase(Locale.ROOT);
        PluginCommand own = plugin.getCommand("thebridge");
        if (label.equals(own.getName()) || own.getAliases().contains(label)
                || plugin.getSettings().allowedCommands.contains(label)) {
            return;
        }
        event.setCancelled(true);
        MessageUtil.send(player, "messages.command-blocked");
    }
}
