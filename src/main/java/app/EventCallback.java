/*
 * Receives each record that EventBuilder.build produces when a callback is passed, before build
 * returns it.
 */
package app;

import org.json.JSONObject;

/**
 * Told of each record that EventBuilder builds for its caller.
 */
public interface EventCallback {
    void onBuilt(JSONObject record);
}
