// Stand-in for the Bukkit API's handle of a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
