/*
 * Runs a write callback while it holds a cross-process file lock, so that the app's processes do
 * not interleave their preference writes.
 */
package e.f.a.a.util;

import android.content.Context;

/**
 * Writes the preferences that every process of the app shares, under the LD_SP_LOCK_FILE lock of
 * the storage folder.
 */
public final class ConfigFileWriter {

    public interface ReportCallback {
        void onWrite();
    }

    private ConfigFileWriter() {
    }

    public static void writeConfig(Context context, String dir, ReportCallback callback) {
        FileLock fileLock = null;
        try {
            // A null dir puts the lock file in the app's files folder. When the folder cannot hold
            // the file, opening throws, and the callback is skipped and the failure only logged.
            fileLock = FileLock.open(context, "LD_SP_LOCK_FILE", dir);
            fileLock.lock();
            callback.onWrite();
        } catch (Exception e) {
            Logger.error("writeConfig", e);
        } finally {
            // fileLock is null only when open threw. unlock does nothing if lock() never
            // succeeded.
            if (fileLock != null) {
                try {
                    fileLock.unlock();
                    fileLock.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
