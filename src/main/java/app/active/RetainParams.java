/*
 * Builds the activation form: a JSON object of the event name, app key, device ids and current
 * time. AppActiveManager.buildLog wraps it with the tag "r".
 */
package app.active;

import android.content.Context;

import app.util.CommonUtil;
import app.util.OaidProvider;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form posted to RETAIN_URL.
 */
final class RetainParams {

    private RetainParams() {
    }

    static String build(Context context, String eventName) throws JSONException, UnsupportedEncodingException {
        // ldid and oaid may be null, and put with a null value stores no key, so those fields are
        // then absent. androidid always has a value, at worst 16 zeros.
        JSONObject retain = new JSONObject()
                .put("event", eventName)
                .put("appkey", CommonUtil.getAppKey(context))
                .put("androidid", CommonUtil.getAndroidId())
                .put("ldid", CommonUtil.getLdid())
                .put("oaid", OaidProvider.getOaid())
                .put("m2", CommonUtil.getM2(context))
                .put("time", System.currentTimeMillis());
        return AppActiveManager.buildLog(retain.toString(), "r");
    }
}
