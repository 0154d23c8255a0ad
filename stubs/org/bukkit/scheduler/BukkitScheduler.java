// Stand-in for the Bukkit API's scheduler: one main thread, and a pool for the asynchronous tasks.
// A tick is 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4);

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        Future<?> future = mainThread.submit(task);
        return () -> future.cancel(false);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Future<?> future = asyncPool.submit(task);
        return () -> future.cancel(false);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        Future<?> future = asyncPool.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /**
     * Runs the task on the main thread and waits for it; what it throws is printed.
     */
    public void runOnMainThread(Runnable task) throws InterruptedException {
        try {
            mainThread.submit(task).get();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace();
        }
    }
}
