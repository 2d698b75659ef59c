/*
 * Wraps an ExecutorService so that Runnables given to submit pass through newTaskFor. There, an
 * escaping RuntimeException or Error is reported with QdasSdk.reportError and then rethrown.
 * execute goes straight to the delegate, so commands given to it are not wrapped, and the shutdown
 * methods only forward. init must set the context before a failure can be reported with it.
 */
package app.concurrent;

import android.content.Context;

import app.QdasSdk;
import app.util.CommonUtil;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's executors: a throwable that escapes a task is reported with QdasSdk.reportError.
 */
public final class ExecutorWrapper extends AbstractExecutorService {

    /**
     * Shared by every wrapper. It holds the application context, so it outlives any Activity.
     */
    private static volatile Context context;

    private final ExecutorService delegate;

    private ExecutorWrapper(ExecutorService delegate) {
        this.delegate = delegate;
    }

    public static void init(Context context) {
        ExecutorWrapper.context = context.getApplicationContext();
    }

    public static ExecutorService wrap(ExecutorService executor) {
        return new ExecutorWrapper(executor);
    }

    /**
     * Only the Runnable form is overridden; Callables go through the inherited newTaskFor and are
     * not reported.
     */
    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Runnable task, T value) {
        return new FutureTask<T>(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException | Error e) {
                    // A BaseTask built with rethrow true arrives here with its throwable wrapped
                    // in a RuntimeException.
                    QdasSdk.reportError(context, CommonUtil.getStackTraceString(e), "dcsdk");
                    // Rethrowing lets FutureTask record the failure, so Future.get still throws
                    // ExecutionException after the report.
                    throw e;
                }
            }
        }, value);
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
