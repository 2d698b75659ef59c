/*
 * Holds an OAID result as an id and a supported flag and round-trips it through JSON. toJson
 * builds the object, toString serializes it, and the String constructor parses it back through
 * parse.
 */
package device.identifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An id result of the LD path. toString() is the form that is stored, and IdInfo(String) reads it
 * back.
 */
public class IdInfo {

    public String id;
    public boolean supported;

    public IdInfo() {
    }

    public IdInfo(String stored) {
        JSONObject json = parse(stored);
        // optString with a null fallback keeps a missing id as null rather than as text.
        id = json.optString("id", null);
        supported = json.optBoolean("supported");
    }

    static JSONObject parse(String stored) {
        try {
            return new JSONObject(stored);
        } catch (JSONException e) {
            // Malformed text surfaces as an unchecked IllegalArgumentException, so callers need
            // not declare JSONException.
            throw new IllegalArgumentException("not a stored id: " + stored, e);
        }
    }

    public String getOaid() {
        return id;
    }

    /**
     * The LD path gives the OAID alone.
     */
    public String getAaid() {
        return null;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("supported", supported);
        } catch (JSONException e) {
            // The keys are fixed strings and the values are a string and a boolean, so the checked
            // exception is not expected here and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
