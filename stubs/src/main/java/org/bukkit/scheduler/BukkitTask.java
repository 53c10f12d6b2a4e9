// Stand-in for org.bukkit.scheduler.BukkitTask (not the real Bukkit API): one scheduled task, which can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {

    private final int id;
    private final JavaPlugin owner;
    final Runnable runnable;
    /** The tick it runs next. */
    long nextRun;
    /** Ticks between runs; 0 runs once. */
    final long period;
    private volatile boolean cancelled;

    BukkitTask(int id, JavaPlugin owner, Runnable runnable, long nextRun, long period) {
        this.id = id;
        this.owner = owner;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }

    public JavaPlugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
