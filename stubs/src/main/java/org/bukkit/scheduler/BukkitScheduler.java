// Stand-in for org.bukkit.scheduler.BukkitScheduler (not the real Bukkit API): runs tasks by tick, only when the server is told to tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public class BukkitScheduler {

    /** Tasks handed in from any thread, taken in at the next tick. */
    private final Queue<BukkitTask> incoming = new ConcurrentLinkedQueue<>();
    /** Tasks waiting for their tick; only the ticking thread touches this. */
    private final List<BukkitTask> pending = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long currentTick;

    /** Runs on the next tick; may be called from any thread. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register task while disabled");
        }
        BukkitTask task = new BukkitTask(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(1, delay), period);
        incoming.add(task);
        return task;
    }

    /** Cancels every task of the plug-in. */
    public void cancelTasks(JavaPlugin plugin) {
        incoming.forEach(task -> {
            if (task.getOwner() == plugin) {
                task.cancel();
            }
        });
        pending.forEach(task -> {
            if (task.getOwner() == plugin) {
                task.cancel();
            }
        });
    }

    /** Stand-in: advances one tick and runs the tasks due, in the order they are due and were made. */
    public void tick() {
        currentTick++;
        for (BukkitTask task; (task = incoming.poll()) != null; ) {
            pending.add(task);
        }
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask task : pending) {
            if (task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((BukkitTask task) -> task.nextRun).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable throwable) {
                StandInServer.get().error("Plugin " + task.getOwner().getName() + " v"
                        + task.getOwner().getDescription().getVersion()
                        + " generated an exception while executing task " + task.getTaskId(), throwable);
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        pending.removeIf(BukkitTask::isCancelled);
    }
}
