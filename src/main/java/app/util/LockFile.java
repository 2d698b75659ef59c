/*
 * Wraps a FileLock opened on a named file. Opening turns an IOException into an
 * UncheckedIOException; the other methods log the IOException instead.
 */
package app.util;

import android.content.Context;

import e.f.a.a.util.FileLock;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A lock on a file in the app's files folder, across processes.
 */
public final class LockFile {

    private static final String TAG = "LockFile";

    private final FileLock lock;

    private LockFile(FileLock lock) {
        this.lock = lock;
    }

    public static LockFile open(Context context, String name) {
        try {
            return new LockFile(FileLock.open(context, name, null));
        } catch (IOException e) {
            // Opening fails loudly, unlike the other methods, which log and carry on.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return true when this call took the lock; false when another holds it or it failed
     */
    public boolean tryLock() {
        // An IOException is logged and gives false, so a failure reads the same as a lock held
        // elsewhere.
        try {
            return lock.isIdle();
        } catch (IOException e) {
            CommonUtil.logError(TAG, "tryLock", e);
            return false;
        }
    }

    public void release() {
        try {
            // release and close log failures instead of throwing, so they can run in cleanup code
            // without replacing an earlier exception.
            lock.unlock();
        } catch (IOException e) {
            CommonUtil.logError(TAG, "release", e);
        }
    }

    public void close() {
        try {
            lock.close();
        } catch (IOException e) {
            CommonUtil.logError(TAG, "close", e);
        }
    }
}
