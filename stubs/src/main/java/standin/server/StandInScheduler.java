// Stand-in server: tasks by tick on the main thread, async tasks on a thread pool.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int nextId = 1;

    private static final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextRun;
        /** Set when the plug-in is disabled, also while its tasks of this tick are still due. */
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private synchronized Task add(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task;
        synchronized (this) {
            task = new Task(nextId++, plugin, runnable, -1, 0);
        }
        // Starts at once on the pool, not at the next tick as Bukkit's async tasks do, and it is
        // never put in tasks, so cancelTasks does not mark it cancelled.
        async.execute(() -> run(task));
        return task;
    }

    /** Every due task falls due at this very tick, and tasks is in the order they were added. */
    void tick(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick = tick;
            for (Task task : tasks) {
                if (task.nextRun <= tick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            run(task);
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = tick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable e) {
            server.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                    + task.plugin.getDescription().getFullName() + " generated an exception", e);
        }
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void shutdown() {
        async.shutdownNow();
    }
}
