/*
 * Runs a subclass's execute and logs any Throwable instead of letting it reach the thread or
 * executor.
 */
package e.f.a.a.util;

public abstract class SafeRunnable implements Runnable {

    protected abstract void execute();

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            Logger.error("execute runnable error.", e);
        }
    }
}
