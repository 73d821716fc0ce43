// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Tasks run on the server's main thread, 50 ms a tick; asynchronous ones on a pool. */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);

    void runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    void runTaskAsynchronously(Plugin plugin, Runnable task);
}
