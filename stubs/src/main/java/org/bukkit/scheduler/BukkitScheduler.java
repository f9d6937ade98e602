// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays and periods are in ticks of 50 ms; sync tasks run on the main thread. */
public interface BukkitScheduler {
    /** On the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** At once, on another thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
