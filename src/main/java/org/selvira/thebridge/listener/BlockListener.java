/*
 * Guards the blocks of every arena and records the in-match changes that ArenaResetter needs. At
 * HIGH priority, match players may place allowed materials or break blocks only while the match is
 * running, inside the arena bounds and outside the protected goals. Outsiders are refused inside
 * any arena unless they hold the bypass permission and the arena is waiting without a match.
 * MONITOR handlers then record only the changes that survived every listener. Explosions, pistons,
 * liquid flow, ignition and burning are filtered or cancelled wherever they reach an arena block.
 */
package org.selvira.thebridge.listener;

import java.util.Iterator;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.selvira.thebridge.TheBridge;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaManager;
import org.selvira.thebridge.arena.ArenaState;
import org.selvira.thebridge.arena.Region;
import org.selvira.thebridge.match.Match;
import org.selvira.thebridge.match.MatchManager;
import org.selvira.thebridge.match.MatchTeam;
import org.selvira.thebridge.message.MessageUtil;
import org.selvira.thebridge.reset.ArenaResetter;

public class BlockListener implements Listener {

    private final TheBridge plugin;
    private final ArenaManager arenaManager;
    private final MatchManager matchManager;
    /**
     * Shared tracker of blocks placed and broken during a match, read by isPlaced and written by
     * the record handlers.
     */
    private final ArenaResetter resetter;

    public BlockListener(TheBridge plugin, ArenaManager arenaManager, MatchManager matchManager, ArenaResetter resetter) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.matchManager = matchManager;
        this.resetter = resetter;
    }

    /**
     * For a match player, decides placement by the allowed material list and mayChangeBlock,
     * sending a cannot-build action bar when refused. Everyone else goes through denyOutsider.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlockPlaced();
        Match match = matchManager.getMatch(player.getUniqueId());
        if (match != null) {
            // Solo materiales permitidos y solo dentro del arena, fuera de las porterías protegidas.
            boolean allowedMaterial = plugin.getSettings().allowedBlocks.contains(block.getType());
            // A disallowed material is refused even where mayChangeBlock would allow the change.
            if (!allowedMaterial || !mayChangeBlock(match, player, block)) {
                event.setCancelled(true);
                MessageUtil.actionBar(player, "messages.cannot-build");
            }
            return;
        }

        // The block placed is checked against arena areas, so a player outside any match may build
        // freely away from arenas.
        denyOutsider(player, block, event);
    }

    /**
     * Registro al final, con ignoreCancelled: asi no se anotan colocaciones revocadas
     * por otros listeners.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlaceRecord(BlockPlaceEvent event) {
        Match match = matchManager.getMatch(event.getPlayer().getUniqueId());
        if (match != null) {
            // The replaced block state's data is passed along with the new block, which records
            // what stood at that spot before the placement.
            resetter.recordPlaced(match.getArena(), event.getBlockPlaced(), event.getBlockReplacedState().getBlockData());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Match match = matchManager.getMatch(player.getUniqueId());

        if (match != null) {
            // Con breakOnlyPlaced solo se rompe lo colocado durante la partida, nunca el escenario…
            boolean breakable = !plugin.getSettings().breakOnlyPlaced || resetter.isPlaced(match.getArena(), block);
            // Only allowed breaks get their drops and experience removed; refused breaks are
            // cancelled outright.
            if (!breakable || !mayChangeBlock(match, player, block)) {
                event.setCancelled(true);
                MessageUtil.actionBar(player, "messages.cannot-build");
            } else {
                // … y lo roto no suelta objetos ni experiencia.
                event.setDropItems(false);
                event.setExpToDrop(0);
            }
            return;
        }
        // Players outside a match may only break arena blocks under the same bypass rule as
        // placing.
        denyOutsider(player, block, event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreakRecord(BlockBreakEvent event) {
        Match match = matchManager.getMatch(event.getPlayer().getUniqueId());
        if (match != null) {
            // Runs only for breaks that no listener cancelled, so refused breaks never show up as
            // broken.
            resetter.recordBroken(match.getArena(), event.getBlock());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // The liquid lands on the block next to the clicked face, so that block is the one
        // checked.
        handleBucket(event.getPlayer(), event.getBlockClicked().getRelative(event.getBlockFace()), event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // Quitar liquido es un cambio de bloque igual que colocarlo.
        handleBucket(event.getPlayer(), event.getBlockClicked(), event);
    }

    private void handleBucket(Player player, Block block, Cancellable event) {
        // Match players may never use buckets, even inside the arena bounds where placing is
        // allowed.
        if (matchManager.isInMatch(player.getUniqueId())) {
            event.setCancelled(true);
            MessageUtil.actionBar(player, "messages.cannot-build");
            return;
        }
        denyOutsider(player, block, event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Explosions caused by entities and by blocks share the same filter.
        filterExplosion(event.blockList());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        filterExplosion(event.blockList());
    }

    /**
     * Dentro de un arena, una explosion solo destruye bloques colocados durante una
     * partida en curso; esos se anotan como rotos. El resto de bloques del arena se
     * quitan de la lista.
     */
    private void filterExplosion(List<Block> blocks) {
        Iterator<Block> iterator = blocks.iterator();
        while (iterator.hasNext()) {
            Block block = iterator.next();
            // Each block is looked up by its world name and coordinates.
            Arena arena = arenaManager.getArenaAt(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
            if (arena == null) {
                continue;     // Fuera de cualquier arena: no se toca.
            }
            // Only blocks placed during a running match are left in the blast. They are also
            // recorded as broken, so the resetter treats them the same as player breaks.
            if (arena.getState() == ArenaState.IN_GAME && resetter.isPlaced(arena, block)) {
                resetter.recordBroken(arena, block);
            } else {
                // Removing a block from the list keeps it standing while the rest of the explosion
                // goes ahead.
                iterator.remove();
            }
        }
    }

    /**
     * Cancelacion amplia a proposito: ningun piston puede mover bloques que esten
     * dentro de un arena ni estar el mismo dentro de una.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Cancelled if either the piston itself or any block it would move lies in an arena.
        if (touchesArena(event.getBlock()) || touchesAny(event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (touchesArena(event.getBlock()) || touchesAny(event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onLiquidFlow(BlockFromToEvent event) {
        // Checking both the source block and the destination stops liquid flowing into, out of or
        // within an arena.
        if (touchesArena(event.getBlock()) || touchesArena(event.getToBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        // Fire may not start on any arena block.
        if (touchesArena(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        // No arena block may burn away.
        if (touchesArena(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * Shared by place and break, so both follow the same rules. It returns false when the arena is
     * not IN_GAME, the match is frozen, the player is respawning, or the block lies outside the
     * arena bounds.
     */
    private boolean mayChangeBlock(Match match, Player player, Block block) {
        Arena arena = match.getArena();
        if (arena.getState() != ArenaState.IN_GAME || match.isFrozen() || match.isRespawning(player.getUniqueId())) {
            return false;
        }
        if (!arena.getBounds().contains(block.getX(), block.getY(), block.getZ())) {
            return false;
        }
        // When goal protection is on, each team's goal is grown by goalMargin and any block inside
        // either grown region is refused.
        if (plugin.getSettings().protectGoals) {
            // Las porterías, ampliadas con el margen configurado, quedan protegidas.
            for (MatchTeam team : MatchTeam.values()) {
                Region goal = arena.getGoal(team).expand(plugin.getSettings().goalMargin);
                if (goal.contains(block.getX(), block.getY(), block.getZ())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Una persona fuera de la partida solo puede construir en un arena si esta en
     * espera sin partida y tiene el permiso de bypass.
     */
    private void denyOutsider(Player player, Block block, Cancellable event) {
        // A block outside every arena is left alone, whoever changes it.
        Arena arena = arenaManager.getArenaAt(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        if (arena == null) {
            return;
        }
        // Bypass only applies while the arena is WAITING and has no match. During a match, even a
        // player with the permission is refused.
        boolean emptyArena = arena.getState() == ArenaState.WAITING && matchManager.getMatch(arena) == null;
        if (emptyArena && player.hasPermission("thebridge.bypass")) {
            return;
        }
        event.setCancelled(true);
        MessageUtil.actionBar(player, "messages.arena-protected");
    }

    /**
     * True when the block lies inside any arena, whatever that arena's state.
     */
    private boolean touchesArena(Block block) {
        return arenaManager.getArenaAt(block.getWorld().getName(), block.getX(), block.getY(), block.getZ()) != null;
    }

    /**
     * Stops at the first block found inside an arena; an empty list gives false.
     */
    private boolean touchesAny(List<Block> blocks) {
        for (Block block : blocks) {
            if (touchesArena(block)) return true;
        }
        return false;
    }
}
