// Stand-in for Bukkit's BukkitScheduler: runs timer tasks on the server thread, counted in ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask timer = new BukkitTask(plugin, task, tick + Math.max(1, delay), Math.max(1, period));
        tasks.add(timer);
        return timer;
    }

    public void cancelTasks(JavaPlugin plugin) {
        for (BukkitTask task : tasks) if (task.plugin == plugin) task.cancel();
    }

    /** One server tick: runs each task that is due, in the order they were scheduled. */
    public void tick() {
        tick++;
        for (BukkitTask task : List.copyOf(tasks)) task.runIfDue(tick);
        tasks.removeIf(task -> task.cancelled);
    }
}
