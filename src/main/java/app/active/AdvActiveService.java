/*
 * Contract for an activation source: init is given a callback, and activate is called later to
 * start activation.
 */
package app.active;

import android.content.Context;

interface AdvActiveService {
    void init(Context context, ActiveCallback callBack);
    void activate();
}
