package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's BukkitScheduler: one main thread ticking every 50 ms, and workers. */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);

    void runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    void runTaskAsynchronously(Plugin plugin, Runnable task);
}
