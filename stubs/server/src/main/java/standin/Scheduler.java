// Stand-in for a Paper server (not Paper's code): tasks run on the ticks the console's tick verb
// advances; asynchronous ones on threads of their own.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = currentTick + Math.max(1L, delay);
            this.period = period;
        }

        public void cancel() {
            cancelled = true;
        }

        private void run() {
            try {
                body.run();
            } catch (RuntimeException | LinkageError exception) {
                logger.log(Level.WARNING, "Task of " + plugin.getName() + " threw an exception", exception);
            }
        }
    }

    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> async = new ArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(body -> {
        Thread thread = new Thread(body, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    Scheduler(Logger logger) {
        this.logger = logger;
    }

    private Task schedule(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        Task task = new Task(plugin, body, 0L, 0L);
        synchronized (async) {
            async.add(threads.submit(() -> {
                if (!task.cancelled) {
                    task.run();
                }
            }));
        }
        return task;
    }

    /** Runs the server ticks; a task scheduled during a tick runs on a later one. */
    void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            // Time passes only through this method, so tasks never run between console tick verbs,
            // unlike Paper's clock of twenty ticks a second.
            for (Task task : List.copyOf(tasks)) {
                if (task.cancelled) {
                    tasks.remove(task);
                } else if (task.due <= currentTick) {
                    if (task.period > 0) {
                        task.due += task.period;
                    } else {
                        tasks.remove(task);
                    }
                    task.run();
                }
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        // Only tick tasks are removed: the plug-in's asynchronous tasks already submitted still
        // run, whereas Bukkit's cancelTasks cancels those too.
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** Waits for the asynchronous tasks started so far. */
    void awaitAsync() {
        List<Future<?>> pending;
        synchronized (async) {
            pending = new ArrayList<>(async);
            async.clear();
        }
        for (Future<?> future : pending) {
            try {
                future.get();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException exception) {
                logger.log(Level.WARNING, "An asynchronous task failed", exception.getCause());
            }
        }
    }

    void shutdown() {
        threads.shutdown();
        try {
            threads.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
