/*
 * Keeps records in the file qdas_records in the app's files folder, one JSON object per line. send
 * stamps the level and appends, read returns the lines, and drop rewrites the file without the
 * first ones. All three lock the class, so an append never interleaves with a rewrite.
 * CommonUtil.upload reads the lines, posts them, then drops as many as it read.
 */
package app.event;

import android.content.Context;

import app.QdasSdk;
import app.active.EventReporter;
import app.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's local store of records, one JSON object a line, from which uploads read.
 */
public final class EventSender {

    private static final String TAG = "EventSender";
    private static final String STORE = "qdas_records";

    private EventSender() {
    }

    /**
     * Appends the record to the store.
     *
     * @param async true appends it on the SDK's executor, after the work queued before it
     */
    public static void send(final Context context, JSONObject record, boolean async, QdasSdk.DataUploadLevel level)
            throws JSONException {
        // put changes the caller's record too, adding its level name, L5 or L9.
        final String line = record.put("level", level.name()).toString();
        // A null string means the record could not be written as JSON. Throwing here keeps a line
        // reading null out of the store.
        if (line == null) {
            throw new JSONException("a value of the record is not a finite number");
        }
        Runnable append = new Runnable() {
            @Override
            public void run() {
                append(context, line);
            }
        };
        if (async) {
            // The line is fixed before submitting, so later changes to the record never reach the
            // store.
            EventReporter.getExecutor(context).submit(append);
        } else {
            append.run();
        }
    }

    private static synchronized void append(Context context, String line) {
        // Append mode adds to the end of the file. An IOException is logged, and that record is
        // lost.
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), STORE), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            CommonUtil.logError(TAG, "append", e);
        }
    }

    /**
     * @return the stored records, oldest first
     */
    public static synchronized List<String> read(Context context) throws IOException {
        List<String> records = new ArrayList<String>();
        File store = new File(context.getFilesDir(), STORE);
        // With no file yet, the result is an empty list.
        if (store.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(store))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    records.add(line);
                }
            }
        }
        return records;
    }

    /**
     * Drops the oldest records, those that an upload has sent.
     */
    public static synchronized void drop(Context context, int count) throws IOException {
        List<String> records = read(context);
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), STORE))) {
            // count must not exceed the number of stored lines. Lines appended after the caller's
            // read survive: with 5 read and sent and 2 appended meanwhile, drop(5) leaves those 2.
            for (String line : records.subList(count, records.size())) {
                writer.write(line + "\n");
            }
        }
    }
}
