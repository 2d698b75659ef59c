/*
 * A single flag shared across threads. The latest setFromApi holds for every record built
 * afterwards, whatever context is passed, since the context is not used.
 */
package app.util;

import android.content.Context;

/**
 * Whether the next built record came through the SDK's API.
 */
public final class EventOrigin {

    private static volatile boolean fromApi;

    private EventOrigin() {
    }

    public static void setFromApi(Context context, boolean fromApi) {
        EventOrigin.fromApi = fromApi;
    }

    static boolean isFromApi() {
        return fromApi;
    }
}
