/*
 * Creates single-thread executors for the background work. Each call creates a new executor, so
 * the in-order guarantee holds only within one executor.
 */
package e.f.a.a.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Executors for the background work: each runs its tasks one at a time, in order, on a daemon
 * thread.
 */
public final class ThreadPools {

    private ThreadPools() {
    }

    public static ExecutorService newExecutor() {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "device-identifier");
                // Daemon threads do not keep the JVM alive at exit, so work still queued then may
                // never run.
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
