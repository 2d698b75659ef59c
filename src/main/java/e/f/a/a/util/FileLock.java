/*
 * Combines a per-path ReentrantLock with a java.nio file lock, so that exclusion holds both
 * between threads of one process and between processes. The static map gives every instance on the
 * same canonical path the same ReentrantLock. lock and isIdle take that lock first and the channel
 * lock second, and unlock releases both in the opposite order. Each instance owns one channel,
 * which close releases after unlock.
 */
package e.f.a.a.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock on a file in the storage folder, across processes. A java.nio lock is held by the whole
 * process, so threads of one process take turns on a lock of their own first.
 */
public final class FileLock {

    /**
     * Entries are never removed, so the map grows by one entry for each distinct path.
     */
    private static final Map<String, ReentrantLock> threadLocks = new HashMap<String, ReentrantLock>();

    private final ReentrantLock threadLock;
    private final FileChannel channel;
    private java.nio.channels.FileLock lock;

    private FileLock(File file) throws IOException {
        synchronized (threadLocks) {
            // Uses the canonical path so that different spellings of one file share one lock.
            String path = file.getCanonicalPath();
            ReentrantLock known = threadLocks.get(path);
            if (known == null) {
                known = new ReentrantLock();
                threadLocks.put(path, known);
            }
            threadLock = known;
        }
        // Opening in rw mode creates the file if it is missing. It throws when the folder is not a
        // directory.
        channel = new RandomAccessFile(file, "rw").getChannel();
    }

    /**
     * @param dir the storage folder, or null for the app's files folder
     */
    public static FileLock open(Context context, String name, String dir) throws IOException {
        File folder = dir == null ? context.getFilesDir() : new File(dir);
        // The result of mkdirs is ignored. A failure shows up when the file is opened.
        folder.mkdirs();
        return new FileLock(new File(folder, name));
    }

    /**
     * Waits until the lock is free and takes it.
     */
    public void lock() throws IOException {
        threadLock.lock();
        try {
            lock = channel.lock();
        } catch (IOException | RuntimeException e) {
            threadLock.unlock();
            throw e;
        }
    }

    /**
     * Takes the lock if it is free.
     *
     * @return true when this call took it
     */
    public boolean isIdle() throws IOException {
        if (!threadLock.tryLock()) {
            return false;
        }
        try {
            // tryLock returns null when another process holds the file. A lock already held in
            // this JVM throws instead, and the catch handles that.
            lock = channel.tryLock();
        } catch (IOException | RuntimeException e) {
            threadLock.unlock();
            throw e;
        }
        if (lock == null) {
            threadLock.unlock();
            return false;
        }
        return true;
    }

    public void unlock() throws IOException {
        // Without a held lock this does nothing, so it can run in a finally block after a failed
        // lock.
        if (lock != null) {
            lock.release();
            lock = null;
            threadLock.unlock();
        }
    }

    public void close() throws IOException {
        channel.close();
    }
}
