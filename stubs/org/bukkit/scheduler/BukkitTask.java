// Stand-in for Bukkit's BukkitTask: a repeating task of the stand-in scheduler.
package org.bukkit.scheduler;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit's BukkitTask is an interface; here a class offering only cancel.
 */
public class BukkitTask {
    final JavaPlugin plugin;
    private final Runnable task;
    private final long period;
    private long nextTick;
    boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable task, long nextTick, long period) {
        this.plugin = plugin;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() { cancelled = true; }

    void runIfDue(long tick) {
        if (cancelled || tick < nextTick) return;
        nextTick = tick + period;
        try {
            task.run();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "A task generated an exception", exception);
        }
    }
}
