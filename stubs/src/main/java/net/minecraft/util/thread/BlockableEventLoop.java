// Stand-in for the game: a main thread that runs queued tasks, then one tick, 20 times a second.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BlockableEventLoop implements Executor {
    private static final Logger LOG = LoggerFactory.getLogger("Main");
    private static final long TICK_NANOS = 50_000_000L;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    protected volatile boolean running = true;

    @Override public void execute(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LOG.error("Task failed", e);
            }
        }
    }

    protected abstract void tick();

    /**
     * Reads standard input on a daemon thread; each line runs on the main thread between ticks, and
     * {@code atEnd} (if any) once input ends.
     */
    public void readConsole(java.util.function.Consumer<String> handler, Runnable atEnd) {
        Thread t = new Thread(() -> {
            try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Trailing spaces stay: a client's "type" line keeps them.
                    String l = line.stripLeading();
                    if (!l.isEmpty()) execute(() -> handler.accept(l));
                }
            } catch (java.io.IOException ignored) {
                // no console
            }
            if (atEnd != null) execute(atEnd);
        }, "Console");
        t.setDaemon(true);
        t.start();
    }

    /** Runs the loop on the calling thread until {@link #running} turns false. */
    protected void runLoop() {
        long next = System.nanoTime();
        while (running) {
            runAllTasks();
            if (!running) break;
            tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else if (wait < -20 * TICK_NANOS) {
                next = System.nanoTime();
            }
        }
        runAllTasks();
    }
}
