/*
 * Runs execute() inside run() and logs any throwable. When asked, it rethrows the throwable
 * wrapped in a RuntimeException so the executor sees it.
 */
package app;

import app.util.CommonUtil;

/**
 * A background task that logs what execute() throws.
 */
public abstract class BaseTask implements Runnable {

    private final boolean rethrow;

    /**
     * @param rethrow true hands what execute() throws on to the executor, where ExecutorWrapper
     *                reports it
     */
    protected BaseTask(boolean rethrow) {
        this.rethrow = rethrow;
    }

    public abstract void execute() throws Exception;

    /**
     * Final, so no subclass can skip the catch around execute.
     */
    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable t) {
            CommonUtil.logError("BaseTask", "execute", t);
            // Without rethrow the failure ends here, and the executor sees a normal completion.
            if (rethrow) {
                throw new RuntimeException(t);
            }
        }
    }
}
