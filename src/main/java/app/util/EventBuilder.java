/*
 * Assembles a record as a JSONObject and hands it to the optional callback before returning it.
 * The account and its provider are static and shared by all threads. setAccount writes them and
 * build reads them under the same class lock.
 */
package app.util;

import android.content.Context;

import app.EventCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a record: name, label, values, duration, time, the account logged in, and whether it came
 * through the SDK's API.
 */
public final class EventBuilder {

    private static volatile String account;
    private static volatile String accountProvider;

    private EventBuilder() {
    }

    /**
     * The account that later records carry; null after a logout.
     */
    public static synchronized void setAccount(String uid, String provider) {
        account = uid;
        accountProvider = provider;
    }

    public static JSONObject build(Context context, String name, String label, Map<String, Object> values, int duration,
                                   String anonymousId, EventCallback callback, long time) throws JSONException {
        // put with a null value stores no key, so a null anonymousId leaves that field out.
        JSONObject record = new JSONObject()
                .put("name", name)
                .put("label", label)
                .put("duration", duration)
                .put("time", time)
                .put("api", EventOrigin.isFromApi())
                .put("anonymousId", anonymousId);
        if (values != null) {
            // The map becomes a nested JSONObject under values; when the map is null, the key is
            // absent.
            record.put("values", new JSONObject(values));
        }
        // Reading both fields under the lock keeps uid and provider from one setAccount call,
        // never a new uid with an old provider. After a logout both are null, so both keys are
        // left out.
        synchronized (EventBuilder.class) {
            record.put("account", account).put("accountProvider", accountProvider);
        }
        if (callback != null) {
            // The callback gets the same object that is returned, so anything it adds ends up in
            // the record.
            callback.onBuilt(record);
        }
        return record;
    }
}
