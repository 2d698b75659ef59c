/*
 * Extends IdInfo with the MSA fields and replaces its id: getOaid and getAaid read oaid and aaid
 * instead. toJson adds these fields to the parent's object, so the stored form also carries id and
 * supported. The String constructor here does not read id back.
 */
package device.identifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An id result of the MSA path and of IdResultAdapter. source is 1 for the MSA SDK and 2 for the
 * LD path.
 */
public class IdResult extends IdInfo {

    public String oaid;
    public String aaid;
    public String vaid;
    public boolean limited;
    public int source;

    public IdResult() {
    }

    public IdResult(String stored) {
        // Uses IdInfo.parse, so malformed text throws IllegalArgumentException here too.
        JSONObject json = parse(stored);
        supported = json.optBoolean("supported");
        oaid = json.optString("oaid", null);
        aaid = json.optString("aaid", null);
        vaid = json.optString("vaid", null);
        limited = json.optBoolean("limited");
        // A missing source reads 0, which is neither 1 nor 2.
        source = json.optInt("source");
    }

    @Override
    public String getOaid() {
        return oaid;
    }

    @Override
    public String getAaid() {
        return aaid;
    }

    @Override
    JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("oaid", oaid).put("aaid", aaid).put("vaid", vaid).put("limited", limited).put("source", source);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
